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

import d.a.a.a.a.i.b_2;
import d.a.a.a.a.i.c_2;
import d.a.a.a.a.i.d_2;
import d.a.a.a.a.i.e_2;
import d.a.a.a.a.i.g;
import d.a.a.a.a.i.i;
import d.a.a.a.a.i.j;
import d.a.a.a.a.i.l;
import d.a.a.a.a.i.m;
import d.a.a.a.a.i.n;
import d.a.a.a.a.i.p;
import d.a.a.a.a.i.s;

import java.util.ArrayList;
import java.util.List;

public class AdjustmentFragment extends Fragment {

    /**
     * filters, types and values are parallel lists. The entry at index k holds the filter, type
     * number and seek bar progress of the same adjustment.
     */
    public final List<e_2> filters = new ArrayList<>();

    public final List<Integer> types = new ArrayList<>();
    public final List<Integer> values = new ArrayList<>();

    public Editor editor;
    public int currentType;
    public int currentIndex;

    public AdjustmentFragment() {
    }

    public AdjustmentFragment(Editor editor) { this.editor = editor; }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_adjustment, container, false);
        SeekBar seekBar = view.findViewById(R.id.seekBar);
        TextView progressText = view.findViewById(R.id.progress_percentage);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);

        // Brightness (type 0) is added as soon as the view is created, at its neutral progress.
        types.add(0);
        values.add(getInitialProgress(0));
        filters.add(new b_2());
        editor.setAdjustmentLayer(((EditorActivity) q0()).pLayout);
        editor.getLayers().setFilter(new i(filters));

        recyclerView.setLayoutManager(new LinearLayoutManager(r0(), LinearLayoutManager.HORIZONTAL, false));

        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(new AdjustmentAdapter(r0(), new AdjustmentAdapter.AdjustmentSelectionListener() {

            @Override
            public void onAdjustmentSelected(int type) {
                // Drop the last added adjustment if it was left at its default value
                if (filters.size() > 0) {
                    int progress = seekBar.getProgress();
                    // The comparison uses the last type's neutral value, so only the most recent
                    // entry can be dropped.
                    if (progress == getInitialProgress(types.get(types.size() - 1))) {
                        filters.remove(filters.size() - 1);
                        types.remove(types.size() - 1);
                        values.remove(values.size() - 1);
                    }
                }
                currentType = type;
                // If the type is already present, its saved progress is restored instead of adding
                // a duplicate filter.
                if (types.size() > 0 && types.contains(type)) {
                    currentIndex = types.indexOf(type);
                    seekBar.setProgress(values.get(currentIndex));
                } else {
                    e_2 filter = null;
                    switch (type) {
                        case 0:
                            filter = new b_2();
                            break;
                        case 1:
                            filter = new c_2(1f);
                            break;
                        case 2:
                            filter = new n(1f);
                            break;
                        case 3:
                            filter = new p();
                            break;
                        case 4:
                            filter = new d_2(0f);
                            break;
                        case 5:
                            filter = new m();
                            break;
                        case 6:
                            filter = new j(1f);
                            break;
                        case 7: {
                            s vignette = new s();
                            filter = vignette;
                            // Centre the vignette in the image
                            PointF center = vignette.l = new PointF(0.5f, 0.5f);
                            filter.i(new g(filter, center, vignette.k));
                            vignette.m(1f);
                            vignette.n(0.4f);
                            break;
                        }
                        case 8:
                            filter = new l();
                            break;
                    }
                    // If type is outside 0–8, a null filter would be added here.
                    filters.add(filter);
                    types.add(type);
                    values.add(getInitialProgress(type));
                    currentIndex = types.size() - 1;
                    seekBar.setProgress(getInitialProgress(type));
                }
                // The filter group is rebuilt from the current list after every add or removal.
                editor.getLayers().setFilter(new i(filters));
            }
        },
            types));


        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // currentType and currentIndex must point at a filter of matching class, otherwise
                // the cast fails.
                switch (currentType) {
                    case 0:
                        b_2 brightness = (b_2) filters.get(currentIndex);
                        // Example: progress 80 gives (80-50)/300 = 0.1, and 50 gives 0.
                        brightness.k(brightness.k, brightness.l = (float)(progress - 50) / 300f);
                        break;
                    case 1:
                        c_2 contrast = (c_2) filters.get(currentIndex);
                        // A progress of 50 maps to 1.0, which leaves the image unchanged. 0 gives
                        // 0.75 and 100 gives 1.25.
                        contrast.k(contrast.k, contrast.l = 1f + (float)(progress - 50) / 200f);
                        break;
                    case 2:
                        n saturation = (n) filters.get(currentIndex);
                        saturation.k(saturation.k, saturation.l = (float) progress / 50f);
                        break;
                    case 3:
                        p sharpen = (p) filters.get(currentIndex);
                        sharpen.k(sharpen.k, sharpen.l = (float) progress / 70f);
                        break;
                    case 4:
                        d_2 exposure = (d_2) filters.get(currentIndex);
                        exposure.k(exposure.k, exposure.l = (float)(progress - 50) / 100f);
                        break;
                    case 5:
                        // Hue is kept in degrees and passed to the shader in radians
                        m hue = (m) filters.get(currentIndex);
                        // Example: progress 80 gives 90 degrees, which becomes about 1.571
                        // radians. The range is -150 to +150 degrees.
                        hue.k(hue.l, (hue.k = (progress - 50) * 3f) % 360 * 3.1415927f / 180f);
                        break;
                    case 6:
                        j gamma = (j) filters.get(currentIndex);
                        // Gamma spans about 0.33 to 1.67 and is 1 at the midpoint.
                        gamma.k(gamma.k, gamma.l = (float)(progress - 50) / 75f + 1f);
                        break;
                    case 7:
                        s vignette = (s) filters.get(currentIndex);
                        // Example: progress 100 moves the start to 0.75 and the end to 1 - 0.6*1.5
                        // = 0.1.
                        vignette.m(1f - (float) progress / 400f);
                        vignette.n(1f - 0.6f * ((float) (progress + 50) / 100f));
                        break;
                    case 8:
                        l highlight = (l) filters.get(currentIndex);
                        highlight.k(highlight.k, highlight.l = (float) progress / 100f);
                        break;
                }
                editor.getLayers().renderer.requestRender();
                progressText.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (values.size() > 0) {
                    // Progress is saved only when the drag ends, so setProgress calls from code
                    // never overwrite values.
                    values.set(currentIndex, seekBar.getProgress());
                }
            }
        });

        return view;
    }

    // Adjustments that work in both directions start in the middle of the seek bar
    public final int getInitialProgress(int key) {
        switch (key) {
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
