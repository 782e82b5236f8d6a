/* Stand-in for the AR engine (not rebuilt here): the least that CameraPreviewBase and EvvivoCameraActivity call. */
package unnamed;

import android.hardware.Camera;
import android.view.View;

import com.evvivo.architect.ArchitectView.CameraFocusMode;
import com.evvivo.architect.PlatformCamera;

/** The engine's camera interface. */
public interface x {
    void setCameraParams(Camera.Parameters parameters);

    void setPlatformCamera(PlatformCamera platformCamera);

    void setFlashEnabled(boolean enable);

    void setZoomLevel(float level);

    /** Reopens the camera. */
    void f();

    Camera.Parameters getCameraParameter();

    void onResume();

    /** Stops the camera. */
    void g();

    /** Stops the preview and releases the camera. */
    void d();

    /** Whether the camera is started. */
    boolean h();

    /** Opens the camera once its surface exists. */
    void i();

    String getName();

    View getView();

    void addViewToLayout(View view);

    void a(Camera camera);

    boolean a(Object cameraParameters);

    void setFocusMode(CameraFocusMode mode);

    CameraFocusMode getFocusMode();

    float getZoomLevel();

    float getMaxZoomLevel();

    String[] getAvailableCameraFocusModes();

    String[] getAvailableCameraPositions();
}
