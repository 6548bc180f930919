package app.helpers;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.brisatix.backgroundchanger.R;

/**
 * Non-cancelable dialog with a progress bar and a status line, updated while a template pack
 * downloads.
 **/
public class DownloadProgressDialog extends DialogFragment {

    /**
     * Both views stay null until onCreateDialog has built the layout, so progress can only be set
     * after the dialog is created.
     */
    public ProgressBar progressBar;
    public TextView statusText;

    public DownloadProgressDialog() {
        // Not cancelable, so the dialog stays until the download reports back.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        // Inflated without a parent, since the plain Dialog takes the view as its whole content.
        View view = LayoutInflater.from(context).inflate(R.layout.download_progress_dialog, null);
        progressBar = view.findViewById(R.id.download_progress);
        statusText = view.findViewById(R.id.download_status);

        Dialog dialog = new Dialog(context, R.style.ProgressDialog);
        dialog.setContentView(view);
        return dialog;
    }

    /**
     * percent is the share of the current file, 0 to 100.
     */
    public void updateProgress(int percent) {
        progressBar.setProgress(percent);
    }
}
