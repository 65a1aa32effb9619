/*
 * Hands each camera frame to the subclass's detectInImage and routes the returned ITask to
 * onSuccess or onFailure on the main thread. The overlay is cleared just before new graphics are
 * drawn. Once stop is called, later frames are closed unprocessed.
 */
package com.ralderix.firebasemlscanner;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.camera.core.ImageProxy;
import androidx.core.content.ContextCompat;

import com.google.mlkit.vision.common.InputImage;

import java.util.concurrent.Executor;

/**
 * Runs a detector on each camera frame and draws its results on the overlay.
 *
 * @param <T> the type of the detector's main result
 */
public abstract class VisionProcessorBase<T> implements VisionImageProcessor {
    private final Executor executor;
    private boolean isShutdown;

    protected VisionProcessorBase(Context context) {
        executor = ContextCompat.getMainExecutor(context);
    }

    @Override
    @SuppressLint("UnsafeOptInUsageError")
    public void processImageProxy(ImageProxy image, GraphicOverlay graphicOverlay) {
        // After stop, frames are closed straight away so the camera can keep delivering and no
        // detection starts.
        if (isShutdown) {
            image.close();
            return;
        }
        int rotation = image.getImageInfo().getRotationDegrees();
        // A 90 or 270 turn swaps the sides: a 640x480 frame turned 90 is given to the overlay as
        // 480x640.
        if (rotation == 0 || rotation == 180) {
            graphicOverlay.setImageSourceInfo(image.getWidth(), image.getHeight(), false);
        } else {
            graphicOverlay.setImageSourceInfo(image.getHeight(), image.getWidth(), false);
        }
        // The detector gets the same rotation, so its coordinates match the upright size just
        // given to the overlay.
        detectInImage(InputImage.fromMediaImage(image.getImage(), rotation))
                .addOnSuccessListener(executor, result -> {
                    // Clearing here, not at frame start, keeps the last frame's graphics on screen
                    // until new ones are ready.
                    graphicOverlay.clear();
                    onSuccess(result, graphicOverlay);
                    graphicOverlay.postInvalidate();
                })
                .addOnFailureListener(executor, e -> onFailure(e))
                // Runs after success or failure, so every frame is closed once.
                .addOnCompleteListener(result -> image.close());
    }

    @Override
    public void stop() {
        isShutdown = true;
    }

    protected abstract ITask detectInImage(InputImage image);

    protected abstract void onSuccess(ITaskResult result, GraphicOverlay graphicOverlay);

    protected abstract void onFailure(Exception e);
}
