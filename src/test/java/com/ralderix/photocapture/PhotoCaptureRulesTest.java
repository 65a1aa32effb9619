/*
 * Robolectric tests of the rotation rules. They cover Rotation's conversions between EXIF
 * orientation tags and degrees, and how OrientationManager sorts device angles into screen
 * orientations and into EXIF tags for the back and front cameras.
 */
package com.ralderix.photocapture;

import static org.junit.Assert.assertEquals;

import androidx.exifinterface.media.ExifInterface;

import com.ralderix.photocapture.camera.OrientationManager;
import com.ralderix.photocapture.camera.OrientationManager.ScreenOrientation;
import com.ralderix.photocapture.camera.Rotation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoCaptureRulesTest {

    @Test
    public void exifOrientationAndDegrees() {
        assertEquals(90, Rotation.exifOrientationToDegrees(ExifInterface.ORIENTATION_ROTATE_90));
        assertEquals(180, Rotation.exifOrientationToDegrees(ExifInterface.ORIENTATION_ROTATE_180));
        assertEquals(270, Rotation.exifOrientationToDegrees(ExifInterface.ORIENTATION_ROTATE_270));
        // A flip tag carries no rotation, so it maps to 0 degrees.
        assertEquals(0, Rotation.exifOrientationToDegrees(ExifInterface.ORIENTATION_FLIP_HORIZONTAL));
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, Rotation.degreesToExifOrientation(90));
        assertEquals(ExifInterface.ORIENTATION_ROTATE_180, Rotation.degreesToExifOrientation(180));
        assertEquals(ExifInterface.ORIENTATION_ROTATE_270, Rotation.degreesToExifOrientation(270));
        assertEquals(ExifInterface.ORIENTATION_NORMAL, Rotation.degreesToExifOrientation(0));
    }

    @Test
    public void deviceRotationGivesTheExifOrientationForEachCamera() {
        List<ScreenOrientation> changes = new ArrayList<>();
        // changes::add records every orientation change the manager reports.
        OrientationManager manager = new OrientationManager(RuntimeEnvironment.getApplication(), 3, changes::add);
        // The front camera mirrors the side turns: at 80 degrees the back camera gets ROTATE_90
        // but the front gets ROTATE_270, while near 0 and 180 both agree.
        int[][] expected = {
                // degrees, back camera, front camera
                {10, ExifInterface.ORIENTATION_NORMAL, ExifInterface.ORIENTATION_NORMAL},
                {80, ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_ROTATE_270},
                {190, ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_ROTATE_180},
                {260, ExifInterface.ORIENTATION_ROTATE_270, ExifInterface.ORIENTATION_ROTATE_90},
                {350, ExifInterface.ORIENTATION_NORMAL, ExifInterface.ORIENTATION_NORMAL},
        };
        for (int[] row : expected) {
            manager.onOrientationChanged(row[0]);
            // An unknown reading follows each angle, yet the asserts still see that angle's tags,
            // so an unknown reading leaves the last orientation in place.
            manager.onOrientationChanged(OrientationManager.ORIENTATION_UNKNOWN);
            assertEquals(row[1], manager.getExifOrientation(false));
            assertEquals(row[2], manager.getExifOrientation(true));
        }
        // Five angles give four changes: 10 reports nothing because it falls in the orientation
        // the manager starts in, 350 reports PORTRAIT, and the unknown readings report nothing.
        assertEquals(List.of(ScreenOrientation.REVERSED_LANDSCAPE, ScreenOrientation.REVERSED_PORTRAIT,
                ScreenOrientation.LANDSCAPE, ScreenOrientation.PORTRAIT), changes);
    }
}
