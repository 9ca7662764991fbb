package com.alritor.wxyt.util;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkRequestTest {

    private HttpServer server;
    private String base;
    /** "METHOD uri" -> body; a missing one answers 404. */
    private final Map<String, String> replies = new HashMap<>();
    /**
     * GET bodies are empty, so their single empty field fails the kv.length check and adds
     * nothing.
     */
    private final Map<String, String> posted = new HashMap<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String in = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String f : in.split("&")) {
                String[] kv = f.split("=", 2);
                if (kv.length == 2) {
                    posted.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
                }
            }
            // The raw URI includes the query, so "/e3must?q=1&must=1" has its own reply.
            String body = replies.get(ex.getRequestMethod() + " " + ex.getRequestURI());
            byte[] out = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // Length -1 sends no body; it covers the 404 and any empty reply.
            ex.sendResponseHeaders(body == null ? 404 : 200, out.length == 0 ? -1 : out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private List<String> request(String path) {
        List<String> calls = new ArrayList<>();
        // The assertions read the list right after return, so each call must report exactly once
        // before returning.
        NetworkRequest.request(base + path, "abcd", "efgh", new NetworkRequest.ResultCallback() {
            @Override
            public void onResult(String result) {
                calls.add(result);
            }

            @Override
            public void onError(int errCode) {
                calls.add("E" + errCode);
            }
        });
        return calls;
    }

    private static String reply(int error, String key, Object data) throws Exception {
        return new JSONObject().put("error", error).put("data", CryptoUtil.encryptToBase64(key, data.toString())).toString();
    }

    private static List<String> one(String s) {
        return Collections.singletonList(s);
    }

    @Test
    public void plainErrorZeroEmptyAndFailedReplies() {
        replies.put("GET /plain", " {\"a\":1} ");
        replies.put("GET /e0", "{\"error\":0,\"a\":1}");
        replies.put("GET /e9", "{\"error\":9}");
        replies.put("GET /empty", " ");
        // Plain replies come back trimmed. Error 9 maps to E92, a blank body to E43 and a 404 to
        // E110.
        assertEquals(one("{\"a\":1}"), request("/plain"));
        assertEquals(one("{\"error\":0,\"a\":1}"), request("/e0"));
        assertEquals(one("E92"), request("/e9"));
        assertEquals(one("E43"), request("/empty"));
        assertEquals(one("E110"), request("/missing"));
    }

    @Test
    public void errorTwoAndTwoHundredOneDecryptWithTheirKeys() throws Exception {
        String text = "{\"list\":[\"雷达图 radar one\",\"radar two\",\"a line longer than fifty-seven bytes\"]}";
        // Error 2 decrypts with DEFAULT_DECRYPT_KEY and 201 with DECRYPT_KEY_201. The text is
        // longer than 57 bytes, so its Base64 spans more than one 76-character line.
        replies.put("GET /e2", reply(2, "DEFAULT_DECRYPT_KEY", text));
        replies.put("GET /e201", reply(201, "DECRYPT_KEY_201", text));
        assertEquals(one(text), request("/e2"));
        assertEquals(one(text), request("/e201"));
    }

    @Test
    public void errorOneFetchesUrlsAndPostsThemBack() throws Exception {
        // Error 1 is encrypted with the two keys passed to request, joined: "abcd" + "efgh".
        replies.put("GET /e1", reply(1, "abcdefgh", new JSONObject().put("url", new JSONArray().put(base + "/u0").put(base + "/u1"))));
        replies.put("GET /u0", " one ");
        replies.put("GET /u1", "two & 二=");
        replies.put("POST /e1", "{\"ok\":1}");
        assertEquals(one("{\"ok\":1}"), request("/e1"));
        Map<String, String> form = new HashMap<>();
        form.put("net", "two");
        form.put("size", "2");
        form.put("param0", "one");
        // The server URL-decodes the form, so this value arriving intact means the app encoded it.
        form.put("param1", "two & 二=");
        assertEquals(form, posted);

        replies.put("GET /e1bad", reply(1, "abcdefgh", new JSONObject().put("url", new JSONArray().put(base + "/missing"))));
        // Any failing URL in the list ends the request with E103.
        assertEquals(one("E103"), request("/e1bad"));
    }

    private String rules(String url, String order, String pre1, String pre2, String add, String before, String after)
            throws Exception {
        return reply(3, "abcdefgh", new JSONObject().put("url", base + url).put("order", new JSONArray(order))
                .put("pre1", pre1).put("pre2", pre2).put("add", add).put("before", before).put("after", after));
    }

    @Test
    public void errorThreeAppliesItsRules() throws Exception {
        replies.put("GET /src", "cb({\"x\":{\"l\":[{\"v\":1},{\"v\":2}]}});");
        replies.put("GET /e3", rules("/src", "[\"pre1\",\"pre2\"]", "replace_cb_null|substring_index~{_len-2",
                "o_x|a_l|o_len-1", "s_s_t|i_i_3|d_d_1.5|o_o_{\"k\":1}|a_a_[1]", "B(", ")"));
        // Expected: the last item of x.l with the five add entries appended in order, wrapped in
        // the before and after text.
        assertEquals(one("B({\"v\":2,\"s\":\"t\",\"i\":3,\"d\":1.5,\"o\":{\"k\":1},\"a\":[1]})"), request("/e3"));

        replies.put("GET /arr", "{\"l\":[[1,2],[3]]}");
        replies.put("GET /e3arr", rules("/arr", "[\"pre2\"]", "replace_1_9", "a_l|a_len-2", "s_k_v", "", ""));
        // Only pre2 is in order, so pre1's replace is skipped: the 1 survives. With l of length 2,
        // a_len-2 picks index 0, and an array result goes under dataArr.
        assertEquals(one("{\"dataArr\":[1,2],\"k\":\"v\"}"), request("/e3arr"));

        replies.put("GET /blank", "{\"data\":\"\"}");
        replies.put("GET /e3must?q=1", rules("/blank", "[]", "", "", "", "", ""));
        replies.put("GET /e3must?q=1&must=1", "{\"m\":1}");
        // Blank data makes the request repeat its own URL with &must=1 added.
        assertEquals(one("{\"m\":1}"), request("/e3must?q=1"));

        replies.put("GET /e3bad", rules("/missing", "[]", "", "", "", "", ""));
        // A failing rule source gives E316.
        assertEquals(one("E316"), request("/e3bad"));
    }

    @Test
    public void repliesThatDoNotDecryptOrParseAnswerWithAnError() throws Exception {
        // "AAAA" decodes to 3 bytes, not a whole 8-byte DES block, so decryption fails.
        replies.put("GET /e2bad", "{\"error\":2,\"data\":\"AAAA\"}");
        replies.put("GET /e202bad", "{\"error\":202,\"data\":\"AAAA\"}");
        replies.put("GET /e3nourl", reply(3, "abcdefgh", new JSONObject().put("order", new JSONArray())));
        assertEquals(one("E110"), request("/e2bad"));
        assertEquals(one("E110"), request("/e202bad"));
        // Replies that fail to decrypt, and error 3 without a url, all give E110.
        assertEquals(one("E110"), request("/e3nourl"));
    }
}
