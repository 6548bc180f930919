/*
 * Lets the user stack colour adjustments on the editor's layer. filters, types and values are
 * parallel lists in which index i holds one filter, its type number and its last saved seek-bar
 * position, and the filters are applied together as a GPUImageFilterGroup. Tapping a row either
 * reopens an existing entry on the seek bar or creates a new filter at its neutral position.
 * Seek-bar moves change the filter at currentIndex in place and request a redraw. currentType and
 * currentIndex must name the same entry before the bar changes, because the progress listener
 * casts by type.
 */
package app.adjustment;

import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisatix.backgroundchanger.R;
import com.brisatix.backgroundchanger.editor.Editor;
import com.brisatix.backgroundchanger.editor.EditorActivity;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHighlightShadowFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter;

import java.util.ArrayList;
import java.util.List;

public class AdjustmentFragment extends Fragment {

    /**
     * The order of this list is the order of filters in every group built from it.
     */
    public final List<GPUImageFilter> filters = new ArrayList<>();

    public final List<Integer> types = new ArrayList<>();
    /**
     * A position is saved here only when a touch ends, not when setProgress is called from code.
     */
    public final List<Integer> values = new ArrayList<>();

    public Editor editor;
    /**
     * Type and list index of the entry on the seek bar; both start at 0, matching the brightness
     * entry added in onCreateView.
     */
    public int currentType;
    public int currentIndex;

    public AdjustmentFragment() {
    }

    public AdjustmentFragment(Editor editor) { this.editor = editor; }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Made again by the system (after a rotation) through the empty constructor: the activity's editor
        if (editor == null) editor = ((EditorActivity) requireActivity()).processingView;

