package app.helpers;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brisatix.backgroundchanger.R;

/**
 * Offers two next steps, "Edit" and "Save"; each runs its listener and closes the dialog.
 */
public class ChoiceDialog extends DialogFragment {
    /**
     * Runs for the positive "Edit" button. second runs for the negative "Save" button.
     */
    public final View.OnClickListener first;
    public final View.OnClickListener second;

    public ChoiceDialog(View.OnClickListener first, View.OnClickListener second) {
        this.first = first;
        this.second = second;
    }

    /** The fragment manager's form, used when it restores the dialog after a recreation. */
    public ChoiceDialog() {
        // Both listeners are null here, which onCreate detects.
        this(null, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored dialog has lost its listeners, so it closes and the user asks again.
        if (first == null) {
            // Closes immediately, since only first is checked and it is null after a restore.
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Each listener receives the clicked button as its View. AlertDialog closes itself after
        // either button.
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.choice_message)
                .setPositiveButton(R.string.choice_edit, (dialog, which) -> first.onClick(((AlertDialog) dialog).getButton(which)))
                .setNegativeButton(R.string.save, (dialog, which) -> second.onClick(((AlertDialog) dialog).getButton(which)))
                .create();
    }
}
