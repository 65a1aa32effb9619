// Stand-in for the third-party camera library's view, which no served package holds. It stands
// for the camera device: it asks for the CAMERA permission on start, reports the answer to its
// listener, keeps the facing and flash state, and captureImage hands over a JPEG frame of its own.
package com.camerakit;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;

public class CameraKitView extends View {
    private static final int PERMISSION_REQUEST_CODE = 99107;
    private static final int FRAME_WIDTH = 480;
    private static final int FRAME_HEIGHT = 640;

    public interface PermissionsListener {
        void onPermissionsSuccess();

        void onPermissionsFailure();
    }

    public interface ImageCallback {
        void onImage(CameraKitView view, byte[] jpeg);
    }

    private PermissionsListener permissionsListener;
    private int facing = CameraKit.FACING_BACK;
    private int flash = CameraKit.FLASH_OFF;

    public CameraKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
    }

    public void setPermissionsListener(PermissionsListener permissionsListener) {
        this.permissionsListener = permissionsListener;
    }

    public void onStart() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            permissionsListener.onPermissionsSuccess();
        } else {
            ActivityCompat.requestPermissions((Activity) getContext(), new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * These lifecycle bodies are empty in this stub, while the library's CameraKitView runs its
     * camera preview through these calls.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSION_REQUEST_CODE) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            permissionsListener.onPermissionsSuccess();
        } else {
            permissionsListener.onPermissionsFailure();
        }
    }

    /** Hands the callback a portrait JPEG frame, lit brighter while the flash is on. */
    public void captureImage(ImageCallback callback) {
        // The frame is always 480 by 640 and ignores facing, where the library's captureImage
        // returns a picture taken by the device camera.
        Bitmap frame = Bitmap.createBitmap(FRAME_WIDTH, FRAME_HEIGHT, Bitmap.Config.ARGB_8888);
        frame.eraseColor(flash == CameraKit.FLASH_ON ? Color.WHITE : Color.GRAY);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        callback.onImage(this, jpeg.toByteArray());
    }

    public void toggleFacing() {
        facing = facing == CameraKit.FACING_BACK ? CameraKit.FACING_FRONT : CameraKit.FACING_BACK;
    }

    public int getFacing() {
        return facing;
    }

    public int getFlash() {
        return flash;
    }

    public void setFlash(int flash) {
        this.flash = flash;
    }
}
