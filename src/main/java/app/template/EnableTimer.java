/*
 * Countdown that re-enables the preview activity's use button when the given time has elapsed; the
 * ticks in between do nothing.
 */
package app.template;

import android.os.CountDownTimer;

import com.brisatix.backgroundchanger.app.PreviewItemActivity;

public class EnableTimer extends CountDownTimer{
    public final PreviewItemActivity activity;

    public EnableTimer(PreviewItemActivity activity, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.activity = activity;
    }
    @Override
    public void onTick(long millisUntilFinished) {

    }

    @Override
    public void onFinish() {
        // Calling cancel() before the time is up skips this callback, which leaves the button as
        // it was.
        activity.useButton.setEnabled(true);
    }
}
