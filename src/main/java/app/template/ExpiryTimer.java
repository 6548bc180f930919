/*
 * Countdown tied to one view holder and one template item of the image adapter. The ticks in
 * between do nothing, and when time runs out it asks the adapter to load that item's image into
 * that holder.
 */
package app.template;

import android.os.CountDownTimer;

import com.brisatix.backgroundchanger.app.MainActivity;

public class ExpiryTimer extends CountDownTimer{
    /**
     * Holder and item are fixed at construction, so onFinish loads exactly this pair however late
     * it fires.
     */
    public final MainActivity.ImageAdapter.ImageViewHolder slot;
    public final MainActivity.ImageAdapter host;
    public final TemplateCategory.TemplateItem pack;

    public ExpiryTimer(MainActivity.ImageAdapter host, long millisInFuture, long countDownInterval, MainActivity.ImageAdapter.ImageViewHolder slot, TemplateCategory.TemplateItem pack) {
        super(millisInFuture, countDownInterval);
        this.host = host;
        this.slot = slot;
        this.pack = pack;
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }

    @Override
    public void onFinish() {
        host.loadImage(slot, pack);
    }
}
