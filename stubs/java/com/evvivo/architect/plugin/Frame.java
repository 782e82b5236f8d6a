/* Stand-in for the AR engine (not rebuilt here): the least that CameraPreviewBase and EvvivoCameraActivity call. */
package com.evvivo.architect.plugin;

public class Frame {
    public final byte[] data;
    public final FrameSize size;

    public Frame(byte[] data, FrameSize size) {
        this.data = data;
        this.size = size;
    }
}
