/*
 * Keeps one shared helper bound to the last Context passed to getInstance. Every lookup goes
 * through getId, which strips the extension and asks Resources.getIdentifier in that context's own
 * package.
 */
package com.mitanor.downloadzip.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Finds layouts, views and drawables by file or id name instead of R ids; "bf_main_bg.png" names
 * the drawable bf_main_bg.
 */
public class ResourceHelper {
    private static ResourceHelper instance;
    private final Context context;

    private ResourceHelper(Context context) {
        this.context = context;
    }

    public static ResourceHelper getInstance(Context context) {
        // A different Context object replaces the cached helper, so lookups use the latest one
        // passed.
        if (instance == null || instance.context != context) {
            instance = new ResourceHelper(context);
        }
        return instance;
    }

    public View inflateLayout(String fileName) {
        // The root is null, so the layout's root view keeps no parent layout params until it is
        // added somewhere.
        return LayoutInflater.from(context).inflate(getId(fileName, "layout"), null);
    }

    public View findView(View parent, String idName) {
        return parent.findViewById(getId(idName, "id"));
    }

    public Drawable getDrawable(String fileName) {
        return context.getResources().getDrawable(getId(fileName, "drawable"), context.getTheme());
    }

    public Bitmap getBitmap(String fileName) {
        return BitmapFactory.decodeResource(context.getResources(), getId(fileName, "drawable"));
    }

    private int getId(String fileName, String type) {
        int dot = fileName.lastIndexOf('.');
        // Only the last dot counts: "a.b.png" looks up "a.b". An unknown name makes getIdentifier
        // return 0.
        String name = dot < 0 ? fileName : fileName.substring(0, dot);
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
