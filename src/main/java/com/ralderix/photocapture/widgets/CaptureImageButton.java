/*
 * Draws a round capture button itself, greys it while pressed, and forwards taps to one optional
 * listener.
 */
package com.ralderix.photocapture.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** The round capture button: a white disc with a dark word, that reports each tap. */
public class CaptureImageButton extends View {

    public interface CaptureButtonListener {
        void onCaptureButtonClicked();
    }

    private final Paint discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CaptureButtonListener captureButtonListener;

    public CaptureImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        discPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // 14 scaled pixels, so the label follows the user's font size setting.
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        setContentDescription("Capture");
        setOnClickListener(v -> {
            // Taps before a listener is set do nothing.
            if (captureButtonListener != null) {
                captureButtonListener.onCaptureButtonClicked();
            }
        });
    }

    public void setCaptureButtonListener(CaptureButtonListener captureButtonListener) {
        this.captureButtonListener = captureButtonListener;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Runs on every press change; invalidate repaints the disc in the new colour.
        discPaint.setColor(isPressed() ? Color.LTGRAY : Color.WHITE);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The smaller half-side is the radius, so a 200x120 view gets radius 60 and the disc fits
        // inside it.
        canvas.drawCircle(cx, cy, Math.min(cx, cy), discPaint);
        // ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // until the word's middle sits on cy.
        canvas.drawText("Shot", cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}
