/*
 * Holds the text and barcode halves of one frame's result. Either half stays null until it is set,
 * and the setters accept null.
 */
package com.ralderix.firebasemlscanner

import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.text.Text

class TaskResult : ITaskResult {
  private var text: Text? = null
  private var barcode: MutableList<out Barcode>? = null

  override fun getBarcode(): MutableList<out Barcode>? = barcode

  override fun setBarcode(barcode: MutableList<out Barcode>?) {
    this.barcode = barcode
  }

  override fun getText(): Text? = text

  override fun setText(text: Text?) {
    this.text = text
  }
}
