/*
 * Holds a global flag gating debug logging of scanned barcodes.
 */
package com.ralderix.firebasemlscanner;

public class Constants {
    public static boolean DEBUG = true;
}
