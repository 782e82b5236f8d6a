/*
 * Opens the camera screen, EvvivoCameraActivity, from the given activity as soon as an instance is
 * constructed. The intent's "camera_type" extra is "image" for the two-argument form, or "gps"
 * plus the point-of-interest ID for the three-argument form. The work happens inside the
 * constructors, on the caller's thread.
 */
package com.normera.snapp.ar.jilin.Activity.EvvivoCamera.CameraHandler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.normera.snapp.ar.jilin.Activity.EvvivoCamera.EvvivoAppControl;

public class EvvivoCameraThread extends Thread {

    public EvvivoCameraThread(Context context, Activity activity) {
        switch (EvvivoAppControl.getInstance().sdkType) {
            case DYNAMIC_TARGET:
                break;
        }
        Intent intent = new Intent(context, EvvivoCameraActivity.class);
        intent.putExtra("camera_type", "image");
        activity.startActivity(intent);
    }

    public EvvivoCameraThread(Context context, Activity activity, String poiID) {
        Intent intent = new Intent(context, EvvivoCameraActivity.class);
        intent.putExtra("camera_type", "gps");
        intent.putExtra("poi_id", poiID);

        activity.startActivity(intent);
    }
}
