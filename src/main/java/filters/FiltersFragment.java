package filters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisatix.backgroundchanger.R;
import com.brisatix.backgroundchanger.editor.Editor;
import com.brisatix.backgroundchanger.editor.EditorActivity;

/**
 * Shows the filter strip for an editor. Only the constructor that takes an Editor gives
 * it the editor up front; made again by the system, onCreateView takes the activity's.
 */
public class FiltersFragment extends Fragment {

    public Editor editor;

    public FiltersFragment() {
    }

    public FiltersFragment(Editor editor) {
        this.editor = editor;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Made again by the system (after a rotation) through the empty constructor: the activity's editor
        if (editor == null) editor = ((EditorActivity) requireActivity()).processingView;
        View view = inflater.inflate(R.layout.filters_fragment, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);

        // The adjustment layer is set before the adapter exists, so the first selection callback
        // already has a layer to act on.
        editor.setAdjustmentLayer(((EditorActivity) requireActivity()).pLayout);

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false));
        recyclerView.setAdapter(new FilterAdapter(requireContext(), editor.getBitmap(), new FilterAdapter.SelectionListener() {
            @Override
            public void onFilterSelected(int filterType) {
                // filterType is the adapter position. Each selection builds a new filter instance,
                // so filters are never shared between selections.
                editor.getLayers().setFilter(AppUtils.createFilter(filterType));
            }
        }));
        // The item count comes from a fixed resource array and does not change while the list is
        // shown.
        recyclerView.setHasFixedSize(true);
        return view;
    }

}
