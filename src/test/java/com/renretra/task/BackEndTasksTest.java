/*
 * Runs the back-end tasks under Robolectric against a MockWebServer from TestSupport.backEnd,
 * checking what reaches the server, what the tasks write to the default SharedPreferences and what
 * they log. Each task is exercised two ways: doTask, which builds a request and sends it, and
 * onResponse, fed hand-made answers from answer() so every answer branch is reached without a
 * server. Shared state is reset before each test and the server is shut down after it. Several
 * outcomes show only as a preference under an empty key or as an OkHttp message in the log, so the
 * assertions look for those.
 */
package com.renretra.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.renretra.TestSupport;
import com.renretra.core.Crypto;
import com.renretra.core.RenreTra;
import com.renretra.core.RenreTraPrefManager;

import java.io.ByteArrayInputStream;
import java.util.zip.GZIPInputStream;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The tasks against a back end that a MockWebServer plays. */
@RunWith(RobolectricTestRunner.class)
public class BackEndTasksTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The test app's default preferences; tests read them through getAll, contains and typed
     * getters to see what a task stored.
     */
    private final SharedPreferences store = PreferenceManager.getDefaultSharedPreferences(context);
    private MockWebServer backEnd;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        RenreTra.IN_TESTING_MODE = true;
        // A new server for every test; deviceInfoFailureIsReported shuts it down early to make the
        // connection fail.
        backEnd = TestSupport.backEnd();
    }

    @After
    public void tearDown() throws Exception {
        backEnd.shutdown();
    }

    /**
     * Builds an OkHttp Response by hand, with the request, protocol, code and message its builder
     * needs, so onResponse can be fed any status and body; the body is labelled JSON whatever its
     * bytes, as in answer(500, {1, 2, 3}).
     */
    private Response answer(int code, byte[] body) {
        return new Response.Builder().request(new Request.Builder().url(backEnd.url("/")).build())
                .protocol(Protocol.HTTP_1_1).code(code).message("")
                .body(ResponseBody.create(MediaType.get("application/json"), body)).build();
    }

    @Test
    public void identityRequestIsRefusedForItsBlankHeaderName() {
        // A null bundle, as when the task is run with no extras.
        new IdentityTask(context).doTask(null);

        // the header's name is a hidden string, blank here: OkHttp refuses the request and the task records the error
        assertEquals(0, backEnd.getRequestCount());
        assertTrue(TestSupport.logged("name is empty"));
        // The refused request still leaves an entry behind in the preferences.
        assertTrue(store.contains(""));
    }

    @Test
    public void identityAnswerHandling() throws Exception {
        IdentityTask task = new IdentityTask(context);

        task.onResponse(answer(500, new byte[]{1, 2, 3}));
        assertTrue("an answer that neither succeeds nor decrypts changes nothing", store.getAll().isEmpty());

        task.onResponse(answer(200, new byte[]{1, 2, 3}));
        assertTrue("a 200 marks the identity as sent", store.getBoolean("", false));

        // a 200 stores first, and the dev key is then read back from that blank key: use another success code
        store.edit().clear().commit();
        // Encrypted under the key the task reads back, so decryption passes and only the JSON
        // parse fails, logging its message.
        task.onResponse(answer(201, Crypto.encrypt("not json".getBytes(), "")));
        assertTrue(TestSupport.logged("cannot be converted to JSONObject"));
    }

    @Test
    public void identityIsSentOnce() {
        IdentityTask task = new IdentityTask(context);
        // An empty 200 answer marks the identity as sent.
        task.onResponse(answer(200, new byte[0]));
        // Drops the log lines of that answer, so only what doTask logs is checked next.
        ShadowLog.clear();

        task.doTask(null);

        // No refused-header message: once the identity is sent, doTask builds no request.
        assertFalse(TestSupport.logged("name is empty"));
    }

    @Test
    public void referrerNeedsOne() {
        ReferrerTask task = new ReferrerTask(context);
        // Neither a null bundle nor one without the referrer entry leads to a request or a stored
        // value.
        task.doTask(null);
        task.doTask(new Bundle());

        assertEquals(0, backEnd.getRequestCount());
        assertTrue("nothing stored without a referrer", store.getAll().isEmpty());
    }

    @Test
    public void referrerFromTheBundleIsRefusedForItsBlankHeaderName() {
        Bundle bundle = new Bundle();
        // A referrer string carrying a source and a comma-separated topic list.
        bundle.putString("", "utm_source=mail&topics=a,b");

        new ReferrerTask(context).doTask(bundle);

        // the charset is a hidden string too: the raw referrer goes out, under a blank header name OkHttp refuses
        assertTrue("the referrer time is stored", store.contains(""));
        assertEquals(0, backEnd.getRequestCount());
    }

    @Test
    public void storedReferrerCannotBeReadBackUnderItsBlankKey() {
        // Without this stored referrer the empty-bundle call in referrerNeedsOne throws nothing,
        // so doTask reads the stored value when the bundle has none, and here that read throws.
        RenreTraPrefManager.with(context).setIr("utm_source=mail");

        assertThrows(ClassCastException.class, () -> new ReferrerTask(context).doTask(new Bundle()));
    }

    @Test
    public void referrerAnswerHandling() throws Exception {
        ReferrerTask task = new ReferrerTask(context);
        // A 500 is ignored even with a non-zero value, and a 200 whose value is 0 tracks nothing.
        task.onResponse(answer(500, "{\"\":2}".getBytes()));
        task.onResponse(answer(200, "{\"\":0}".getBytes()));
        assertTrue("no tracking without a positive answer", store.getAll().isEmpty());

        // A 200 without the member makes reading it throw a JSONException, whose No value for
        // message is logged.
        task.onResponse(answer(200, "{}".getBytes()));
        assertTrue(TestSupport.logged("No value for"));

        // Only a 200 with the value 1 marks the referrer as tracked.
        task.onResponse(answer(200, "{\"\":1}".getBytes()));
        assertTrue(RenreTraPrefManager.with(context).isIRTracked());
    }

    @Test
    public void topicSyncStopsAtItsBlankCharset() {
        // The task stops before any request is made, and its error is logged.
        new TopicSyncTask(context).doTask(null);

        assertEquals(0, backEnd.getRequestCount());
        assertTrue(TestSupport.logged("enc"));
    }

    @Test
    public void topicSyncAnswerHandling() {
        TopicSyncTask task = new TopicSyncTask(context);
        // Neither a false value at 200 nor a 404, even with true, stores anything.
        task.onResponse(answer(200, "{\"\":false}".getBytes()));
        task.onResponse(answer(404, "{\"\":true}".getBytes()));
        assertTrue(store.getAll().isEmpty());

        // Only true in a 200 answer stores a time.
        task.onResponse(answer(200, "{\"\":true}".getBytes()));
        assertTrue("the sync time is stored", store.contains(""));
    }

    @Test
    public void deviceInfoIsPostedEncryptedAndCompressed() throws Exception {
        // An empty 200 answer for the POST to take.
        backEnd.enqueue(new MockResponse());

        new DeviceInfoPostTask(context).doTask(null);

        // Requests run on the calling thread, so the POST is recorded by the time doTask returns
        // and takeRequest does not wait.
        RecordedRequest request = backEnd.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("/config", request.getPath());
        // The body is undone in the reverse order of its making: decrypt, where null would mean
        // the key or data did not fit, then gunzip, then parse as JSON.
        byte[] compressed = Crypto.decrypt(request.getBody().readByteArray(), "");
        assertNotNull(compressed);
        GZIPInputStream json = new GZIPInputStream(new ByteArrayInputStream(compressed));
        JSONObject info = new JSONObject(new String(json.readAllBytes(), "UTF-8"));
        // The device info carries these members, and package holds the app's own package name.
        assertTrue(info.has("fiid") && info.has("token") && info.has("model"));
        assertEquals(context.getPackageName(), info.getString("package"));
    }

    @Test
    public void deviceInfoFailureIsReported() throws Exception {
        // With the server down the connection fails, and the task logs the error detail, which
        // starts with connectionError.
        backEnd.shutdown();

        new DeviceInfoPostTask(context).doTask(null);

        assertTrue(TestSupport.logged("connectionError"));
    }

    @Test
    public void configFetchStoresEachConfigByValueType() throws Exception {
        // One group per top-level member, with a value of each type the task handles: 3, x, true,
        // 12345678901, a two-element array and 0.5.
        backEnd.enqueue(new MockResponse().setBody(
                "{\"ads\":{\"count\":3,\"name\":\"x\",\"on\":true,\"since\":12345678901,\"ids\":[\"a\",\"b\"],"
                        + "\"ratio\":0.5},\"feed\":{\"size\":7}}"));

        new ConfigFetchTask(context).doTask(null);

        assertEquals("GET", backEnd.takeRequest().getMethod());
        RenreTraPrefManager prefManager = RenreTraPrefManager.with(context);
        SharedPreferences ads = prefManager.getGPref("ads");
        // Each value is read back with the getter of its type, so a value stored under another
        // type fails here.
        assertEquals(3, ads.getInt("count", 0));
        assertEquals("x", ads.getString("name", null));
        assertTrue(ads.getBoolean("on", false));
        // 12345678901 is above Integer.MAX_VALUE, 2147483647, so it is stored as a long, not an
        // int.
        assertEquals(12345678901L, ads.getLong("since", 0));
        // The array becomes a string set of its two entries.
        assertEquals(2, ads.getStringSet("ids", null).size());
        assertEquals("a decimal is kept as a float", 0.5f, ads.getFloat("ratio", 0), 0);
        // A second group goes to preferences of its own.
        assertEquals(7, prefManager.getGPref("feed").getInt("size", 0));
    }

    @Test
    public void configFetchIgnoresAFailedAnswer() throws Exception {
        // A 500 carrying a valid config: the body is ignored and nothing is stored.
        backEnd.enqueue(new MockResponse().setResponseCode(500).setBody("{\"ads\":{\"count\":3}}"));

        new ConfigFetchTask(context).doTask(null);

        assertFalse(RenreTraPrefManager.with(context).getGPref("ads").contains("count"));
    }
}
