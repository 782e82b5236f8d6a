/* Stand-in for the AR engine (not rebuilt here): the least that CameraPreviewBase and EvvivoCameraActivity call. */
package com.evvivo.architect.plugin;

public interface Plugin {
    void cameraFrameAvailable(Frame frame);
}
