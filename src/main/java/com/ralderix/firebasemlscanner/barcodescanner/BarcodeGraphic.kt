/*
 * Turns one barcode's bounding box from frame space into view space through the overlay, outlines
 * it in green and writes its display value in white just above it.
 */
package com.ralderix.firebasemlscanner.barcodescanner

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF

import com.google.mlkit.vision.barcode.Barcode
import com.ralderix.firebasemlscanner.GraphicOverlay

import kotlin.math.max
import kotlin.math.min

/** Draws a detected barcode's box and its display value on the overlay. */
class BarcodeGraphic(overlay: GraphicOverlay?, private val barcode: Barcode) : GraphicOverlay.Graphic(overlay) {

    private val rectPaint = Paint().apply {
        color = MARKER_COLOR
        style = Paint.Style.STROKE
        strokeWidth = STROKE_WIDTH
    }
    private val textPaint = Paint().apply {
        color = Color.WHITE
        textSize = TEXT_SIZE
    }

    override fun draw(canvas: Canvas) {
        // A barcode without a bounding box draws nothing.
        val box = barcode.boundingBox ?: return
        val left = translateX(box.left.toFloat())
        val right = translateX(box.right.toFloat())
        // A flipped overlay mirrors x and puts left past right, so min and max put them back in
        // order.
        val rect = RectF(min(left, right), translateY(box.top.toFloat()), max(left, right), translateY(box.bottom.toFloat()))
        canvas.drawRect(rect, rectPaint)
        // The baseline sits one stroke width above the box top; a null display value draws an
        // empty string.
        canvas.drawText(barcode.displayValue ?: "", rect.left, rect.top - STROKE_WIDTH, textPaint)
    }

    companion object {
        private const val MARKER_COLOR = Color.GREEN
        private const val TEXT_SIZE = 54.0f
        private const val STROKE_WIDTH = 4.0f
    }
}
