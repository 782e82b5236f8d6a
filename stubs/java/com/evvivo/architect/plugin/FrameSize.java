/* Stand-in for the AR engine (not rebuilt here): the least that CameraPreviewBase and EvvivoCameraActivity call. */
package com.evvivo.architect.plugin;

public class FrameSize {
    public final int width;
    public final int height;

    public FrameSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
