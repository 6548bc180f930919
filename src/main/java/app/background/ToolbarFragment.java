/*
 * Provides the apply/cancel/undo/redo bar, whose behavior depends on the host activity. Under
 * EditorActivity it takes its title from the fragment in fragmentContainer. There, apply either
 * runs loader 8 or, for the draw tool, swaps back to the main toolbar and layer list. Under any
 * other activity it drives the EraserView found there: it steps through that view's history and
 * starts numbered loaders with the EraserView as callbacks. The static swapToolContainer and
 * resetLayersButton helpers are shared by this class's listeners and by CancelClickListener.
 */
package app.background;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.brisatix.backgroundchanger.R;
import com.brisatix.backgroundchanger.editor.Editor;
import com.brisatix.backgroundchanger.editor.EditorActivity;
import com.brisatix.backgroundchanger.eraser.EraserView;

import app.adjustment.AdjustmentFragment;
import app.adjustment.CurveFragment;
import app.editor.EditorFragment;
import app.editor.LayerListFragment;
import app.helpers.ConfirmDialog;
import filters.FiltersFragment;

public class ToolbarFragment extends Fragment {
    /**
     * Set by the editor constructor or, when the system recreates the fragment, taken from
     * EditorActivity in onCreateView; it stays null under other activities.
     */
    public Editor editor;
    /**
     * Assigned in onCreateView only under non-editor activities; resetLayersButton and the eraser
     * listeners read it.
     */
    public EraserView eraserView;

    /** Default constructor */
    public ToolbarFragment() {
    }

    public ToolbarFragment(Editor editor) {
        this.editor = editor;
    }

