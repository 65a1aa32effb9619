/*
 * Pairs a preview size with its matching picture size in one immutable holder; both fields are
 * final and use the Play services Size type, not android.util.Size.
 */
package com.ralderix.firebasemlscanner;

import com.google.android.gms.common.images.Size;

/** Camera settings shared by the scanner's preferences. */
public class CameraSource {

    /** A preview size and the picture size that goes with it. */
    public static class SizePair {
        public final Size preview;
        public final Size picture;

        public SizePair(Size preview, Size picture) {
            this.preview = preview;
            this.picture = picture;
        }
    }
}
