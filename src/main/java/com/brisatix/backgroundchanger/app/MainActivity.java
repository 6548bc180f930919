/*
 * Shows the start screen: a vertical list of template categories, a pager of saved works, buttons
 * for the eraser and settings, and a consent check. onCreate wires the views and restarts loader
 * 3, and ResourceLoader then fetches the template list. onLoadFinished turns that list into a
 * CollectionAdapter. Each category row holds its own horizontal ImageAdapter, and all rows share
 * one click listener built around the CollectionAdapter. Each thumbnail tap goes to a
 * PreviewClickListener.
 */
package com.brisatix.backgroundchanger.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentInformation;

import app.background.ResourceLoader;
import app.gallery.WorksPagerAdapter;
import app.template.ActivityHolder;
import app.template.ButtonClickListener;
import app.template.ConsentListener;
import app.template.ExpiryTimer;
import app.template.PreviewClickListener;
import app.template.TemplateCategory;

import com.brisatix.backgroundchanger.R;
import com.brisatix.backgroundchanger.gallery.BrowserActivity;

import java.util.List;

/**
 * The start screen: the template feed (loader 3, one row per category), the consent check, the
 * eraser and settings entries and the saved works.
 */
public class MainActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Object> {

    public static final String publisherId = "pub-0000000000000000";

    /**
     * Set by ConsentListener when the form is needed; shown once it has loaded.
     */
    public ConsentForm consentForm;

    /**
     * Has no adapter until loader 3 delivers its result, so the feed stays empty until then.
     */
    public RecyclerView collections;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        collections = findViewById(R.id.collections);
        // A vertical list with one row per category; each row sets up its own horizontal list.
        collections.setLayoutManager(new LinearLayoutManager(this));

        ViewPager works = findViewById(R.id.works);
        // The pager's pages are fragments, so the adapter gets the activity's support fragment
        // manager along with this activity.
        works.setAdapter(new WorksPagerAdapter(getSupportFragmentManager(), this));

        findViewById(R.id.eraser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 8: the picked photo goes to the eraser.
                Intent intent = new Intent(MainActivity.this, BrowserActivity.class);
                intent.putExtra("key_goto", 8);
                startActivity(intent);
            }
        });
        findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });

        // ConsentListener receives this activity so it can store the consent form in consentForm
        // and show it later.
        ConsentInformation.getInstance(this).requestConsentInfoUpdate(new String[]{publisherId}, new ConsentListener(this));

        // restartLoader drops any existing loader 3 and calls onCreateLoader again, so the
        // template list is fetched on every onCreate, recreations included.
        LoaderManager.getInstance(this).restartLoader(3, null, this).forceLoad();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // A fresh adapter makes the works page build its grid again, so works saved (or files
        // deleted) while away show on coming back.
        ((ViewPager) findViewById(R.id.works)).setAdapter(new WorksPagerAdapter(getSupportFragmentManager(), this));
    }

    /**
     * Neither id nor args is checked, so any loader id started here builds the same template list
     * loader.
     */
    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        // Loader id 3 makes ResourceLoader read the template list from this address.
        return new ResourceLoader(this, App.contentUrl(getString(R.string.templates_url)));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onLoadFinished(Loader<Object> loader, Object data) {
        // The loader's result is cast unchecked and must be a non-null List of TemplateCategory.
        // getItemCount calls size() on it, and each bind reads its elements as categories.
        collections.setAdapter(new CollectionAdapter(this, (List<TemplateCategory>) data));
    }

    /**
     * Nothing to release: the adapter holds the delivered list itself.
     */
    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }

    /**
     * One row per template category: its name and a horizontal list of its templates.
     */
    public static class CollectionAdapter extends RecyclerView.Adapter<CollectionAdapter.RowHolder> {
        public final Context context;
        public final List<TemplateCategory> categories;
        /**
         * Handed to every row's ImageAdapter; PreviewClickListener reaches this adapter's context
         * through it.
         */
        public ImageAdapter.OnImageClickListener listener;

        public CollectionAdapter(Context context, List<TemplateCategory> categories) {
            this.context = context;
            this.categories = categories;
            // One ActivityHolder per adapter, built on this adapter and passed to every row's
            // ImageAdapter.
            listener = new ActivityHolder(this);
        }

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(context).inflate(R.layout.item_collection, parent, false);
            return new RowHolder(v, context);
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            TemplateCategory category = categories.get(position);
            holder.name.setText(category.name);
            // The listener gets the row position, not the category, so it must look the category
            // up in this adapter's list.
            holder.name.setOnClickListener(new ButtonClickListener(this, position));
            // Each bind builds a fresh ImageAdapter, so a recycled row drops the previous
            // category's thumbnails instead of mixing them in.
            holder.images.setAdapter(new ImageAdapter(context, category.sets, listener));
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }

        public static class RowHolder extends RecyclerView.ViewHolder {
            public final TextView name;
            public final RecyclerView images;

            public RowHolder(View itemView, Context context) {
                super(itemView);
                name = itemView.findViewById(R.id.name);
                images = itemView.findViewById(R.id.images);
                // Horizontal and not reversed, so a category's templates scroll sideways inside
                // the vertical feed and keep their list order.
                images.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            }
        }
    }

    /**
     * The thumbnails of one category; a tap opens the template's preview.
     */
    public static class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {
        public final Context context;
        public final List<TemplateCategory.TemplateItem> items;
        public final OnImageClickListener listener;

        /**
         * Declares no methods; it only types the shared listener that rows pass on.
         */
        public interface OnImageClickListener {
        }

        public ImageAdapter(Context context, List<TemplateCategory.TemplateItem> items, OnImageClickListener listener) {
            this.context = context;
            this.items = items;
            this.listener = listener;
        }

        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(context).inflate(R.layout.item_template, parent, false);
            return new ImageViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ImageViewHolder holder, int position) {
            TemplateCategory.TemplateItem item = items.get(position);
            // The listener is rebuilt on each bind with the current position and item, so a
            // recycled holder never opens the template it showed before.
            holder.image.setOnClickListener(new PreviewClickListener(this, position, item));
            // The thumbnail is loaded when the timer ends.
            new ExpiryTimer(this, 200, 200, holder, item).start();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public void loadImage(ImageViewHolder holder, TemplateCategory.TemplateItem item) {
            // Glide ties the request to this context's lifecycle, and into() cancels any earlier
            // load aimed at the same ImageView, so a recycled holder shows only its latest
            // thumbnail.
            Glide.with(context).load(item.thumbnail).into(holder.image);
        }

        public static class ImageViewHolder extends RecyclerView.ViewHolder {
            public final ImageView image;

            public ImageViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.image);
            }
        }
    }
}
