package app.helpers;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brisatix.backgroundchanger.R;

/**
 * Asks the user to confirm; "yes" runs the listener and closes the dialog.
 */
public class ConfirmDialog extends DialogFragment {
    /**
     * Null only in the restored form, which onCreate dismisses before the "yes" button can run it.
     */
    public final View.OnClickListener onConfirm;

    public ConfirmDialog(View.OnClickListener onConfirm) {
        this.onConfirm = onConfirm;
    }

    /** The fragment manager's form, used when it restores the dialog after a recreation. */
    public ConfirmDialog() {
        this(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored dialog has lost its listener, so it closes and the user asks again.
        if (onConfirm == null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The listener receives the pressed positive button as its view; "no" has no listener and
        // only closes the dialog.
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.confirm_message)
                .setPositiveButton(R.string.yes, (dialog, which) -> onConfirm.onClick(((AlertDialog) dialog).getButton(which)))
                .setNegativeButton(R.string.no, null)
                .create();
    }
}
