/*
 * Keeps a list of graphics and the upright size of the frames they describe, and draws every
 * graphic in onDraw. Graphics read the overlay's private scale and offsets to place frame points
 * on screen. Every method that touches the list or the frame size holds the object's lock, so a
 * draw never sees the list half changed.
 */
package com.ralderix.firebasemlscanner;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws graphics over the camera preview. The source frame is scaled to fill the view, centred and
 * cropped like the preview, and graphics map frame coordinates to view coordinates through
 * translateX and translateY.
 */
public class GraphicOverlay extends View {
    private final List<Graphic> graphics = new ArrayList<>();
    private int imageWidth;
    private int imageHeight;
    private boolean isImageFlipped;

    /** One item drawn on the overlay, in the coordinates of the source frame. */
    public abstract static class Graphic {
        protected final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public float translateX(float x) {
            // With scale 3 from a 1080x1920 view, offsetX is (480*3-1080)/2 = 180, so x 100 maps
            // to 300-180 = 120.
            float scaled = x * overlay.scaleFactor() - overlay.offsetX();
            // A flipped frame is mirrored about the view's width after scaling.
            return overlay.isImageFlipped ? overlay.getWidth() - scaled : scaled;
        }

        public float translateY(float y) {
            return y * overlay.scaleFactor() - overlay.offsetY();
        }

        public void postInvalidate() {
            overlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public synchronized void clear() {
        graphics.clear();
        postInvalidate();
    }

    /**
     * Adding does not redraw; callers post an invalidate after adding a batch, as
     * VisionProcessorBase does.
     */
    public synchronized void add(Graphic graphic) {
        graphics.add(graphic);
    }

    /** The size of the frames that the graphics describe, as seen upright. */
    public synchronized void setImageSourceInfo(int imageWidth, int imageHeight, boolean isFlipped) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.isImageFlipped = isFlipped;
        postInvalidate();
    }

    private float scaleFactor() {
        // Before the frame size is set, scale is 1 and both offsets 0, so graphics draw in raw
        // frame coordinates.
        if (imageWidth == 0 || imageHeight == 0) {
            return 1f;
        }
        // Example: a 1080x1920 view over a 480x640 frame takes max(2.25, 3) = 3, so the height
        // fits and the width overflows.
        return Math.max((float) getWidth() / imageWidth, (float) getHeight() / imageHeight);
    }

    private float offsetX() {
        return imageWidth == 0 ? 0 : (imageWidth * scaleFactor() - getWidth()) / 2;
    }

    private float offsetY() {
        return imageHeight == 0 ? 0 : (imageHeight * scaleFactor() - getHeight()) / 2;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Graphic graphic : graphics) {
            graphic.draw(canvas);
        }
    }
}
