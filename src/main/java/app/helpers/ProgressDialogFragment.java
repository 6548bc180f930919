package app.helpers;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brisatix.backgroundchanger.R;

/**
 * Non-cancelable dialog showing the progress layout.
 **/
public class ProgressDialogFragment extends DialogFragment {

    public ProgressDialogFragment() {
        // Not cancelable, so back or outside taps cannot dismiss it while work is running.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Context context = requireContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // The inflated view has no parent here, because the dialog becomes its parent.
        View view = inflater.inflate(R.layout.progress_dialog, null);

        Dialog dialog = new Dialog(context, R.style.ProgressDialog);
        dialog.setContentView(view);
        return dialog;
    }

    /**
     * Dismisses the progress dialog the fragment manager holds. After a recreation that is the one
     * restored with the screen, not the new instance's.
     */
    public static void dismissShown(FragmentManager fragmentManager) {
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof ProgressDialogFragment) ((ProgressDialogFragment) fragment).dismiss();
        }
    }
}
