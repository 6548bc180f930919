/*
 * Finds the background catalogue JSON and builds one tab per category. With no saved path in
 * preferences, it checks connectivity with loader 1, downloads the JSON with loader 0 and hands
 * the text to a ResourceLoader, loader 2; with a saved path it goes straight to loader 2, reading
 * from file. Loader 2's titles and image map feed CategoryPagerAdapter, which makes a
 * BackgroundGridFragment for each tab. Each finished loader is destroyed so its id can be used
 * again.
 */
package app.background;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.editor.app.helpers.ConnectionCheckLoader;
import com.brisatix.backgroundchanger.app.App;

import com.google.android.material.tabs.TabLayout;
import com.brisatix.backgroundchanger.R;

import java.util.List;
import java.util.Map;

public class BackgroundPagerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Object> {
    public LinearLayout noInternetLayout;
    public ProgressBar progressBar;
    public ViewPager pager;
    /**
     * Chooses which of the two catalogue addresses is downloaded, and is passed down to the grids
     * as their target.
     */
    public int source;

    /**
     * initLoader returns any existing loader with the same id, so this relies on onLoadFinished
     * destroying each loader; forceLoad starts the work.
     */
    public final void loadData(int id, Bundle args) {
        LoaderManager.getInstance(this).initLoader(id, args, this).forceLoad();
    }

    public BackgroundPagerFragment() {}

    public BackgroundPagerFragment(int source) {
        this.source = source;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View slider = inflater.inflate(R.layout.background_slide_pager, container, false);

        pager = slider.findViewById(R.id.pager);
        noInternetLayout = slider.findViewById(R.id.no_internet_layout);
        progressBar = slider.findViewById(R.id.progress_checking);

        slider.findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry hides the error layout and runs the connection check again.
                noInternetLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);

                loadData(1, null);
            }
        });

        TabLayout tabLayout = slider.findViewById(R.id.titles);
        tabLayout.setupWithViewPager(pager);

        SharedPreferences prefs = requireContext().getSharedPreferences("is_json_downloaded" + "_backgrounds", Context.MODE_PRIVATE);

        // matches("") is true only for an empty string, so a missing key leads to a network fetch.
        if (prefs.getString("json_path" + "_backgrounds", "") != null && prefs.getString("json_path" + "_backgrounds", "").matches("")) {
            progressBar.setVisibility(View.VISIBLE);
            loadData(1, null);
        }
        else {
            Bundle args = new Bundle();
            // The stored value is passed with fromFile true, while text arriving from a download
            // is passed with fromFile false.
            args.putString("jsonData", prefs.getString("json_path" + "_backgrounds", ""));
            args.putBoolean("fromFile", true);
            loadData(2, args);
        }
        return slider;
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        if(id == 1){
            return new ConnectionCheckLoader(requireContext());
        }
        else if(id == 2) {
            return new ResourceLoader(requireContext(), args.getBoolean("fromFile"), args.getString("jsonData"));
        }
        else {
            // Any id other than 1 and 2 builds the download loader; the address is Base64-decoded,
            // each byte is appended as a char, and the result is passed through App.contentUrl.
            StringBuilder url = new StringBuilder();
            byte[] data;

            if(source == 0)
                data = Base64.decode("aHR0cHM6Ly9waWNjdXQuZHovcmVzb3VyY2VzL2JhY2tncm91bmRzL3N0YXRpY19iZ3M=", Base64.URL_SAFE);
            else
                data = Base64.decode("aHR0cHM6Ly9waWNjdXQuZHovcmVzb3VyY2VzL2JhY2tncm91bmRzL2RiX2Jncw==", Base64.URL_SAFE);

            for(byte d: data)
                url.append((char)d);

            return new JsonDownloader(requireContext(), App.contentUrl(url.toString()), "_backgrounds");
        }
    }

    @Override
    public void onLoadFinished(Loader<Object> l, Object data) {
        if(l.getId() == 1) {
            // A false result shows the retry layout and hides the pager and spinner.
            if((Boolean)data)
                loadData(0, null);
            else {
                noInternetLayout.setVisibility(View.VISIBLE);
                pager.setVisibility(View.GONE);

                progressBar.setVisibility(View.GONE);
            }
        }
        else if(l.getId() == 0) {
            Bundle args = new Bundle();
            args.putBoolean("fromFile", false);
            args.putString("jsonData", (String)data);

            loadData(2, args);
        }
        else if(l.getId() == 2){
            // The ResourceLoader's parsed fields are read here, before the loader is destroyed
            // below.
            CategoryPagerAdapter pagerAdapter = new CategoryPagerAdapter(requireActivity().getSupportFragmentManager(), ((ResourceLoader)l).imageNames, ((ResourceLoader)l).categories, (String)data, source);
            pager.setAdapter(pagerAdapter);
            pager.setVisibility(View.VISIBLE);

            progressBar.setVisibility(View.GONE);
        }
        LoaderManager.getInstance(this).destroyLoader(l.getId());
    }

    @Override
    public void onLoaderReset(Loader<Object> l) {

    }

    /**
     * Makes one page per title; the page position becomes the grid's index into the JSON root
     * array.
     */
    public static class CategoryPagerAdapter extends FragmentStatePagerAdapter {

        public final Map<Integer, String> imageMap;
        public final List<String> titles;
        public final String jsonData;
        public final int target;

        public CategoryPagerAdapter(FragmentManager fm, Map<Integer, String>  imgs, List<String> titles, String jsonData, int target) {
            // With this behaviour, only the visible page is resumed.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

            this.imageMap = imgs;
            this.titles = titles;
            this.jsonData = jsonData;
            this.target = target;
        }

        @Override
        public int getCount() {
            return this.titles.size();
        }

        @Override
        public CharSequence getPageTitle(int pos) {
            return this.titles.get(pos);
        }

        @Override
        public Fragment getItem(int position) {
            // target here is the pager's source, passed on as the grid's target, so source 0
            // applies images to the editor.
            return new BackgroundGridFragment(this.imageMap, position, jsonData, target);
        }
    }
}
