/*
 * Lets the user pick a new image for either the editor background (mode 0) or the double-exposure
 * overlay (mode 1). Two tab labels swap a store pager and a gallery pager into the child
 * container. On view creation the current bitmap is put in cache key 0, so Cancel can put it back
 * while Apply keeps whatever the pagers changed. Both buttons first call showPanels to bring back
 * the surrounding panels. refreshPreview pushes the cached bitmap to the adjustment layer and to
 * the preview in the fragment tagged "dZxTR".
 */
package app.background;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import app.adjustment.DoubleExposureFragment;
import app.editor.LayerListFragment;
import com.brisatix.backgroundchanger.R;
import com.brisatix.backgroundchanger.editor.Editor;
import com.brisatix.backgroundchanger.editor.EditorActivity;
import com.brisatix.backgroundchanger.tools.CircleImage;
import filters.AppUtils;

public class ChangerFragment extends Fragment {

    /**
     * Shown tab: 0 for the store pager, 1 for the gallery pager. A click on the tab already shown
     * does nothing, so its pager is not rebuilt.
     */
    public byte selectedTab;
    /**
     * 0 targets the editor background and 1 the adjustment layer's overlay; any other value skips
     * both the snapshot and the restore.
     */
    public int mode;
    public Editor editor;
    /**
     * Only key 0 is used; it holds the bitmap that Cancel goes back to.
     */
    public final LruCache<Integer, Bitmap> bitmapCache;

    public ChangerFragment() {
        selectedTab = 0;
        bitmapCache = new LruCache<>(1690000);
    }

    public ChangerFragment(Editor editor, int mode) {
        this();
        this.editor = editor;
        this.mode = mode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Made again by the system (after a rotation) through the empty constructor: the activity's editor
        if (editor == null) editor = ((EditorActivity) requireActivity()).processingView;
        View v = inflater.inflate(R.layout.changer_fragment, container, false);
        TextView storeText = v.findViewById(R.id.store_text);
        TextView galleryText = v.findViewById(R.id.gallery_text);

        if (mode == 0) {
            // Taken each time the view is created, so Cancel returns to the state from when the
            // picker opened.
            bitmapCache.put(0, Bitmap.createBitmap(editor.getBackgroundBitmap()));
            editor.rebuildViews();
        } else if (mode == 1) {
            // In mode 1 the snapshot is the adjustment layer's overlap bitmap instead, and the
            // editor is not rebuilt.
            bitmapCache.put(0, Bitmap.createBitmap(AppUtils.getAdjustmentLayer(requireActivity()).getOverLapBitmap()));
        }

        galleryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedTab == 0) {
                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    transaction.replace(R.id.container, new GalleryPagerFragment(mode));
                    transaction.commit();
                    storeText.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorSecond));
                    galleryText.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorThird));
                    selectedTab = 1;
                }
            }
        });

        storeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedTab == 1) {
                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    transaction.replace(R.id.container, new BackgroundPagerFragment(mode));
                    transaction.commit();
                    storeText.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorThird));
                    galleryText.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorSecond));
                    selectedTab = 0;
                }
            }
        });

        v.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPanels();
                if (mode == 0) {
                    // Mode 0 puts the snapshot back on the editor and rebuilds its views; mode 1
                    // goes through refreshPreview, which reapplies whatever key 0 holds.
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
                    // If no fragment has this tag, Apply does nothing beyond showPanels; otherwise
                    // clearing usePlainStyle and notifying the adapter redraws that fragment's
                    // list.
                    DoubleExposureFragment doubleExposureFragment = (DoubleExposureFragment) requireFragmentManager().findFragmentByTag("dZxTR");
                    if (doubleExposureFragment != null) {
                        doubleExposureFragment.usePlainStyle = false;
                        doubleExposureFragment.adapter.notifyDataSetChanged();
                    }
                }
            }
        });
        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Runs after onCreateView, so the snapshot in key 0 already exists when the store pager
        // starts.
        transaction.replace(R.id.container, new BackgroundPagerFragment(mode));
        transaction.commit();
    }

    /**
     * Key 0 must hold a bitmap, since its size is read with no null check. The preview changes
     * only when the tagged fragment exists, but the layer's second bitmap is set in every case.
     */
    public void refreshPreview() {
        Fragment doubleExposureFragment = requireFragmentManager().findFragmentByTag("dZxTR");
        if (doubleExposureFragment != null && doubleExposureFragment.getView().getRootView() != null) {
            // A 1 by 1 bitmap hides the select-image area and shows the selected-image card; any
            // other size is loaded by Glide into the circle image.
            if (bitmapCache.get(0).getWidth() == 1 && bitmapCache.get(0).getHeight() == 1) {
                doubleExposureFragment.getView().getRootView().findViewById(R.id.parent_select_image).setVisibility(View.GONE);
                doubleExposureFragment.getView().getRootView().findViewById(R.id.card_selected_image).setVisibility(View.VISIBLE);
            } else
                Glide.with(requireContext()).load(bitmapCache.get(0))
                        .into((CircleImage) doubleExposureFragment.getView().findViewById(R.id.selected_image));
        }
        AppUtils.getAdjustmentLayer(requireActivity()).setSecondBitmap(bitmapCache.get(0));
    }

    /**
     * Mode 0 runs two transactions with their own animations: the layer list goes into the
     * fragment container and the main toolbar into the tool container. commitAllowingStateLoss
     * lets this run even after the activity state is saved, at the cost of the change being lost
     * if that state is restored.
     */
    public void showPanels() {
        if (mode == 0) {
            FragmentTransaction transaction = requireFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.in, R.anim.out);
            transaction.replace(R.id.fragmentContainer, new LayerListFragment(editor));
            transaction.commitAllowingStateLoss();
            transaction = requireFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.toolbar_in_slide, R.anim.toolbar_out_slide);
            transaction.replace(R.id.tool_container, new MainToolbarFragment());
            transaction.commitAllowingStateLoss();
        } else {
            FragmentTransaction transaction = requireFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.in, R.anim.out);
            // Any other mode removes the fragment tagged "3xEZu" and shows the one tagged "dZxTR",
            // with the same in/out animations.
            transaction.remove(requireFragmentManager().findFragmentByTag("3xEZu"));
            Fragment backgroundDetailFragment = requireFragmentManager().findFragmentByTag("dZxTR");
            // The show step goes into the same transaction that holds the remove step.
            transaction.show(backgroundDetailFragment);
            transaction.commitAllowingStateLoss();
        }
    }
}