        View view = inflater.inflate(R.layout.fragment_adjustment, container, false);
        SeekBar seekBar = view.findViewById(R.id.seekBar);
        TextView progressText = view.findViewById(R.id.progress_percentage);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);

        // Starts with a brightness entry at its neutral 50, so the lists agree with the adapter,
        // whose row 0 starts selected.
        types.add(0);
        values.add(getInitialProgress(0));
        filters.add(new GPUImageBrightnessFilter());
        editor.setAdjustmentLayer(((EditorActivity) requireActivity()).pLayout);
        // A fresh group is built from the list whenever its membership may have changed.
        editor.getLayers().setFilter(new GPUImageFilterGroup(filters));

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false));

        recyclerView.setHasFixedSize(true);
        // types is passed as the adapter's applied list, so each entry added or dropped here
        // changes which rows show a marker.
        recyclerView.setAdapter(new AdjustmentAdapter(requireContext(), new AdjustmentAdapter.AdjustmentSelectionListener() {

            @Override
            public void onAdjustmentSelected(int type) {
                // Drop the last added adjustment if it was left at its default value
                if (filters.size() > 0) {
                    int progress = seekBar.getProgress();
                    // The comparison uses the last type's neutral value, so only the most recent
                    // entry can be dropped.
                    // It is dropped only while it is the entry on the bar (currentIndex).
                    if (currentIndex == types.size() - 1 && progress == getInitialProgress(types.get(types.size() - 1))) {
                        filters.remove(filters.size() - 1);
                        types.remove(types.size() - 1);
                        values.remove(values.size() - 1);
                    }
                }
                // Set before setProgress below, which can call onProgressChanged, and that casts
                // filters.get(currentIndex) by this type.
                currentType = type;
                if (types.size() > 0 && types.contains(type)) {
                    currentIndex = types.indexOf(type);
                    // Restores the entry's saved position, which reaches the filter through
                    // onProgressChanged when it differs from the bar's current value.
                    seekBar.setProgress(values.get(currentIndex));
                } else {
                    GPUImageFilter filter = null;
                    // Constructor values equal what position 50 maps to in onProgressChanged, e.g.
                    // contrast 1 + (50-50)/200 = 1, saturation 50/50 = 1, exposure 0, gamma 1, so
                    // a new entry starts unchanged.
                    switch (type) {
                        case 0:
                            filter = new GPUImageBrightnessFilter();
                            break;
                        case 1:
                            filter = new GPUImageContrastFilter(1f);
                            break;
                        case 2:
                            filter = new GPUImageSaturationFilter(1f);
                            break;
                        case 3:
                            filter = new GPUImageSharpenFilter();
                            break;
                        case 4:
                            filter = new GPUImageExposureFilter(0f);
                            break;
                        case 5:
                            filter = new GPUImageHueFilter();
                            break;
                        case 6:
                            filter = new GPUImageGammaFilter(1f);
                            break;
                        case 7: {
                            GPUImageVignetteFilter vignette = new GPUImageVignetteFilter();
                            filter = vignette;
                            // Centre the vignette in the image
                            PointF center = new PointF(0.5f, 0.5f);
                            vignette.setVignetteCenter(center);
                            vignette.setVignetteEnd(1f);
                            vignette.setVignetteStart(0.4f);
                            break;
                        }
                        case 8:
                            filter = new GPUImageHighlightShadowFilter();
                            break;
                    }
                    // New entries always go last, which is what lets the default-value check above
                    // drop them.
                    filters.add(filter);
                    types.add(type);
                    values.add(getInitialProgress(type));
                    currentIndex = types.size() - 1;
                    seekBar.setProgress(getInitialProgress(type));
                }
                // Rebuilt after every selection because an entry may have been removed or added.
                editor.getLayers().setFilter(new GPUImageFilterGroup(filters));
            }
        },
            types));


        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                switch (currentType) {
                    case 0:
                        GPUImageBrightnessFilter brightness = (GPUImageBrightnessFilter) filters.get(currentIndex);
                        // Example: progress 80 gives 30/300 = 0.1, and 50 gives 0.
                        brightness.setBrightness((float)(progress - 50) / 300f);
                        break;
                    case 1:
                        GPUImageContrastFilter contrast = (GPUImageContrastFilter) filters.get(currentIndex);
                        // Progress 0 gives 0.75, 50 gives 1 and 100 gives 1.25.
                        contrast.setContrast(1f + (float)(progress - 50) / 200f);
                        break;
                    case 2:
                        GPUImageSaturationFilter saturation = (GPUImageSaturationFilter) filters.get(currentIndex);
                        // Progress 0 removes colour, 50 gives 1 and 100 gives 2.
                        saturation.setSaturation((float) progress / 50f);
                        break;
                    case 3:
                        GPUImageSharpenFilter sharpen = (GPUImageSharpenFilter) filters.get(currentIndex);
                        // Example: progress 35 gives sharpness 0.5.
                        sharpen.setSharpness((float) progress / 70f);
                        break;
                    case 4:
                        GPUImageExposureFilter exposure = (GPUImageExposureFilter) filters.get(currentIndex);
                        // Example: progress 100 gives +0.5 and 0 gives -0.5.
                        exposure.setExposure((float)(progress - 50) / 100f);
                        break;
                    case 5:
                        // Hue is kept in degrees and passed to the shader in radians
                        GPUImageHueFilter hue = (GPUImageHueFilter) filters.get(currentIndex);
                        // Each step is 3 degrees; progress 60 gives 30.
                        hue.setHue((progress - 50) * 3f);
                        break;
                    case 6:
                        GPUImageGammaFilter gamma = (GPUImageGammaFilter) filters.get(currentIndex);
                        // Example: progress 80 gives 30/75 + 1 = 1.4.
                        gamma.setGamma((float)(progress - 50) / 75f + 1f);
                        break;
                    case 7:
                        GPUImageVignetteFilter vignette = (GPUImageVignetteFilter) filters.get(currentIndex);
                        // Example: progress 100 moves the end to 0.75 and the start to 1 - 0.6*1.5
                        // = 0.1.
                        vignette.setVignetteEnd(1f - (float) progress / 400f);
                        vignette.setVignetteStart(1f - 0.6f * ((float) (progress + 50) / 100f));
                        break;
                    case 8:
                        GPUImageHighlightShadowFilter highlight = (GPUImageHighlightShadowFilter) filters.get(currentIndex);
                        // Shadows run from 0 at progress 0 to 1 at progress 100.
                        highlight.setShadows((float) progress / 100f);
                        break;
                }
                // The filters were changed in place, so no new group is needed, only a redraw.
                editor.getLayers().renderer.requestRender();
                progressText.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (values.size() > 0) {
                    // values.set would throw on an empty list.
                    values.set(currentIndex, seekBar.getProgress());
                }
            }
        });

        return view;
    }

    // Adjustments that work in both directions start in the middle of the seek bar
    public final int getInitialProgress(int type) {
        // Type numbers are adapter row positions; types 3, 7 and 8 (sharpen, vignette, shadows)
        // start at 0.
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
                return 50;
            default:
                return 0;
        }
    }
}
