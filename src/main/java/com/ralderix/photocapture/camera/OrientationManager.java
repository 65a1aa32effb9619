/*
 * Turns each sensor reading into one of four quarter turns, remembers the last one, and calls the
 * listener only when it changes. getExifOrientation reads that remembered turn when a shot is
 * taken.
 */
package com.ralderix.photocapture.camera;

import android.content.Context;
import android.view.OrientationEventListener;

import androidx.exifinterface.media.ExifInterface;

/**
 * Follows the device's rotation from its sensors once enable() is called, and tells the listener
 * when it turns to another screen orientation.
 */
public class OrientationManager extends OrientationEventListener {

    public enum ScreenOrientation {
        PORTRAIT, REVERSED_LANDSCAPE, REVERSED_PORTRAIT, LANDSCAPE
    }

    public interface OrientationListener {
        void onOrientationChange(ScreenOrientation screenOrientation);
    }

    private final OrientationListener listener;
    /**
     * Starts as PORTRAIT, so a first reading in the portrait band does not call the listener.
     */
    private ScreenOrientation screenOrientation = ScreenOrientation.PORTRAIT;

    public OrientationManager(Context context, int sensorRate, OrientationListener listener) {
        super(context, sensorRate);
        this.listener = listener;
    }

    /** Degrees are 0 upright, 90 with the left side up, 180 upside down, 270 with the right side up. */
    @Override
    public void onOrientationChanged(int degrees) {
        // A flat device reports unknown; returning here keeps the last orientation instead of
        // snapping to one.
        if (degrees == ORIENTATION_UNKNOWN) {
            return;
        }
        // Adding 45 centres each band: 44 gives PORTRAIT, 45 to 134 REVERSED_LANDSCAPE, and 350
        // gives (395/90)%4 = 0, PORTRAIT; the order of values() must follow these bands.
        ScreenOrientation orientation = ScreenOrientation.values()[((degrees + 45) / 90) % 4];
        if (orientation != screenOrientation) {
            screenOrientation = orientation;
            listener.onOrientationChange(orientation);
        }
    }

    /**
     * The EXIF orientation that a shot taken at the current rotation needs to show upright. The
     * front camera's picture is mirrored, so its sideways turns are the other way round.
     */
    public int getExifOrientation(boolean frontCamera) {
        // PORTRAIT falls to the default and needs no turn.
        switch (screenOrientation) {
            case REVERSED_LANDSCAPE:
                return frontCamera ? ExifInterface.ORIENTATION_ROTATE_270 : ExifInterface.ORIENTATION_ROTATE_90;
            case REVERSED_PORTRAIT:
                return ExifInterface.ORIENTATION_ROTATE_180;
            case LANDSCAPE:
                return frontCamera ? ExifInterface.ORIENTATION_ROTATE_90 : ExifInterface.ORIENTATION_ROTATE_270;
            default:
                return ExifInterface.ORIENTATION_NORMAL;
        }
    }
}
