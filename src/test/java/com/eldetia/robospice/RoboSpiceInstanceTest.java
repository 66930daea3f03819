/*
 * Drives RoboSpiceInstance against the ApiServer inside a started AppActivity and checks which
 * native callback each request ends with. A request starts from its constructor, and its outcome
 * is seen only as a call string recorded by NativeSide.Requests, so every test waits for the exact
 * string built from the request's curtime, body, URL, address and tag. setUp clears the recorded
 * calls and starts the app, which starts the SpiceManager; tearDown stops both.
 */
package com.eldetia.robospice;

import static com.zennerel.pianopk.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennerel.pianopk.AppActivity;
import com.zennerel.pianopk.Host;
import com.zennerel.pianopk.stubs.ApiServer;
import com.zennerel.pianopk.stubs.NativeSide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeSide.Requests.class)
public class RoboSpiceInstanceTest {
    private ActivityController<AppActivity> app;
    private ApiServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        // Clearing first keeps calls recorded by an earlier test from satisfying this test's
        // waits.
        NativeSide.clear();
        app = Host.startApp();
        server = new ApiServer();
        url = server.url("/api/songs");
    }

    @After
    public void tearDown() {
        app.pause().stop().destroy();
        server.stop();
    }

    private void awaitCall(final String call) {
        // The " on GLThread" suffix means the call also has to have been delivered on that thread.
        await(call, () -> NativeSide.calls().contains(call + " on GLThread"));
    }

    private RoboSpiceInstance get(int cachePolicy, String tag) {
        // The four user values are the ones the POST test finds sent as headers; only the cache
        // policy and tag vary between calls.
        return new RoboSpiceInstance(url, true, cachePolicy, tag, "u1", "t1", "2", "a1", 60, "addr");
    }

    private void succeeds(RoboSpiceInstance request, String body, String tag) {
        // The request's curtime is what reaches native code as the request id, so each wait
        // matches one request.
        awaitCall("onRequestSuccess(" + request.curtime + ", " + body + ", " + url + ", addr, " + tag + ")");
    }

    @Test
    public void postSendsJsonAndHeadersAndReportsTheResult() {
        server.answer("/api/score", 200, "");
        String scoreUrl = server.url("/api/score");
        RoboSpiceInstance post = new RoboSpiceInstance(scoreUrl, "{\"score\":3}", "score", "u1", "t1", "2", "a1", "addr");

        awaitCall("onRequestSuccess(" + post.curtime + ", {\"score\":3}, " + scoreUrl + ", addr, score)");
        Map<String, String> headers = server.headers("/api/score");
        assertEquals("u1", headers.get("x-meet-user-id"));
        assertEquals("t1", headers.get("x-meet-user-token"));
        assertEquals("2", headers.get("x-meet-api-version"));
        assertEquals("a1", headers.get("x-meet-app-id"));
        // The token is 32 lower-case hex digits and equals getApiToken over the same URL and
        // values.
        assertTrue(headers.get("x-meet-api-token").matches("[0-9a-f]{32}"));
        assertEquals(RoboSpiceConsts.getApiToken(scoreUrl, "u1", "t1", "a1", "2"), headers.get("x-meet-api-token"));
    }

    @Test
    public void getWithoutCacheAsksTheServerEachTime() {
        // Both requests reach the server: the second gets the new [2], not the earlier [1], and
        // the server counts two hits.
        server.answer("/api/songs", 200, "[1]");
        succeeds(get(1, "a"), "[1]", "a");
        server.answer("/api/songs", 200, "[2]");
        succeeds(new RoboSpiceInstance(url, false, 4, "b", "u1", "t1", "2", "a1", 60, "addr"), "[2]", "b");
        assertEquals(2, server.hits("/api/songs"));
    }

    @Test
    public void cachePolicyServesFromTheCacheWithinItsTimeout() {
        server.answer("/api/songs", 200, "[1]");
        succeeds(get(4, "a"), "[1]", "a");
        server.answer("/api/songs", 200, "[2]");
        // Policy 4 answers from the cache: the server now says [2], yet b and then c, with policy
        // 8, both get [1] and the server sees one hit.
        succeeds(get(4, "b"), "[1]", "b");
        succeeds(get(8, "c"), "[1]", "c");
        assertEquals(1, server.hits("/api/songs"));
    }

    @Test
    public void failedRequestFallsBackToTheCacheOnlyWhenAskedTo() {
        server.answer("/api/songs", 200, "[1]");
        succeeds(get(1, "a"), "[1]", "a");
        server.answer("/api/songs", 500, "down");

        // After the 500, policy 0x41 falls back to the cached [1], while policy 1 with the same
        // failure reports onRequestFailed.
        succeeds(get(0x41, "b"), "[1]", "b");
        RoboSpiceInstance plain = get(1, "c");
        awaitCall("onRequestFailed(" + plain.curtime + ", " + url + ", addr, c)");
    }

    @Test
    public void notModifiedIsServedFromTheCache() {
        server.answer("/api/songs", 200, "[1]");
        succeeds(get(1, "a"), "[1]", "a");
        // A 304 with an empty body still yields the cached [1] for the new request.
        server.answer("/api/songs", 304, "");
        succeeds(get(1, "b"), "[1]", "b");
    }

    @Test
    public void failureWithNothingCachedIsReported() {
        server.answer("/api/songs", 500, "down");
        RoboSpiceInstance request = get(0x41, "a");
        awaitCall("onRequestFailed(" + request.curtime + ", " + url + ", addr, a)");
    }

    @Test
    public void emptyValuesSendNoHeaders() {
        server.answer("/api/songs", 200, "[1]");
        // Empty strings and a null for the four user values give a request with no header of its
        // own, the token included.
        succeeds(new RoboSpiceInstance(url, false, 0, "a", "", "", null, "", 0, "addr"), "[1]", "a");
        assertTrue(server.headers("/api/songs").isEmpty());
    }

    @Test
    public void cancelledRequestIsReportedAsFailed() {
        server.answer("/api/songs", 200, "[1]");
        RoboSpiceInstance request = get(1, "a");
        // Cancelling right after construction ends in onRequestFailed, not in a success.
        request.cancel();
        awaitCall("onRequestFailed(" + request.curtime + ", " + url + ", addr, a)");
    }
}
