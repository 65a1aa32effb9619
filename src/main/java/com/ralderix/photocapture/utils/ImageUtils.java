/*
 * Creates fresh photo files in app storage, and decodes a saved photo upright by applying its EXIF
 * turn to the pixels.
 */
package com.ralderix.photocapture.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;

public class ImageUtils {

    /** A new, empty, uniquely named .jpg file in the app's own storage. */
    public static File createFile(Context context) throws IOException {
        File dir = new File(context.getFilesDir(), "photos");
        // The result is unchecked; if the folder is still missing, createTempFile throws
        // IOException.
        dir.mkdirs();
        // createTempFile puts random digits between prefix and suffix and creates the empty file,
        // so each call gets a new file.
        return File.createTempFile("IMG_", ".jpg", dir);
    }

    /**
     * Decodes at full size (inSampleSize 1) and applies only the EXIF 90, 180 and 270
     * rotations. Other orientation values, including flips, are left unrotated.
     */
    public static Bitmap decodeImage(String path) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // A full-size decode keeps every pixel; an unreadable file gives null, and createBitmap
        // below then throws.
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        ExifInterface exif = new ExifInterface(path);
        // A missing tag reads as UNDEFINED and leaves the matrix as identity.
        int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        Log.d("EXIF", "Exif: " + exifOrientation);
        Matrix matrix = new Matrix();
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            matrix.postRotate(90);
            Log.d("EXIF", "Exif: " + exifOrientation);
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            matrix.postRotate(180);
            Log.d("EXIF", "Exif: " + exifOrientation);
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            matrix.postRotate(270);
            Log.d("EXIF", "Exif: " + exifOrientation);
        }
        // A 90 or 270 turn swaps the sides, so 4000x3000 comes out as 3000x4000.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return bitmap;
    }
}
