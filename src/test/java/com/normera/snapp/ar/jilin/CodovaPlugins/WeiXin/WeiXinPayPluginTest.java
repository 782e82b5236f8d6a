/*
 * Runs WeiXinPayPlugin's startPayment against a stub payment SDK and a recording local server.
 * Https calls are rerouted to that server, WXAPIFactory's static flag decides whether the payment
 * app counts as installed, and its static list records the pay requests handed over. The tests
 * cover no app (nothing sent), a successful order (its XML body and the signature of the resulting
 * PayReq) and failed orders (the page is told through a javascript URL). Both statics are reset
 * around each test so no state leaks between them.
 */
package com.normera.snapp.ar.jilin.CodovaPlugins.WeiXin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.normera.snapp.ar.jilin.Activity.MainActivity;
import com.normera.snapp.ar.jilin.AppHost;
import com.normera.snapp.ar.jilin.R;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.apache.cordova.engine.SystemWebView;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeiXinPayPluginTest {
    private AppHost.Server server;
    private MainActivity activity;

    /** The payment server's https address is answered by the test's own server. */
    @BeforeClass
    public static void redirectHttps() {
        // The JVM accepts a stream handler factory only once and throws an Error on a second call,
        // hence a one-off class setup; returning null for other protocols keeps their default
        // handlers.
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws java.io.IOException {
                // Keeps the path and query of the https URL but sends it over plain http to port
                // 8089 on the loopback address.
                return new URL("http", "127.0.0.1", 8089, url.getFile()).openConnection();
            }
        });
    }

    @Before
    public void startApp() throws Exception {
        server = AppHost.startWithServer();
        activity = (MainActivity) MainActivity.activity;
        // The list is static and outlives each test, so it is emptied to make index 0 this test's
        // request.
        WXAPIFactory.sentRequests.clear();
    }

    @After
    public void stop() {
        server.stop();
        WXAPIFactory.appInstalled = false;
    }

    @Test
    public void withoutThePaymentAppNothingIsSent() throws Exception {
        // With the app missing, startPayment returns no result and, as the next check shows, posts
        // no order.
        assertEquals(0, AppHost.call("WeiXinPayPlugin", "startPayment", "[\"100\",\"7\",\"T\",\"D\"]").size());
        AppHost.settle();
        assertEquals(0, server.requests.size());
    }

    @Test
    public void aPrepayIdIsSentAsASignedPayRequest() throws Exception {
        WXAPIFactory.appInstalled = true;
        // Gives the order path a canned answer: status, then body.
        server.answer("/pay/unifiedorder", 200, "<xml><return_code>SUCCESS</return_code><prepay_id>wx-1</prepay_id></xml>");
        AppHost.call("WeiXinPayPlugin", "startPayment", "[\"100\",\"7\",\"T\",\"D\"]");
        AppHost.settle();

        String order = server.requests.get(0);
        assertTrue(order, order.startsWith("POST /pay/unifiedorder <xml><appid>")
                && order.contains("<out_trade_no>7</out_trade_no>") && order.contains("<total_fee>100</total_fee>")
                && order.contains("<notify_url>http://127.0.0.1:8089/commerce_wxpay/notify</notify_url>"));
        PayReq req = WXAPIFactory.sentRequests.get(0);
        assertEquals("wx-1", req.prepayId);
        // Rebuilds the string the sign covers: the PayReq fields as name=value pairs in
        // alphabetical order of name, with the package value fixed, and the app key from resources
        // appended last.
        String signed = "appid=" + req.appId + "&noncestr=" + req.nonceStr + "&package=Sign=WXPay&partnerid="
                + req.partnerId + "&prepayid=wx-1&timestamp=" + req.timeStamp + "&key="
                + activity.getString(R.string.weixin_pay_app_key);
        assertEquals(MD5.getMessageDigest(signed.getBytes()).toUpperCase(), req.sign);
        // MD5 gives lowercase hex, as this known digest of a fixed text shows, hence the
        // upper-casing above.
        assertEquals("b10a8db164e0754105b7a99be72e3fe5", MD5.getMessageDigest("Hello World".getBytes()));
    }

    @Test
    public void aFailedOrOrderlessAnswerTellsThePage() throws Exception {
        WXAPIFactory.appInstalled = true;
        SystemWebView webView = AppHost.find(activity.getWindow().getDecorView(), SystemWebView.class).get(0);
        server.answer("/pay/unifiedorder", 500, "");
        AppHost.call("WeiXinPayPlugin", "startPayment", "[\"100\",\"7\",\"T\",\"D\"]");
        AppHost.settle();
        // An HTTP 500 from the order server makes the plugin load this javascript URL into the
        // page, passing 0.
        assertEquals("javascript:Customize.fromAppMessage(0)", shadowOf(webView).getLastLoadedUrl());

        // Loading another page first keeps the next check from passing on the URL left by the case
        // above.
        webView.loadUrl("file:///android_asset/www/index.html");
        server.answer("/pay/unifiedorder", 200, "<xml><return_code>FAIL</return_code></xml>");
        AppHost.call("WeiXinPayPlugin", "startPayment", "[\"100\",\"7\",\"T\",\"D\"]");
        AppHost.settle();
        assertEquals("javascript:Customize.fromAppMessage(0)", shadowOf(webView).getLastLoadedUrl());
        // Neither failure hands a request to the payment app.
        assertEquals(0, WXAPIFactory.sentRequests.size());
    }
}
