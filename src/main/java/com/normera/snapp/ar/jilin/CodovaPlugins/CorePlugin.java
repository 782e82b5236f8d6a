/*
 * Exposes native app services to the Cordova web layer. execute picks a branch by action name to
 * do one of several jobs: return app data, store the language, open an external or in-app browser,
 * open the camera or history screen, share text, copy a bundled asset into the public Pictures
 * folder, or finish the activity. getAppData builds the JSON of app name, REST base URL and stored
 * language. Several branches call it first so that EvvivoAppControl switches to the stored
 * language before a screen opens.
 */
package com.normera.snapp.ar.jilin.CodovaPlugins;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.normera.snapp.ar.jilin.Activity.DisplayHandler.WebsiteActivity;
import com.normera.snapp.ar.jilin.Activity.SharedPreferencesHandler.SharedPreferenceHandler;
import com.normera.snapp.ar.jilin.Activity.EvvivoCamera.EvvivoAppControl;
import com.normera.snapp.ar.jilin.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CorePlugin extends CordovaPlugin{
    final String TAG = "CorePlugin";
    /**
     * Set at the start of every execute call, and each branch answers through this field rather
     * than the parameter.
     */
    private CallbackContext callbackContext;

    public CorePlugin() {
    }


    /**
     * Branches are tested in order and the first match runs. Every action, matched or not, makes
     * the method return true, so an unknown action gets no reply and no invalid-action error. The
     * args are positional: args[0] is the language, URL, log text, share text or asset path,
     * depending on the action.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "[execute] Enter: " + action);

        this.callbackContext = callbackContext;

        if(action.equals("getAppData")){

            JSONObject obj = getAppData();

            // Switches to the language read back from preferences before replying. obj.getString
            // throws JSONException if getAppData did not add appLang.
            EvvivoAppControl.getInstance().switchLanguage(cordova.getActivity().getApplicationContext(), obj.getString("appLang"));

            this.callbackContext.success(obj);

        } else if(action.equals("setAppLanguage")){
            // This getString runs before the length check, so empty args throw JSONException out
            // of execute here.
            Log.d(TAG, "[execute] setAppLanguage: " + args.getString(0));

            if(args != null && args.length() > 0){

                SharedPreferenceHandler preferenceHandler = new SharedPreferenceHandler(cordova.getActivity());
                // Saved before getAppData runs, so the reply's appLang already holds the new
                // value.
                preferenceHandler.setPreference("appLang", args.getString(0));
                JSONObject obj = getAppData();

                EvvivoAppControl.getInstance().switchLanguage(cordova.getActivity().getApplicationContext(), args.getString(0));

                this.callbackContext.success(obj);
            }

        } else if (action.equals("getVersionString")) {
            PackageInfo packageInfo;

            try {
                // Looks up this app's own package. On NameNotFoundException the call still
                // succeeds, with an empty string.
                packageInfo = cordova.getActivity().getApplicationContext().getPackageManager()
                        .getPackageInfo(cordova.getActivity().getApplicationContext().getPackageName(), 0);

                this.callbackContext.success(packageInfo.versionName);

            } catch (PackageManager.NameNotFoundException e) {
                this.callbackContext.success("");
            }

        } else if (action.equals("printLog")) {
            // Logged at error level. The reply is an empty success.
            Log.e(TAG, "[execute] " + args.getString(0));
            this.callbackContext.success("");


        } else if (action.equals("openBrowser")){

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(args.getString(0)));
            // createChooser shows the app picker each time instead of going to a default handler
            // for the VIEW intent.
            cordova.getActivity().startActivity(Intent.createChooser(intent, "Chose browser"));

            this.callbackContext.success("");

        } else if (action.equals("webInAppBrowser")){

            JSONObject obj = getAppData();
            EvvivoAppControl.getInstance().switchLanguage(cordova.getActivity().getApplicationContext(), obj.getString("appLang"));

            String url = args.getString(0);
            // Starts WebsiteActivity from the application context, with the page address in the
            // "url" extra, after the language switch.
            Intent intent = new Intent(cordova.getActivity().getApplicationContext(), WebsiteActivity.class);
            intent.putExtra("url", url);

            cordova.getActivity().startActivity(intent);
            this.callbackContext.success("");

        }else if (action.equals("changeViewFunction")){

            JSONObject obj = getAppData();
            EvvivoAppControl.getInstance().switchLanguage(cordova.getActivity().getApplicationContext(), obj.getString("appLang"));

            toCameraView();

            this.callbackContext.success("");

        }else if (action.equals("showHistory")){

            JSONObject obj = getAppData();
            EvvivoAppControl.getInstance().switchLanguage(cordova.getActivity().getApplicationContext(), obj.getString("appLang"));

            EvvivoAppControl.getInstance().openHistoryThread(cordova.getActivity().getApplicationContext(), cordova.getActivity());
            this.callbackContext.success("");

        }else if (action.equals("shareQRCodeByURL")) {
            // Shares args[0] as plain text through a chooser titled "Share link".
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            sendIntent.putExtra(Intent.EXTRA_TEXT, args.getString(0));

            cordova.getActivity().startActivity(Intent.createChooser(sendIntent, "Share link"));
            this.callbackContext.success("");
        }else if (action.equals("saveLocalPhotoToAlbum")) {
            String filePath = args.getString(0);
            filePath = filePath.replace("file:///android_asset/", "");

            AssetManager assetManager = cordova.getActivity().getAssets();

            InputStream in = null;
            OutputStream out = null;

            String newFileName = null;

            try {
                in = assetManager.open(filePath);

                File dstGalleryFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

                // The substring starts at the last separator, so it keeps that slash. For
                // "img/a.png" it gives "/a.png", and the target becomes Pictures + "//a.png". A
                // path with no separator makes substring(-1) throw, which ends in the catch below.
                newFileName = dstGalleryFolder.getAbsolutePath() + File.separator
                        + filePath.substring(filePath.lastIndexOf(File.separator));

                out = new FileOutputStream(newFileName);

                // Copies in 1024-byte chunks until read returns -1, and writes only the count
                // actually read.
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();
                in = null;

                // write the output file
                out.flush();
                out.close();
                out = null;

                this.callbackContext.success("");
            } catch (Exception e) {
                // Any failure, such as a missing asset or an unwritable folder, is logged and
                // returned as an error carrying the exception text. newFileName is still null if
                // the failure happened before it was built.
                Log.e("tag", "Exception in copyFile() of " + newFileName);
                Log.e("tag", "Exception in copyFile() " + e.toString());
                this.callbackContext.error(e.toString());
            } finally {
                // Closes whatever stayed open after a failure. Errors from close are ignored.
                try {
                    if (in != null) in.close();
                    if (out != null) out.close();
                } catch (IOException e) {
                }
            }

        } else if (action.equals("quitApp")){
            // Finishes the activity without answering the callback.
            cordova.getActivity().finish();
        }

        return true;
    }

    /**
     * Returns {appName, rest_base, appLang}. The app name is cached in the shared
     * EvvivoAppControl: when its appName is "", it is filled from the app_name resource, and later
     * calls reuse the cached value. A JSONException is logged, and whatever was added so far is
     * returned.
     */
    private JSONObject getAppData(){
        JSONObject obj = new JSONObject();

        try {
            if(EvvivoAppControl.getInstance().appName == ""){
                EvvivoAppControl.getInstance().appName = cordova.getActivity().getApplicationContext().getString(R.string.app_name);
                obj.put("appName", cordova.getActivity().getApplicationContext().getString(R.string.app_name));

            }else{
                obj.put("appName", EvvivoAppControl.getInstance().appName);
            }

            obj.put("rest_base", cordova.getActivity().getApplicationContext().getString(R.string.restURL));

            SharedPreferenceHandler prefs = new SharedPreferenceHandler(cordova.getActivity());
            String appLang = prefs.getPreferenceString("appLang");
            obj.put("appLang", appLang);

        } catch (JSONException e) {
            Log.i(TAG, e.getMessage());
            e.printStackTrace();
        }

        return obj;
    }

    private void toCameraView(){

        EvvivoAppControl.getInstance().openCameraThread(cordova.getActivity().getApplicationContext(), cordova.getActivity());

    }


}
