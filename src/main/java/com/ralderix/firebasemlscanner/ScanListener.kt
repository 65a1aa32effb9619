/*
 * Callbacks for values found while scanning frames.
 */
package com.ralderix.firebasemlscanner

interface ScanListener {
  fun onBarcodeFound(barcode: String)
  fun onTextFound(text: String)
}
