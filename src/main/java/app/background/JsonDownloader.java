/*
 * Downloads a text document with an HTTPS GET on a loader thread and saves it as
 * cacheDir/json/<fileName>.json. After a full write, the file's absolute path is stored in the
 * SharedPreferences named "is_json_downloaded" plus fileName, under the key "json_path" plus
 * fileName. The result is the downloaded text with "\n" after each line, "{}" when the file
 * already exists, or an empty string on any IOException.
 */
package app.background;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class JsonDownloader extends AsyncTaskLoader<Object> {
    public final String url, fileName;

    public JsonDownloader(Context context, String url, String fileName) {
        super(context);
        this.url = url;
        this.fileName = fileName;
    }

    @Override
    public Object loadInBackground() {
        StringBuilder stringBuilder = new StringBuilder();
        //Directory for saving JSON
        File directory = new File(getContext().getCacheDir() + File.separator, "json");
        // mkdir makes only the last folder, so it relies on the app's cache directory existing
        // above it.
        if (!directory.exists()) {
            //Make sure the path directory exist.
            if (directory.mkdir())
                //Directory creation is successful
                Log.v("TAG", "Creating new directory successfully");
        }
        //Setting file name to save JSON contents
        File file = new File(directory + File.separator,
                fileName + ".json");
        HttpsURLConnection con;
        InputStreamReader isr;
        BufferedReader in;
        OutputStreamWriter out;
        FileOutputStream fos;

        try {
            //Creating a URLConnection
            URL link = new URL(url);
            con = (HttpsURLConnection)
                    link.openConnection();
            // Fifteen seconds each to connect and to read; running out of time throws an
            // IOException, which ends the load.
            con.setConnectTimeout(15000);
            con.setReadTimeout(15000);
            con.setRequestMethod("GET");
            con.connect();
            isr = new InputStreamReader(con.getInputStream());
            in = new BufferedReader(isr);
            String s;
            // createNewFile returns false when the file is already there. The response is then
            // left unread and "{}" is returned, so an existing file is never overwritten here.
            if (file.createNewFile()) {
                fos = new FileOutputStream(file);
                out = new OutputStreamWriter(fos, "UTF-8");
                //Writing response to file
                while ((s = in.readLine()) != null) {
                    stringBuilder.append(s).append("\n");
                    out.append(s).append("\n");
                }
                //Flushing the stream
                out.flush();
                out.close();
                fos.flush();
                fos.close();
                //closing all connections
                isr.close();
                in.close();
                // The path is stored only after the file has been written and closed.
                SharedPreferences.Editor preferences =
                        getContext().getSharedPreferences("is_json_downloaded"
                                +fileName, Context.MODE_PRIVATE).edit();
                preferences.putString("json_path"+fileName,file.getAbsolutePath());
                preferences.apply();
            }
            else
                return "{}";
        } catch (IOException e) {
            // On failure nothing read so far is returned, and a partly written file is deleted so
            // the next load downloads again.
            e.printStackTrace();
            stringBuilder.setLength(0);
            file.delete();
        }
        // json data
        return stringBuilder.toString();
    }
}
