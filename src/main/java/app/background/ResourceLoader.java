/*
 * Loads category, template or font JSON on a loader thread, choosing the job by the id from
 * getId(): 2, 3 or 4. Any other id returns null. source is a file path when fromFile is set;
 * otherwise it is a URL (ids 3 and 4) or, for id 2, the JSON text itself. Text is collected in
 * buffer, which each load creates anew: readFile keeps line breaks, while readConnection joins
 * lines without them. Id 2 returns the raw JSON and leaves its results in categories and
 * imageNames, while ids 3 and 4 return parsed lists.
 */
package app.background;

import android.content.Context;
import android.database.Cursor;

import com.brisatix.backgroundchanger.R;
import com.brisatix.backgroundchanger.database.ImagesContent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.loader.content.AsyncTaskLoader;

import app.helpers.FontItem;
import app.template.TemplateCategory;

/**
 * To load category, template and font json
 */

public class ResourceLoader extends AsyncTaskLoader<Object> {
    /**
     * Category names in the device language, filled by a load with id 2.
     */
    public final List<String> categories;
    public final String source;
    /**
     * Image paths keyed by their JSON id, read from the image content provider for rows of type 2.
     */
    public final Map<Integer, String> imageNames;
    /**
     * True when source names a file to read; the two-argument constructor leaves it false.
     */
    public boolean fromFile;
    public StringBuilder buffer;

    public ResourceLoader(Context context, String source) {
        super(context);
        categories = new ArrayList<>();
        imageNames = new HashMap<>();
        this.source = source;
    }

    public ResourceLoader(Context context, boolean fromFile, String source) {
        super(context);
        this.fromFile = fromFile;
        categories = new ArrayList<>();
        imageNames = new HashMap<>();
        this.source = source;
    }

