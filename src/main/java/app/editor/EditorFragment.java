/*
 * Drawing panel for the editor. When its view is made, it turns off the editor's own touch
 * handling and adds a tool bar and a colour panel to the activity's coordinator layout. It then
 * puts the selected image layer, or the whole background image when no layer is selected, under a
 * new brush view that becomes the editor's drawer. Clicks and slider releases change that drawer's
 * tool, brush type, colour, width and alpha, while toolIndex, styleIndex and sizeSelected remember
 * the current choice. onDestroyView removes the panels, resets the zoom transform and has the
 * editor rebuild its views.
 */
package app.editor;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.brisatix.backgroundchanger.R;
import com.brisatix.backgroundchanger.editor.ColorSelector;
import com.brisatix.backgroundchanger.editor.Editor;
import com.brisatix.backgroundchanger.editor.EditorActivity;
import com.brisatix.backgroundchanger.editor.ZoomLayout;

import java.util.ArrayList;
import java.util.List;

public class EditorFragment extends Fragment {
    /**
     * toolIndex is the position in toolViews (0 zoom, 1 draw, 2 erase) and styleIndex picks
     * normal, neon or dashed (0, 1, 2); both hold the item currently highlighted, so each click
     * handler can clear that highlight before storing its own index.
     */
    public int toolIndex = 1, styleIndex = 0;
    public ZoomLayout zoomLayout;
    public Editor editor;
    public ViewGroup editorContainer;
    public CoordinatorLayout coordinatorLayout;
    public View colorSelectorView, toolsView;
    /**
     * False while the shared seek bar edits brush width, true while it edits alpha; only the two
     * label click handlers change it.
     */
    public boolean sizeSelected;


    public EditorFragment() { }
    /**
     * Only this constructor sets editor; onCreateView dereferences it, so a fragment built with
     * the empty constructor (made again by the system) takes the activity's editor there first.
     */
    public EditorFragment(Editor editor) { this.editor = editor; }

