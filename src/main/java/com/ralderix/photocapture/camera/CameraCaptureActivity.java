/*
 * Runs a camera screen that collects photo file paths and returns them to the caller as the
 * activity result. Photos taken with CameraKitView are written to a file, and their EXIF
 * orientation is combined with the device rotation from OrientationManager. Each is then
 * re-encoded as JPEG and either returned at once in single-capture mode or added to the horizontal
 * thumbnail strip. Images chosen through ImagePicker are re-encoded on a fixed thread pool and
 * added to the same strip, and Done is blocked until all of them have arrived. The adapter's list
 * is the shared state: displayImages appends to it, onItemClicked removes from it, and Done reads
 * it to build the result.
 */
package com.ralderix.photocapture.camera;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.camerakit.CameraKit;
import com.camerakit.CameraKitView;
import com.galves.hercules3.R;
import com.nguyenhoanglam.imagepicker.model.Image;
import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePicker;
import com.ralderix.photocapture.utils.ImageUtils;
import com.ralderix.photocapture.utils.ItemOffsetDecoration;
import com.ralderix.photocapture.utils.LinearLayoutManagerWithSmoothScroller;
import com.ralderix.photocapture.widgets.CaptureImageButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CameraCaptureActivity extends AppCompatActivity implements ItemOnClick, OrientationManager.OrientationListener {

    /**
     * Intent extra key under which the list of absolute file paths is returned together with
     * RESULT_OK.
     */
    public static String SELECTED_IMAGE_LIST = "selectedImageList";
    /**
     * Result code that onCaptureCompleteSelected sets when it gets no paths, so the caller can
     * tell an empty finish from a back press.
     */
    public static final int RESULT_CODE_EMPTY_DATA = 9003;
    public static final int RESULT_CODE_BACK_PRESS = 9002;
    /**
     * Picks the import pool size from the running API level: 5 threads on Oreo (API 26) and later,
     * 3 on Nougat (API 24 and 25), and 1 below that.
     */
    public static int discoverThreadCount() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            return 5;
        } else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                return 3;
            }
            return 1;
        }
    }

    private static final String TAG = "CameraCaptureActivity";

    private ImagesRecyclerViewAdapter imagesAdapter = null;
    private static int EXECUTOR_THREAD_COUNT = discoverThreadCount();
    /**
     * A pool is built for each activity instance, with the size computed once per process by
     * discoverThreadCount; onDestroy shuts it down and drops the reference.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(EXECUTOR_THREAD_COUNT);
    /**
     * Selection limit passed to ImagePicker; fetchExtras may replace it from the intent and forces
     * it to 1 in single-capture mode.
     */
    private int maxPhotosSelectionCount = 50;
    private boolean isSingleCaptureMode = false;
    public static String EXTRA_MAX_PHOTO_SELECTION_COUNT = "maxPhotosSelectionCount";
    public static String EXTRA_CAPTURE_MODE = "captureMode";
    public static int CAPTURE_MODE_SINGLE = 1;
    public static int CAPTURE_MODE_MULTIPLE = 2;
    /**
     * True while picked images are still being re-encoded; the Done handler ignores taps until it
     * clears.
     */
    private boolean isImporting = false;
    private RecyclerView rvSelectedPictures1;
    private OrientationManager orientationManager;
    private CameraKitView cameraKitView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_capture);
        rvSelectedPictures1 = findViewById(R.id.rvSelectedPictures1);
        cameraKitView = findViewById(R.id.cameraKitView);
        // When permission fails, the user gets a dialog that leads either to the app's settings or
        // out of the screen.
        cameraKitView.setPermissionsListener(new CameraKitView.PermissionsListener() {
            @Override
            public void onPermissionsSuccess() {

            }

            @Override
            public void onPermissionsFailure() {
                showPermissionDialog();
            }
        });
        // Must run before the setup below, which reads isSingleCaptureMode and
        // maxPhotosSelectionCount.
        fetchExtras();
        // Starts the strip with an empty list; from here on the adapter holds that list and this
        // class changes it through getImageList.
        setUpImageList(new ArrayList<>());

        // Supplies the device rotation that handleRotatedImage applies to each capture; this
        // activity is also its listener, though onOrientationChange does nothing.
        orientationManager = new OrientationManager(
                this,
                SensorManager.SENSOR_DELAY_NORMAL,
                this);
        orientationManager.enable();

        // In single-capture mode the first capture or pick ends the screen, so the Done button is
        // hidden.
        if (isSingleCaptureMode) {
            findViewById(R.id.tvDone).setVisibility(View.GONE);
        }

        CaptureImageButton btnCaptureImage = findViewById(R.id.btnCaptureImage);
        btnCaptureImage.setCaptureButtonListener(new CaptureImageButton.CaptureButtonListener() {
            @Override
            public void onCaptureButtonClicked() {
                cameraKitView.captureImage(new CameraKitView.ImageCallback() {
                    @Override
                    public void onImage(CameraKitView cameraKitView, final byte[] capturedImage) {
                        // The raw camera bytes go to handleRotatedImage, which writes, rotates and
                        // routes them.
                        handleRotatedImage(capturedImage);
                    }
                });
            }
        });

        findViewById(R.id.front_back_camera_switcher).setOnClickListener((View v) -> {
            CameraKitView cameraKitView = findViewById(R.id.cameraKitView);
            cameraKitView.toggleFacing();
        });
        // Done returns every path now in the strip, in display order; an empty strip finishes with
        // RESULT_CODE_EMPTY_DATA.
        findViewById(R.id.tvDone).setOnClickListener((View v) -> {
            if (isImporting) {
                return;
            }
            ArrayList<String> imageArray = new ArrayList<>();
            if (imagesAdapter != null && imagesAdapter.getImageList() != null && imagesAdapter.getImageList().size() > 0) {
                for (ImageData data : imagesAdapter.getImageList()) {
                    imageArray.add(data.getFilePath());
                }
            }
            onCaptureCompleteSelected(imageArray);
        });
        // Opens the gallery picker with multiple selection turned off in single-capture mode and
        // the limit set to maxPhotosSelectionCount; the picked images come back through
        // onActivityResult.
        findViewById(R.id.ivImagePicker).setOnClickListener((View v) -> {
            ImagePicker imagePicker = ImagePicker
                    .with(CameraCaptureActivity.this)
                    .setCameraOnly(false)
                    .setMultipleMode(!isSingleCaptureMode)
                    .setFolderMode(false)
                    .setShowCamera(false)
                    .setFolderTitle("Images")
                    .setImageTitle("Image")
                    .setDoneTitle("Done")
                    .setLimitMessage("You have reached selection limit")
                    .setMaxSize(maxPhotosSelectionCount)
                    .setSavePath("HVMSImagePicker")
                    .setAlwaysShowDoneButton(true)
                    .setKeepScreenOn(true)
                    ;
            imagePicker.start();
        });
        // Switches flash between on and off, and the icon is set to the opposite of the new mode:
        // turning flash off shows the flash-on drawable.
        findViewById(R.id.ivFlash).setOnClickListener((View v) -> {
            if (cameraKitView.getFlash() == CameraKit.FLASH_ON) {
                ((ImageView)findViewById(R.id.ivFlash)).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_flash_on_white_24dp));
                cameraKitView.setFlash(CameraKit.FLASH_OFF);
            } else {
                ((ImageView)findViewById(R.id.ivFlash)).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_flash_off_white_24dp));
                cameraKitView.setFlash(CameraKit.FLASH_ON);
            }
        });
    }

    /**
     * OK opens this app's system details page through ACTION_APPLICATION_DETAILS_SETTINGS with a
     * package URI, and the negative button leaves through onBackPressed with
     * RESULT_CODE_BACK_PRESS.
     */
    private void showPermissionDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Cannot Access Camera")
                .setMessage("It looks like your privacy settings are preventing us from accessing your camera to take pictures of your vehicle. You can fix this by doing the following:\n\n1. Close this app.\n\n2. Open the Settings app.\n\n3. Scroll to select the Apps Option and select this app in the list.\n\n4. Click on Permissions, Turn the Camera permission on.\n\n5. Open this app and try again.")

                .setPositiveButton("OK", (DialogInterface dialog, int which) -> {
                    dialog.dismiss();
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                })
                .setNegativeButton(android.R.string.no, (DialogInterface dialog, int which) -> {
                    dialog.dismiss();
                    onBackPressed();
                })
                .show();
    }

    @Override
    public void onOrientationChange(OrientationManager.ScreenOrientation screenOrientation) {

    }

    /**
     * Writes the captured bytes to a new file, fixes its EXIF orientation, re-encodes it as JPEG
     * and then hands its path either to the result or to the strip.
     */
    private void handleRotatedImage(final byte[] capturedImage) {
        try {
            File file = null;
            // The device rotation is read first, and the front-facing flag is passed along because
            // the mapping can differ between the two lenses.
            int exifOrientation = orientationManager.getExifOrientation(cameraKitView.getFacing() == CameraKit.FACING_FRONT);
            file = ImageUtils.createFile(this);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(capturedImage);
            }

            // Combine the orientation stored in the file with the current device rotation
            Uri fileUri = Uri.fromFile(file);
            int oldOrientationInDegrees = Rotation.exifOrientationToDegrees(Rotation.getExifOrientation(fileUri, this));
            int deviceOrientationInDegrees = Rotation.exifOrientationToDegrees(exifOrientation);
            // Worked example: a stored angle of 90 and a device angle of 270 give 360 % 360 = 0,
            // which is written back as the EXIF code for 0 degrees.
            int newExifOrientation = (oldOrientationInDegrees + deviceOrientationInDegrees) % 360;
            Log.i(TAG, "Old exif angle in degrees: " + oldOrientationInDegrees);
            Log.i(TAG, "device angle in degrees: " + deviceOrientationInDegrees);
            Log.i(TAG, "new orientation in degrees: " + newExifOrientation);

            // The tag is only rewritten when the sum differs from the stored angle, as when the
            // device angle is 0.
            if (newExifOrientation != oldOrientationInDegrees) {
                Rotation.setExifOrientation(fileUri, Rotation.degreesToExifOrientation(newExifOrientation));
            }

            // The file is decoded, deleted and then written again at the same path as JPEG quality
            // 85, so the path passed on below points to the re-encoded image.
            Bitmap bitmap = ImageUtils.decodeImage(file.getAbsolutePath());
            file.delete();
            try (FileOutputStream fos = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
            }

            if (file != null) {
                // Single-capture mode returns this one path at once and finishes; otherwise the
                // image is added to the strip and the screen stays open.
                if (isSingleCaptureMode) {
                    ArrayList<String> imageArray = new ArrayList<>();
                    imageArray.add(file.getAbsolutePath());
                    onCaptureCompleteSelected(imageArray);
                } else {
                    displayImage(file.getAbsolutePath());
                }
            }

        } catch (FileNotFoundException ex) {
            Log.d(TAG, "File not found: " + ex.getMessage());
        } catch (IOException ex) {
            Log.d(TAG, "Error accessing file: " + ex.getMessage());
        }
    }

    /**
     * Always finishes the activity: a non-empty list gives RESULT_OK with the paths under
     * SELECTED_IMAGE_LIST, and a null or empty list gives RESULT_CODE_EMPTY_DATA with no data.
     */
    private void onCaptureCompleteSelected(ArrayList<String> imageList) {
        Intent returnIntent = new Intent();
        if (imageList != null && imageList.size() > 0) {
            returnIntent.putStringArrayListExtra(SELECTED_IMAGE_LIST, imageList);
            setResult(RESULT_OK, returnIntent);
        } else {
            setResult(RESULT_CODE_EMPTY_DATA);
        }
        finish();
    }

    /**
     * Example: extras with captureMode 1 and a limit of 10 give single mode with limit 1. Extras
     * without captureMode default to multiple mode, and without a limit the default of 50 stays.
     */
    private void fetchExtras() {
        if (getIntent() != null && getIntent().getExtras() != null) {
            isSingleCaptureMode = getIntent().getExtras().getInt(EXTRA_CAPTURE_MODE, CAPTURE_MODE_MULTIPLE) == CAPTURE_MODE_SINGLE;
            maxPhotosSelectionCount = getIntent().getExtras().getInt(EXTRA_MAX_PHOTO_SELECTION_COUNT, maxPhotosSelectionCount);
            if (isSingleCaptureMode) {
                maxPhotosSelectionCount = 1;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The camera view gets each lifecycle event: on start and resume after super, on pause and
        // stop before it.
        cameraKitView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraKitView.onResume();
    }

    @Override
    protected void onPause() {
        cameraKitView.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        cameraKitView.onStop();
        super.onStop();
    }

    /**
     * Submits one task per picked image, so the pool works on them in parallel. Callbacks run on
     * the UI thread, and images are shown in completion order, not pick order. Done stays dimmed
     * and blocked until every image has reported back.
     */
    public synchronized void processImages(final List<Image> images) {
        // Done is dimmed and blocked before any task is submitted, so it cannot be used while
        // results are still pending.
        isImporting = true;
        findViewById(R.id.tvDone).setAlpha(0.4f);
        // Accessed only inside the runOnUiThread blocks below, which run one at a time on the UI
        // thread.
        final List<ImageData> imported = new ArrayList<>();
        final Context ctx = getApplicationContext();
        for (final Image image : images) {
            // Each picked image gets its own task with a one-element list, so the pool spreads
            // single images over its threads.
            ImageProcessor imageProcessor = new ImageProcessor(Arrays.asList(image), ctx, new ImageProcessorCallback() {
                @Override
                public void invoke(List<ImageData> imageData) {
                    // The pool threads hand over to the UI thread, which adds to the list and
                    // changes the views one task at a time.
                    runOnUiThread(() -> {
                        imported.addAll(imageData);
                        Log.d(TAG, imported.size() + " of " + images.size() + " images have been processed: " + imageData);
                        // processImage catches its own exceptions, so every task reports back
                        // exactly once and this count reaches images.size() after the last one.
                        if (imported.size() == images.size()) {
                            isImporting = false;
                            findViewById(R.id.tvDone).setAlpha(1.0f);
                        }
                        // Each task's result is shown as soon as it arrives, even before the whole
                        // import has finished.
                        displayImages(imageData);
                    });
                }
            });
            executorService.submit(imageProcessor);
        }
    }

    /**
     * Receives the results of one ImageProcessor; it is called on the pool thread that ran the
     * task.
     */
    public interface ImageProcessorCallback {
        public void invoke(List<ImageData> imageData);
    }

    /**
     * Pool task that re-encodes each of its images and passes the resulting entries to the
     * callback; call returns null, and the Future from submit is not kept.
     */
    public class ImageProcessor implements Callable{
        Context context;
        ImageProcessorCallback callback;
        List<Image> images;

        public ImageProcessor(List<Image> images, Context context, ImageProcessorCallback callback) {
            this.images = images;
            this.context = context;
            this.callback = callback;
        }

        @Override
        public Object call() {
            List<ImageData> imageList = new ArrayList<>();
            for (Image image : images) {
                // compressHigh is always true here, so imported copies are written at JPEG quality
                // 40.
                imageList.add(processImage(image.getPath(), context, true));
            }
            //post result
            if (callback != null) {
                callback.invoke(imageList);
            }
            return null;
        }

        public Bitmap decodeImage(String path) throws IOException {
            return ImageUtils.decodeImage(path);
        }

        /**
         * Decodes the image and writes it to a new file from ImageUtils.createFile as JPEG at
         * quality 40 or 100, then returns the new path. If any exception occurs it falls back to
         * the original path, so the caller always gets one entry per image.
         */
        public ImageData processImage(String path, Context context, boolean compressHigh) {
            ImageData imageData = null;
            try {
                Bitmap bitmap = ImageUtils.decodeImage(path);
                File file = ImageUtils.createFile(context);
                FileOutputStream fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, compressHigh ? 40 : 100, fos);
                fos.close();
                imageData = new ImageData(file.getAbsolutePath());
            } catch (Exception e) {
                Log.d(TAG, "Could not downscale image", e);
                imageData = new ImageData(path);
            }
            return imageData;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown takes no new tasks but lets tasks already submitted run to the end.
        executorService.shutdown();
        executorService = null;
    }

    /**
     * A null path is ignored, so nothing is added to the strip.
     */
    private void displayImage(String filePath) {
        if (filePath != null) {
            displayImage(new ImageData(filePath));
        }
    }

    private void displayImage(ImageData imageData) {
        displayImages(Arrays.asList(imageData));
    }

    /**
     * Appends to the adapter's own list and then reports the inserted range: with 3 items and 2
     * new ones, start is 5 - 2 = 3 and count is 2.
     */
    private void displayImages(List<ImageData> importList) {
        if (imagesAdapter != null) {
            imagesAdapter.getImageList().addAll(importList);
            imagesAdapter.notifyItemRangeInserted(imagesAdapter.getImageList().size() - importList.size(), importList.size());
            // Scrolling runs on the UI thread.
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    // Scrolls the strip toward its end so the newest thumbnails come into view.
                    if (rvSelectedPictures1.getLayoutManager() != null) {
                        rvSelectedPictures1.getLayoutManager().smoothScrollToPosition(rvSelectedPictures1, new RecyclerView.State(), imagesAdapter.getImageList().size());
                    }
                }
            });
        }

    }

    private void setUpImageList(List<ImageData> imageList) {
        // Sets up the strip as a horizontal list with an 8dp item offset, a smooth-scrolling
        // layout manager and an adapter that keeps imageList by reference.
        rvSelectedPictures1.setHasFixedSize(true);
        rvSelectedPictures1.addItemDecoration(new ItemOffsetDecoration((int) getResources().getDimension(R.dimen._8dp), 0, 0, 0));
        LinearLayoutManager linearLayoutManager = new LinearLayoutManagerWithSmoothScroller(this, RecyclerView.HORIZONTAL, false);
        rvSelectedPictures1.setLayoutManager(linearLayoutManager);
        imagesAdapter = new ImagesRecyclerViewAdapter(imageList, this);
        rvSelectedPictures1.setAdapter(imagesAdapter);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the grant results on to the camera view as well.
        cameraKitView.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onItemClicked(int id, String selectedFilePath) {
        // Only the delete action is handled. It removes the first entry whose path matches and
        // notifies that position, so with duplicate paths only one entry goes.
        if (id == R.id.nav_image_delete) {
            if (imagesAdapter != null) {
                List<ImageData> listImages = imagesAdapter.getImageList();
                for (int i = 0 ; i< listImages.size(); i++) {
                    ImageData imgData = listImages.get(i);
                    if (imgData.getFilePath().equals(selectedFilePath)) {
                        listImages.remove(i);
                        imagesAdapter.notifyItemRemoved(i);
                        return;
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Get a list of picked images
        if (requestCode == ImagePicker.REQUEST_CODE_PICKER && resultCode == RESULT_OK && data != null) {
            // The picker returns its selection under the "ImagePickerImages" extra.
            ArrayList<Image> images = data.getParcelableArrayListExtra("ImagePickerImages");
            // Single-capture mode returns only the first picked path; an empty pick ends with
            // RESULT_CODE_EMPTY_DATA.
            if (isSingleCaptureMode) {
                ArrayList<String> imageArray = new ArrayList<>();
                if (images.size() > 0) {
                    imageArray.add(images.get(0).getPath());
                }
                onCaptureCompleteSelected(imageArray);
            } else {
                if (imagesAdapter != null) {
                    // Multiple mode imports every picked image through the pool, and they appear
                    // in the strip as each one finishes.
                    processImages(images);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Used for the back key and for the permission dialog's negative button; both finish with
        // RESULT_CODE_BACK_PRESS and an empty intent.
        setResult(RESULT_CODE_BACK_PRESS, new Intent());
        finish();
    }
}
