package com.brisatix.backgroundchanger.app;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;

import app.template.TemplateCategory;

/**
 * The application: holds the bitmaps and the template that the screens hand on to each other.
 */
public class App extends Application {
    public Bitmap initialBitmap;
    public Bitmap croppedBitmap;
    public Bitmap editedBitmap;
    public TemplateCategory.TemplateItem selectedTemplate;

    /**
     * Points a content address at the server named by the "content.server" setting (scheme, host
     * and port); unset, the address is kept as it is.
     */
    public static String contentUrl(String address) {
        // Read on every call, so a value set at run time applies to the next address.
        String server = System.getProperty("content.server");
        if (server == null) {
            return address;
        }
        Uri uri = Uri.parse(address);
        return server + uri.getEncodedPath() + (uri.getEncodedQuery() == null ? "" : "?" + uri.getEncodedQuery());
    }
}
