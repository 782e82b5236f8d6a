/*
 * Hosts the legacy android.hardware.Camera preview inside a FrameLayout and, while a
 * PlatformCamera is set, hands each preview frame to it and to every registered Plugin.
 * initSurface creates the SurfaceView; the SurfaceHolder callbacks set surfaceReady and
 * surfaceSized, and surfaceCreated calls i(), which opens a camera (pendingCamera if one was
 * handed in through a(Camera), otherwise openCamera) and calls the subclass's startPreview.
 * Changing the position through setCameraPosition runs f(), which releases the open camera,
 * reopens it, pushes preview size and orientation to platformCamera and marks mirroring to be
 * resent with the next frame. The flash, zoom and focus setters read the current
 * Camera.Parameters, change one setting and write them back, and return early while no camera is
 * open.
 */
package com.evvivo.architect;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.evvivo.architect.ArchitectView.CameraFocusMode;
import com.evvivo.architect.StartupConfiguration.CameraPosition;
import com.evvivo.architect.plugin.Frame;
import com.evvivo.architect.plugin.FrameSize;
import com.evvivo.architect.plugin.Plugin;
import com.evvivo.tools.services.PlatformService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.a;
import unnamed.x;

public abstract class CameraPreviewBase extends FrameLayout implements PreviewCallback, SurfaceHolder.Callback, x {

	/**
	 * The open camera. It is null until i() or f() succeed, and is reset to null when opening or
	 * starting the preview throws, which makes every parameter setter return early.
	 */
	public Camera camera = null;
	public SurfaceView surfaceView;
	public SurfaceHolder surfaceHolder;
	public Camera.Size previewSize;
	public List<Camera.Size> supportedPreviewSizes;
	public PlatformCamera platformCamera;

	/**
	 * Camera handed in through a(Camera). getCamera prefers it over opening a new one; i() clears
	 * it right after adopting it, and f() clears it before reopening, so f() always goes through
	 * openCamera.
	 */
	public Camera pendingCamera;
	public boolean previewActive;
	/**
	 * Gate for i(). It is set by surfaceCreated and g(), cleared by surfaceDestroyed, and i() does
	 * nothing while it is false.
	 */
	protected boolean surfaceReady;
	public boolean surfaceSized;


	/**
	 * h() reports true only for STARTED, and g() relies on that to decide whether to call d()
	 * before resetting its flags.
	 */
	public PlatformService.State state = PlatformService.State.STOPPED;

	/**
	 * Compared in setCameraPosition, so setting the position that is already stored does not
	 * reopen the camera.
	 */
	private StartupConfiguration.CameraPosition cameraPosition = StartupConfiguration.CameraPosition.BACK;

	/**
	 * Set by f() after a reopen and consumed by the next onPreviewFrame, which sends the
	 * front-camera mirroring flag to platformCamera and architectView once and then clears it.
	 */
	private boolean mirroringPending;


	public static final String logTag = CameraPreviewBase.class.getSimpleName();

	public final ArchitectView architectView;

	public CameraPreviewBase(final ArchitectView architectView, final Context context) {
		super(context);
		this.architectView = architectView;
	}

