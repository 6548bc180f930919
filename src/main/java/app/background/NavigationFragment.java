/*
 * Builds a horizontal bottom menu whose items and actions depend on the host activity. In
 * EraserActivity an item sets the eraser tool mode and opens an EraserToolsFragment. In
 * CropperActivity the item index is handed to the crop view's setAspect. In EditorActivity items
 * open color picking, background changing or a tool fragment. openToolFragment swaps the main
 * container and the toolbar container in two separately animated transactions and fades the caller
 * view. Any other host gets an empty list.
 */
package app.background;

import android.animation.Animator;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import filters.FiltersFragment;
import app.editor.EditorFragment;
import app.editor.SliderValueListener;
import app.adjustment.AdjustmentFragment;
import app.adjustment.CurveFragment;
import app.adjustment.DoubleExposureFragment;

import com.brisatix.backgroundchanger.R;
import com.brisatix.backgroundchanger.cropper.CropView;
import com.brisatix.backgroundchanger.cropper.CropperActivity;
import com.brisatix.backgroundchanger.editor.Editor;
import com.brisatix.backgroundchanger.editor.EditorActivity;
import com.brisatix.backgroundchanger.eraser.EraserActivity;
import com.brisatix.backgroundchanger.eraser.EraserView;

import java.util.ArrayList;

import top.defaults.colorpicker.ColorPickerPopup;

