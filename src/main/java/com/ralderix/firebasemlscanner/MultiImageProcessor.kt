/*
 * Runs ML Kit on camera frames, alternating each frame between barcode scanning and text
 * recognition, and draws what it finds. detectInImage starts one detector and wraps its pending
 * work in a Task. onSuccess receives the combined ITaskResult and fills the half this frame did
 * not detect from the previous result. It then adds overlay graphics and passes each barcode's
 * parsed value to the ScanListener.
 */
package com.ralderix.firebasemlscanner

import android.content.Context
import android.util.Log

import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.ralderix.firebasemlscanner.barcodescanner.BarcodeGraphic
import com.ralderix.firebasemlscanner.textdetector.TextGraphic
import com.ralderix.firebasemlscanner.vinvalidator.parseVIN

import org.apache.cordova.LOG

/** A processor to run image detector, alternating between text and barcode detection per frame. */
class MultiImageProcessor(context: Context, val scanListener: ScanListener) :
  VisionProcessorBase<Text>(context) {

  private val textRecognizer: TextRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
  private val barcodeScanner: BarcodeScanner = BarcodeScanning.getClient()
  /**
   * Starts false, so the first frame is scanned for barcodes, the second for text, and so on.
   */
  private var detectText = false
  /**
   * Holds the merged result of the previous onSuccess, so each half carries its latest value
   * forward until a later frame replaces it.
   */
  var cached: ITaskResult? = null

  override fun stop() {
    super.stop()
    textRecognizer.close()
    barcodeScanner.close()
  }

  /**
   * Only one of the Task's two sub-tasks is set per call, so the other half of its result stays
   * null.
   */
  override fun detectInImage(image: InputImage): ITask {
    val task = Task()

    if (detectText) {
      task.text = textRecognizer.process(image)
      LOG.d("ImageProcessor", "Detecting method: text")
    } else {
      task.barcode = barcodeScanner.process(image)
      LOG.d("ImageProcessor", "Detecting method: barcode")
    }

    detectText = !detectText

    return task
  }

  override fun onSuccess(
    result: ITaskResult,
    graphicOverlay: GraphicOverlay
  ) {
    // Fill in whichever result this frame did not detect from the previous frame
    cached?.let { cached ->
      if(result.text == null) result.text = cached.text
      // Example: frame 1 (barcode) yields barcodes B and no text. Frame 2 (text) yields text T and
      // gets B here, so both are drawn.
      if(result.barcode == null) result.barcode = cached.barcode
    }

    result.text?.let {
      // Task completed successfully
      Log.d(TAG, "On-device Text detection successful")
      logExtrasForTesting(it, scanListener)
      graphicOverlay.add(TextGraphic(graphicOverlay, it, scanListener))
    }

    result.barcode?.let {
      // An empty list only logs, and no barcode graphics are added.
      if (it.isEmpty()) {
        Log.v(
          "LogTagForTest",
          "No barcode has been detected"
        )
      }

      // Cached barcodes pass through this loop again on the following text frame, so they are
      // drawn and reported to the listener a second time.
      for (i in it.indices) {
        val barcode = it[i]
        graphicOverlay.add(
          BarcodeGraphic(
            graphicOverlay,
            barcode
          )
        )
        logExtrasForTesting(barcode, scanListener)
      }
    }

    cached = result
  }

  override fun onFailure(e: Exception) {
    Log.w(TAG, "Image processing failed." + e)
  }

  companion object {
    private const val TAG = "ImageProcessor"

    /**
     * Walks blocks, lines and elements only to log them, and only when Constants.DEBUG is set.
     */
    private fun logExtrasForTesting(text: Text?, scanListener: ScanListener) {
      text?.let { result ->
        if (Constants.DEBUG) Log.v(
          "LogTagForTest",
          "Detected text has : " + result.textBlocks.size + " blocks"
        )
        for (i in result.textBlocks.indices) {
          val lines = result.textBlocks[i].lines
          if (Constants.DEBUG) {
            Log.v(
              "LogTagForTest",
              java.lang.String.format(
                "Detected text block %d has %d lines",
                i,
                lines.size
              )
            )
          }
          for (j in lines.indices) {
            val elements = lines[j].elements
            for (k in elements.indices) {
              val element = elements[k]
              if (Constants.DEBUG) Log.v(
                "LogTagForTest",
                java.lang.String.format(
                  "Detected text element %d says: %s",
                  k,
                  element.text
                )
              )
            }
          }
        }
      }
    }

    /**
     * Skips null barcodes and ones without a display value. Otherwise parseVIN's output, not the
     * raw value, goes to onBarcodeFound and the log.
     */
    private fun logExtrasForTesting(barcode: Barcode?, scanListener: ScanListener) {
      barcode?.displayValue?.let {
        val vin = parseVIN(it)
        scanListener.onBarcodeFound(vin)
        if (Constants.DEBUG) Log.v("LogTagForTest", "barcode display value: $vin")
      }
    }}
}
