/*
 * Shows a tone-curve editor for the editor's layer. One GPUImageToneCurveFilter instance is
 * installed as the layer filter, and the CurveView gets a back-reference to this fragment. Four
 * labels, indexed 0 to 3 in the order all, red, green, blue, act as channel tabs. selectChannel
 * moves the highlight between labels, passes the index to the CurveView and records it in
 * selectedChannel.
 */
package app.adjustment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.brisatix.backgroundchanger.R;
import com.brisatix.backgroundchanger.adjustment.CurveView;
import com.brisatix.backgroundchanger.editor.Editor;
import com.brisatix.backgroundchanger.editor.EditorActivity;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageToneCurveFilter;

import java.util.ArrayList;

public class CurveFragment extends Fragment {

    public final ArrayList<TextView> channelLabels= new ArrayList<>();
    public final GPUImageToneCurveFilter curveFilter = new GPUImageToneCurveFilter();
    public CurveView curveView;
    /**
     * Index into channelLabels; as an int field it starts at 0, the all-channels label.
     */
    public int selectedChannel;
    public Editor editor;

    public CurveFragment() {
    }

    public CurveFragment(Editor editor) { this.editor = editor; }

    /**
     * Reads selectedChannel before overwriting it, so the previous label can be reset to
     * colorSecond on colorFirst before the new one gets colorFirst on colorThird.
     */
    public static void selectChannel(CurveFragment fragment, int channel) {
        fragment.channelLabels.get(fragment.selectedChannel).setTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.colorSecond));
        fragment.channelLabels.get(fragment.selectedChannel).setBackgroundColor(ContextCompat.getColor(fragment.requireContext(), R.color.colorFirst));

        fragment.channelLabels.get(channel).setTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.colorFirst));
        fragment.channelLabels.get(channel).setBackgroundColor(ContextCompat.getColor(fragment.requireContext(), R.color.colorThird));

        // The CurveView receives the same 0 to 3 index.
        fragment.curveView.setColor(channel);

        fragment.selectedChannel = channel;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Made again by the system (after a rotation) through the empty constructor: the activity's editor
        if (editor == null) editor = ((EditorActivity) requireActivity()).processingView;

        View v = inflater.inflate(R.layout.curve_fragment, container, false);
        // Draws this view tree through a software layer instead of hardware acceleration.
        v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        editor.setAdjustmentLayer(((EditorActivity) requireActivity()).pLayout);
        // Replaces whatever filter the layer had with the single curve filter.
        editor.getLayers().setFilter(curveFilter);

        curveView = v.findViewById(R.id.curve_view);
        // Done inside onCreateView, before the view is returned and attached.
        curveView.setCurveFragment(this);

        // The add order fixes the indexes used by the click handlers and selectChannel.
        channelLabels.add(v.findViewById(R.id.all));
        channelLabels.add(v.findViewById(R.id.red));
        channelLabels.add(v.findViewById(R.id.green));
        channelLabels.add(v.findViewById(R.id.blue));
        channelLabels.get(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on the channel already shown do nothing.
                if (selectedChannel != 0) {
                    selectChannel(CurveFragment.this, 0);
                }
            }
        });
        channelLabels.get(1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedChannel != 1) {
                    selectChannel(CurveFragment.this, 1);
                }
            }
        });
        channelLabels.get(2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedChannel != 2) {
                    selectChannel(CurveFragment.this, 2);
                }
            }
        });
        channelLabels.get(3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedChannel != 3) {
                    selectChannel(CurveFragment.this, 3);
                }
            }
        });

        return v;
    }
}