	/**
	 * Must run before the surface callbacks can drive camera start-up, because it is what
	 * registers this object on the new SurfaceHolder.
	 */
	public void initSurface(final Context context) {
		this.surfaceView = new SurfaceView(context);
		
		if (isCoreRendering()==false) { // in core rendering mode the surface view is not added here
			addView(this.surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		
		this.surfaceHolder = this.surfaceView.getHolder();
		this.surfaceHolder.addCallback(this);
		// PUSH_BUFFERS is ignored on newer Android releases but is required for camera preview
		// surfaces on older ones.
		this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/**
	 * Only called from a(Object), after platformCamera has been checked for null there.
	 */
	private void configureSensors() {
		boolean backFacingSensorPositioning 	= false;
		boolean frontFacingSensorPositioning 	= false;

		final int cameraCount = Camera.getNumberOfCameras();
		final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

		for ( int camIdx = 0; camIdx < cameraCount; camIdx++ ) {
		    Camera.getCameraInfo( camIdx, cameraInfo );

		    // One matching camera is enough to set a flag, and neither flag is cleared again
		    // inside the loop.
		    if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK && cameraInfo.orientation == 270) {
		    	backFacingSensorPositioning = true;
		    }

		    if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && cameraInfo.orientation == 90) {
		    	frontFacingSensorPositioning = true;
		    }

		}

		platformCamera.setSensorPositioning(backFacingSensorPositioning, frontFacingSensorPositioning);
	}

    abstract public void startPreview() throws IOException;

    abstract public boolean isCoreRendering();
    abstract public int getIdealWidth();
    abstract public int getIdealHeight();


    @Override
    public void setCameraParams( final Camera.Parameters parameters ) {
		// Null parameters leave previewSize and supportedPreviewSizes at their earlier values.
		if(parameters == null) {
			return;
		}
		
    	// pick the supported preview size closest to the ideal dimensions
   		final int idealWidth = getIdealWidth();
   		final int idealHeight = getIdealHeight();

   		supportedPreviewSizes = parameters.getSupportedPreviewSizes();
   		// Example: with an ideal size of 1280x720 and supported sizes 640x480, 1280x960 and
   		// 1920x1080, findClosestSize returns 1280x960.
   		this.previewSize = findClosestSize(supportedPreviewSizes, idealWidth, idealHeight);
    }

	public void setCameraPosition(CameraPosition cameraPosition) {
		// Only a real change triggers f(). f() reopens through openCamera, which reads the
		// position from architectView.getCurrentCamera() and not from this field.
		if(this.cameraPosition != cameraPosition) {
			this.cameraPosition = cameraPosition;
			f();
		}
	}

    public CameraPosition getCameraPosition() {
    	return this.cameraPosition;
    }

    @Override
    public void setPlatformCamera(final PlatformCamera platformCamera) {
        this.platformCamera = platformCamera;
    }

	@Override
	public void setFlashEnabled(final boolean enable) {
		if( this.camera == null ) {
			return;
		}

		final Camera.Parameters currentSetParameter = this.camera.getParameters();
        // The torch is switched only when the camera reports a flash mode and lists
        // FLASH_MODE_TORCH. In every other case the call changes nothing.
        if ( currentSetParameter.getFlashMode() != null && currentSetParameter.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH) ) {
			currentSetParameter.setFlashMode(enable ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
			this.camera.setParameters(currentSetParameter);
        }

	}

	@Override
	public void setZoomLevel(final float level) {
		if( this.camera == null ) {
			return;
		}

		final Camera.Parameters currentSetParameter = this.camera.getParameters();
        if ( currentSetParameter.isZoomSupported() ) {
			// Zoom ratios are in hundredths, so 100 means 1x. The value passed to setZoom is an
			// index into this list, not a ratio.
			final List<Integer> requestedZoomRatio = currentSetParameter.getZoomRatios();
			int selectedZoom = 0;
			// Starting from level means a ratio has to score below level to replace index 0. If
			// none does, zoom index 0 is set.
			float bestDifference = level;

			for (int i = 0; i < requestedZoomRatio.size(); i++) {
				// The score is the larger of the two quotients between the ratio and the requested
				// scale. It is 1 for an exact match and grows in either direction. Example: level
				// 2.0 with ratios 100, 150, 200, 300 scores 2, 1.33, 1 and 1.5, so index 2 is
				// chosen.
				final float current = Math.max((float) (requestedZoomRatio.get(i)) / level / 100.0f, level * 100.0f / (float) (requestedZoomRatio.get(i)));

				if (current < bestDifference) {
					bestDifference = current;
					selectedZoom = i;
				}
			}

			currentSetParameter.setZoom(selectedZoom);

			this.camera.setParameters(currentSetParameter);
        }

	}

    @Override
	public void f() {
		if (this.camera != null) {
			// Clearing the buffer callback before stopPreview and release keeps onPreviewFrame,
			// which calls addCallbackBuffer on this.camera, from running against the camera being
			// released.
			this.camera.setPreviewCallbackWithBuffer(null);
			this.camera.stopPreview();
			this.previewActive = false;

			// Cleared so that getCamera falls through to openCamera and opens the position
			// architectView now reports.
			this.pendingCamera = null;
			this.camera.release();

			try {
				this.camera = getCamera();
				startPreview();
			} catch (final Exception e) {
				// On failure the half-opened camera is released and the field is left null. The
				// setters then see no camera, and a later i() call with surfaceReady set tries to
				// open it again.
				if (this.camera != null) {
					this.camera.release();
				}
				this.camera = null;
				Log.e(CameraPreviewBase.logTag, "Exception on setting up Camera", e);
			}
		}

		// This also runs when no camera was open, in which case the earlier previewSize is pushed
		// to platformCamera again.
		if (this.previewSize != null && this.platformCamera != null) {
			this.platformCamera.UpdatePreviewSize(this.previewSize.width,
					this.previewSize.height);
			this.platformCamera.SetCoreRendering(isCoreRendering());
			this.platformCamera.SetCameraLandscape(a.e(getContext()));
			// Mirroring is applied on the next preview frame, in onPreviewFrame, rather than here.
			mirroringPending = true;
		}
	}

    @Override
    public Parameters getCameraParameter(){
    	// Precondition: a camera must be open, because camera is dereferenced here without a null
    	// check.
    	return this.camera.getParameters();
    }

	@Override
	public void onResume() {
	}

	@Override
	public void g() {
		// If state is STARTED, d() is called first. surfaceReady is then set to true so that a
		// later i() can open the camera without waiting for another surfaceCreated.
		if( this.h() ) {
			this.d();
		}
		this.previewActive = false;
		this.surfaceSized = false;
		this.surfaceReady = true;
	}

    @Override
    public boolean h() {
		return this.state == PlatformService.State.STARTED;
	}

	@Override
	public String getName() {
		return "camera";
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public void addViewToLayout(final View view) {
		this.addView(view);
	}

	@Override
	public void a(final Camera camera) {
		// Only stored here. i() adopts it on its next open, and f() discards it.
		this.pendingCamera = camera;
	}

	/**
	 * Update camera parameter. Set native camera with new configuration
	 */
	@Override
	public boolean a(final Object cameraParameters) {

		// Returns false and changes nothing unless previewSize, platformCamera and the argument
		// are all present. The argument must be a Camera.Parameters, or the cast throws
		// ClassCastException.
		if (this.previewSize != null && this.platformCamera != null && cameraParameters != null) {

			this.platformCamera.UpdatePreviewSize(this.previewSize.width,
					this.previewSize.height);
			final Parameters parameters = (Parameters) cameraParameters;
			this.platformCamera.UpdateHorizontalFieldOfView(parameters.getHorizontalViewAngle());
			this.platformCamera.SetCoreRendering(isCoreRendering());

			this.platformCamera.SetCameraLandscape(a.e(getContext()));

			// the front camera is mirrored
			this.platformCamera.SetCameraMirrored(CameraPreviewBase.this.architectView.getCurrentCamera() == CameraPosition.FRONT);
			configureSensors();

			return true;
		}
		return false;
	}

	@Override
	public void setFocusMode(final CameraFocusMode mode) {
		if( this.camera == null ) {
			return;
		}

		// Any mode other than CONTINUOUS, including ONCE, requests FOCUS_MODE_AUTO.
		String requestedFocusMode = Camera.Parameters.FOCUS_MODE_AUTO;
		if( mode == CameraFocusMode.ONCE ) {
			requestedFocusMode = Camera.Parameters.FOCUS_MODE_AUTO;
		} else if( mode == CameraFocusMode.CONTINUOUS ) {
			requestedFocusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
		}

		final Camera.Parameters currentSetParameter = this.camera.getParameters();
		// A mode the camera does not list is ignored, and the camera's parameters are left
		// untouched.
		if ( currentSetParameter.getSupportedFocusModes().contains(requestedFocusMode)==false) {
			return;
		}

		try {
			/* set focus mode */
			currentSetParameter.setFocusMode(requestedFocusMode);

			if( mode == CameraFocusMode.ONCE ) {
				/* clear focus areas for auto focus */
				if( currentSetParameter.getMaxNumFocusAreas()>0 ) {
					// Null focus areas let the camera driver choose where to focus.
					currentSetParameter.setFocusAreas(null);
				}

				this.camera.setParameters(currentSetParameter);
				// autoFocus runs one focus pass after the parameters are applied. Its callback
				// only logs the result and ignores success.
				this.camera.autoFocus(new AutoFocusCallback() {
					@Override
					public void onAutoFocus(final boolean success, final Camera camera) {
						Log.i(CameraPreviewBase.logTag, "Autofocus Ok" );
					}
				});
			} else {
				/* cancel auto focus for continuous focus */
				this.camera.setParameters(currentSetParameter);
				this.camera.cancelAutoFocus();
			}
		} catch (final Exception e) {
			// Exceptions from setParameters, autoFocus or cancelAutoFocus are logged and not
			// rethrown.
			Log.w(CameraPreviewBase.logTag, "Could not set focus mode", e);
		}
	}
	
	/** 
	 * returns the size from the list that is closest to the desired width and height of
	 * the preview
	 */
	public static Camera.Size findClosestSize(final List<Camera.Size> pickFrom,
			final int width,
			final int height) {
		// Returns null for a null or empty list. An exact match returns at once; otherwise the
		// size with the smallest sum of width and height differences wins.
		Camera.Size result = null;

		if (pickFrom == null)
			return result;

		for (final Camera.Size size : pickFrom) {
			if (size.width == width && size.height == height) {
				return size;
			}
			// The comparison is strict, so when two sizes are equally close the earlier one in the
			// list is kept.
			if (result == null
					|| ((Math.abs(size.width - width) + Math.abs(size.height - height)) < (Math
                    .abs(result.width - width) + Math.abs(result.height - height)))) {
				result = size;
			}
		}
		return result;
	}

    @Override
    public CameraFocusMode getFocusMode() {
		// Any focus mode other than AUTO reports CONTINUOUS, and ONCE is returned while no camera
		// is open.
		return this.camera != null ? (Parameters.FOCUS_MODE_AUTO.equals(this.camera.getParameters().getFocusMode()) ? CameraFocusMode.ONCE : CameraFocusMode.CONTINUOUS) : CameraFocusMode.ONCE;
	}

	@Override
	public float getZoomLevel() {
		float currentZoom = 1.0f;
		if( this.camera != null ) {
			final Camera.Parameters currentSetParameter = this.camera.getParameters();
            // getZoom is an index into getZoomRatios. An index whose entry is 200 therefore yields
            // 2.0.
            currentZoom = (float)currentSetParameter.getZoomRatios().get(currentSetParameter.getZoom()) / 100.0f;
		}
		return currentZoom;
	}

	@Override
	public float getMaxZoomLevel() {
		// Starting at 1.0 keeps the result at or above 1.0, and it stays at 1.0 while no camera is
		// open.
		float maxZoom = 1.0f;
		if( this.camera != null ) {
			final Camera.Parameters currentSetParameter = this.camera.getParameters();
			final List<Integer> zoomLevels = currentSetParameter.getZoomRatios();
			for(final Integer level : zoomLevels) {
				if( (float)level / 100.0f > maxZoom ) {
					maxZoom = (float)level / 100.0f;
				}
			}
		}
		return maxZoom;
	}

	@Override
	public String[] getAvailableCameraFocusModes() {
		// Holds at most ONCE followed by CONTINUOUS, as enum names, and is empty while no camera
		// is open.
		final ArrayList<String> availableFocusModes = new ArrayList<String>(2);
		if( this.camera != null ) {
			final Parameters currentSetParameter = this.camera.getParameters();

			if( currentSetParameter.getSupportedFocusModes().contains(Parameters.FOCUS_MODE_AUTO) ) {
				availableFocusModes.add(CameraFocusMode.ONCE.name());
			}

			if( currentSetParameter.getSupportedFocusModes().contains(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) ) {
				availableFocusModes.add(CameraFocusMode.CONTINUOUS.name());
			}
		}

		return availableFocusModes.toArray(new String[availableFocusModes.size()]);
	}

	@Override
	public String[] getAvailableCameraPositions() {
		// One entry is added per camera, so a device with two back cameras lists BACK twice. The
		// order follows the camera indices.
		final ArrayList<String> availablePositions = new ArrayList<String>(2);
		final int cameraCount = Camera.getNumberOfCameras();
		final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

		for ( int camIdx = 0; camIdx < cameraCount; camIdx++ ) {
		    Camera.getCameraInfo( camIdx, cameraInfo );

		    if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK ) {
		    	availablePositions.add(CameraPosition.BACK.name());
		    }

		    if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
		    	availablePositions.add(CameraPosition.FRONT.name());
		    }
		}

		return availablePositions.toArray(new String[availablePositions.size()]);
	}

