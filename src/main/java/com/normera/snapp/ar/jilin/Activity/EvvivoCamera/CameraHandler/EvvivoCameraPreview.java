/*
 * Adapts CameraPreviewBase to the device camera for the AR view. The constructor attaches the
 * PlatformCamera and sets up the surface; startPreview configures the already opened camera,
 * registers this object for buffered frames and starts it; d stops and releases it. Both keep the
 * base class's camera, previewActive and state fields in step, so the rest of the base class sees
 * whether a preview is running.
 */
package com.normera.snapp.ar.jilin.Activity.EvvivoCamera.CameraHandler;

import android.content.Context;
import android.hardware.Camera;

import com.evvivo.architect.ArchitectView;
import com.evvivo.architect.CameraPreviewBase;
import com.evvivo.architect.PlatformCamera;
import com.evvivo.tools.services.PlatformService;

import java.io.IOException;

/**
 * The camera preview of the AR view: opens the camera once its surface exists and feeds its
 * frames to the engine's platform camera.
 */
public class EvvivoCameraPreview extends CameraPreviewBase {

	public EvvivoCameraPreview(ArchitectView architectView, Context context, PlatformCamera platformCamera) {
		super(architectView, context);
		setPlatformCamera(platformCamera);
		initSurface(context);
	}

	@Override
	public void startPreview() throws IOException {
		// Needs camera to be open already; the engine's own parameters are applied first, then the
		// preview size on top of them.
		setCameraParams(camera.getParameters());
		// A null previewSize keeps whatever size the camera reports at this point.
		if (previewSize != null) {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setPreviewSize(previewSize.width, previewSize.height);
			camera.setParameters(parameters);
		}
		a(camera.getParameters());
		camera.setPreviewCallbackWithBuffer(this);
		camera.startPreview();
		// previewActive and state change only after camera.startPreview returns, so an exception
		// on the way leaves them as they were.
		previewActive = true;
		state = PlatformService.State.STARTED;
	}

	@Override
	public boolean isCoreRendering() {
		return false;
	}

	@Override
	public int getIdealWidth() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	@Override
	public int getIdealHeight() {
		return getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Stops the preview and releases the camera.
	 */
	@Override
	public void d() {
		// The null check lets d run twice, or before any camera was opened; the flags are reset
		// either way.
		if (camera != null) {
			camera.setPreviewCallbackWithBuffer(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		previewActive = false;
		state = PlatformService.State.STOPPED;
	}
}