public class NavigationFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.navigation_layout, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.list);
        ArrayList<BottomNavAdapter.NavItem> items = new ArrayList<>();

        // The switch cases follow the order in which the four items are added here: 0 eraser, 1
        // auto cut, 2 cutter, 3 remove object.
        if (requireActivity() instanceof EraserActivity) {
            EraserView eraserView = requireActivity().findViewById(R.id.eraserView);

            String label = getString(R.string.eraser);
            items.add(new BottomNavAdapter.NavItem(R.drawable.ic_eraser, label));

            label = getString(R.string.auto_cut);
            items.add(new BottomNavAdapter.NavItem(R.drawable.ic_cut, label));

            label = getString(R.string.cutter);
            items.add(new BottomNavAdapter.NavItem(R.drawable.ic_magic, label));

            label = getString(R.string.remove_object);
            items.add(new BottomNavAdapter.NavItem(R.drawable.ic_remove_object, label));

            BottomNavAdapter.OnItemSelectedListener eraserListener = index -> {
                switch (index) {
                    case 1:
                        eraserView.getStates().setMode(EraserView.ToolMode.AutoCut);
                        break;
                    case 0:
                        eraserView.getStates().setMode(EraserView.ToolMode.EraserCut);
                        break;
                    case 2: {
                        eraserView.getStates().setMode(EraserView.ToolMode.RepairCut);
                        // For the cutter tool the layers button is faded in over 500 ms, the same
                        // steps as fadeIn.
                        View layersButton = requireActivity().findViewById(R.id.layersButton);
                        layersButton.setAlpha(0f);
                        layersButton.setVisibility(View.VISIBLE);
                        layersButton.animate().alpha(1f).setDuration(500).setListener(null);
                        break;
                    }
                    case 3:
                        eraserView.getStates().setMode(EraserView.ToolMode.Inpaint);
                        break;
                }

                // isRepairCut is read after setMode, so the fragment receives false only when the
                // cutter item was chosen and true for the other tools.
                Fragment eraserFragment = new EraserToolsFragment(!eraserView.getStates().isRepairCut());
                // Passing false fades the help button in, and the null editor is what the new
                // ToolbarFragment receives.
                openToolFragment(this, R.id.container, eraserFragment, requireActivity().findViewById(R.id.helpButton), false, null);
            };

            BottomNavAdapter adapter = new BottomNavAdapter(items, eraserListener);
            recyclerView.setAdapter(adapter);
        }
        else if (requireActivity() instanceof CropperActivity) {
            CropView cropView = requireActivity().findViewById(R.id.cropperView);

            String label = getString(R.string.dim_custom);
            items.add(new BottomNavAdapter.NavItem(R.drawable.ic_custom, label));

            label = getString(R.string.dim_square);
            items.add(new BottomNavAdapter.NavItem(R.drawable.ic_square, label));

            label = getString(R.string.dim_1_2);
            items.add(new BottomNavAdapter.NavItem(R.drawable.ic_1_2, label));

            label = getString(R.string.dim_2_1);
            items.add(new BottomNavAdapter.NavItem(R.drawable.ic_2_1, label));

            label = getString(R.string.dim_2_3);
            items.add(new BottomNavAdapter.NavItem(R.drawable.ic_2_3, label));

            label = getString(R.string.dim_3_2);
            items.add(new BottomNavAdapter.NavItem(R.drawable.ic_3_2, label));

            label = getString(R.string.dim_3_4);
            items.add(new BottomNavAdapter.NavItem(R.drawable.ic_3_4, label));

            label = getString(R.string.dim_4_3);
            items.add(new BottomNavAdapter.NavItem(R.drawable.ic_4_3, label));

            label = getString(R.string.dim_9_16);
            items.add(new BottomNavAdapter.NavItem(R.drawable.ic_9_16, label));

            label = getString(R.string.dim_16_9);
            items.add(new BottomNavAdapter.NavItem(R.drawable.ic_16_9, label));

            // The item index is passed to setAspect unchanged, so the ten items' order is the
            // value it receives: 0 for custom through 9 for 16:9.
            BottomNavAdapter.OnItemSelectedListener listener = cropView::setAspect;

            BottomNavAdapter adapter = new BottomNavAdapter(items, listener);
            recyclerView.setAdapter(adapter);
        }
        else if (requireActivity() instanceof EditorActivity) {
            // The layers view is faded in whenever the editor menu is built.
            fadeIn(((EditorActivity) requireActivity()).layersView);

            String label = getString(R.string.bg_change);
            items.add(new BottomNavAdapter.NavItem(R.drawable.ic_change_background, label));

            label = getString(R.string.bg_color);
            items.add(new BottomNavAdapter.NavItem(R.drawable.ic_change_color, label));

            label = getString(R.string.adjustment);
            items.add(new BottomNavAdapter.NavItem(R.drawable.ic_adjust, label));

            label = getString(R.string.filter);
            items.add(new BottomNavAdapter.NavItem(R.drawable.ic_filters, label));

            label = getString(R.string.draw);
            items.add(new BottomNavAdapter.NavItem(R.drawable.ic_brush_normal, label));

            label = getString(R.string.curve);
            items.add(new BottomNavAdapter.NavItem(R.drawable.ic_curve, label));

            // Only the editor menu clears the padding and sets this background color.
            view.setPadding(0, 0, 0, 0);
            view.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorFirst));

            BottomNavAdapter.OnItemSelectedListener listener = index -> {
                Editor processingView = requireActivity().findViewById(R.id.processingView);
                Fragment fragment;

                // Every choice except the color picker fades the layers view out.
                if (index != 1)
                    fadeOutView(NavigationFragment.this, ((EditorActivity) requireActivity()).layersView);

                switch (index) {
                    case 0: {
                        // Changing the background bypasses openToolFragment: it puts a
                        // ChangerFragment in the main container, removes the toolbar fragment,
                        // fades out the add-layer button and returns.
                        FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();

                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.setCustomAnimations(R.anim.in, R.anim.out);
                        transaction.replace(R.id.fragmentContainer, new ChangerFragment(processingView, 0));
                        transaction.commitAllowingStateLoss();

                        // The second transaction is separate so that the toolbar can use its own
                        // slide animations.
                        transaction = fragmentManager.beginTransaction();
                        transaction.setCustomAnimations(R.anim.toolbar_in_slide, R.anim.toolbar_out_slide);
                        transaction.remove(fragmentManager.findFragmentById(R.id.tool_container));
                        transaction.commitAllowingStateLoss();

                        fadeOutView(NavigationFragment.this, requireActivity().findViewById(R.id.add_layer));
                        return;
                    }
                    case 1: {
                        // The colour chosen in the popup goes to a SliderValueListener wrapping
                        // the editor. Returning leaves the fragments as they are.
                        SliderValueListener colorListener = new SliderValueListener(processingView);
                        new ColorPickerPopup.Builder(processingView.getContext())
                                .initialColor(Color.RED)
                                .enableAlpha(true)
                                .showIndicator(true)
                                .showValue(false)
                                .build()
                                .show(processingView, colorListener);
                        return;
                    }
                    case 2:
                        fragment = new AdjustmentFragment(processingView);
                        break;
                    case 3:
                        fragment = new FiltersFragment(processingView);
                        break;
                    case 4:
                        fragment = new EditorFragment(processingView);
                        break;
                    case 5:
                        fragment = new CurveFragment(processingView);
                        break;
                    case 6:
                        fragment = new DoubleExposureFragment(processingView);
                        break;
                    // Indices with no case open nothing.
                    default:
                        return;
                }

                // Passing true fades the add-layer button out while the tool fragment is shown.
                openToolFragment(this, R.id.fragmentContainer, fragment, requireActivity().findViewById(R.id.add_layer), true, processingView);
            };

            BottomNavAdapter adapter = new BottomNavAdapter(items, listener);
            recyclerView.setAdapter(adapter);
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false));

        return view;
    }


    /**
     * Fragment transactions are committed with commitAllowingStateLoss, so they do not throw after
     * the activity has saved its state; the change may then be lost on restore.
     */
    public static void openToolFragment(NavigationFragment navigationFragment, int id, Fragment fragment, View caller, boolean savable, Editor processingView) {
        FragmentManager fragmentManager = navigationFragment.requireActivity().getSupportFragmentManager();

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.in, R.anim.out);
        boolean isDoubleExposure = fragment instanceof DoubleExposureFragment;
        // A DoubleExposureFragment gets the tag that BackgroundFragment.onLoadFinished looks up;
        // every other fragment gets an empty tag.
        String tag = isDoubleExposure ?  "dZxTR" : "";
        transaction.replace(id, fragment, tag);
        transaction.commitAllowingStateLoss();

        fragmentManager = navigationFragment.requireActivity().getSupportFragmentManager();

        transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.toolbar_in_slide, R.anim.toolbar_out_slide);
        // A double-exposure tool shows no toolbar, so the toolbar fragment is removed; every other
        // tool gets a new ToolbarFragment bound to the editor.
        if (isDoubleExposure)
            transaction.remove(navigationFragment.requireFragmentManager().findFragmentById(R.id.tool_container));
        else
            transaction.replace(R.id.tool_container, new ToolbarFragment(processingView));
        transaction.commitAllowingStateLoss();

        // savable chooses whether the caller view fades out (true) or fades in (false).
        if (savable)
            navigationFragment.fadeOut(caller);
        else
            navigationFragment.fadeIn(caller);
    }

    /**
     * Static wrapper that lets callers holding only the fragment fade a view out.
     */
    public static void fadeOutView(NavigationFragment navigationFragment, View layers) {
        navigationFragment.fadeOut(layers);
    }

    public final void fadeOut(View target) {
        // Resetting the alpha to 1 first makes the 500 ms fade start from fully visible, even if
        // the view was mid-fade.
        target.setAlpha(1f);
        target.animate().alpha(0f).setDuration(500).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The view becomes GONE only when the fade ends, so it keeps its place in the
                // layout until it is fully transparent.
                target.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    public final void fadeIn(View target) {
        // The alpha is set to 0 before the view is made visible so that it does not appear at full
        // opacity for a moment.
        target.setAlpha(0f);
        target.setVisibility(View.VISIBLE);
        // view.animate() returns the same animator for a view, so clearing the listener stops a
        // fadeOut listener left on it from setting the view GONE when this fade-in ends.
        target.animate().alpha(1f).setDuration(500).setListener(null);
    }
}
