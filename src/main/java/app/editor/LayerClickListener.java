/*
 * Click handler for one row of the layer list that highlights the tapped card and points the
 * editor at the matching layer, with row 0 for the background and row n for layer reference n-1.
 */
package app.editor;

import android.view.View;

import com.brisatix.backgroundchanger.R;
import com.brisatix.backgroundchanger.editor.Editor;

public class LayerClickListener implements View.OnClickListener {

    public final LayerListFragment.LayerAdapter.LayerViewHolder holder;
    public final LayerListFragment.LayerAdapter adapter;
    public final int position;

    public LayerClickListener(LayerListFragment.LayerAdapter adapter, LayerListFragment.LayerAdapter.LayerViewHolder holder, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // Rows rebind on a later layout pass, after fragment.selectedIndex has been set below, so
        // the previous selection loses its highlight then.
        adapter.notifyDataSetChanged();
        adapter.applyItemStyle(holder, R.color.colorFour, R.color.colorThird,0f);
        Editor editor = adapter.fragment.editor;
        // On the background row, the editor changes only if a layer was selected: its handles are
        // hidden and the mode goes back to background.
        if (position-1 == -1) {
            if (editor.currentLayer != -1) {
                editor.updateHandles();
                Editor.ImageLayer.hideHandles(editor.imageLayers.get(editor.currentLayer));
                editor.currentLayer = -1;
                editor.currentMode = Editor.LayerMode.BACKGROUND;
            }
        } else {
            editor.currentLayer = editor.layerRefs.get(position - 1).layerIndex;
            // The reference's modeIndex decides between text and tools mode and also becomes the
            // editor's selectedIndex.
            editor.currentMode = editor.isTextLayer(editor.layerRefs.get(position -1).modeIndex)
                    ? Editor.LayerMode.TEXT
                    : Editor.LayerMode.TOOLS;
            editor.updateHandles();
            editor.selectedIndex = editor.layerRefs.get(position-1).modeIndex;
        }
        adapter.fragment.selectedIndex = position;
    }
}