    /**
     * Recolours the first child of each frame, which must be an AppCompatImageView or the cast
     * throws; requireContext throws if the fragment is not attached.
     */
    public void updateToolHighlight(FrameLayout select, FrameLayout deselect) {
        select.getChildAt(0).setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorFour));
        ((AppCompatImageView) select.getChildAt(0)).setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorThird));
        deselect.getChildAt(0).setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorFirst));
        ((AppCompatImageView) deselect.getChildAt(0)).setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorSecond));
    }

    /**
     * Also used for the size and opacity labels with null cards. When active is given, inactive
     * must be too: the active card is flattened to zero elevation and the other one gets
     * card_elevation back.
     */
    public static void updateStyleHighlight(EditorFragment fragment, TextView select, TextView deselect,
                                             CardView active, CardView inactive) {
        select.setTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.colorThird));
        select.setBackgroundColor(ContextCompat.getColor(fragment.requireContext(), R.color.colorFour));
        deselect.setTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.colorSecond));
        deselect.setBackgroundColor(ContextCompat.getColor(fragment.requireContext(),R.color.colorFirst));

        if (active != null) {
            active.setCardElevation(0f);
            active.setMaxCardElevation(0f);
            inactive.setCardElevation(fragment.getResources().getDimension(R.dimen.card_elevation));
            inactive.setMaxCardElevation(fragment.getResources().getDimension(R.dimen.card_elevation));
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Made again by the system (after a rotation) through the empty constructor: the activity's editor
        if (editor == null) editor = ((EditorActivity) requireActivity()).processingView;
        View v = inflater.inflate(R.layout.drawer_fragment,container,false);

        TextView opacityText = v.findViewById(R.id.opacity);
        TextView sizeText = v.findViewById(R.id.size);
        SeekBar seekBar = v.findViewById(R.id.seekBar);
        TextView indicator = v.findViewById(R.id.progress_percentage);

        zoomLayout = requireActivity().findViewById(R.id.zLayout);
        // Editor touch stays off for the fragment's lifetime and is switched back on in
        // onDestroyView; the zoom layout's mode is set here but not restored there.
        zoomLayout.setMode(1);
        editor.setTouchEnabled(false);

        // Both panels are inflated without a parent and attached to the activity's coordinator
        // layout with full-size params, so they sit outside this fragment's view and have to be
        // removed by hand in onDestroyView.
        toolsView = LayoutInflater.from(requireContext()).inflate(R.layout.drawer_tools,null,false);
        colorSelectorView = LayoutInflater.from(requireContext()).inflate(R.layout.color_selector,null,false);
        editorContainer = requireActivity().findViewById(R.id.pLayout);
        ColorSelector selector = colorSelectorView.findViewById(R.id.color_selector);
        coordinatorLayout = requireActivity().findViewById(R.id.coordinatorLayout);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        toolsView.setLayoutParams(params);
        colorSelectorView.setLayoutParams(params);
        coordinatorLayout.addView(toolsView);
        coordinatorLayout.addView(colorSelectorView);
        // The order of these three adds must match toolIndex, so that toolViews.get(toolIndex) is
        // always the highlighted tool; each entry must be a FrameLayout for the casts below.
        final List<View> toolViews = new ArrayList<>();

        toolViews.add(toolsView.findViewById(R.id.zoomer));
        toolViews.add(toolsView.findViewById(R.id.drawer));
        toolViews.add(toolsView.findViewById(R.id.eraser));

        toolViews.get(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the active tool does nothing. The old highlight is looked up with the
                // old toolIndex, so the index is only updated after updateToolHighlight runs.
                if (toolIndex != 0) {
                    zoomLayout.setLock(true);
                    editor.getDrawer().setEnabledMode(false,false);
                    updateToolHighlight((FrameLayout) toolViews.get(0),(FrameLayout) toolViews.get(toolIndex));
                    toolIndex = 0;
                }
            }
        });

        toolViews.get(1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toolIndex != 1) {
                    zoomLayout.setLock(false);
                    editor.getDrawer().setEnabledMode(true,false);
                    updateToolHighlight((FrameLayout) toolViews.get(1),(FrameLayout) toolViews.get(toolIndex));
                    toolIndex = 1;
                }
            }
        });

        toolViews.get(2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toolIndex != 2) {
                    zoomLayout.setLock(false);
                    editor.getDrawer().setEnabledMode(true,true);
                    updateToolHighlight((FrameLayout) toolViews.get(2),(FrameLayout) toolViews.get(toolIndex));
                    toolIndex = 2;
                }
            }
        });

        v.findViewById(R.id.normal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Inside these handlers v is the fragment's root view, not the clicked view, which
                // is named view. The chip to clear comes from the old styleIndex: 1 means neon and
                // anything else means dashed, so switching from dashed (2) to normal clears
                // dash_text and the dash card.
                if (styleIndex != 0) {
                    editor.getDrawer().applyType(Editor.BrushView.BrushType.NORMAL);
                    updateStyleHighlight(EditorFragment.this,
                            v.findViewById(R.id.normal_text),
                            styleIndex == 1 ? v.findViewById(R.id.neon_text) : v.findViewById(R.id.dash_text),
                            v.findViewById(R.id.normal),
                            styleIndex == 1 ? v.findViewById(R.id.neon) : v.findViewById(R.id.dash)
                    );
                    styleIndex = 0;
                }
            }
        });

        v.findViewById(R.id.neon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From normal (0) the normal chip is cleared; from any other index the dashed one
                // is.
                if (styleIndex != 1) {
                    editor.getDrawer().applyType(Editor.BrushView.BrushType.NEON);
                    updateStyleHighlight(EditorFragment.this,
                            v.findViewById(R.id.neon_text),
                            styleIndex == 0 ? v.findViewById(R.id.normal_text) : v.findViewById(R.id.dash_text),
                            v.findViewById(R.id.neon),
                            styleIndex == 0 ? v.findViewById(R.id.normal) : v.findViewById(R.id.dash)
                    );
                    styleIndex = 1;
                }
            }
        });

        v.findViewById(R.id.dash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An old index of 1 clears the neon chip; any other clears the normal one.
                if (styleIndex != 2) {
                    editor.getDrawer().applyType(Editor.BrushView.BrushType.DASHED);
                    updateStyleHighlight(EditorFragment.this,
                            v.findViewById(R.id.dash_text),
                            styleIndex == 1 ? v.findViewById(R.id.neon_text) : v.findViewById(R.id.normal_text),
                            v.findViewById(R.id.dash),
                            styleIndex == 1 ? v.findViewById(R.id.neon) : v.findViewById(R.id.normal)
                    );
                    styleIndex = 2;
                }
            }
        });

        // The colour reaches the drawer only when the user lets go of the selector, not on each
        // progress step.
        selector.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Editor.BrushView drawer = editor.getDrawer();
                final int color = selector.getColor();

                // The colour is always stored on the drawer. Neon leaves its draw and mask paints
                // unchanged and recolours only glow and blur, while every other type, eraser
                // included, recolours all four paints.
                drawer.color = color;
                if (drawer.brushType != Editor.BrushView.BrushType.NEON) {
                    drawer.drawPaint.setColor(color);
                    drawer.maskPaint.setColor(color);
                }

                drawer.glowPaint.setColor(color);
                drawer.blurPaint.setColor(color);

                if (drawer.brushType != Editor.BrushView.BrushType.ERASE) {
                    drawer.applyAlpha(false);
                }
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label follows every progress change, including the setProgress calls made by
                // the label handlers, while the drawer changes only on release.
                indicator.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Editor.BrushView drawer = editor.getDrawer();
                int progress = seekBar.getProgress();
                if (!sizeSelected) {
                    // Progress is scaled by 1/100, so 40 becomes widthFactor 0.4, and
                    // updateStrokeWidths then works from the new factor.
                    drawer.widthFactor = (progress/100f);
                    drawer.updateStrokeWidths();
                } else {
                    // Same scale for opacity, so 75 becomes alpha 0.75; as with colour, applyAlpha
                    // is not run while the eraser is active.
                    drawer.alpha = (progress/100f);
                    if (drawer.brushType != Editor.BrushView.BrushType.ERASE) {
                        drawer.applyAlpha(false);
                    }
                }
            }
        });

        sizeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching back to width reloads the bar from the drawer: widthFactor 0.25 shows
                // 25, and the int cast truncates, so 0.259 also shows 25.
                if (sizeSelected) {
                    EditorFragment.updateStyleHighlight(EditorFragment.this,sizeText,opacityText,null,null);
                    seekBar.setProgress((int) (editor.getDrawer().widthFactor*100f));
                    sizeSelected = false;
                }
            }
        });

        opacityText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching to opacity does the same round-trip with the drawer's alpha.
                if (!sizeSelected) {
                    EditorFragment.updateStyleHighlight(EditorFragment.this,opacityText,sizeText,null,null);
                    seekBar.setProgress((int) (editor.getDrawer().alpha*100f));
                    sizeSelected = true;
                }
            }
        });

        // Show the selected layer (or the whole image) under a new drawing overlay
        ViewGroup layerContainer = editorContainer;
        Matrix matrixTransformations = zoomLayout.getMatrixTransformations();
        int color = ((ColorSelector) requireActivity().findViewById(R.id.color_selector)).getColor();
        // The container is emptied so it holds only the edited image and the brush view on top of
        // it.
        layerContainer.removeAllViews();
        Editor.BrushView drawer;
        // A currentLayer of -1 means no layer is selected. The brush then draws on the background
        // bitmap using the editor's image matrix and scaleStep. Otherwise it uses the layer's
        // handle offset, bounds, transform and bitmap, and the layer's handles are hidden first.
        if (editor.currentLayer != -1) {
            layerContainer.addView(editor.imageLayers.get(editor.currentLayer), editor.layerParams);
            Editor.ImageLayer.hideHandles(editor.imageLayers.get(editor.currentLayer));
            drawer = new Editor.BrushView(editor.getContext(), editor.imageLayers.get(editor.currentLayer).handleOffset,
                    editor.imageLayers.get(editor.currentLayer).bounds,
                    editor.imageLayers.get(editor.currentLayer).transform,
                    editor.imageLayers.get(editor.currentLayer).bitmap, matrixTransformations, color);
        } else {
            layerContainer.addView(editor, editor.layerParams);
            drawer = new Editor.BrushView(editor.getContext(), editor.scaleStep,
                    new RectF(0f, 0f, editor.backgroundBitmap.getWidth(), editor.backgroundBitmap.getHeight()),
                    editor.getImageMatrix(), editor.backgroundBitmap, matrixTransformations, color);
        }
        // The new brush view replaces editor.drawer and is added last, so it lies above the image
        // in the container.
        editor.drawer = drawer;
        layerContainer.addView(drawer, editor.layerParams);
        // This start state matches the default toolIndex of 1: the zoom layout is unlocked and
        // drawing is on without erasing.
        zoomLayout.setLock(false);
        editor.getDrawer().setEnabledMode(true,false);
        return v;
    }

    @Override
    public void onDestroyView() {
        // The two panels added in onCreateView are taken off the coordinator layout again.
        coordinatorLayout.removeView(colorSelectorView);
        coordinatorLayout.removeView(toolsView);
        coordinatorLayout.removeView(editor.getDrawer());
        editor.setTouchEnabled(true);
        // Leaving with the zoom tool on must not keep zoomLayout locked on a brush view that is gone.
        zoomLayout.setLock(false);
        // Reset the zoom transformation
        zoomLayout.transformMatrix.reset();
        zoomLayout.transformed = false;
        // The container was left holding only the edited image and the brush view; rebuildViews
        // runs before requestLayout asks for a new layout pass.
        editor.rebuildViews();
        editorContainer.requestLayout();
        super.onDestroyView();
    }
}
