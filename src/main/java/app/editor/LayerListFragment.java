/*
 * Horizontal list of the editor's layers, with a background entry at the front. onCreateView
 * builds the RecyclerView and its adapter, hands the recycler to the editor, swaps a
 * NavigationFragment into editor_items and fades in the add-layer button. The adapter labels each
 * row and highlights the one at selectedIndex, which LayerClickListener updates together with the
 * editor's current layer.
 */
package app.editor;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.background.NavigationFragment;

import com.brisatix.backgroundchanger.R;
import com.brisatix.backgroundchanger.editor.Editor;
import com.brisatix.backgroundchanger.editor.EditorActivity;

public class LayerListFragment extends Fragment {

    public Editor editor;
    /**
     * Row position of the highlighted entry, where 0 is the background and n is layer n; it stays
     * 0 when the empty constructor is used.
     */
    public int selectedIndex;

    public LayerListFragment() { }
    public LayerListFragment(Editor editor) {
        this.editor = editor;
        // Adding 1 maps a current layer of -1 to the background row.
        selectedIndex = editor.getCurrentLayer()+1;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Made again by the system (after a rotation) through the empty constructor: the activity's editor
        if (editor == null) editor = ((EditorActivity) requireActivity()).processingView;
        View view = inflater.inflate(R.layout.processing_fragment,container,false);
        RecyclerView recycler = view.findViewById(R.id.listLayers);

        Context context = requireContext();
        LayerAdapter adapter = new LayerAdapter(context);

        recycler.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false));
        recycler.setAdapter(adapter);
        editor.setRecycler(recycler);

        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.editor_items, new NavigationFragment());
        // commit schedules the replacement rather than running it at once.
        transaction.commit();

        View layerAdd = requireActivity().findViewById(R.id.add_layer);
        // Alpha is set to 0 before the button becomes visible so it fades in over 500 ms;
        // setListener(null) clears any listener left on the view's animator by an earlier
        // animation.
        layerAdd.setAlpha(0f);
        layerAdd.setVisibility(View.VISIBLE);
        layerAdd.animate().alpha(1f).setDuration(500).setListener(null);
        return view;
    }

    public class LayerAdapter extends RecyclerView.Adapter {

        public final Context context;
        // The owning fragment, used by the item click listener
        public final LayerListFragment fragment = LayerListFragment.this;

        public LayerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // One row more than the editor's list, for the background at position 0, so an empty
            // list still shows one row.
            return editor.getList().size() + 1;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View layer = LayoutInflater.from(context).inflate(R.layout.simple_item, parent, false);
            return new LayerViewHolder(layer);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final LayerViewHolder layerHolder = (LayerViewHolder) holder;
            // Rows after the first get the layer string plus their position, so position 2 reads
            // the layer label followed by " 2".
            layerHolder.label.setText(position == 0
                    ? getString(R.string.background)
                    : getString(R.string.layer).concat(" ").concat(String.valueOf(position)));

            // Both branches set every style field because recycled holders keep the previous row's
            // look.
            if (selectedIndex != position) {
                applyItemStyle(layerHolder, R.color.colorFirst, R.color.colorSecond, getResources().getDimension(R.dimen.card_elevation));
            } else {
                applyItemStyle(layerHolder, R.color.colorFour, R.color.colorThird, 0f);
            }
            // A new listener is made on each bind so it captures this row's current position.
            layerHolder.card.setOnClickListener(new LayerClickListener(this, layerHolder, position));
        }

        public class LayerViewHolder extends RecyclerView.ViewHolder {

            public CardView card;
            public TextView label;

            public LayerViewHolder(@NonNull View itemView) {
                super(itemView);
                label = itemView.findViewById(R.id.item_text);
                card = itemView.findViewById(R.id.item);
            }
        }

        /**
         * From Android P on, the card's shadow is tinted with the text colour and the elevation
         * argument is ignored; below P only the elevation changes. The colour arguments are
         * resource ids.
         */
        public final void applyItemStyle(LayerViewHolder holder, int background, int text, float elevation) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                holder.card.setOutlineSpotShadowColor(ContextCompat.getColor(context, text));
            } else {
                holder.card.setCardElevation(elevation);
            }

            holder.label.setBackgroundColor(ContextCompat.getColor(context, background));
            holder.label.setTextColor(ContextCompat.getColor(context, text));
        }
    }
}
