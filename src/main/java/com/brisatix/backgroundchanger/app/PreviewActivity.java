/*
 * Shows a finished image whose file path arrives in the launching Intent, and offers ways to share
 * it. onCreate turns the path into a File, draws it with Glide, and converts it once into
 * imageUri. Every share listener reads that field when clicked. social1 opens the Facebook SDK
 * share dialog. social2 to social6 each aim an intent at one fixed app package or component, with
 * a toast fallback. The "more" button uses the general system share flow. Each time the activity
 * is created, a rating dialog appears unless a stored preference turns it off.
 */
package com.brisatix.backgroundchanger.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.editor.app.helpers.RateDialog;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import com.brisatix.backgroundchanger.R;

import java.io.File;

public class PreviewActivity extends AppCompatActivity {

    /**
     * Set once in onCreate before any listener is attached, so every click handler below sees the
     * URI for the same file.
     */
    public Uri imageUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview_activity);

        Intent intent = getIntent();

        String fileUrl = intent.getStringExtra("key_goto");

        // A missing "key_goto" extra is replaced by an empty path, because new File(null) would
        // throw a NullPointerException.
        if (fileUrl == null) fileUrl = "";

        File file = new File(fileUrl);

        ImageView imageView = findViewById(R.id.result);

        Glide.with(this).asDrawable().load(file).into(imageView);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(PreviewActivity.this, "com.brisatix.backgroundchanger.FileProvider", file);
        } else {
            imageUri = Uri.fromFile(file);
        }

        findViewById(R.id.go_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpeg");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    startActivity(intent);
                } else {
                    intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    startActivity(Intent.createChooser(intent, getString(R.string.share_using)));
                }
            }
        });

        findViewById(R.id.social1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URI is passed as the photo's image URL. ShareDialog then shows the Facebook
                // SDK share UI for that single photo.
                SharePhoto photo = new SharePhoto.Builder()
                        .setImageUrl(imageUri)
                        .build();
                SharePhotoContent content = new SharePhotoContent.Builder()
                        .addPhoto(photo)
                        .build();
                ShareDialog shareDialog = new ShareDialog(PreviewActivity.this);
                shareDialog.show(content);
            }
        });

        findViewById(R.id.social2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/*");
                // setPackage limits resolution to one installed app. If that app is absent,
                // startActivity throws ActivityNotFoundException, which the catch below turns into
                // a toast.
                share.setPackage("com.snapchat.android");
                share.putExtra(Intent.EXTRA_STREAM, imageUri);
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivity(share);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), "App not installed", Toast.LENGTH_LONG).show();
                }
            }
        });

        findViewById(R.id.social3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String instagramPackage = "com.instagram.android";
                // Two intents aim at the same package. One is a plain ACTION_SEND; the other is a
                // custom action that carries the URI as data with an explicit PNG type.
                Intent defaultShare = new Intent(Intent.ACTION_SEND);
                defaultShare.setType("image/*");
                defaultShare.putExtra(Intent.EXTRA_STREAM, imageUri);
                defaultShare.setPackage(instagramPackage);
                Intent instaShare = new Intent("com.instagram.share.ADD_TO_STORY");
                instaShare.setDataAndType(imageUri, "image/png");
                instaShare.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                instaShare.setPackage(instagramPackage);
                // defaultShare carries no grant flag, so this explicit grant is what lets the
                // target package read the URI whichever of the two intents is picked.
                PreviewActivity.this.grantUriPermission(instagramPackage, imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intent chooser = Intent.createChooser(defaultShare, getString(R.string.share_using));
                // EXTRA_INITIAL_INTENTS adds the custom-action intent as an extra entry in the
                // chooser, next to whatever resolves the plain send intent.
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { instaShare });
                try {
                    startActivity(chooser);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), "App not installed", Toast.LENGTH_LONG).show();
                }
            }
        });

        findViewById(R.id.social4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/*");
                share.setPackage("com.whatsapp");
                share.putExtra(Intent.EXTRA_STREAM, imageUri);
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivity(share);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), "App not installed", Toast.LENGTH_LONG).show();
                }
            }
        });

        findViewById(R.id.social5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/*");
                // setClassName names one exact activity rather than just a package. The launch
                // therefore fails into the toast if either the app or that component is missing.
                share.setClassName("com.twitter.android", "com.twitter.android.composer.ComposerActivity");
                share.putExtra(Intent.EXTRA_STREAM, imageUri);
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivity(share);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), "App not installed", Toast.LENGTH_LONG).show();
                }
            }
        });

        findViewById(R.id.social6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/*");
                // Same pattern as the other single-package buttons, aimed at another fixed
                // package.
                share.setPackage("com.facebook.orca");
                share.putExtra(Intent.EXTRA_STREAM, imageUri);
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivity(share);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), "App not installed", Toast.LENGTH_LONG).show();
                }
            }
        });

        // The flag defaults to true when the key was never written. The rating dialog therefore
        // shows on every creation, including recreation after rotation, until something stores
        // false under rate_key.
        SharedPreferences preferences = getSharedPreferences(getString(R.string.shared_preferences), MODE_PRIVATE);
        boolean isShow = preferences.getBoolean(getString(R.string.rate_key), true);
        if (isShow) {
            new RateDialog().show(getSupportFragmentManager(), null);
        }
    }
}
