package com.editor.app.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Checks the connection: the result is a Boolean, true when the active network
 * is connected, never null.
 */
public class ConnectionCheckLoader extends AsyncTaskLoader<Object> {

    public ConnectionCheckLoader(Context context) {
        super(context);
    }

    @Override
    public Object loadInBackground() {
        ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the info is null, which counts as not connected rather than
        // throwing.
        return info != null && info.isConnected();
    }
}
