/*
 * Starts the app with a recording HTTP server before each test and stops it after, then drives
 * LoginPlugin through AppHost.call in one ordered scenario. Storing a session must register the
 * JPush id with the server, and reading the session back must give the same values. A call without
 * arguments must fail, and cancelling must clear the stored session and delete the registration.
 * The server's requests list is read by index, so the POST must be request 0 and the DELETE
 * request 1.
 */
package com.normera.snapp.ar.jilin.CodovaPlugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.jpush.android.api.JPushInterface;

import com.normera.snapp.ar.jilin.Activity.MainActivity;
import com.normera.snapp.ar.jilin.Activity.SharedPreferencesHandler.SharedPreferenceHandler;
import com.normera.snapp.ar.jilin.AppHost;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginPluginTest {
    private AppHost.Server server;
    private MainActivity activity;

    @Before
    public void startApp() throws Exception {
        server = AppHost.startWithServer();
        // The context for JPush and the preferences below; it is the app's static activity, so
        // startWithServer must have run first.
        activity = (MainActivity) MainActivity.activity;
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aSessionIsKeptRegisteredReadAndCancelled() throws Exception {
        String id = JPushInterface.getRegistrationID(activity);
        SharedPreferenceHandler preferences = new SharedPreferenceHandler(activity);
        // Set beforehand so the later check shows that storing a session leaves the language
        // untouched.
        preferences.setPreference("appLang", "en");

        PluginResult set = AppHost.call("LoginPlugin", "setLoginSession", "[\"tok-1\", true]").get(0);
        // Lets the plugin's background work, here the registration POST, finish before the
        // server's requests are read.
        AppHost.settle();
        assertEquals(PluginResult.Status.OK.ordinal(), set.getStatus());
        assertEquals("en", preferences.getPreferenceString("appLang"));
        String request = server.requests.get(0);
        // Each recorded request reads as method, path with query, a space, then the body; the
        // member token goes in the query, and the JPush id and type go in the form body.
        assertTrue(request, request.startsWith("POST /rest/member_notifications?rest_member_token=tok-1 ")
                && request.contains("token=" + id) && request.contains("type=jpush"));

        JSONObject session = new JSONObject(AppHost.call("LoginPlugin", "getLoginSession", "[]").get(0).getMessage());
        assertEquals("tok-1", session.getString("userToken"));
        assertTrue(session.getBoolean("userLoggedIn"));

        PluginResult missing = AppHost.call("LoginPlugin", "setLoginSession", "[]").get(0);
        assertEquals(PluginResult.Status.ERROR.ordinal(), missing.getStatus());
        // The error message is the JSON string form, quotes included.
        assertEquals("\"error\"", missing.getMessage());

        AppHost.call("LoginPlugin", "cancelLoginSession", "[]");
        AppHost.settle();
        // The token is cleared to an empty string rather than removed.
        assertEquals("", preferences.getPreferenceString("userToken"));
        assertFalse(preferences.getPreferenceBoolean("userLoggedIn"));
        // The registration is deleted by the JPush id read at the start; the empty body leaves a
        // trailing space.
        assertEquals("DELETE /rest/push_notifications/" + id + " ", server.requests.get(1));
    }
}
