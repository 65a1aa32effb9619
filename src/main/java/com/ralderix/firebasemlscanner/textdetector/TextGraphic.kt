/*
 * Draws ML Kit text-recognition results over a camera preview and reports a VIN it accepts. On
 * each draw pass it places a centered target frame on the canvas. It then walks every recognized
 * block, line and element, keeping elements of 13 or more characters whose overlay-space box lies
 * fully inside the frame. Each kept element is cleaned and validated through the vinvalidator
 * functions. If one validates, everything outside it is dimmed and its VIN goes to the
 * ScanListener; otherwise each kept element is labelled with its parsed text and the frame is
 * outlined.
 */
package com.ralderix.firebasemlscanner.textdetector

import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.Log

import com.google.mlkit.vision.text.Text
import com.ralderix.firebasemlscanner.GraphicOverlay
import com.ralderix.firebasemlscanner.ScanListener
import com.ralderix.firebasemlscanner.vinvalidator.isValidVIN
import com.ralderix.firebasemlscanner.vinvalidator.parseVIN

import java.util.Arrays

import kotlin.math.max
import kotlin.math.min

/**
 * Graphic instance for rendering TextBlock position, orientation, and content within an associated
 * graphic overlay view.
 */
class TextGraphic(overlay: GraphicOverlay?, private val text: Text, private val scanListener: ScanListener) : GraphicOverlay.Graphic(overlay) {

    /**
     * Translucent black fill drawn behind each candidate element and its label when no VIN was
     * accepted; alpha 76 of 255 is about 30% opacity.
     */
    private val rectPaint: Paint = Paint()
    private val textPaint: Paint
    private var transparentPaint: Paint = Paint()
    /**
     * Same color and alpha as rectPaint, used for the four bands that dim the area around an
     * accepted element.
     */
    private var backgroundPaint: Paint
    private var highlightPaint: Paint
    /**
     * White stroke used to outline the rounded target frame.
     */
    private var targetPaint: Paint

    init {
        rectPaint.color = MARKER_COLOR
        rectPaint.style = Paint.Style.FILL
        rectPaint.alpha = MARKER_ALPHA
        textPaint = Paint()
        textPaint.color = TEXT_COLOR
        textPaint.textSize = TEXT_SIZE
        textPaint.style = Paint.Style.FILL_AND_STROKE
        transparentPaint.setARGB(0, 0, 0, 0)
        transparentPaint.alpha = 0
        transparentPaint.style = Paint.Style.STROKE
        backgroundPaint = Paint()
        backgroundPaint.color = MARKER_COLOR
        backgroundPaint.alpha = BACKGROUND_ALPHA
        backgroundPaint.style = Paint.Style.FILL
        highlightPaint = Paint()
        highlightPaint.color = Color.RED
        highlightPaint.style = Paint.Style.STROKE
        highlightPaint.strokeWidth = 4f
        targetPaint = Paint()
        targetPaint.color = Color.WHITE
        targetPaint.style = Paint.Style.STROKE
        targetPaint.strokeWidth = 4f
        postInvalidate()
    }

