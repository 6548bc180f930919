/*
 * Lists the device's images in a grid by querying MediaStore for their ID and DATA columns and
 * handing the cursor to GalleryAdapter. A tap passes the image path to whatever screen key_goto
 * selects, and the activity finishes. The cursor stays open for the activity's lifetime and is
 * closed in onDestroy.
 */
package com.brisatix.backgroundchanger.gallery;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.gallery.GalleryAdapter;

import com.brisatix.backgroundchanger.R;
import com.brisatix.backgroundchanger.eraser.EraserActivity;
import com.brisatix.backgroundchanger.editor.EditorActivity;

/**
 * Grid of device images; the "key_goto" extra picks what a tap does: 8 opens the eraser, 12 opens
 * the eraser on the template path, 9 opens the editor, 7 returns the path as this activity's result.
 */
public class BrowserActivity extends AppCompatActivity {

    /**
     * The adapter reads rows from this cursor, so it must stay open until onDestroy.
     */
    public Cursor cursor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_activity);
        RecyclerView photosList = findViewById(R.id.photos_list);
        // use a grid layout manager
        GridLayoutManager layoutManager = new GridLayoutManager(this, getResources().getInteger(R.integer.numImg));
        photosList.setLayoutManager(layoutManager);
        String[] projection = {
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DATA,
        };

        // No selection and no sort order: every external image, in the provider's default order. A
        // null result skips the empty-list view.
        cursor = getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                null);

        if (cursor != null && cursor.getCount() == 0) {
            findViewById(R.id.empty_list).setVisibility(View.VISIBLE);
        }
        GalleryAdapter.OnItemSelectedListener listener = path -> {
            Intent intent;
            // Read on each tap; a missing extra gives 0, which matches no branch, so the activity
            // just finishes.
            int keyGoto = getIntent().getIntExtra("key_goto", 0);
            if (keyGoto == 8) {
                intent = new Intent(BrowserActivity.this, EraserActivity.class);
                intent.putExtra("SEND", path);
                startActivity(intent);
            } else if (keyGoto == 12) {
                intent = new Intent(BrowserActivity.this, EraserActivity.class);
                intent.putExtra("SEND", path);
                intent.putExtra("key_goto", 12);
                startActivity(intent);
            } else if (keyGoto == 7) {
                // The result is set before finish() below, so the caller receives the path.
                setResult(RESULT_OK, new Intent().putExtra("SEND", path));
            } else if (keyGoto == 9) {
                intent = new Intent(BrowserActivity.this, EditorActivity.class);
                intent.putExtra("SEND", path);
                startActivity(intent);
            }
            // Runs for every key_goto value, so every tap closes the grid.
            finish();
        };
        photosList.setAdapter(new GalleryAdapter(getBaseContext(), cursor, listener));
        photosList.setHasFixedSize(true);
    }

    @Override
    public void onDestroy() {
        if (cursor != null) {
            cursor.close();
        }
        super.onDestroy();
    }
}