    @Override
    public Object loadInBackground() {
        buffer = new StringBuilder();
        switch (getId()) {
            // A failed file read is only logged, so the parse below then gets empty or partial
            // text.
            case 2: {
                String category;
                if (fromFile) {
                    try {
                        readFile();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    category = buffer.toString();
                } else
                    category = source;
                try {
                    // Each root entry's category object must have a key for the device language. A
                    // missing key throws and ends the loop, keeping the names added before it.
                    // Example: with language "en", {"root":[{"category":{"en":"Nature"}}]} adds
                    // "Nature".
                    JSONArray jsonArray = new JSONObject(category).getJSONArray("root");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String key = jsonArray.getJSONObject(i).getJSONObject("category").getString(Locale.getDefault().getLanguage());
                        categories.add(key);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The query runs even when the JSON parse above failed.
                String selection = "img_type = ?";
                String[] projection = {
                        "img_id_json",
                        "img_path",
                };
                String[] selectionArgs = {String.valueOf(2)};
                Cursor cursor = getContext().getContentResolver()
                        .query(ImagesContent.CONTENT_URI,
                                projection,
                                selection,
                                selectionArgs,
                                null);
                // Column 0 is img_id_json read as an int and column 1 is img_path, in projection
                // order. A duplicate id keeps the last path, and the cursor is closed on both
                // branches.
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        imageNames.put(cursor.getInt(0), cursor.getString(1));
                    } while (cursor.moveToNext());
                    cursor.close();
                }
                else if (cursor != null) cursor.close();
                return category;
            }
            case 3: {
                String language;
                // Id 3 chooses the template language. The default is "en"; each supported entry is
                // used as a regular expression that must match the whole device language code, and
                // the last match wins. Example: device "fr" with an entry "fr" gives "fr", while
                // device "pt" with no matching entry keeps "en".
                String[] languages = getContext().getResources().getStringArray(R.array.supported_languages);
                language = "en";
                for (String lang : languages) {
                    if (Locale.getDefault().getLanguage().toLowerCase().matches(lang))
                        language = lang;
                }
                ArrayList<TemplateCategory> templateImagesCategories = new ArrayList<>();

                try {
                    HttpsURLConnection con = openConnection();
                    // Any network failure returns an empty list rather than null.
                    readConnection(con);
                } catch (IOException e) {
                    e.printStackTrace();
                    return new ArrayList<>();
                }
                try {
                    JSONArray jsonArray = new JSONObject(buffer.toString()).getJSONArray("root");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each category needs an images array. Each image needs idTemplate,
                        // hdFormat, webFormat, timeInMilliSec and presets; a missing required key
                        // makes the whole load return an empty list.
                        String key = jsonArray.getJSONObject(i).getJSONObject("category").getString(language);
                        JSONArray imageArray = jsonArray.getJSONObject(i).getJSONArray("images");
                        ArrayList<TemplateCategory.TemplateItem> templates = new ArrayList<>();
                        for (int j = 0; j < imageArray.length(); j++) {
                            JSONObject jsonObject = imageArray.getJSONObject(j);
                            String idTemplate = jsonObject.getString("idTemplate");
                            String hdFormat = jsonObject.getString("hdFormat");
                            String webFormat = jsonObject.getString("webFormat");
                            long timeInMilliSec = jsonObject.getLong("timeInMilliSec");
                            JSONArray presetsJson = jsonObject.getJSONArray("presets");
                            ArrayList<TemplateCategory.TemplateItem.TemplatePreset> presets = new ArrayList<>();
                            for (int k = 0; k < presetsJson.length(); k++) {
                                // presetLink may be absent and then becomes ""; type and position
                                // are required.
                                String presetLink = presetsJson.getJSONObject(k).optString("presetLink", "");
                                int type = presetsJson.getJSONObject(k).getInt("type");
                                JSONArray positions = presetsJson.getJSONObject(k).getJSONArray("position");
                                ArrayList<TemplateCategory.TemplatePosition> templatePositions = new ArrayList<>();
                                // Each position is a two-number array read as x then y;
                                // [[0.5,0.25]] gives one position (0.5f, 0.25f).
                                for (int l = 0; l < positions.length(); l++)
                                    templatePositions.add(new TemplateCategory.TemplatePosition(
                                            (float) positions.getJSONArray(l).getDouble(0),
                                            (float) positions.getJSONArray(l).getDouble(1)));
                                // A preset with no positions gets null instead of an empty list.
                                presets.add(new TemplateCategory.TemplateItem.TemplatePreset(presetLink, type, templatePositions.size() > 0 ? templatePositions : null));
                            }
                            templates.add(new TemplateCategory.TemplateItem(idTemplate, hdFormat, webFormat, timeInMilliSec, presets));
                        }
                        templateImagesCategories.add(new TemplateCategory(key, templates));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return new ArrayList<>();
                }
                return templateImagesCategories;

            }
            case 4: {
                try {
                    // Id 4 reads the fonts array from the file or the URL. fontName, fontLink and
                    // fontPreviewLink are required; missing bold or italic links become "".
                    if (fromFile)
                        readFile();
                    else {
                        HttpsURLConnection con = openConnection();
                        readConnection(con);
                    }
                    JSONArray jsonArray = new JSONObject(buffer.toString()).getJSONArray("fonts");
                    ArrayList<FontItem> fontItems = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String fontName = jsonArray.getJSONObject(i).getString("fontName");
                        String fontLink = jsonArray.getJSONObject(i).getString("fontLink");
                        String fontPreviewLink = jsonArray.getJSONObject(i).getString("fontPreviewLink");
                        String boldFontLink = jsonArray.getJSONObject(i).optString("fontBoldLink", "");
                        String italicFontLink = jsonArray.getJSONObject(i).optString("fontItalicLink", "");
                        fontItems.add(new FontItem(fontName, fontLink, fontPreviewLink, boldFontLink, italicFontLink));
                    }
                    return fontItems;
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Any IO or JSON failure ends up here, and the load returns null.
                break;
            }
        }
        return null;
    }

    /**
     * Adds each line of the file at source, followed by "\n", to buffer.
     */
    public final void readFile() throws IOException {
        File file = new File(source);
        FileInputStream fis = new FileInputStream(file);
        InputStreamReader isr = new InputStreamReader(fis);
        BufferedReader in = new BufferedReader(isr);
        String s;
        while ((s = in.readLine()) != null)
            buffer.append(s).append("\n");
        fis.close();
        isr.close();
        in.close();
    }

    /**
     * Response lines are added with no separator, so the response's line breaks are not kept.
     */
    public final void readConnection(HttpsURLConnection con) throws IOException {
        InputStreamReader isr = new InputStreamReader(con.getInputStream());
        BufferedReader in = new BufferedReader(isr);
        String s;
        while ((s = in.readLine()) != null)
            buffer.append(s);
        isr.close();
        in.close();
    }

    /**
     * Makes a GET with 15-second connect and read timeouts. connect() is called here, so
     * connection errors come out before readConnection runs.
     */
    public final HttpsURLConnection openConnection() throws IOException {
        URL url = new URL(source);
        HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
        con.setConnectTimeout(15000);
        con.setReadTimeout(15000);
        con.setRequestMethod("GET");
        con.setDoInput(true);
        con.connect();
        return con;
    }
}
