// Stand-in for the third-party gallery picker's builder, which no served package holds. start()
// opens the stand-in picker screen for request code 100; the pick comes back as an ArrayList of
// Image under "ImagePickerImages".
package com.nguyenhoanglam.imagepicker.ui.imagepicker;

import android.app.Activity;
import android.content.Intent;

public class ImagePicker {
    public static final int REQUEST_CODE_PICKER = 100;
    public static final String EXTRA_IMAGES = "ImagePickerImages";

    private final Activity activity;
    private final Intent intent;

    private ImagePicker(Activity activity) {
        this.activity = activity;
        this.intent = new Intent(activity, ImagePickerActivity.class);
    }

    public static ImagePicker with(Activity activity) {
        return new ImagePicker(activity);
    }

    private ImagePicker put(String name, boolean value) {
        intent.putExtra(name, value);
        return this;
    }

    private ImagePicker put(String name, String value) {
        intent.putExtra(name, value);
        return this;
    }

    public ImagePicker setCameraOnly(boolean cameraOnly) {
        return put("cameraOnly", cameraOnly);
    }

    public ImagePicker setMultipleMode(boolean multipleMode) {
        return put("multipleMode", multipleMode);
    }

    public ImagePicker setFolderMode(boolean folderMode) {
        return put("folderMode", folderMode);
    }

    public ImagePicker setShowCamera(boolean showCamera) {
        return put("showCamera", showCamera);
    }

    public ImagePicker setFolderTitle(String title) {
        return put("folderTitle", title);
    }

    public ImagePicker setImageTitle(String title) {
        return put("imageTitle", title);
    }

    public ImagePicker setDoneTitle(String title) {
        return put("doneTitle", title);
    }

    public ImagePicker setLimitMessage(String message) {
        return put("limitMessage", message);
    }

    public ImagePicker setMaxSize(int maxSize) {
        intent.putExtra("maxSize", maxSize);
        return this;
    }

    public ImagePicker setSavePath(String path) {
        return put("savePath", path);
    }

    public ImagePicker setAlwaysShowDoneButton(boolean alwaysShowDoneButton) {
        return put("alwaysShowDoneButton", alwaysShowDoneButton);
    }

    public ImagePicker setKeepScreenOn(boolean keepScreenOn) {
        return put("keepScreenOn", keepScreenOn);
    }

    public void start() {
        activity.startActivityForResult(intent, REQUEST_CODE_PICKER);
    }
}
