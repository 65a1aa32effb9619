/*
 * Robolectric tests of CameraCaptureActivity and of the PhotoCapture plugin that starts it and
 * returns its photos to the page. They run against the CameraKitView stub, which makes frames of
 * its own, and the image picker stub; a pick is faked by passing an Image list back through the
 * activity shadow. setUp grants the camera permission and registers an accelerometer whose events
 * the landscape test sends. Tests then click the screen's buttons and read either the result
 * intent or, through CordovaHost, the callback string.
 */
package com.ralderix.photocapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.camerakit.CameraKit;
import com.camerakit.CameraKitView;
import com.galves.hercules3.R;
import com.nguyenhoanglam.imagepicker.model.Image;
import com.ralderix.CordovaHost;
import com.ralderix.photocapture.camera.CameraCaptureActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CordovaHost.ShadowServiceWorkerController.class)
public class PhotoCaptureTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Registered with the shadow SensorManager in setUp, so sendSensorEventToListeners can reach
     * whatever listeners the screen puts on it.
     */
    private Sensor accelerometer;

    @Before
    public void setUp() {
        // With CAMERA granted, the CameraKitView stub's onStart reports success at once instead of
        // asking; the refused-permission test takes the grant back.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(accelerometer);
    }

    @Test
    public void startCameraReturnsEveryShotAsDataUriToThePage() throws Exception {
        CordovaHost host = new CordovaHost();
        // The two JSON arguments become the capture mode extra and the maximum selection count
        // extra, as the next asserts check.
        String id = host.exec("PhotoCapture", "startCamera", "[2, 5]");
        Intent screen = host.startedScreen();
        assertEquals(2, screen.getIntExtra(CameraCaptureActivity.EXTRA_CAPTURE_MODE, 0));
        assertEquals(5, screen.getIntExtra(CameraCaptureActivity.EXTRA_MAX_PHOTO_SELECTION_COUNT, 0));
        CameraCaptureActivity capture = Robolectric.buildActivity(CameraCaptureActivity.class, screen).setup().get();

        capture.findViewById(R.id.btnCaptureImage).performClick();
        capture.findViewById(R.id.btnCaptureImage).performClick();
        // Each capture click adds one thumbnail to the strip, so two clicks give two items.
        assertEquals(2, strip(capture).getAdapter().getItemCount());
        capture.findViewById(R.id.tvDone).performClick();

        host.deliver(screen, capture);
        String result = host.result(id);
        assertTrue(result.startsWith("S1 "));
        // Skips the three-character "S1 " so that the rest parses as a JSON array with one string
        // per photo.
        JSONArray photos = new JSONArray(result.substring(3));
        assertEquals(2, photos.length());
        for (int i = 0; i < photos.length(); i++) {
            String uri = photos.getString(i);
            assertTrue(uri.startsWith("data:image/jpeg;base64,"));
            byte[] jpeg = Base64.decode(uri.substring(uri.indexOf(',') + 1), Base64.DEFAULT);
            // 0xFF 0xD8 is the JPEG start-of-image marker, so each data URI decodes to JPEG bytes.
            assertEquals(0xFF, jpeg[0] & 0xFF);
            assertEquals(0xD8, jpeg[1] & 0xFF);
        }
    }

    @Test
    public void backAndEmptyDoneReachThePageAsErrors() {
        CordovaHost host = new CordovaHost();
        String id = host.exec("PhotoCapture", "startCamera", "[2, 5]");
        Intent screen = host.startedScreen();
        CameraCaptureActivity capture = Robolectric.buildActivity(CameraCaptureActivity.class, screen).setup().get();
        // Backing out reaches the page as the cancel error.
        capture.onBackPressed();
        host.deliver(screen, capture);
        assertEquals("F9 [\"User Cancelled Operation\"]", host.result(id));

        id = host.exec("PhotoCapture", "startCamera", "[2, 5]");
        screen = host.startedScreen();
        capture = Robolectric.buildActivity(CameraCaptureActivity.class, screen).setup().get();
        // Done with no photo taken gives the page an error rather than an empty array.
        capture.findViewById(R.id.tvDone).performClick();
        host.deliver(screen, capture);
        assertEquals("F9 [\"Images Data is empty\"]", host.result(id));
    }

    @Test
    public void landscapeShotIsUprightAndSingleModeReturnsItAtOnce() {
        CameraCaptureActivity capture = start(CameraCaptureActivity.CAPTURE_MODE_SINGLE);
        // Single mode hides Done, because its one shot returns at once.
        assertEquals(View.GONE, capture.findViewById(R.id.tvDone).getVisibility());
        // Held with its right side up: gravity along -x.
        shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {-9.8f, 0f, 0f}).build());

        capture.findViewById(R.id.btnCaptureImage).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        List<String> paths = shadowOf(capture).getResultIntent().getStringArrayListExtra(CameraCaptureActivity.SELECTED_IMAGE_LIST);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Reads only the size. CameraKitView's captureImage makes a 480 by 640 frame, so a 640 by
        // 480 file means the saved photo was turned a quarter turn.
        BitmapFactory.decodeFile(paths.get(0), bounds);
        // The stand-in camera's portrait frame, turned upright for the landscape hold.
        assertEquals(640, bounds.outWidth);
        assertEquals(480, bounds.outHeight);
    }

    @Test
    public void galleryImportIsReencodedWhileDoneWaits() throws Exception {
        CameraCaptureActivity capture = start(CameraCaptureActivity.CAPTURE_MODE_MULTIPLE);
        capture.findViewById(R.id.ivImagePicker).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(capture).getNextStartedActivityForResult();
        // 100 is the picker stub's REQUEST_CODE_PICKER; multiple mode asks for up to the 5 that
        // was passed to start.
        assertEquals(100, picker.requestCode);
        assertTrue(picker.intent.getBooleanExtra("multipleMode", false));
        assertEquals(5, picker.intent.getIntExtra("maxSize", 0));

        // Keep the import pool busy so that the import is seen in progress.
        CountDownLatch hold = new CountDownLatch(1);
        // executorService is private, so it is reached by reflection; one blocking task per pool
        // thread, discoverThreadCount() of them, keeps the imports queued until hold is released.
        Field pool = CameraCaptureActivity.class.getDeclaredField("executorService");
        pool.setAccessible(true);
        for (int i = 0; i < CameraCaptureActivity.discoverThreadCount(); i++) {
            ((ExecutorService) pool.get(capture)).submit(() -> {
                hold.await();
                return null;
            });
        }
        // Each import joins the strip at its own index, on the UI thread.
        List<String> inserts = new ArrayList<>();
        strip(capture).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                // Records each insert's position and whether it ran on the main looper's thread.
                inserts.add(positionStart + (Looper.myLooper() == Looper.getMainLooper() ? " on UI" : " off UI"));
            }
        });
        // Two 480 by 320 JPEG files in the cache directory, picked in this order.
        String[] picked = {picture("a.jpg"), picture("b.jpg")};
        shadowOf(capture).receiveResult(picker.intent, Activity.RESULT_OK, pick(picked));

        View done = capture.findViewById(R.id.tvDone);
        // Done sits at 0.4 alpha while imports are pending, and a click in that state does not
        // finish the screen.
        assertEquals(0.4f, done.getAlpha(), 0.001f);
        done.performClick();
        assertFalse(capture.isFinishing());

        hold.countDown();
        RecyclerView.Adapter<?> strip = strip(capture).getAdapter();
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 seconds of wall-clock time for both thumbnails and a fully opaque Done,
        // idling the main looper so that the posted inserts run.
        while ((strip.getItemCount() < 2 || done.getAlpha() < 1f) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.yield();
        }
        assertEquals(1f, done.getAlpha(), 0.001f);
        // The inserts land at 0 and then 1, in pick order, and both run on the UI thread.
        assertEquals(List.of("0 on UI", "1 on UI"), inserts);
        done.performClick();
        List<String> paths = shadowOf(capture).getResultIntent().getStringArrayListExtra(CameraCaptureActivity.SELECTED_IMAGE_LIST);
        assertEquals(2, paths.size());
        for (String path : paths) {
            // Every returned path is a new file rather than the picked one, and it keeps the
            // source's 480-pixel width.
            assertFalse(List.of(picked).contains(path));
            assertEquals(480, BitmapFactory.decodeFile(path).getWidth());
        }
    }

    @Test
    public void singleModePickReturnsTheFirstPathAsItIs() {
        CameraCaptureActivity capture = start(CameraCaptureActivity.CAPTURE_MODE_SINGLE);
        capture.findViewById(R.id.ivImagePicker).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(capture).getNextStartedActivityForResult();
        // Single mode asks the picker for one image, not the 5 that was passed to start.
        assertFalse(picker.intent.getBooleanExtra("multipleMode", true));
        assertEquals(1, picker.intent.getIntExtra("maxSize", 0));

        // These paths need not exist, since single mode hands back the first path untouched and
        // drops the second.
        shadowOf(capture).receiveResult(picker.intent, Activity.RESULT_OK, pick("/sdcard/DCIM/a.jpg", "/sdcard/DCIM/b.jpg"));
        assertEquals(List.of("/sdcard/DCIM/a.jpg"),
                shadowOf(capture).getResultIntent().getStringArrayListExtra(CameraCaptureActivity.SELECTED_IMAGE_LIST));
    }

    @Test
    public void removeIconTakesThatThumbnailOutOfTheStrip() {
        CameraCaptureActivity capture = start(CameraCaptureActivity.CAPTURE_MODE_MULTIPLE);
        capture.findViewById(R.id.btnCaptureImage).performClick();
        capture.findViewById(R.id.btnCaptureImage).performClick();
        RecyclerView strip = strip(capture);
        // A RecyclerView creates no child views until it is measured and laid out, so the strip is
        // given 1000 by 200 pixels first.
        strip.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        strip.layout(0, 0, 1000, 200);

        // Removing the first thumbnail leaves one of the two shots for Done to return.
        strip.getChildAt(0).findViewById(R.id.ivRemoveImage).performClick();
        capture.findViewById(R.id.tvDone).performClick();

        List<String> paths = shadowOf(capture).getResultIntent().getStringArrayListExtra(CameraCaptureActivity.SELECTED_IMAGE_LIST);
        assertEquals(1, paths.size());
    }

    @Test
    public void flashIconShowsTheNextStateAndTheSwitchTurnsTheCamera() {
        CameraCaptureActivity capture = start(CameraCaptureActivity.CAPTURE_MODE_MULTIPLE);
        CameraKitView camera = capture.findViewById(R.id.cameraKitView);
        ImageView flash = capture.findViewById(R.id.ivFlash);

        flash.performClick();
        assertEquals(CameraKit.FLASH_ON, camera.getFlash());
        // The icon shows the state the next click will give: with flash on it shows the flash-off
        // icon, and the reverse.
        assertEquals(R.drawable.ic_flash_off_white_24dp, shadowOf(flash.getDrawable()).getCreatedFromResId());
        flash.performClick();
        assertEquals(CameraKit.FLASH_OFF, camera.getFlash());
        assertEquals(R.drawable.ic_flash_on_white_24dp, shadowOf(flash.getDrawable()).getCreatedFromResId());

        capture.findViewById(R.id.front_back_camera_switcher).performClick();
        // The switcher goes through the stub's toggleFacing, which flips back to front.
        assertEquals(CameraKit.FACING_FRONT, camera.getFacing());
    }

    @Test
    public void refusedPermissionDialogOpensSettingsOrLeaves() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        CameraCaptureActivity capture = start(CameraCaptureActivity.CAPTURE_MODE_MULTIPLE);
        // With CAMERA denied, the stub's onStart asks for it; its request code is read back here
        // so the test can fake the answer.
        int request = shadowOf(capture).getLastRequestedPermission().requestCode;
        String[] camera = {Manifest.permission.CAMERA};
        // -1 is PackageManager.PERMISSION_DENIED.
        int[] denied = {-1};

        // Clears the activities started earlier, so the next read is the settings screen that the
        // dialog opens.
        shadowOf(capture).clearNextStartedActivities();
        capture.onRequestPermissionsResult(request, camera, denied);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(capture).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen opens on this app's details page, through a package: URI that holds
        // the app's package name.
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), settings.getData());

        capture.onRequestPermissionsResult(request, camera, denied);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After the second refusal, the negative button leaves with RESULT_CODE_BACK_PRESS and
        // finishes the screen.
        assertEquals(CameraCaptureActivity.RESULT_CODE_BACK_PRESS, shadowOf(capture).getResultCode());
        assertTrue(capture.isFinishing());
    }

    private CameraCaptureActivity start(int captureMode) {
        // Every screen built here allows up to 5 photos.
        Intent intent = new Intent(app, CameraCaptureActivity.class)
                .putExtra(CameraCaptureActivity.EXTRA_CAPTURE_MODE, captureMode)
                .putExtra(CameraCaptureActivity.EXTRA_MAX_PHOTO_SELECTION_COUNT, 5);
        return Robolectric.buildActivity(CameraCaptureActivity.class, intent).setup().get();
    }

    private static RecyclerView strip(Activity activity) {
        return activity.findViewById(R.id.rvSelectedPictures1);
    }

    private static Intent pick(String... paths) {
        ArrayList<Image> images = new ArrayList<>();
        for (String path : paths) {
            images.add(new Image(path));
        }
        // This is the key that the picker stub names EXTRA_IMAGES.
        return new Intent().putParcelableArrayListExtra("ImagePickerImages", images);
    }

    private String picture(String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A quality 100 JPEG of a blank 480 by 320 bitmap, so the import test can check that
            // the width survives re-encoding.
            Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file.getAbsolutePath();
    }
}
