/*
 * Builds a tabbed pager with one BackgroundFragment page per image bucket name found in
 * MediaStore. The tab titles are the bucket names. Every page gets the same target view and mode,
 * chosen from the activity's views according to mode, so a bitmap loaded on any page goes to that
 * one view.
 */
package app.background;

import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.adjustment.BrushImageView;

import com.google.android.material.tabs.TabLayout;
import com.brisatix.backgroundchanger.R;
import com.brisatix.backgroundchanger.editor.Editor;
import com.brisatix.backgroundchanger.editor.ZoomLayout;

import java.util.ArrayList;

public class GalleryPagerFragment extends Fragment {

    public int mode;

    public GalleryPagerFragment() {}

    public GalleryPagerFragment(int mode) {
        this.mode = mode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.background_slide_pager, container, false);

        ViewPager viewPager = view.findViewById(R.id.pager);
        String[] buckets = new String[] {MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        // On Android Q and later the plain column is requested; on older versions the projection
        // carries a DISTINCT prefix. The list is deduplicated in Java below in both cases.
        String[] columns = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? buckets : new String[] {"DISTINCT " + MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        Cursor cursor = requireContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, null);

        ArrayList<String> bucketNames = new ArrayList<>();
        if ((cursor != null) && (cursor.moveToFirst())) {
            do {
                // The contains check keeps the first occurrence in row order, so rows Camera,
                // Camera, Screenshots give [Camera, Screenshots].
                if (!bucketNames.contains(
                        cursor.getString(0)))
                    bucketNames.add(
                            cursor.getString(0));
            } while (cursor.moveToNext());

            cursor.close();
        }
        else if (cursor != null) cursor.close();

        // In mode 0 the target is the editor view; otherwise it is the last child of the zoom
        // layout, taken as the top BrushImageView.
        SlidePagerAdapter pagerAdapter = new SlidePagerAdapter(requireActivity().getSupportFragmentManager(),
                mode == 0 ?  ((Editor)requireActivity().findViewById(R.id.processingView)) : (BrushImageView)((ZoomLayout)requireActivity().findViewById(R.id.zLayout)).getChildAt(
                        ((ZoomLayout)requireActivity().findViewById(R.id.zLayout)).getChildCount() - 1), bucketNames, mode);

        TabLayout tabLayout = view.findViewById(R.id.titles);
        // The tab titles come from the adapter's getPageTitle, which returns the bucket names.
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setAdapter(pagerAdapter);

        return view;
    }

    /**
     * Pages are built from the activity's support FragmentManager. With
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page is resumed.
     */
    public static class SlidePagerAdapter extends FragmentStatePagerAdapter {

        public final ArrayList<String> buckets;
        public final ImageView imageTarget;
        public final int mode;

        public SlidePagerAdapter(FragmentManager fm, ImageView imageTarget, ArrayList<String> buckets, int mode) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.mode = mode;
            this.imageTarget = imageTarget;
            this.buckets = buckets;
        }

        @Override
        public int getCount() {
            return buckets.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return buckets.get(position);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // The position is passed as pageIndex, which becomes the adapter group used to match
            // the static selection in BackgroundFragment.
            return new BackgroundFragment(imageTarget, buckets.get(position), position, mode);
        }
    }
}
