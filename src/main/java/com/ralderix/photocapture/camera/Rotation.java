/*
 * Moves EXIF orientation between image files, EXIF codes and plain degrees; the two converters
 * undo each other for 0, 90, 180 and 270.
 */
package com.ralderix.photocapture.camera;

import android.content.Context;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

/** Reads, writes and converts an image file's EXIF orientation. */
public class Rotation {

    public static int getExifOrientation(Uri uri, Context context) throws IOException {
        // try-with-resources closes the stream even when reading fails; a file without the tag
        // counts as ORIENTATION_NORMAL.
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            return new ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        }
    }

    public static void setExifOrientation(Uri uri, int exifOrientation) throws IOException {
        // Opens the uri's path part directly, so the uri must name a writable local file path.
        ExifInterface exif = new ExifInterface(uri.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
        // saveAttributes rewrites the file; until then the new tag lives only in this
        // ExifInterface.
        exif.saveAttributes();
    }

    /** Only the three turns count; any other value, flips included, is 0. */
    public static int exifOrientationToDegrees(int exifOrientation) {
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    public static int degreesToExifOrientation(int degrees) {
        // Only exact turns map; 45, 360 or -90 all give ORIENTATION_NORMAL.
        switch (degrees) {
            case 90:
                return ExifInterface.ORIENTATION_ROTATE_90;
            case 180:
                return ExifInterface.ORIENTATION_ROTATE_180;
            case 270:
                return ExifInterface.ORIENTATION_ROTATE_270;
            default:
                return ExifInterface.ORIENTATION_NORMAL;
        }
    }
}
