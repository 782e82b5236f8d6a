/* Stand-in for the AR engine (not rebuilt here): the least that CameraPreviewBase and EvvivoCameraActivity call. */
package com.evvivo.tools.services;

public class PlatformService {
    public enum State {
        STARTED,
        STOPPED
    }
}
