/*
 * Previews one template item and, when the user chooses to use it, makes sure the template is
 * available before opening the gallery. The use button first checks for a cache folder named after
 * the item's title. If the folder exists, loader 2 reads the cached item. Otherwise loader 0
 * checks the network, and loader 1 downloads if online. A download that succeeds or a cache read
 * that returns an item stores the template on the App object and calls AppUtils.openGallery. The
 * shared loadingDialog is shown on click and dismissed on every path except the cache-miss retry,
 * where loader 1 dismisses it.
 */
package com.brisatix.backgroundchanger.app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.bumptech.glide.Glide;
import filters.AppUtils;
import app.helpers.DownloadProgressDialog;
import com.editor.app.helpers.ConnectionCheckLoader;
import app.template.EnableTimer;
import app.template.PackLoader;
import app.template.TemplateCategory.TemplateItem;
import app.template.TemplateDownloader;

import com.brisatix.backgroundchanger.R;
import com.brisatix.backgroundchanger.gallery.BrowserActivity;
import com.brisatix.backgroundchanger.gallery.Square;

import java.io.File;

public class PreviewItemActivity extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<Object> {

    /**
     * Created once per activity instance and also passed to TemplateDownloader, so loader 1
     * receives the same dialog the click handler shows.
     */
    public final DownloadProgressDialog loadingDialog;

    /**
     * Comes from the "feedImage" extra in onCreate. Case 2 of onLoadFinished replaces it with the
     * item loaded from the cache.
     */
    public TemplateItem feedImage;

    public CardView useButton;

    public PreviewItemActivity() {
        loadingDialog = new DownloadProgressDialog();
    }

    // Loader 0 checks the connection, 1 downloads the template, 2 reads it from the cache.
    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        switch (loader.getId()) {
            case 0:
                // Loaders 0 and 1 deliver a Boolean inside Object data, and this cast unboxes it.
                // A null result here would throw NullPointerException.
                boolean isOnline = (boolean) data;
                if (isOnline) {
                    LoaderManager.getInstance(this).restartLoader(1, null, this).forceLoad();
                } else {
                    Toast.makeText(this, getString(R.string.check_internet_connection_toast), Toast.LENGTH_LONG).show();
                    loadingDialog.dismiss();
                    new EnableTimer(this, 2000, 1000).start();
                }
                break;
            case 1:
                if (((boolean) data)) {
                    ((App) getApplication()).selectedTemplate = feedImage;
                    AppUtils.openGallery(this, 12);
                } else {
                    Toast.makeText(this, getString(R.string.error_input_output), Toast.LENGTH_LONG).show();
                }
                loadingDialog.dismiss();
                new EnableTimer(this, 2000, 1000).start();
                break;
            default:
                // A null from the cache loader counts as a cache miss, and the download loader is
                // started straight away. The connection check is skipped and the dialog stays
                // open.
                if (data == null) {
                    LoaderManager.getInstance(this).restartLoader(1, null, this).forceLoad();
                } else {
                    feedImage = (TemplateItem) data;
                    ((App) getApplication()).selectedTemplate = feedImage;
                    AppUtils.openGallery(this, 12);
                    loadingDialog.dismiss();
                    new EnableTimer(this, 2000, 1000).start();
                }
        }
        // Destroying each loader once its result is handled stops LoaderManager from delivering
        // the same stored result again, for example after the activity is recreated.
        LoaderManager.getInstance(this).destroyLoader(loader.getId());
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 0:
                return new ConnectionCheckLoader(this);
            case 1:
                return new TemplateDownloader(this, feedImage, loadingDialog);
            default:
                // Any id other than 0 or 1 falls here, so id 2 from the click handler builds a
                // PackLoader keyed by the item's title.
                return new PackLoader(this, feedImage.title);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires a Serializable "feedImage" extra. With no extras at all, getExtras() returns
        // null and this line throws.
        feedImage = (TemplateItem) getIntent().getExtras().getSerializable("feedImage");

        setContentView(R.layout.preview_item_activity);

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        useButton = findViewById(R.id.use_button);
        useButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before any loader starts so that repeated taps cannot queue several
                // loads while one is running.
                useButton.setEnabled(false);
                loadingDialog.show(getSupportFragmentManager(), null);
                // The cache folder is <cacheDir>/<title>. For a title "Beach", the file checked is
                // the cache directory followed by /Beach.
                File downloadDir = new File(getCacheDir() + File.separator, feedImage.title);
                if (!downloadDir.exists()) {
                    LoaderManager.getInstance(PreviewItemActivity.this).restartLoader(0, null, PreviewItemActivity.this).forceLoad();
                } else {
                    LoaderManager.getInstance(PreviewItemActivity.this).restartLoader(2, null, PreviewItemActivity.this).forceLoad();
                }
            }
        });

        final Square contentView = findViewById(R.id.content);

        // The subtitle field is handed to Glide as the image source for the preview.
        Glide.with(this).load(feedImage.subtitle).into(contentView);

        // Interval and total are both 1350 ms, and onTick does nothing. The only effect is making
        // the content view visible roughly 1.35 s after onCreate.
        CountDownTimer timer = new CountDownTimer(1350, 1350) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                contentView.setVisibility(View.VISIBLE);
            }
        };

        timer.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        Intent intent = new Intent(this, BrowserActivity.class);
        // Only the first result is checked. An empty array, as delivered when the request is
        // interrupted, takes the toast branch.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Whatever request code arrives is forwarded unchanged to BrowserActivity as
            // "key_goto".
            intent.putExtra("key_goto", requestCode);
            startActivity(intent);
        } else {
            Toast.makeText(this, R.string.give_permission_message, Toast.LENGTH_SHORT).show();
        }
    }
}
