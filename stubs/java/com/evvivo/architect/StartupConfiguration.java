/* Stand-in for the AR engine (not rebuilt here): the least that CameraPreviewBase and EvvivoCameraActivity call. */
package com.evvivo.architect;

public class StartupConfiguration {
    public enum CameraPosition {
        DEFAULT,
        BACK,
        FRONT
    }
}
