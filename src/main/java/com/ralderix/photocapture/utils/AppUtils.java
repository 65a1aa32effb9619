/*
 * Loads images into views at a reduced sample size, and inflates layouts for a parent without
 * attaching them.
 */
package com.ralderix.photocapture.utils;

import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AppUtils {
    private static final int THUMBNAIL_SIZE = 256;

    /** Shows the image file in the view, decoded no larger than a thumbnail needs. */
    public static void loadURL(ImageView imageView, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles while one more halving would still leave at least 256: 4000x3000 stops at 8,
        // giving 500x375.
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= THUMBNAIL_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        imageView.setImageBitmap(BitmapFactory.decodeFile(path, options));
    }

    public static View inflate(ViewGroup parent, int layout) {
        // Passing the parent with attach false gives the view the parent's layout params and
        // leaves adding it to the caller.
        return LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
    }
}
