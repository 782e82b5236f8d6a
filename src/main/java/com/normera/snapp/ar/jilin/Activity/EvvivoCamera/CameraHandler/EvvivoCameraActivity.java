/*
 * Hosts the AR camera screen: an ArchitectView with an EvvivoCameraPreview added as its child,
 * whose tap events flow into scanAction. A tap is handled when the app is activated or the demo
 * count check passes; the scan count is then raised and a new ActionsHandler gets the target and
 * action, reporting back through this activity's delegate methods. onResume calls into the preview
 * first, then loads the point of interest in gps mode and shows any pending on-texture result from
 * EvvivoAppControl; onPause calls into the preview before the superclass pause.
 */
package com.normera.snapp.ar.jilin.Activity.EvvivoCamera.CameraHandler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.evvivo.architect.ArchitectView;
import com.evvivo.architect.PlatformCamera;
import com.normera.snapp.ar.jilin.Activity.EvvivoCamera.ActionsHandler.ActionsHandler;
import com.normera.snapp.ar.jilin.Activity.EvvivoCamera.ActionsHandler.ActionsHandlerDelegate;
import com.normera.snapp.ar.jilin.Activity.EvvivoCamera.EvvivoAppControl;
import com.normera.snapp.ar.jilin.Modules.CommonFunction;
import com.normera.snapp.ar.jilin.R;

/**
 * The AR camera screen (extra camera_type "image", or "gps" with extra poi_id). A tap on an action
 * of a recognised target is played through ActionsHandler while the demo allows it.
 */
public class EvvivoCameraActivity extends Activity implements ActionsHandlerDelegate {
	private final String TAG = "EvvivoCameraActivity";

	private ArchitectView architectView;
	/**
	 * Created once in onCreate and used again on every resume and pause.
	 */
	private EvvivoCameraPreview cameraPreview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		architectView = new ArchitectView(this);
		cameraPreview = new EvvivoCameraPreview(architectView, this, new PlatformCamera());
		architectView.addView(cameraPreview);
		// Tap events carry the recognised target's ID and the tapped action's ID, forwarded
		// unchanged.
		architectView.setActionListener(new ArchitectView.ActionListener() {
			@Override
			public void onActionTapped(String targetID, String actionID) {
				scanAction(targetID, actionID);
			}
		});
		setContentView(architectView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		cameraPreview.i();
		// The constant on the left means a missing camera_type extra (null) simply loads no point
		// of interest.
		if ("gps".equals(getIntent().getStringExtra("camera_type"))) {
			architectView.loadPoi(getIntent().getStringExtra("poi_id"));
		}
		// An on-texture action that DownloadActivity prepared is shown on its target.
		EvvivoAppControl appControl = EvvivoAppControl.getInstance();
		// The flag is cleared after loading, so a result is shown once and not again on later
		// resumes.
		if (appControl.isRequestResultGot) {
			architectView.loadOnTexture(appControl.requestResult);
			appControl.isRequestResultGot = false;
		}
	}

	@Override
	protected void onPause() {
		cameraPreview.g();
		super.onPause();
	}

	private void scanAction(String targetID, String actionID) {
		Log.i(TAG, "scanAction: " + targetID + " " + actionID);
		// Short-circuit: once the app is activated, checkDemoScannedCount is not called at all.
		if (CommonFunction.isApplicationActivated(this) || CommonFunction.checkDemoScannedCount(this)) {
			// The count is raised for activated apps too, before the action is handled.
			CommonFunction.addScanningCount(this);
			new ActionsHandler(this, this, targetID, actionID).handleActionRequest();
		} else {
			showMessage(R.string.demo_scan_limit);
		}
	}

	/**
	 * A successful action needs nothing further on this screen.
	 */
	@Override
	public void onHandleActionSuccess(String result, String targetID, String actionID, String requestKey) {
	}

	@Override
	public void onHandleActionFailed(String requestKey) {
		// runOnUiThread runs the dialog at once on the main thread and posts it there from any
		// other thread, so the callback may arrive on either.
		runOnUiThread(new Runnable() {
			public void run() {
				showMessage(R.string.target_play_fail);
			}
		});
	}

	/**
	 * Alert titled with the app name from EvvivoAppControl; its single button only dismisses it.
	 */
	private void showMessage(int message) {
		new AlertDialog.Builder(this).setTitle(EvvivoAppControl.getInstance().appName)
				.setMessage(message)
				.setNeutralButton(R.string.confirmButton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.show();
	}
}
