/*
 * Tests what MainActivity does when started under Robolectric against a local REST server. It
 * covers loading the bundled page into the Cordova web view, filling screen values in Vars and
 * registering the push id with the server. It also covers routing link navigation, forwarding a
 * tapped notification, going fullscreen on old API levels and checking a stored licence key. Each
 * test starts the activity through AppHost and calls settle to let background requests finish
 * before reading server.requests.
 */
package com.normera.snapp.ar.jilin.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.normera.snapp.ar.jilin.Activity.EvvivoCamera.Vars;
import com.normera.snapp.ar.jilin.Activity.JPushHandler.ReceiverActivity;
import com.normera.snapp.ar.jilin.Activity.SharedPreferencesHandler.SharedPreferenceHandler;
import com.normera.snapp.ar.jilin.AppHost;

import org.apache.cordova.engine.SystemWebView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private AppHost.Server server;

    @Before
    public void serve() throws Exception {
        // The push registration path answers success, and the licence check answers response_code
        // 0, an answer that the licence test shows makes the app drop the stored key.
        server = new AppHost.Server().answer("/rest/member_notifications", 200, "{\"success\":1}")
                .answer("/rest/custom_activation_check_license/", 200, "{\"response_code\":0}");
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void startLoadsThePageFillsVarsAndRegistersForPush() {
        // Zeroed first, so the positive check afterwards proves this start filled the screen
        // width.
        Vars.screenWidth = 0;
        MainActivity activity = AppHost.start(null);
        AppHost.settle();

        SystemWebView webView = AppHost.find(activity.getWindow().getDecorView(), SystemWebView.class).get(0);
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(Vars.screenWidth > 0 && Vars.screenDensity > 0);
        // The same push id must reach both the request's token field and the stored
        // registration_id preference.
        String id = JPushInterface.getRegistrationID(activity);
        assertFalse(id.isEmpty());
        // A single request: with no licence key stored, the start sends only the push
        // registration.
        assertEquals(1, server.requests.size());
        String request = server.requests.get(0);
        assertTrue(request, request.startsWith("POST /rest/member_notifications ")
                && request.contains("token=" + id) && request.contains("type=jpush"));
        assertEquals(id, new SharedPreferenceHandler(activity).getPreferenceString("registration_id"));
    }

    @Test
    public void webLinksOpenAChooserAndFilesStayInTheWebView() {
        MainActivity activity = AppHost.start(null);
        AppHost.settle();
        SystemWebView webView = AppHost.find(activity.getWindow().getDecorView(), SystemWebView.class).get(0);

        // Posts onPageStarted to the plug-ins as the web view would. A web page address goes out
        // through a chooser wrapping a view intent for that address.
        webView.getCordovaWebView().getPluginManager().postMessage("onPageStarted", "https://example.com/a");
        Intent chooser = AppHost.next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/a", view.getDataString());

        // A bundled file page starts nothing, so it stays in the web view.
        webView.getCordovaWebView().getPluginManager().postMessage("onPageStarted", "file:///android_asset/www/b.html");
        assertNull(AppHost.next());
    }

    @Test
    public void aTappedNotificationOpensTheReceiverOnce() throws Exception {
        // A launch shaped like a tapped notification, with the flag plus a message and extra JSON.
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("notification", true).putExtra("notification_msg", "Hi")
                .putExtra("notification_extra", "{\"id\":1}");
        MainActivity activity = AppHost.start(launch);

        Intent receiver = AppHost.next();
        assertEquals(ReceiverActivity.class.getName(), receiver.getComponent().getClassName());
        assertEquals("Hi", receiver.getStringExtra("notification_msg"));
        assertEquals("{\"id\":1}", receiver.getStringExtra("notification_extra"));
        // The notification extras and flag are cleared from the activity's intent after
        // forwarding, so the same intent cannot forward them a second time.
        assertFalse(activity.getIntent().hasExtra("notification_msg"));
        assertFalse(activity.getIntent().getBooleanExtra("notification", false));

        // Opening the receiver must show both the message and the extra in its first TextView.
        ReceiverActivity shown = AppHost.<ReceiverActivity>open(receiver).get();
        String text = AppHost.find(shown.getWindow().getDecorView().findViewById(android.R.id.content),
                TextView.class).get(0).getText().toString();
        assertTrue(text, text.contains("Hi") && text.contains("{\"id\":1}"));
    }

    @Test
    public void belowApi19TheWindowGoesFullscreenAndThePageStaysVisible() {
        MainActivity activity = AppHost.start(null);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 18 only around pause and resume, so onResume takes its pre-19
        // branch. The finally block restores it so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
        try {
            activity.onPause();
            activity.onResume();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The decor view stays visible while the window gains FLAG_FULLSCREEN.
        assertEquals(View.VISIBLE, activity.getWindow().getDecorView().getVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void aStoredLicenceKeyThatTheServerRefusesIsRemoved() {
        SharedPreferenceHandler preferences = new SharedPreferenceHandler(RuntimeEnvironment.getApplication());
        // A stored key makes the start query the licence check with the key as the last path
        // segment. The answer set in serve then leads the app to remove the key.
        preferences.setPreference("ApplicationIsActivatedKey", "KEY-1");
        AppHost.start(null);
        AppHost.settle();

        assertTrue(server.requests.toString(),
                server.requests.contains("GET /rest/custom_activation_check_license/KEY-1 "));
        assertNull(preferences.getPreferenceString("ApplicationIsActivatedKey"));
    }

    @Test
    public void withoutALicenceKeyNothingIsAsked() {
        AppHost.start(null);
        AppHost.settle();

        // With no key stored, the push registration is the only request.
        assertEquals(1, server.requests.size());
        assertTrue(server.requests.get(0).startsWith("POST /rest/member_notifications"));
    }
}
