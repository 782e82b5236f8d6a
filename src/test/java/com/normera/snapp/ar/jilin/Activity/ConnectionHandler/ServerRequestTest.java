/*
 * Drives ServerRequest and FileDownload against a local stub server from AppHost, with the test
 * itself as both delegates, so each callback lands in one events list in call order. A success or
 * failure callback adds two entries: the key, then the response or "failed". A progress callback
 * adds one integer, and download finish and fail reuse the request callbacks. Each call is
 * followed by AppHost.settle so the background work and its callbacks are done before the next
 * call or assertion. The server is set up before each test and stopped after it.
 */
package com.normera.snapp.ar.jilin.Activity.ConnectionHandler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.normera.snapp.ar.jilin.Activity.FileHandler.FileDownload;
import com.normera.snapp.ar.jilin.Activity.FileHandler.FileDownloadDelegate;
import com.normera.snapp.ar.jilin.AppHost;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerRequestTest implements ServerRequestDelegate, FileDownloadDelegate {
    private static final String URL = "http://127.0.0.1:8089/rest/";
    /**
     * new String makes key a distinct object from any equal literal, so the assertSame checks
     * prove the callbacks hand back the very key given to the constructor, not just an equal
     * string.
     */
    private final String key = new String("key");
    private final List<Object> events = new ArrayList<>();
    private AppHost.Server server;

    @Before
    public void serve() throws Exception {
        AppHost.background();
        server = new AppHost.Server().answer("/rest/", 200, "ok").answer("/rest/missing", 404, "no")
                .answer("/files/big", 200, new byte[20000]);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Override
    public void onServerRequestSuccess(String response, String key) {
        events.add(key);
        events.add(response);
    }

    @Override
    public void onServerRequestFailed(String key) {
        events.add(key);
        events.add("failed");
    }

    @Override
    public void onDownloadFinished(String key) {
        onServerRequestSuccess("finished", key);
    }

    @Override
    public void onDownloadFail(String key) {
        onServerRequestFailed(key);
    }

    @Override
    public void onDownloadProgressing(String key, Integer... progress) {
        events.add(progress[0]);
    }

    @Test
    public void eachMethodIsSentAndAnsweredWithItsKey() {
        HashMap<String, Object> form = new HashMap<>();
        form.put("token", "a b&c");
        new ServerRequest(this, key).performGetCall(URL + "get?x=1", 5000);
        AppHost.settle();
        new ServerRequest(this, key).performPostCall(URL + "form", 5000, form);
        AppHost.settle();
        new ServerRequest(this, key).performPostCall(URL + "xml", 5000, "<xml/>");
        AppHost.settle();
        new ServerRequest(this, key).performDeleteCall(URL + "delete/7", 5000);
        AppHost.settle();

        // The server records method, path and body per request. GET and DELETE show nothing after
        // the space, the form map arrives URL-encoded (space as plus, ampersand as %26), and the
        // string body is sent as it is.
        assertEquals(List.of("GET /rest/get?x=1 ", "POST /rest/form token=a+b%26c", "POST /rest/xml <xml/>",
                "DELETE /rest/delete/7 "), server.requests);
        // Four requests at two entries each gives eight. Entries 6 and 7 come from the DELETE to
        // /rest/delete/7, which gets the "ok" registered for /rest/.
        assertEquals(8, events.size());
        assertSame(key, events.get(6));
        assertEquals("ok", events.get(7));
    }

    @Test
    public void aRefusalOrAnErrorAnswerFailsWithTheSameKey() {
        // A 404 answer counts as a failure and yields the key, then "failed".
        new ServerRequest(this, key).performGetCall(URL + "missing", 5000);
        AppHost.settle();
        // With the server stopped the second GET cannot connect, and that must also yield the key,
        // then "failed".
        server.stop();
        new ServerRequest(this, key).performGetCall(URL + "get", 5000);
        AppHost.settle();

        assertEquals(4, events.size());
        assertSame(key, events.get(0));
        assertEquals("failed", events.get(1));
        assertSame(key, events.get(2));
        assertEquals("failed", events.get(3));
    }

    @Test
    public void aDownloadReportsProgressThenFinishesAndA404Fails() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "big");
        new FileDownload(this, key).execute("http://127.0.0.1:8089/files/big", file.getPath());
        AppHost.settle();
        assertArrayEquals(new byte[20000], Files.readAllBytes(file.toPath()));
        // Progress integers come first and the first is above zero. The last three entries are the
        // final 100, then the key and "finished" from onDownloadFinished. The list is the failure
        // message so the whole sequence shows.
        assertTrue(events.toString(), events.size() > 3 && (Integer) events.get(0) > 0);
        assertEquals(100, events.get(events.size() - 3));
        assertSame(key, events.get(events.size() - 2));
        assertEquals("finished", events.get(events.size() - 1));

        events.clear();
        // A path with no registered answer must end in onDownloadFail, seen as the key, then
        // "failed".
        new FileDownload(this, key).execute("http://127.0.0.1:8089/files/none", file.getPath() + "2");
        AppHost.settle();
        assertSame(key, events.get(0));
        assertEquals("failed", events.get(1));
    }
}
