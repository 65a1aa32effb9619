/*
 * Pins the VIN checks and the camera preference readers against fixed inputs, run under
 * Robolectric so that preferences come from a test application context.
 */
package com.ralderix.firebasemlscanner;

import static com.ralderix.firebasemlscanner.vinvalidator.VinValidatorKt.cleanVIN;
import static com.ralderix.firebasemlscanner.vinvalidator.VinValidatorKt.isValidVIN;
import static com.ralderix.firebasemlscanner.vinvalidator.VinValidatorKt.parseVIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.util.Size;

import androidx.camera.core.CameraSelector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScannerRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void vinRules() {
        assertTrue(isValidVIN("1HGCM82633A004352"));
        assertTrue(isValidVIN("1M8GDM9AXKP042788"));
        // The first VIN with only its ninth character changed, from 3 to 4.
        assertFalse("check digit", isValidVIN("1HGCM82643A004352"));
        // Differs from the first VIN in the ninth and tenth characters, with Z in tenth place.
        assertFalse("10th character", isValidVIN("1HGCM8262ZA004352"));
        // The first VIN with its twelfth character, 0, replaced by I.
        assertFalse("I, O and Q", isValidVIN("1HGCM82633AI04352"));
        assertFalse("one repeated character", isValidVIN("11111111111111111"));
        // Sixteen characters: the first VIN without its last digit.
        assertFalse("length", isValidVIN("1HGCM82633A00435"));
        // isValidVIN takes the text as it is; only cleanVIN upper-cases, as the next test shows.
        assertFalse("lower case", isValidVIN("1hgcm82633a004352"));
    }

    @Test
    public void parseFindsTheVINInLongerOrUncleanText() {
        // cleanVIN upper-cases and turns the letter o in thirteenth place into a zero.
        assertEquals("1HGCM82633A004352", cleanVIN("1hgcm82633a0o4352"));
        assertEquals("1HGCM82633A004352", parseVIN("1hgcm82633a0o4352"));
        assertEquals("1HGCM82633A004352", parseVIN("VIN:1HGCM82633A004352."));
        // Text with no seventeen-character VIN in it comes back as it was.
        assertEquals("VIN 12345", parseVIN("VIN 12345"));
    }

    @Test
    public void cameraPreferences() {
        // With fresh preferences both size readers give null and the viewport flag is off.
        assertNull(PreferenceUtils.getCameraPreviewSizePair(context, Camera.CameraInfo.CAMERA_FACING_BACK));
        assertNull(PreferenceUtils.getCameraXTargetResolution(context, CameraSelector.LENS_FACING_BACK));
        assertFalse(PreferenceUtils.isCameraLiveViewportEnabled(context));

        // commit writes at once, so the reads below see these values.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("fcpvs", "1280x720").putString("fcpts", "1920x1080")
                .putString("rcpvs", "640x480").putString("rcpts", "large")
                .putString("crctas", "1280x720").putBoolean("clv", true).commit();
        // fcpvs fills the front pair's preview size and fcpts its picture size.
        CameraSource.SizePair front = PreferenceUtils.getCameraPreviewSizePair(context, Camera.CameraInfo.CAMERA_FACING_FRONT);
        assertEquals(1280, front.preview.getWidth());
        assertEquals(1080, front.picture.getHeight());
        // rcpts holds large, which is no size, so the whole back pair is null.
        assertNull(PreferenceUtils.getCameraPreviewSizePair(context, Camera.CameraInfo.CAMERA_FACING_BACK));
        assertEquals(new Size(1280, 720), PreferenceUtils.getCameraXTargetResolution(context, CameraSelector.LENS_FACING_BACK));
        // Only the back CameraX key was set, so the front gives null.
        assertNull(PreferenceUtils.getCameraXTargetResolution(context, CameraSelector.LENS_FACING_FRONT));
        assertTrue(PreferenceUtils.isCameraLiveViewportEnabled(context));
        // A facing value that is neither front nor back throws.
        assertThrows(IllegalArgumentException.class, () -> PreferenceUtils.getCameraPreviewSizePair(context, 7));
    }
}
