/*
 * Reads camera size settings and a viewport toggle from the app's default shared preferences. Each
 * size lookup first checks that the camera or lens identifier is a front or back value. It then
 * picks the preference key for that side and parses the stored string. Any exception while reading
 * or parsing yields null instead of propagating, so callers must handle a missing size. The
 * boolean lookup defaults to false when unset.
 */
package com.ralderix.firebasemlscanner;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.preference.PreferenceManager;

import androidx.annotation.Nullable;
import androidx.camera.core.CameraSelector;

import com.google.android.gms.common.images.Size;
import com.google.common.base.Preconditions;

public class PreferenceUtils {

    @Nullable
    public static CameraSource.SizePair getCameraPreviewSizePair(Context context, int cameraId) {
        // Any other camera id throws IllegalArgumentException before preferences are read.
        Preconditions.checkArgument(cameraId == Camera.CameraInfo.CAMERA_FACING_BACK
                || cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT);
        String previewSizePrefKey;
        String pictureSizePrefKey;
        if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
            previewSizePrefKey = "rcpvs";
            pictureSizePrefKey = "rcpts";
        } else {
            previewSizePrefKey = "fcpvs";
            pictureSizePrefKey = "fcpts";
        }
        // Both sizes must parse; if either fails, the whole pair is null rather than a partial
        // pair.
        try{
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            return new CameraSource.SizePair(
                    Size.parseSize(defaultSharedPreferences.getString(previewSizePrefKey,null)),
                    Size.parseSize(defaultSharedPreferences.getString(pictureSizePrefKey,null)));
        }catch (Exception e){
            return null;
        }
    }

    @Nullable
    public static android.util.Size getCameraXTargetResolution(
            Context context,  int lensfacing) {
        // Same front-or-back rule as above, but using CameraX lens constants instead of the legacy
        // camera ids.
        Preconditions.checkArgument(
                lensfacing == CameraSelector.LENS_FACING_BACK
                        || lensfacing == CameraSelector.LENS_FACING_FRONT);
        String prefKey = (lensfacing == CameraSelector.LENS_FACING_BACK)
                ? "crctas" : "cfctas";
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        try{
            return android.util.Size.parseSize(defaultSharedPreferences.getString(prefKey,null));
        }catch (Exception e){
            return null;
        }
    }

    public static boolean isCameraLiveViewportEnabled(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return defaultSharedPreferences.getBoolean("clv",false);
    }

    /**
     * Private constructor prevents instantiation; all members are static.
     */
    private PreferenceUtils() {}
}
