/*
 * Asks for confirmation before leaving a tool, then returns to the main toolbar and the layer
 * list. onClick shows a ConfirmDialog whose confirm button runs ConfirmClickListener. That
 * listener calls ToolbarFragment.swapToolContainer through the held ToolbarFragment.
 */
package app.background;

import android.view.View;

import androidx.fragment.app.Fragment;

import app.editor.EditorFragment;
import app.helpers.ConfirmDialog;

public class CancelClickListener implements View.OnClickListener {
    public final ToolbarFragment toolbarFragment;
    public final Fragment fragment;

    public CancelClickListener(ToolbarFragment toolbarFragment, Fragment fragment) {
        this.toolbarFragment = toolbarFragment;
        this.fragment = fragment;
    }

    public class ConfirmClickListener implements View.OnClickListener {
        public final CancelClickListener cancelListener;

        public ConfirmClickListener(CancelClickListener cancelListener) {
            this.cancelListener = cancelListener;
        }

        @Override
        public void onClick(View view) {
            ToolbarFragment toolbar = cancelListener.toolbarFragment;
            boolean clearAdjustment = true;
            // For the draw tool the brush result is applied and the adjustment kept
            // (clearAdjustment false); for any other fragment swapToolContainer removes the
            // adjustment.
            if (cancelListener.fragment instanceof EditorFragment) {
                toolbar.editor.applyBrushResult();
                clearAdjustment = false;
            }
            ToolbarFragment.swapToolContainer(toolbar, clearAdjustment);
        }
    }

    @Override
    public void onClick(View view) {
        ConfirmDialog dialog = new ConfirmDialog(new ConfirmClickListener(this));
        dialog.show(toolbarFragment.requireActivity().getSupportFragmentManager(), null);
    }
}
