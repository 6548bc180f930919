/*
 * Background loader that downloads every preset of a template item into the app cache and then
 * saves the item itself beside them. The files go into a folder named after the item title, with
 * the presets as numbered files under sets and the item serialized as object.0, the file
 * PackLoader reads. Each finished preset download changes that preset's path to its local file
 * before the item is saved. Progress is posted to the host dialog on the UI thread after each
 * chunk is read. The result is Boolean true on success, or false after an I/O failure, which also
 * removes the folders.
 */
package app.template;

import android.content.Context;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.content.AsyncTaskLoader;

import filters.AppUtils;
import app.helpers.DownloadProgressDialog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class TemplateDownloader extends AsyncTaskLoader<Object> {
    public final Context context;
    public final TemplateCategory.TemplateItem pack;
    public final DownloadProgressDialog host;
    public TemplateDownloader(Context context, TemplateCategory.TemplateItem pack, DownloadProgressDialog host) {
        super(context);
        this.context = context;
        this.pack = pack;
        this.host = host;
    }

    @Override
    public Object loadInBackground() {
        File fileDirectory, setsDirectory, objectFile;
        // The title is used directly as the folder name, so two items with the same title share
        // one cache folder.
        fileDirectory = new File(getContext().getCacheDir() + File.separator, pack.title);
        setsDirectory = new File(fileDirectory + File.separator, "sets");
        objectFile = new File(fileDirectory + File.separator, "object.0");
        AppUtils.createDirectory(fileDirectory, pack.title);
        AppUtils.createDirectory(setsDirectory, "sets");
        // Both arrays are indexed by preset position; entries stay null for presets that the loop
        // skips.
        File[] files = new File[pack.items.size()];
        String[] links = new String[pack.items.size()];
        try {
            for (int i = 0; i < pack.items.size(); i++) {
                // A preset whose path is empty has nothing to fetch and is skipped.
                if (!pack.items.get(i).path.matches("")) {
                    // Preset 3 is saved as 3 plus the fixed extension under sets, so file names
                    // follow list order and not the remote names.
                    files[i] = new File(setsDirectory + File.separator, String.valueOf(i).concat(".brisatix"));
                    // A file left by an earlier run that stopped part way is deleted, so each preset
                    // is downloaded whole and its path set to the local file.
                    files[i].delete();
                    // If the file cannot be created, the preset is skipped without an error and
                    // keeps its remote path.
                    if (files[i].createNewFile()) {
                        URL url = new URL(pack.items.get(i).path);
                        // The remote link is recorded before the path is overwritten, so the
                        // failure handler can put it back.
                        links[i] = pack.items.get(i).path;
                        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                        urlConnection.setDoInput(true);
                        urlConnection.connect();
                        // The length is -1 when the server sends none, and ProgressUpdater then
                        // leaves the bar unchanged.
                        int length = urlConnection.getContentLength();
                        InputStream is = new BufferedInputStream(url.openStream(), 8192);
                        FileOutputStream output = new FileOutputStream(files[i]);
                        byte[] data = new byte[2048];
                        long total = 0;
                        int count;
                        // The context must be an AppCompatActivity, or the cast below throws
                        // ClassCastException on the first chunk.
                        while ((count = is.read(data)) != -1) {
                            // total counts only this file's bytes: a 4096-byte file read in
                            // 2048-byte chunks posts 2048 and then 4096, which is 50 and then 100
                            // percent.
                            total += count;
                            ((AppCompatActivity) context).runOnUiThread(new ProgressUpdater(this, total, length, i));
                            output.write(data, 0, count);
                        }
                        // The path changes to the local file only after the whole stream has been
                        // read without an exception.
                        pack.items.get(i).path = files[i].getAbsolutePath();
                        Log.v("TemplateDownloader", "filePath" + files[i].getAbsolutePath());
                        output.flush();
                        output.close();
                        is.close();
                    }
                }
            }

            // An object.0 that already exists is kept as it is, so a new download does not replace
            // the saved item.
            if (!objectFile.exists() && objectFile.createNewFile()) {
                FileOutputStream fos = new FileOutputStream(objectFile);
                ObjectOutputStream os = new ObjectOutputStream(fos);
                os.writeObject(pack);
                os.flush();
                os.close();
                fos.flush();
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Any I/O failure removes the pack folders so a partial download is not loaded later,
            // and the result is false.
            // deleteDirectory removes only empty folders: the fetched files go first, then sets.
            for (File file : files) {
                if (file != null) file.delete();
            }
            // The presets fetched before the failure get their links back, so a retry downloads them.
            for (int i = 0; i < links.length; i++) {
                if (links[i] != null) pack.items.get(i).path = links[i];
            }
            AppUtils.deleteDirectory(setsDirectory, "sets");
            AppUtils.deleteDirectory(fileDirectory, pack.title);
            // The result is a Boolean false rather than null, which sets a failure apart from a
            // successful true.
            return false;
        }
        return true;
    }

}
