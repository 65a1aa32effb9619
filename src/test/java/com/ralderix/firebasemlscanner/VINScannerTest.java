/*
 * Robolectric tests that drive the VIN scanner screen and its plugin path to the page without a
 * real camera or ML Kit detection. setUp registers one back camera with the shadow CameraManager,
 * and tearDown shuts down CameraX's process-wide provider, so each test binds afresh. Most tests
 * take the screen intent from CordovaHost.exec and build CameraXLivePreviewActivity from it. They
 * then feed MultiImageProcessor.onSuccess hand-built TaskResult frames, pass the finished screen
 * back through CordovaHost.deliver and compare the callback string. The static helpers build ML
 * Kit Text and Barcode values directly, so frames can be made inside the test.
 */
package com.ralderix.firebasemlscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;
import android.view.SurfaceView;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import org.robolectric.RuntimeEnvironment;

import com.galves.hercules3.R;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.internal.zzj;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.ralderix.CordovaHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CordovaHost.ShadowServiceWorkerController.class, qualifiers = "w411dp-h891dp-port-xxhdpi")
public class VINScannerTest {
    /**
     * The 17 characters fed in as text and as a barcode; every success path expects exactly these
     * back, with no prefix.
     */
    private static final String VIN = "1HGCM82633A004352";

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // What ML Kit's content provider does on a device.
        MlKitContext.initializeIfNeeded(context);
        // A back camera in the system's camera manager, for CameraX to find.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics camera = shadowOf(characteristics);
        camera.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        camera.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        camera.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        camera.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[] {CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        // All three formats get the same single 320x240 size, which is the width asserted in
        // screenBindsTheBackCameraThroughCameraXViewModel.
        for (int format : new int[] {0x22, 0x23, 0x21}) {
            map.addOutputSize(format, new Size(320, 240));
        }
        camera.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        // Without this the shadow CameraManager lists no camera for the screens to bind.
        shadowOf(context.getSystemService(CameraManager.class)).addCamera("0", characteristics);
    }

    @After
    public void tearDown() throws Exception {
        // CameraX keeps one provider per process, and the next test's camera manager is a new one:
        // let this test's screens have the provider, then shut it down.
        ProcessCameraProvider.getInstance(context).get(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        // Both waits are bounded at 10 seconds, so a provider that never comes up or never shuts
        // down fails the test with a TimeoutException instead of hanging it.
        ProcessCameraProvider.shutdown().get(10, TimeUnit.SECONDS);
    }

    @Test
    public void vinInTheTargetFrameReachesThePage() {
        CordovaHost host = new CordovaHost();
        String id = host.exec("VINScanner", "scanVIN", "[]");
        Intent screen = host.startedScreen();
        CameraXLivePreviewActivity scanner = Robolectric.buildActivity(CameraXLivePreviewActivity.class, screen).setup().get();
        GraphicOverlay overlay = scanner.findViewById(R.id.graphic_overlay);
        // These are read after setup, so they are the laid-out size; the image source gets that
        // same size, unflipped, and the boxes below are in those pixels.
        int w = overlay.getWidth();
        int h = overlay.getHeight();
        overlay.setImageSourceInfo(w, h, false);

        // A candidate outside the frame is ignored; the VIN inside it ends the screen.
        Rect inFrame = new Rect(w / 5, h / 2 - h / 40, w * 4 / 5, h / 2 + h / 40);
        TaskResult frame = new TaskResult();
        // For a 1000 by 2000 overlay the first box is (0, 0, 1000, 200), the top tenth, and the
        // second is (200, 950, 800, 1050), the middle three fifths across and a twentieth of the
        // height around the centre.
        frame.setText(text(element("1M8GDM9AXKP042788", new Rect(0, 0, w, h / 10)), element("VIN " + VIN, inFrame)));
        new MultiImageProcessor(scanner, scanner).onSuccess(frame, overlay);
        // Draws once into an offscreen bitmap, so whatever onSuccess put on the overlay has run
        // its draw code before isFinishing is checked.
        overlay.draw(new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)));