    override fun draw(canvas: Canvas) {
        try {
            var match: Text.Element? = null
            var elems = mutableListOf<Text.Element>()
            // Read on every pass, so the frame shape follows the current rotation.
            val orientation = overlay.context.resources.configuration.orientation
            val width = canvas.width
            val height = canvas.height

            // Calculate the dimensions for the Rect based on orientation
            val rectWidthRatio = if (orientation == Configuration.ORIENTATION_LANDSCAPE) 0.65 else 0.85
            val rectHeightRatio = if (orientation == Configuration.ORIENTATION_LANDSCAPE) 0.3 else 0.2

            // For a 1080x1920 portrait canvas this gives 918x384, and the centering below yields
            // left 81, top 768, right 999, bottom 1152.
            val rectWidth = width * rectWidthRatio
            val rectHeight = height * rectHeightRatio

            // Center the Rect horizontally and vertically
            val left = ((width / 2) - (rectWidth / 2)).toFloat()
            val top = ((height / 2) - (rectHeight / 2)).toFloat()
            // Right and bottom mirror left and top, so the frame stays symmetric about the canvas
            // center.
            val right = width - left
            val bottom = height - top

            val cropRect = RectF(left, top, right, bottom)

            Log.d("TextGraphic", "Text is: " + text.text)
            val textBlocks = text.textBlocks
            for (block in textBlocks) {
                Log.d("TextGraphic", "TextBlock text is: " + block.text)
                Log.d("TextGraphic", "TextBlock boundingbox is: " + block.boundingBox)
                Log.d("TextGraphic", "TextBlock cornerpoint is: " + Arrays.toString(block.cornerPoints))

                val textLines = block.lines
                for (line in textLines) {
                    Log.d("TextGraphic", "Line text is: " + line.text)
                    Log.d("TextGraphic", "Line boundingbox is: " + line.boundingBox)
                    Log.d("TextGraphic", "Line cornerpoint is: " + Arrays.toString(line.cornerPoints))

                    val textElements = line.elements
                    for (element in textElements) {
                        Log.d("TextGraphic", "Element text is: " + element.text)
                        Log.d("TextGraphic", "Element boundingbox is: " + element.boundingBox)
                        Log.d("TextGraphic", "Element cornerpoint is: " + Arrays.toString(element.cornerPoints))
                        Log.d("TextGraphic", "Element language is: " + element.recognizedLanguage)

                        // Shorter elements are neither validated nor labelled; longer ones may
                        // still contain a 17-character VIN that parseVIN can extract.
                        if (element.text.length < 13 ) continue

                        val r = elementToRect(element)

                        // RectF.contains needs the whole box inside the frame, so text crossing
                        // the frame edge is ignored.
                        if (!cropRect.contains(r)) continue

                        // Every in-frame candidate is kept for labelling, whether or not it
                        // validates.
                        elems.add(element)

                        val vin = elementToVin(element)
                        if (isValidVIN(vin)) {
                            match = element
                            // break leaves only the element loop, so remaining lines and blocks
                            // are still scanned and a later valid element replaces match.
                            break
                        }
                    }
                }
            }

            match?.let {
                val rect:RectF = elementToRect(it)
                // The four bands cover the full overlay above and below the element plus the
                // strips to its left and right, so only the element stays undimmed.
                val hr1 = RectF(0f, 0f, overlay.width.toFloat(), rect.top)
                val hr2 = RectF(0f, rect.bottom, overlay.width.toFloat(), (overlay.height.toFloat()))
                val vr1 = RectF(0f, rect.top, rect.left, rect.bottom)
                val vr2 = RectF(rect.right, rect.top, overlay.width.toFloat(), rect.bottom)

                canvas.drawRect(hr1, backgroundPaint)
                canvas.drawRect(vr2, backgroundPaint)
                canvas.drawRect(hr2, backgroundPaint)
                canvas.drawRect(vr1, backgroundPaint)

                // Called on every draw pass that finds a match, so the listener can receive the
                // same VIN more than once.
                scanListener.onTextFound(elementToVin(it))
            }

                ?: run {
                    // Reached only when no element validated.
                    for (it in elems) {
                        val vin = elementToVin(it)
                        var rect = elementToRect(it)
                        // Raises the box top by TEXT_SIZE + GAP, 54 + 20 = 74 px, making room
                        // above the element for its parsed text.
                        rect.top = rect.top - TEXT_SIZE - GAP

                        // Rescales the shared textPaint so the label spans the box width.
                        setTextSizeForWidth(textPaint, rect.width(), vin)
                        canvas.drawRect(rect, rectPaint)
                        // drawText takes a baseline, so adding the text size places the label's
                        // top near the raised box top.
                        canvas.drawText(vin, rect.left, rect.top + textPaint.textSize, textPaint)
                    }
                    canvas.drawRoundRect(cropRect, 50f, 50f, targetPaint)
                }
        } catch (e: Throwable) {
            // Any failure in the pass, including one from the listener, is printed here and ends
            // the pass, leaving whatever was already drawn.
            e.printStackTrace()
        }
    }

    /**
     * Returns the cleaned VIN found in the element, or the element's raw text when none validates,
     * as parseVIN does.
     */
    fun elementToVin(element: Text.Element):String {
        return parseVIN(element.text)
    }

    /**
     * Maps the element's image-space bounding box into overlay coordinates through translateX and
     * translateY; min and max keep left no greater than right even if the X mapping reverses
     * direction.
     */
    fun elementToRect(match: Text.Element):RectF {
        var rect = RectF(match.boundingBox)
        val left = translateX(rect.left)
        val right = translateX(rect.right)
        rect.left = min(left, right)
        rect.right = max(left, right)
        rect.top = translateY(rect.top)
        rect.bottom = translateY(rect.bottom)
        return rect
    }

    companion object {
        private const val TAG = "TextGraphic"
        private const val TEXT_COLOR = Color.WHITE
        private const val MARKER_COLOR = Color.BLACK
        private const val TEXT_SIZE = 54.0f
        private const val MARKER_ALPHA = 76;
        private const val BACKGROUND_ALPHA = 76;
        private const val GAP = 20

        /**
         * Fits text to a width by linear scaling: measured at 54 px, text 600 px wide with a
         * desired width of 300 gives 54 * 300 / 600 = 27 px.
         */
        private fun setTextSizeForWidth(paint: Paint, desiredWidth: Float, text: String) {
            // Measure the text at a fixed test size first.
            val testTextSize = 54f
            paint.textSize = testTextSize
            val bounds = Rect()
            paint.getTextBounds(text, 0, text.length, bounds)

            // Calculate the desired size as a proportion of our testTextSize.
            val desiredTextSize = testTextSize * desiredWidth / bounds.width()
            paint.textSize = desiredTextSize
        }
    }
}
