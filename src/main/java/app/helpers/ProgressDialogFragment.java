package app.helpers;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.brisatix.backgroundchanger.R;

/**
 * Non-cancelable dialog showing the progress layout.
 **/
public class ProgressDialogFragment extends b.m.d.c_2 {

    public ProgressDialogFragment() {
        // Not cancelable, so back or outside taps cannot dismiss it while work is running.
        L0(false);
    }

    @Override
    public Dialog J0(Bundle savedInstanceState) {

        Context context = r0();
        LayoutInflater x = LayoutInflater.from(context);
        // The inflated view has no parent here, because the dialog becomes its parent.
        View view = x.inflate(R.layout.progress_dialog, null);

        Dialog dialog = new Dialog(context, R.style.ProgressDialog);
        dialog.setContentView(view);
        return dialog;
    }
}