        assertTrue(scanner.isFinishing());
        host.deliver(screen, scanner);
        // The expected value is the VIN alone, so the "VIN " before it in the recognized text must
        // not reach the page.
        assertEquals("S1 s" + VIN, host.result(id));
    }

    @Test
    public void vinBarcodeEndsTheScreenButOtherBarcodesDoNot() {
        CameraXLivePreviewActivity scanner = Robolectric.buildActivity(CameraXLivePreviewActivity.class).setup().get();
        MultiImageProcessor processor = new MultiImageProcessor(scanner, scanner);
        GraphicOverlay overlay = scanner.findViewById(R.id.graphic_overlay);

        TaskResult other = new TaskResult();
        // The URL holds only the first 16 of the VIN's 17 characters, so the screen must keep
        // running.
        other.setBarcode(Collections.singletonList(barcode("https://example.org/1HGCM82633A00435")));
        processor.onSuccess(other, overlay);
        assertFalse(scanner.isFinishing());

        TaskResult vin = new TaskResult();
        vin.setBarcode(Collections.singletonList(barcode("I" + VIN)));
        processor.onSuccess(vin, overlay);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals(VIN, shadowOf(scanner).getResultIntent().getStringExtra("scannedBarCode"));
    }

    @Test
    public void cancelMissingVINAndUnknownActionReachThePage() {
        CordovaHost host = new CordovaHost();
        String id = host.exec("VINScanner", "scanVIN", "[]");
        Intent screen = host.startedScreen();
        CameraXLivePreviewActivity scanner = Robolectric.buildActivity(CameraXLivePreviewActivity.class, screen).setup().get();
        scanner.onBackPressed();
        assertTrue(scanner.isFinishing());
        host.deliver(screen, scanner);
        assertEquals("F9 [\"User Cancelled Operation\"]", host.result(id));

        id = host.exec("VINScanner", "scanVIN", "[]");
        // No screen runs here: RESULT_OK arrives with an intent that has no extras, and the page
        // still gets an error rather than an empty success.
        host.deliver(host.startedScreen(), Activity.RESULT_OK, new Intent());
        assertEquals("F9 [\"Cannot Find BarCode\"]", host.result(id));

        id = host.exec("VINScanner", "scanTire", "[]");
        // An action the plugin does not handle answers at once with a result starting F7 and
        // starts no screen.
        assertTrue(host.result(id).startsWith("F7 "));
        assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
    }

    @Test
    public void screenBindsTheBackCameraThroughCameraXViewModel() {
        CameraXLivePreviewActivity scanner = Robolectric.buildActivity(CameraXLivePreviewActivity.class).setup().get();
        PreviewView preview = scanner.findViewById(R.id.preview_view);
        // Polls for up to 10 seconds of wall-clock time until PreviewView's first child is a
        // SurfaceView; idling the main looper runs CameraX work posted there, and Thread.yield
        // leaves room for its other threads.
        long end = System.currentTimeMillis() + 10000;
        while (!(preview.getChildAt(0) instanceof SurfaceView) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.yield();
        }
        // The bound Preview asked the PreviewView for a surface of the camera's stream size, which
        // shows the camera's picture.
        SurfaceView surface = (SurfaceView) preview.getChildAt(0);
        // If the deadline passes first, the cast above or this getWidth fails the test.
        assertEquals(320, surface.getWidth());
    }

    @Test
    public void processorAlternatesDetectorsAndFillsTheMissingHalf() {
        List<String> barcodes = new ArrayList<>();
        ScanListener listener = new ScanListener() {
            @Override
            public void onBarcodeFound(String barcode) {
                barcodes.add(barcode);
            }

            @Override
            public void onTextFound(String text) {
            }
        };
        MultiImageProcessor processor = new MultiImageProcessor(context, listener);
        InputImage image = InputImage.fromBitmap(Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888), 0);
        // Successive calls on one image alternate: the first Task holds only a barcode detection
        // and the second only a text detection.
        Task first = (Task) processor.detectInImage(image);
        Task second = (Task) processor.detectInImage(image);
        assertNotNull(first.getBarcode());
        assertNull(first.getText());
        assertNotNull(second.getText());
        assertNull(second.getBarcode());

        GraphicOverlay overlay = new GraphicOverlay(context, null);
        TaskResult barcodeFrame = new TaskResult();
        barcodeFrame.setBarcode(Collections.singletonList(barcode(VIN)));
        processor.onSuccess(barcodeFrame, overlay);
        TaskResult textFrame = new TaskResult();
        Text text = text(element("NOTAVIN", new Rect(0, 0, 10, 10)));
        textFrame.setText(text);
        processor.onSuccess(textFrame, overlay);

        // The text frame had no barcodes of its own and comes back holding the barcode frame's own
        // list, so the VIN is reported once by each frame.
        assertSame(barcodeFrame.getBarcode(), textFrame.getBarcode());
        assertSame(text, textFrame.getText());
        assertEquals(List.of(VIN, VIN), barcodes);
        processor.stop();

        // A failed detection still completes its frame, so the base processor can close it.
        Task failed = new Task();
        failed.setText(Tasks.forException(new IllegalStateException("no model")));
        List<ITaskResult> completed = new ArrayList<>();
        failed.addOnCompleteListener(completed::add);
        // The count is taken after idling the main looper, so a completion posted to the main
        // thread is counted too.
        ShadowLooper.idleMainLooper();
        assertEquals(1, completed.size());
    }

    static Text.Element element(String value, Rect box) {
        return new Text.Element(value, box, new ArrayList<>(), "en", null, 1f, 0f, new ArrayList<>());
    }

    static Text text(Text.Element... elements) {
        List<Text.TextBlock> blocks = new ArrayList<>();
        for (Text.Element e : elements) {
            // Each element becomes its own line inside its own block, and all three share the
            // element's text and box.
            Text.Line line = new Text.Line(e.getText(), e.getBoundingBox(), new ArrayList<>(), "en", null,
                    Collections.singletonList(e), 1f, 0f);
            blocks.add(new Text.TextBlock(e.getText(), e.getBoundingBox(), new ArrayList<>(), "en", null,
                    Collections.singletonList(line)));
        }
        // The result's own text is empty rather than a join of the blocks, so values must be read
        // from the blocks.
        return new Text("", blocks);
    }

    /** A barcode as ML Kit's scanner reports it. */
    static Barcode barcode(String value) {
        // A proxy implements the zzj interface that the Barcode constructor takes and answers by
        // method name: zzc and zze give the value, zza a fixed Rect, zzf FORMAT_CODE_39 and zzg
        // TYPE_TEXT.
        zzj raw = (zzj) Proxy.newProxyInstance(zzj.class.getClassLoader(), new Class<?>[] {zzj.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "zza": return new Rect(10, 10, 200, 60);
                        case "zzc":
                        case "zze": return value;
                        case "zzf": return Barcode.FORMAT_CODE_39;
                        case "zzg": return Barcode.TYPE_TEXT;
                        // A proxy can return null only for object return types; a method with a
                        // primitive return type that reaches this branch throws
                        // NullPointerException.
                        default: return null;
                    }
                });
        return new Barcode(raw);
    }
}
