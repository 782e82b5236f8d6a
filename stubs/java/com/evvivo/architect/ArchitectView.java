/* Stand-in for the AR engine (not rebuilt here): the least that CameraPreviewBase and EvvivoCameraActivity call. */
package com.evvivo.architect;

import android.content.Context;
import android.widget.FrameLayout;

import com.evvivo.architect.StartupConfiguration.CameraPosition;
import com.evvivo.architect.plugin.Plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * The AR view. The engine's overlay would call tapAction when the user taps an action of a
 * recognised target; here a run or a test does.
 */
public class ArchitectView extends FrameLayout {

    public enum CameraFocusMode {
        ONCE,
        CONTINUOUS
    }

    /** Told which action of which recognised target the user tapped. */
    public interface ActionListener {
        void onActionTapped(String targetID, String actionID);
    }

    private CameraPosition currentCamera = CameraPosition.BACK;
    private boolean cameraMirroring;
    private final List<Plugin> registeredPlugins = new ArrayList<Plugin>();
    private ActionListener actionListener;
    private String onTexture;
    private String poi;

    public ArchitectView(Context context) {
        super(context);
    }

    public CameraPosition getCurrentCamera() {
        return currentCamera;
    }

    public void setCameraPositionSimple(CameraPosition position) {
        currentCamera = position;
    }

    public void setCameraMirroring(boolean mirroring) {
        cameraMirroring = mirroring;
    }

    public boolean isCameraMirroring() {
        return cameraMirroring;
    }

    public List<Plugin> getRegisteredPlugins() {
        return registeredPlugins;
    }

    public void setActionListener(ActionListener listener) {
        actionListener = listener;
    }

    public void tapAction(String targetID, String actionID) {
        if (actionListener != null) {
            actionListener.onActionTapped(targetID, actionID);
        }
    }

    /** Shows the on-texture content described by this JSON on the recognised target. */
    public void loadOnTexture(String json) {
        onTexture = json;
    }

    public String getOnTexture() {
        return onTexture;
    }

    /** Shows this point of interest. */
    public void loadPoi(String poiID) {
        poi = poiID;
    }

    public String getPoi() {
        return poi;
    }
}
