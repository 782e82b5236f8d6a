/* Stand-in for the AR engine (not rebuilt here): the least that CameraPreviewBase and EvvivoCameraActivity call. */
package com.evvivo.architect;

/** The engine's side of the camera: it keeps what the preview hands it. */
public class PlatformCamera {
    public int previewWidth;
    public int previewHeight;
    public float horizontalFieldOfView;
    public boolean coreRendering;
    public boolean landscape;
    public boolean mirrored;
    public boolean backSensorReversed;
    public boolean frontSensorReversed;
    public int frameCount;
    public int lastFrameLength;

    public void UpdatePreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    public void UpdateHorizontalFieldOfView(float degrees) {
        horizontalFieldOfView = degrees;
    }

    public void SetCoreRendering(boolean enabled) {
        coreRendering = enabled;
    }

    public void SetCameraLandscape(boolean isLandscape) {
        landscape = isLandscape;
    }

    public void SetCameraMirrored(boolean isMirrored) {
        mirrored = isMirrored;
    }

    public void setSensorPositioning(boolean backReversed, boolean frontReversed) {
        backSensorReversed = backReversed;
        frontSensorReversed = frontReversed;
    }

    public void Update(byte[] frame, int length) {
        frameCount++;
        lastFrameLength = length;
    }
}
