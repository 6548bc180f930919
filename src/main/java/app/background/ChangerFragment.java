package app.background;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import b.m.d.b0;
import b.m.d.r;

import app.adjustment.DoubleExposureFragment;
import app.editor.LayerListFragment;
import com.brisatix.backgroundchanger.R;
import com.brisatix.backgroundchanger.editor.Editor;
import com.brisatix.backgroundchanger.tools.CircleImage;
import filters.AppUtils;

/**
 * Editor panel for picking a new background (mode 0) or a second double-exposure image (mode 1),
 * with a store tab and a gallery tab.
 */
public class ChangerFragment extends Fragment {

    public byte selectedTab;
    public int mode;
    public Editor editor;
    public final LruCache<Integer, Bitmap> bitmapCache;

    public ChangerFragment() {
        selectedTab = 0;
        // The cache is sized by the count of entries, not bytes, because sizeOf is not overridden,
        // so slot 0 is never evicted.
        bitmapCache = new LruCache<>(1690000);
    }

    public ChangerFragment(Editor editor, int mode) {
        this();
        this.editor = editor;
        this.mode = mode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.changer_fragment, container, false);
        TextView storeText = v.findViewById(R.id.store_text);
        TextView galleryText = v.findViewById(R.id.gallery_text);

        if (mode == 0) {
            // A copy of the current bitmap is kept under key 0 so that cancel can restore it.
            bitmapCache.put(0, Bitmap.createBitmap(editor.getBackgroundBitmap()));
            editor.rebuildViews();
        } else if (mode == 1) {
            // Mode 1 saves a copy of the overlap bitmap of the adjustment layer instead of the
            // editor background.
            bitmapCache.put(0, Bitmap.createBitmap(AppUtils.getAdjustmentLayer(q0()).getOverLapBitmap()));
        }

        galleryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guard stops a second tap on the open tab from replacing the pager again.
                if (selectedTab == 0) {
                    b0 transaction = new b.m.d.a_2(o());
                    transaction.j(R.id.container, new BackgroundPagerFragment2(mode));
                    transaction.d();
                    storeText.setTextColor(b.i.f.a_2.c(r0(), R.color.colorSecond));
                    galleryText.setTextColor(b.i.f.a_2.c(r0(), R.color.colorThird));
                    selectedTab = 1;
                }
            }
        });

        storeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedTab == 1) {
                    b0 transaction = new b.m.d.a_2(o());
                    transaction.j(R.id.container, new BackgroundPagerFragment(mode));
                    transaction.d();
                    storeText.setTextColor(b.i.f.a_2.c(r0(), R.color.colorThird));
                    galleryText.setTextColor(b.i.f.a_2.c(r0(), R.color.colorSecond));
                    selectedTab = 0;
                }
            }
        });

        v.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPanels();
                if (mode == 0) {
                    // Cancel puts back the bitmap copied when the view was created.
                    editor.setImageBitmap(bitmapCache.get(0));
                    editor.rebuildViews();
                } else if (mode == 1)
                    refreshPreview();
            }
        });
        v.findViewById(R.id.apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPanels();
                if (mode == 0)
                    editor.rebuildViews();
                else {
                    // The double-exposure fragment is looked up by tag and may be absent, so it is
                    // null-checked.
                    DoubleExposureFragment doubleExposureFragment = (DoubleExposureFragment) x().I("dZxTR");
                    if (doubleExposureFragment != null) {
                        doubleExposureFragment.usePlainStyle = false;
                        doubleExposureFragment.adapter.a_5.b();
                    }
                }
            }
        });
        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // The store pager is shown first, which matches selectedTab starting at 0.
        b0 transaction = new b.m.d.a_2(o());
        transaction.j(R.id.container, new BackgroundPagerFragment(mode));
        transaction.d();
    }

    /**
     * Shows the cached image in the double-exposure panel and hands it to the adjustment layer as
     * its second bitmap.
     */
    public void refreshPreview() {
        Fragment doubleExposureFragment = x().I("dZxTR");
        if (doubleExposureFragment != null && doubleExposureFragment.G.getRootView() != null) {
            // A 1x1 bitmap switches the panel to the selected-image card instead of loading the
            // bitmap into the circle preview.
            if (bitmapCache.get(0).getWidth() == 1 && bitmapCache.get(0).getHeight() == 1) {
                doubleExposureFragment.G.getRootView().findViewById(R.id.parent_select_image).setVisibility(View.GONE);
                doubleExposureFragment.G.getRootView().findViewById(R.id.card_selected_image).setVisibility(View.VISIBLE);
            } else
                c.b.a.b_2.d(r0()).l(bitmapCache.get(0))
                        .s((CircleImage) doubleExposureFragment.G.findViewById(R.id.selected_image));
        }
        // This runs even when the panel fragment is missing, so the layer always gets the cached
        // bitmap.
        AppUtils.getAdjustmentLayer(q0()).setSecondBitmap(bitmapCache.get(0));
    }

    /**
     * Mode 0 restores the layer list and toolbar; other modes hide the tagged panel and show the
     * double-exposure fragment again.
     */
    public void showPanels() {
        if (mode == 0) {
            b0 l = new b.m.d.a_2(x());
            l.k(R.anim.in, R.anim.out);
            l.j(R.id.fragmentContainer, new LayerListFragment(editor));
            l.e();
            l = new b.m.d.a_2(x());
            l.j(R.id.tool_container, new ToolbarFragment2());
            l.k(R.anim.toolbar_in_slide, R.anim.toolbar_out_slide);
            l.e();
        } else {
            b0 l = new b.m.d.a_2(x());
            l.k(R.anim.in, R.anim.out);
            l.i(x().I("3xEZu"));
            Fragment backgroundDetailFragment = x().I("dZxTR");
            // Show the fragment; it must belong to the same manager as the transaction
            b.m.d.a_2 record = (b.m.d.a_2) l;
            r manager = backgroundDetailFragment.s_2;
            if (manager != null && manager != record.r_2) {
                throw new IllegalStateException("Cannot show Fragment attached to a different FragmentManager. Fragment "
                        + backgroundDetailFragment.toString() + " is already attached to a FragmentManager.");
            }
            // Operation code 5 adds the show step to the same transaction that holds the hide
            // step.
            record.c(new b0.a_2(5, backgroundDetailFragment));
            record.e();
        }
    }
}
