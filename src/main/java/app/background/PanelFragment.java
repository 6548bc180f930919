package app.background;

import androidx.fragment.app.Fragment;

/**
 * Empty panel that ToolbarFragment's (hidden) undo button in the editor adds over the fragment
 * container while it hides the current panel and the toolbar.
 */
public class PanelFragment extends Fragment {
    /**
     * The empty constructor lets the fragment manager recreate this panel.
     */
    public PanelFragment() {
    }
}
