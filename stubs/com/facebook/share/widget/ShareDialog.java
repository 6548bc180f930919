/*
 * Stand-in for the Facebook share SDK's ShareDialog (client of a social sign-in service): it shows
 * nothing and contacts no one; it records each content it was asked to share in {@link #shared}.
 */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.SharePhotoContent;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog {
    public static final List<SharePhotoContent> shared = new ArrayList<>();

    public ShareDialog(Activity activity) {
    }

    public void show(SharePhotoContent content) {
        shared.add(content);
    }
}
