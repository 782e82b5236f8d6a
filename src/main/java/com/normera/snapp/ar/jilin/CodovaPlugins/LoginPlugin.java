/*
 * Manages the user's login session for the web layer. getLoginSession reads the stored token and
 * logged-in flag. setLoginSession stores them and posts the device's push registration ID to the
 * server. cancelLoginSession clears them and sends a delete for the stored registration ID. Each
 * successful branch also copies the token into the static Vars.restUserToken. Server calls run on
 * Cordova's thread pool, and their results only reach the two logging callbacks.
 */
package com.normera.snapp.ar.jilin.CodovaPlugins;

import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.normera.snapp.ar.jilin.Activity.ConnectionHandler.ServerRequest;
import com.normera.snapp.ar.jilin.Activity.ConnectionHandler.ServerRequestDelegate;
import com.normera.snapp.ar.jilin.Activity.SharedPreferencesHandler.SharedPreferenceHandler;
import com.normera.snapp.ar.jilin.Activity.EvvivoCamera.Vars;
import com.normera.snapp.ar.jilin.R;

import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginPlugin extends CordovaPlugin implements ServerRequestDelegate {

    private final String TAG = "LoginPlugin";
    /**
     * Holds the last token read or set. registerID's background task reads this field when it
     * runs, not when it is queued.
     */
    private String restUserToken;

    /**
     * Passed as the timeout to every ServerRequest made here.
     */
    private int connectionTimeout = 10000;

    public LoginPlugin() {

    }

    /**
     * An unknown action returns false, which Cordova reports to the caller as an invalid action.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.i(TAG, "Enter");

        if (action.equals("getLoginSession")) {
            Log.i(TAG, "getLoginSession");

            SharedPreferenceHandler prefs = new SharedPreferenceHandler(cordova.getActivity());
            String userToken = prefs.getPreferenceString("userToken");
            boolean userLoggedIn = prefs.getPreferenceBoolean("userLoggedIn");

            JSONObject loginSessionInfo = new JSONObject();
            loginSessionInfo.put("userToken", userToken);
            loginSessionInfo.put("userLoggedIn", userLoggedIn);

            // Restores the stored token both here and in Vars, so native requests use the saved
            // session.
            restUserToken = userToken;
            Vars.restUserToken = restUserToken;
            callbackContext.success(loginSessionInfo);

            return true;

        } else if(action.equals("setLoginSession")){
            Log.i(TAG, "setLoginSession");

            // Expects [token, loggedIn]. If the second element is missing, getBoolean(1) throws
            // JSONException.
            if (args != null && args.length() > 0) {

                Log.i(TAG, args.getString(0));

                SharedPreferenceHandler prefs = new SharedPreferenceHandler(cordova.getActivity());
                String appLang = prefs.getPreferenceString("appLang");
                prefs.setPreference("userToken", args.getString(0));
                prefs.setPreference("userLoggedIn", args.getBoolean(1));

                // Write the stored language back so it is kept with the session
                prefs.setPreference("appLang", appLang);

                // Must be set before registerID, whose task builds its URL from this field.
                restUserToken = args.getString(0);

                // Set Notification
                registerID();

                Vars.restUserToken = restUserToken;
                callbackContext.success();

            }else{
                // Null or empty args reply with "error" and leave the stored session unchanged.
                callbackContext.error("error");
            }

            return true;
        } else if(action.equals("cancelLoginSession")){
            Log.i(TAG, "cancelLoginSession");

            SharedPreferenceHandler prefs = new SharedPreferenceHandler(cordova.getActivity());
            // The token is cleared to "" and the flag to false, rather than removed.
            prefs.setPreference("userToken", "");
            prefs.setPreference("userLoggedIn", false);

            // Uses the ID stored under "registration_id", not the one registerID gets from
            // JPushInterface.
            deRegisterID();

            Vars.restUserToken = "";
            callbackContext.success();

            return true;
        }

        return false;
    }


    /**
     * Logs only. Neither callback passes a server result back to the web layer.
     */
    @Override
    public void onServerRequestFailed(String requestType) {
        Log.i(TAG, "onServerRequestFailed: " + requestType);
    }

    @Override
    public void onServerRequestSuccess(String result, String requestType) {
        Log.i(TAG, "onServerRequestSuccess: " + requestType);
    }


    /**
     * On a pool thread, posts the JPush registration ID with type "jpush". The session token goes
     * in the query unencoded: token "abc" gives restURL +
     * "member_notifications?rest_member_token=abc".
     */
    private void registerID(){

        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {

        Log.i(TAG, "registerID");

        String url = cordova.getActivity().getBaseContext().getString(R.string.restURL) + "member_notifications?rest_member_token=" + restUserToken;
        String registration_id = JPushInterface.getRegistrationID(cordova.getActivity().getBaseContext());
        HashMap<String, Object> parameter = new HashMap();
        parameter.put("token", registration_id);
        parameter.put("type", "jpush");

        ServerRequest request = new ServerRequest(LoginPlugin.this, "registerID");
        request.performPostCall(url, connectionTimeout, parameter);

            }
        });
    }

    /**
     * Builds the URL on the calling thread and sends the DELETE on a pool thread, labelled
     * "registerID", so the callbacks log it under that name. A stored ID "42" gives restURL +
     * "push_notifications/42", and an empty preference leaves a trailing slash.
     */
    private void deRegisterID(){
        Log.i(TAG, "deRegisterID");

        SharedPreferenceHandler prefs = new SharedPreferenceHandler(cordova.getActivity());
        String regId = prefs.getPreferenceString("registration_id");
        String url = cordova.getActivity().getBaseContext().getString(R.string.restURL) + "push_notifications/" + regId;

        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {

                ServerRequest request = new ServerRequest(LoginPlugin.this, "registerID");
                request.performDeleteCall(url, connectionTimeout);
            }
        });

    }
}
