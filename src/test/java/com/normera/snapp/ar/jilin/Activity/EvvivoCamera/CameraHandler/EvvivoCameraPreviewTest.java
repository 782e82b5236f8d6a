/*
 * Opens EvvivoCameraActivity in image mode on a Robolectric shadow camera and drives the
 * CameraPreviewBase found in its view tree. The tests cover choosing a preview size, pushing zoom,
 * flash and focus into the camera parameters, and switching between back and front cameras across
 * pause and resume. Before each test the back camera with id 0 is registered before the screen
 * opens, so the preview has a camera to open when the activity comes up.
 */
package com.normera.snapp.ar.jilin.Activity.EvvivoCamera.CameraHandler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;

import com.evvivo.architect.ArchitectView.CameraFocusMode;
import com.evvivo.architect.CameraPreviewBase;
import com.evvivo.architect.StartupConfiguration.CameraPosition;
import com.normera.snapp.ar.jilin.AppHost;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class EvvivoCameraPreviewTest {
    private ActivityController<EvvivoCameraActivity> screen;
    private CameraPreviewBase preview;

    @Before
    public void openTheCameraScreen() throws Exception {
        AppHost.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        screen = AppHost.open(new Intent(RuntimeEnvironment.getApplication(), EvvivoCameraActivity.class)
                .putExtra("camera_type", "image"));
        preview = AppHost.find(screen.get().getWindow().getDecorView(), CameraPreviewBase.class).get(0);
    }

    @Test
    public void thePreviewSizeIsTheClosestSupportedOne() {
        // Sizes are built through the open camera's inner Size class. assertSame below checks that
        // findClosestSize returns one of the given objects, not a copy.
        Camera.Size wide = preview.camera.new Size(1280, 768);
        Camera.Size small = preview.camera.new Size(1024, 768);
        Camera.Size exact = preview.camera.new Size(1280, 720);
        // An exact 1280x720 match wins even when it is listed last.
        assertSame(exact, CameraPreviewBase.findClosestSize(Arrays.asList(wide, small, exact), 1280, 720));
        // With no exact match, 1280x768 is off by 48 in height only, while 1024x768 is off by 256
        // in width and 48 in height. The first is expected.
        assertSame(wide, CameraPreviewBase.findClosestSize(Arrays.asList(small, wide), 1280, 720));
        // A null list gives null rather than an exception.
        assertNull(CameraPreviewBase.findClosestSize(null, 1280, 720));
    }

    @Test
    public void zoomFlashAndFocusReachTheCamera() {
        preview.setZoomLevel(2.0f);
        // A level of 2.0 is stored as zoom index 2 in the camera parameters.
        assertEquals(2, preview.camera.getParameters().getZoom());
        preview.setZoomLevel(2.6f);
        // 2.6 reads back as 2.5, and the reported maximum is 3.0, so the preview does not keep an
        // arbitrary level.
        assertEquals(2.5f, preview.getZoomLevel(), 0.001f);
        assertEquals(3.0f, preview.getMaxZoomLevel(), 0.001f);

        preview.setFlashEnabled(true);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, preview.camera.getParameters().getFlashMode());
        preview.setFlashEnabled(false);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, preview.camera.getParameters().getFlashMode());

        preview.setFocusMode(CameraFocusMode.CONTINUOUS);
        assertEquals(CameraFocusMode.CONTINUOUS, preview.getFocusMode());
        preview.setFocusMode(CameraFocusMode.ONCE);
        // ONCE sets auto focus mode and also asks the camera to autofocus, while CONTINUOUS is
        // reported back by getFocusMode.
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, preview.camera.getParameters().getFocusMode());
        assertTrue(shadowOf(preview.camera).hasRequestedAutoFocus());
        assertArrayEquals(new String[]{"ONCE", "CONTINUOUS"}, preview.getAvailableCameraFocusModes());

        // With only the off flash mode supported, enabling flash must leave the mode off.
        Camera.Parameters noTorch = preview.camera.getParameters();
        shadowOf(noTorch).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF);
        preview.camera.setParameters(noTorch);
        preview.setFlashEnabled(true);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, preview.camera.getParameters().getFlashMode());
    }

    @Test
    public void switchingPositionReopensTheCameraAndPausingReleasesIt() {
        AppHost.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        assertArrayEquals(new String[]{"BACK", "FRONT"}, preview.getAvailableCameraPositions());
        Camera back = preview.camera;

        preview.setCameraPosition(CameraPosition.BACK);
        // Asking for the position already in use keeps the same Camera object instead of
        // reopening.
        assertSame(back, preview.camera);
        // The architect view's position is set first. setCameraPosition then opens camera id 1,
        // the front camera registered at the start of this test, and the view reports FRONT.
        preview.architectView.setCameraPositionSimple(CameraPosition.FRONT);
        preview.setCameraPosition(CameraPosition.FRONT);
        assertNotSame(back, preview.camera);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(CameraPosition.FRONT, preview.architectView.getCurrentCamera());

        Camera front = preview.camera;
        // Pausing releases the camera and clears the field. Resuming opens a camera and starts the
        // preview again.
        screen.pause();
        assertNull(preview.camera);
        assertTrue(shadowOf(front).isReleased());
        screen.resume();
        assertTrue(shadowOf(preview.camera).isPreviewing());
    }
}