    /**
     * Returns from a tool to the main toolbar and the layer list in two separate transactions,
     * each with its own animations. commitAllowingStateLoss lets this run even after the activity
     * state is saved, in which case the change is not kept across recreation. When clearAdjustment
     * is true the editor's adjustment is removed from the pLayout view and a new layout is
     * requested; the draw tool passes false to keep its result.
     */
    public static void swapToolContainer(ToolbarFragment toolbarFragment, boolean clearAdjustment) {
        FragmentManager fragmentManager = toolbarFragment.requireActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.toolbar_in_slide, R.anim.toolbar_out_slide);
        transaction.replace(R.id.tool_container, new MainToolbarFragment());
        transaction.commitAllowingStateLoss();
        fragmentManager = toolbarFragment.requireActivity().getSupportFragmentManager();
        transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.in, R.anim.out);
        transaction.replace(R.id.fragmentContainer, new LayerListFragment(toolbarFragment.editor));
        transaction.commitAllowingStateLoss();
        if (clearAdjustment) {
            toolbarFragment.editor.removeAdjustment(toolbarFragment.requireActivity().findViewById(R.id.pLayout));
            toolbarFragment.editor.requestLayout();
        }
    }

    public static void resetLayersButton(ToolbarFragment toolbarFragment) {
        // Restarts loader 4 on the EraserView's activity with the EraserView as callbacks, and
        // forceLoad starts the load at once.
        LoaderManager.getInstance(toolbarFragment.eraserView.activity).restartLoader(4, null, toolbarFragment.eraserView).forceLoad();
        FloatingActionButton layersButton = toolbarFragment.requireActivity().findViewById(R.id.layersButton);
        // With invertMask set, the layers button takes the inactive colors, as
        // EraserToolsFragment.onDestroyView also does on failure.
        if (toolbarFragment.eraserView.invertMask) {
            layersButton.setColorFilter(toolbarFragment.getResources().getColor(R.color.colorSecond));
            layersButton.setBackgroundTintList(ColorStateList.valueOf(toolbarFragment.getResources().getColor(R.color.colorFirst)));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.toolbar_apply, container, false);
        final View applyButton = v.findViewById(R.id.apply);
        final View cancelButton = v.findViewById(R.id.cancel);
        final View undoButton = v.findViewById(R.id.undo);
        final View redoButton = v.findViewById(R.id.redo);
        // In the editor host the bar only applies or cancels the tool in fragmentContainer, so
        // undo, redo and the divider are hidden.
        if (requireActivity() instanceof EditorActivity) {
            // Made again by the system (after a rotation) through the empty constructor: the activity's editor
            if (editor == null) editor = ((EditorActivity) requireActivity()).processingView;
            // Read once when the view is created; the title, apply and cancel all act on this
            // fragment, not on whatever fragmentContainer holds later.
            Fragment f = requireActivity().getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
            v.findViewById(R.id.title).setVisibility(View.VISIBLE);
            if (f instanceof CurveFragment) {
                ((TextView) v.findViewById(R.id.title)).setText(R.string.curve);
            } else if (f instanceof EditorFragment) {
                ((TextView) v.findViewById(R.id.title)).setText(R.string.draw);
            } else if (f instanceof AdjustmentFragment) {
                ((TextView) v.findViewById(R.id.title)).setText(R.string.adjustment);
            } else if (f instanceof FiltersFragment) {
                ((TextView) v.findViewById(R.id.title)).setText(R.string.filter);
            }
            undoButton.setVisibility(View.GONE);
            redoButton.setVisibility(View.GONE);
            v.findViewById(R.id.line).setVisibility(View.GONE);
            applyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The draw tool finishes by going back first and then recycling the drawer's
                    // source bitmap and dropping the drawer; other tools are applied by loader 8
                    // with the activity as callbacks.
                    if (f instanceof EditorFragment) {
                        swapToolContainer(ToolbarFragment.this, false);
                        editor.drawer.sourceBitmap.recycle();
                        editor.drawer = null;
                    } else {
                        LoaderManager.getInstance(ToolbarFragment.this).restartLoader(8, null, (EditorActivity) requireActivity()).forceLoad();
                    }
                }
            });
            cancelButton.setOnClickListener(new CancelClickListener(this, f));
            undoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentManager fm = requireFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.setCustomAnimations(R.anim.in, R.anim.out);
                    ft.hide(ToolbarFragment.this);
                    ft.hide(requireFragmentManager().findFragmentById(R.id.fragmentContainer));
                    ft.add(R.id.fragmentContainer, new PanelFragment());
                    ft.commitAllowingStateLoss();
                }
            });
        } else {
            // In the eraser host, undo and redo move the static EraserView.historyIndex through
            // eraserView.history and redraw with applyHistory. undoIndex marks the entry whose
            // visit sets or clears recordedOnce, which apply needs before it runs a cut.
            undoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int index = EraserView.historyIndex;
                    // Index 0 is the oldest entry, so undo stops there. Example: with three
                    // entries at index 2, undo moves to 1 and enables redo.
                    if (index > 0) {
                        // Stepping back past the last recorded state drops the pending record
                        if (index == eraserView.undoIndex) {
                            eraserView.recordedOnce = false;
                        }
                        EraserView.historyIndex--;
                        eraserView.applyHistory();
                        if (!eraserView.canRedo) {
                            eraserView.canRedo = true;
                        }
                    }
                }
            });

            redoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Redo stops at the last entry. Example: with three entries at index 1, redo
                    // goes to 2, which equals size minus 1, so canRedo becomes false.
                    if (EraserView.historyIndex < eraserView.history.size() - 1) {
                        // The pre-increment makes the comparison use the new index, so stepping
                        // back onto undoIndex restores the pending record.
                        if (++EraserView.historyIndex == eraserView.undoIndex) {
                            eraserView.recordedOnce = true;
                        }
                        eraserView.applyHistory();
                        if (EraserView.historyIndex == eraserView.history.size() - 1) {
                            eraserView.canRedo = false;
                        }
                    }
                }
            });
            eraserView = requireActivity().findViewById(R.id.eraserView);
            applyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Eraser cut is applied at once through loader 4 on the activity. Otherwise a
                    // recorded change is needed: auto cut runs loader 0 and inpaint runs loader 2
                    // on this fragment's loader manager, repair cut goes through
                    // resetLayersButton, and that branch then clears recordedOnce and undoIndex.
                    // With no record, repair cut without a failure still resets; anything else
                    // shows the error toast.
                    if (eraserView.getStates().isEraserCut()) {
                        LoaderManager.getInstance(eraserView.activity).restartLoader(4, null, eraserView).forceLoad();
                    }
                    else if (eraserView.recordedOnce) {
                        Loader<Object> nextLoader;
                        if (eraserView.getStates().isAutoCut()) {
                            nextLoader = LoaderManager.getInstance(ToolbarFragment.this).restartLoader(0, null, eraserView);
                            nextLoader.forceLoad();
                        } else if (eraserView.getStates().isInpaint()) {
                            nextLoader = LoaderManager.getInstance(ToolbarFragment.this).restartLoader(2, null, eraserView);
                            nextLoader.forceLoad();
                        } else if (eraserView.getStates().isRepairCut()) {
                            resetLayersButton(ToolbarFragment.this);
                        }
                        eraserView.recordedOnce = false;
                        eraserView.undoIndex = 0;
                    } else if (eraserView.getStates().isRepairCut() && !eraserView.getFailure()) {
                        resetLayersButton(ToolbarFragment.this);
                    } else {
                        Toast.makeText(getContext(), getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Cancel asks for confirmation, then runs loader 6 on the activity and returns the
            // EraserView to its home fragments.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new ConfirmDialog(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            LoaderManager.getInstance(requireActivity()).restartLoader(6, null, eraserView).forceLoad();
                            eraserView.showHomeFragments();
                        }
                    }).show(requireActivity().getSupportFragmentManager(), null);
                }
            });
        }

        return v;
    }
}
