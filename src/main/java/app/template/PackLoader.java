/*
 * Background loader that reads a template item back from the cache folder named by the key. It
 * reads the object.0 file that TemplateDownloader writes after a download. It returns the item, or
 * null when the file is missing or unreadable or its class cannot be found.
 */
package app.template;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

public class PackLoader extends AsyncTaskLoader<Object> {
    public final String cacheKey;

    public PackLoader(Context context, String cacheKey) {
        super(context);
        this.cacheKey = cacheKey;
    }

    @Override
    public Object loadInBackground() {
        Object deserializedObject = null;
        File fileDirectory, objectFile ;
        // The key must equal the item title that TemplateDownloader used as the folder name,
        // otherwise the file is not found and the result is null.
        fileDirectory = new File(getContext().getCacheDir() + File.separator, cacheKey);
        objectFile = new File(fileDirectory, "object.0");
        try {
            FileInputStream file_in = new FileInputStream(objectFile);
            ObjectInputStream object_in = new ObjectInputStream(file_in);
            // A stored object of another type throws a ClassCastException, which this method does
            // not catch.
            TemplateCategory.TemplateItem item = (TemplateCategory.TemplateItem) object_in.readObject();
            file_in.close();
            object_in.close();
            deserializedObject = item;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return deserializedObject;
    }
}
