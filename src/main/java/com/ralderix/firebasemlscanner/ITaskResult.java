/*
 * Carries one frame's text and barcode results together, with a setter for each so the parts can
 * be filled in separately.
 */
package com.ralderix.firebasemlscanner;

import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.text.Text;

import java.util.List;

/** The text and barcode results of one frame; either may be missing. */
public interface ITaskResult {
    Text getText();

    void setText(Text text);

    List<? extends Barcode> getBarcode();

    void setBarcode(List<? extends Barcode> barcode);
}
