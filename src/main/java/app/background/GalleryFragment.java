package app.background;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.gallery.GalleryAdapter;

import com.brisatix.backgroundchanger.R;
import com.brisatix.backgroundchanger.app.PreviewActivity;
import com.brisatix.backgroundchanger.database.ImagesContent;

import java.io.File;

/**
 * Grid of saved works (img_type 3); it also runs itself on a background thread to prune rows whose
 * files are gone.
 */
public class GalleryFragment extends Fragment implements Runnable {

    public Cursor cursor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView view = new RecyclerView(requireContext(), null);
        // 3 is the img_type that SaveImageTask writes for saved works.
        String selection = "img_type = ?";
        String[] selectionArgs = {String.valueOf(3)};

        // A cursor left from an earlier view of this fragment is closed before the new query.
        if (cursor != null) cursor.close();
        cursor = requireContext().getContentResolver().query(ImagesContent.CONTENT_URI,
                null,
                selection,
                selectionArgs,
                null);

        // Pruning reads a cursor of its own, so the adapter's stays with the main thread.
        AsyncTask.execute(this);

        GalleryAdapter adapter = new GalleryAdapter(requireContext(), cursor, new GalleryAdapter.OnItemSelectedListener() {
            @Override
            public void onItemSelected(String path) {
                Intent intent = new Intent(requireContext(), PreviewActivity.class);
                intent.putExtra("key_goto", path);
                startActivity(intent);
            }
        });

        view.setLayoutManager(new GridLayoutManager(requireContext(), getResources().getInteger(R.integer.numImg)));
        view.setAdapter(adapter);
        view.setHasFixedSize(true);

        // With no cursor or no rows, an empty placeholder layout is returned in place of the grid.
        if (cursor == null || cursor.getCount() == 0) {
            return getLayoutInflater().inflate(R.layout.empty_grid, container, false);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The grid's cursor is closed here; run() closes its own.
        if (cursor != null) cursor.close();
    }

    /**
     * Deletes the rows whose image file no longer exists.
     */
    @Override
    public void run() {
        // The resolver is taken once, so the loop goes on after the fragment is destroyed.
        ContentResolver resolver = requireContext().getContentResolver();
        Cursor cursor = resolver.query(ImagesContent.CONTENT_URI,
                null, "img_type = ?", new String[] {String.valueOf(3)}, null);
        if (cursor == null) return;
        // Column 0 is read as the row id and column 1 as the file path.
        for (int x = 0; x < cursor.getCount(); x++) {
            cursor.moveToPosition(x);
            if (!new File(cursor.getString(1)).exists()) {
                resolver.delete(ImagesContent.CONTENT_URI, "_id = ?", new String[] {String.valueOf(cursor.getInt(0))});
            }
        }
        cursor.close();
    }

}
