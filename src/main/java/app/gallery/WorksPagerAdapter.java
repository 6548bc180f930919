/*
 * Supplies a one-page pager whose page is a GalleryFragment titled with the works string.
 */
package app.gallery;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.background.GalleryFragment;

import com.brisatix.backgroundchanger.R;

/**
 * Pager with a single "works" page.
 **/
public class WorksPagerAdapter extends FragmentPagerAdapter {

    public Context context;

    public WorksPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(R.string.works);
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls getItem only when no fragment for that position is already in
        // the FragmentManager, so a new GalleryFragment is built only then.
        return new GalleryFragment();
    }
}
