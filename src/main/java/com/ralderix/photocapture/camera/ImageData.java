/*
 * Holds one image's file path, fixed at construction and read back through getFilePath.
 */
package com.ralderix.photocapture.camera;

/** One image of the thumbnail strip. */
public class ImageData {
    private final String filePath;

    public ImageData(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }
}