	/**** SurfaceHolder callbacks *****/
	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		// The holder from the callback replaces the field. An already-open camera is attached to
		// it, and i() then opens a camera only if none is open.
		this.surfaceHolder = holder;
		try {
			if (this.camera != null) {
				this.camera.setPreviewDisplay(this.surfaceHolder);
			}
		} catch (final java.io.IOException e) {
			Log.e(CameraPreviewBase.logTag, "can't start preview display", e);
			e.printStackTrace();
		}
		this.surfaceReady = true;
		i();

	}

	@Override
	public void surfaceDestroyed(final SurfaceHolder holder) {
		// Only the flag is cleared. The camera is neither released nor detached from the surface
		// here.
		this.surfaceReady = false;
	}

	@Override
	public void surfaceChanged(final SurfaceHolder holder, final int format, final int width,
			final int height) {
		// The new format and dimensions are not used; only the fact that a size was reported is
		// recorded.
		this.surfaceSized = true;
	}

	protected Camera getCamera() {
		return this.pendingCamera != null ? this.pendingCamera : openCamera();
	}

	@Override
	public void i() {
		if ( this.surfaceReady == false )
			return;

		// Opens only when no camera is held, so repeated surfaceCreated calls do not reopen an
		// open camera.
		if ( this.camera==null ) {
			try {
				this.camera = getCamera();
				this.pendingCamera = null;
				// In core rendering mode the camera is not given the holder, matching initSurface,
				// which does not add the SurfaceView in that mode.
				if (isCoreRendering() == false) {
					this.camera.setPreviewDisplay(this.surfaceHolder);
				}
				startPreview();
			} catch (final Exception e) {
				if (this.camera != null) {
					this.camera.release();
				}
				this.camera = null;
				Log.e(CameraPreviewBase.logTag, "Exception on setting up Camera", e);
			}
		}
	}


	@Override
	public void onPreviewFrame(final byte[] data, final Camera camera) {

		if ( this.platformCamera != null ) {
			if (this.mirroringPending) {
				this.platformCamera.SetCameraMirrored(CameraPreviewBase.this.architectView.getCurrentCamera() == CameraPosition.FRONT);
				architectView.setCameraMirroring(CameraPreviewBase.this.architectView.getCurrentCamera() == CameraPosition.FRONT);
				this.mirroringPending = false;
			}

			// The whole buffer goes to platformCamera first. Each plugin then gets its own Frame
			// that wraps the same byte array together with the current previewSize.
			this.platformCamera.Update(data,
					data.length);

            for ( final Plugin plugin : architectView.getRegisteredPlugins() ) {
                plugin.cameraFrameAvailable(new Frame(data, new FrameSize(this.previewSize.width, this.previewSize.height)));
            }

		}

		// Returns the buffer to the camera's queue, because with setPreviewCallbackWithBuffer no
		// further frames arrive without queued buffers. This step runs even when platformCamera is
		// null.
		this.camera.addCallbackBuffer(data);

	}

	Camera openCamera() {
		final CameraPosition desiredCameraPosition = this.architectView.getCurrentCamera();
		final int cameraCount = Camera.getNumberOfCameras();
		int defaultCamera = 0;

		// Index 0 is used when DEFAULT is requested, when there is only one camera, or when no
		// camera faces the requested way. Otherwise the first matching index wins. Example: index
		// 0 back and index 1 front with FRONT requested gives 1.
		if(desiredCameraPosition != CameraPosition.DEFAULT && cameraCount>1) {
			final int desiredFacing = desiredCameraPosition == CameraPosition.BACK ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

			for ( int camIdx = 0; camIdx < cameraCount; camIdx++ ) {
				Camera.getCameraInfo( camIdx, cameraInfo );

				if ( cameraInfo.facing == desiredFacing ) {
					defaultCamera = camIdx;
					break;
				}

			}

		}

		/* store actual camera position, which might differ from desired camera position  */
		final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		Camera.getCameraInfo( defaultCamera, cameraInfo );

		// A FRONT request on a device whose only camera faces back is therefore recorded as BACK.
		if ( cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
	    	this.architectView.setCameraPositionSimple(CameraPosition.FRONT);
	    }
		else {
			this.architectView.setCameraPositionSimple(CameraPosition.BACK);
		}

		// Camera.open throws a RuntimeException when the camera cannot be opened. Both callers,
		// i() and f(), catch it.
		return Camera.open(defaultCamera);
	}
}
