package com.brisatix.backgroundchanger.eraser;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.brisatix.backgroundchanger.R;
import com.brisatix.backgroundchanger.app.App;
import com.brisatix.backgroundchanger.app.HelpActivity;

import app.eraser.AdLoadCallback;

/**
 * The eraser screen: the photo passed as "SEND" in an EraserView, the tool list below it and the
 * toolbar above it. Its result is the App's croppedBitmap, which the cropper opens next.
 */
public class EraserActivity extends AppCompatActivity {
    /** Opened for a result: "next" then returns RESULT_OK instead of going on to the cropper. */
    public boolean gotoRequested;
    public RewardedAd rewardedAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eraser_activity);
        // A calling activity exists only when this screen was started for a result.
        gotoRequested = getCallingActivity() != null;

        Bitmap bitmap = decode(getIntent().getStringExtra("SEND"));
        if (bitmap == null) {
            Toast.makeText(this, R.string.error_message, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        final EraserView eraserView = findViewById(R.id.eraserView);
        eraserView.setImageBitmap(bitmap);
        // The view edits this bitmap in place, so the App always holds the current result.
        App app = (App) getApplication();
        app.croppedBitmap = eraserView.getImageBitmap();
        if (gotoRequested) {
            // In that case editedBitmap and croppedBitmap are the same bitmap object.
            app.editedBitmap = eraserView.getImageBitmap();
        }
        eraserView.showHomeFragments();

        findViewById(R.id.helpButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EraserActivity.this, HelpActivity.class);
                intent.putExtra("video_raw", "6NYNe4DL8kA");
                startActivity(intent);
            }
        });

        // The layers button shades what is cut away (the inverted mask) while it is on.
        final FloatingActionButton layersButton = findViewById(R.id.layersButton);
        layersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eraserView.invertMask = !eraserView.invertMask;
                if (eraserView.invertMask) {
                    layersButton.setColorFilter(getResources().getColor(R.color.colorThird));
                    layersButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorFour)));
                } else {
                    layersButton.setColorFilter(getResources().getColor(R.color.colorSecond));
                    layersButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorFirst)));
                }
                eraserView.invalidate();
            }
        });

        // rewardedAd stays null until something sets it, and EraserView shows it only when it is
        // non-null.
        RewardedAd.load(this, getString(R.string.rewarded_id), new AdRequest.Builder().build(), new AdLoadCallback(this));
    }

    /** Decodes the photo at path, sampled down until its longer side is at most EraserView.MAX_SIDE. */
    public static Bitmap decode(String path) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds, decodeFile fills only outWidth and outHeight. If the file can't
        // be read they stay negative, sample stays 1, and the second decode returns null, which
        // onCreate handles.
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Example: 4000x3000 gives 4000, 2000, then 1000, which is at most 1600, so sample is 4
        // and the bitmap is about 1000x750.
        while (Math.max(options.outWidth, options.outHeight) / sample > EraserView.MAX_SIDE) {
            // Powers of two only, since the decoder rounds any other sample size down to one.
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(path, options);
    }
}
