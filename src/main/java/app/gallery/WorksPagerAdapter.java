package app.gallery;

import android.content.Context;

import b.m.d.r;
import b.m.d.w;

import com.brisatix.backgroundchanger.R;

/**
 * Pager with a single "works" page.
 **/
public class WorksPagerAdapter extends w {

    /**
     * Used only to look up the page title.
     */
    public Context c;

    public WorksPagerAdapter(r fm, Context c) {
        super(fm);
        this.c = c;
    }

    /**
     * Every position has the same "works" title.
     */
    @Override
    public CharSequence d(int position) {
        return c.getString(R.string.works);
    }

    @Override
    public int c() {
        // Exactly one page.
        return 1;
    }
}
