/*
 * Stand-in for the app's two web servers, which can't be had here: the results server
 * (POST /v1/store_test) and the statistics server (GET /v2/stats, /v2/updatename, /v2/updateid).
 * One small HTTP server on 127.0.0.1 serves both path sets, keeps accounts and their tests in
 * memory, and computes every statistic from the tests it was sent.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.ToDoubleFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each route decodes the raw query string into a map, runs its handler while holding the server's
 * lock, so that two requests never change the account map at once, and replies with HTTP 200 and a
 * JSON body that reports failures as success false. storeTest reads q_n, a_n, s_n and ttr_n from n
 * = 1 up to the first missing q_n, and it rejects the whole test if there are no questions or any
 * emotion index lies outside 0 to 6, so a stored test has at least one question. Every count, mean
 * and graph in stats comes from tally, which sorts each matching question into correct, incorrect
 * or skipped and sums its ms; a skipped question counts as skipped even when its answer matches.
 * Ranks, ratings and the user count include only accounts with at least one test. An unknown id in
 * stats gets an empty account that is never stored, so its counts are zero and its ranks 0, while
 * updateName and updateId create the account they name.
 */
public class StubServer {

    /** The statistics keys of the emotions 0 to 6, in the app's order. */
    static final String[] EMOTIONS = {"anger", "contempt", "disgust", "fear", "happiness", "sadness", "surprise"};
    static final int ALL = -1;

    /** One stored test: per question the shown emotion, the answer, the skip flag, the ms taken. */
    static class Test {
        int[] q, a;
        boolean[] s;
        long[] ttr;
    }

    static class Account {
        String name = "";
        List<Test> tests = new ArrayList<>();
    }

    interface Handler {
        JSONObject handle(HttpExchange exchange, Map<String, String> query) throws JSONException, IOException;
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final HttpServer http;

    public StubServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        route("/v1/store_test", (exchange, query) ->
                storeTest(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        route("/v2/stats", (exchange, query) -> stats(query.getOrDefault("id", "")));
        route("/v2/updatename", (exchange, query) -> updateName(query.getOrDefault("id", ""), query.getOrDefault("name", "")));
        route("/v2/updateid", (exchange, query) -> updateId(query.getOrDefault("id", "")));
        http.start();
    }

    /** Scheme, host and port, the value of the app's results_server and stats_server settings. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void route(String path, Handler handler) {
        http.createContext(path, exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
            byte[] body;
            try {
                synchronized (this) {
                    body = handler.handle(exchange, query).toString().getBytes(StandardCharsets.UTF_8);
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private Account account(String id) {
        return accounts.computeIfAbsent(id, key -> new Account());
    }

    public JSONObject storeTest(String body) throws JSONException {
        String id;
        Test test = new Test();
        try {
            JSONObject json = new JSONObject(body);
            id = json.getString("id");
            int n = 0;
            while (json.has("q_" + (n + 1))) {
                n++;
            }
            if (n == 0) {
                throw new JSONException("no questions");
            }
            test.q = new int[n];
            test.a = new int[n];
            test.s = new boolean[n];
            test.ttr = new long[n];
            for (int i = 0; i < n; i++) {
                test.q[i] = json.getInt("q_" + (i + 1));
                test.a[i] = json.getInt("a_" + (i + 1));
                if (test.q[i] < 0 || test.q[i] >= EMOTIONS.length || test.a[i] < 0 || test.a[i] >= EMOTIONS.length) {
                    throw new JSONException("no emotion " + test.q[i] + " or " + test.a[i] + " at question " + (i + 1));
                }
                test.s[i] = "1".equals(json.getString("s_" + (i + 1)));
                test.ttr[i] = json.getLong("ttr_" + (i + 1));
            }
        } catch (JSONException e) {
            return new JSONObject().put("success", false).put("message", "The test was not stored: " + e.getMessage());
        }
        account(id).tests.add(test);
        return new JSONObject().put("success", true);
    }

    JSONObject updateName(String id, String name) throws JSONException {
        if (name.isEmpty()) {
            return new JSONObject().put("success", false).put("message", "A name can't be empty.");
        }
        account(id).name = name;
        return new JSONObject().put("success", true);
    }

    /** Gives the caller a new id and drops the old id's tests; the name goes with the new id. */
    JSONObject updateId(String id) throws JSONException {
        String newId = UUID.randomUUID().toString();
        Account old = accounts.remove(id);
        account(newId).name = old == null ? "" : old.name;
        return new JSONObject().put("success", true).put("account_id", newId);
    }

    /** Correct, incorrect and skipped answers and the sum of their ms, over questions of emotion (or ALL). */
    static long[] tally(List<Test> tests, int emotion) {
        long[] t = new long[4];
        for (Test test : tests) {
            for (int i = 0; i < test.q.length; i++) {
                if (emotion == ALL || test.q[i] == emotion) {
                    t[test.s[i] ? 2 : test.a[i] == test.q[i] ? 0 : 1]++;
                    t[3] += test.ttr[i];
                }
            }
        }
        return t;
    }

    static double accuracy(List<Test> tests, int emotion) {
        long[] t = tally(tests, emotion);
        long n = t[0] + t[1] + t[2];
        return n == 0 ? 0 : (double) t[0] / n;
    }

    /** Whole percent of right answers over all questions. */
    static long percent(List<Test> tests) {
        long[] t = tally(tests, ALL);
        long n = t[0] + t[1] + t[2];
        return n == 0 ? 0 : 100 * t[0] / n;
    }

    static long meanTtr(List<Test> tests, int emotion) {
        long[] t = tally(tests, emotion);
        long n = t[0] + t[1] + t[2];
        return n == 0 ? 0 : t[3] / n;
    }

    /** One character per question of emotion (or ALL), oldest first: '1' right, '0' not. */
    static String graph(List<Test> tests, int emotion) {
        StringBuilder graph = new StringBuilder();
        for (Test test : tests) {
            for (int i = 0; i < test.q.length; i++) {
                if (emotion == ALL || test.q[i] == emotion) {
                    graph.append(!test.s[i] && test.a[i] == test.q[i] ? '1' : '0');
                }
            }
        }
        return graph.toString();
    }

    static List<Test> latest(Account account) {
        return account.tests.subList(account.tests.size() - 1, account.tests.size());
    }

    /** 1 + the number of other accounts with tests whose score is above value. */
    private int place(Account self, double value, ToDoubleFunction<Account> score) {
        int place = 1;
        for (Account other : accounts.values()) {
            if (other != self && !other.tests.isEmpty() && score.applyAsDouble(other) > value) {
                place++;
            }
        }
        return place;
    }

    public JSONObject stats(String id) throws JSONException {
        Account me = accounts.getOrDefault(id, new Account());
        boolean tested = !me.tests.isEmpty();
        List<Test> last = tested ? latest(me) : me.tests;
        List<Account> ranked = new ArrayList<>();
        for (Account account : accounts.values()) {
            if (!account.tests.isEmpty()) {
                ranked.add(account);
            }
        }
        ToDoubleFunction<Account> overall = account -> accuracy(account.tests, ALL);

        JSONObject stats = new JSONObject();
        long[] all = tally(me.tests, ALL);
        long[] lastTally = tally(last, ALL);
        stats.put("overall_correct", all[0]).put("overall_incorrect", all[1]).put("overall_skipped", all[2]);
        stats.put("last_correct", lastTally[0]).put("last_incorrect", lastTally[1]).put("last_skipped", lastTally[2]);
        stats.put("overall_ttr", meanTtr(me.tests, ALL)).put("last_ttr", meanTtr(last, ALL));
        stats.put("last_graph", graph(last, ALL));
        StringBuilder history = new StringBuilder();
        for (Test test : me.tests) {
            history.append(history.length() > 0 ? "," : "").append(percent(List.of(test)));
        }
        stats.put("overall_history", history.toString());
        stats.put("overall_user_count", ranked.size());
        stats.put("overall_rank", tested ? place(me, overall.applyAsDouble(me), overall) : 0);
        stats.put("last_rank", tested ? place(me, accuracy(last, ALL), account -> accuracy(latest(account), ALL)) : 0);

        for (int e = 0; e < EMOTIONS.length; e++) {
            final int emotion = e;
            long[] t = tally(me.tests, e);
            stats.put(EMOTIONS[e] + "_correct", t[0]).put(EMOTIONS[e] + "_incorrect", t[1]).put(EMOTIONS[e] + "_skipped", t[2]);
            stats.put(EMOTIONS[e] + "_ttr", meanTtr(me.tests, e));
            stats.put(EMOTIONS[e] + "_history", graph(me.tests, e));
            stats.put(EMOTIONS[e] + "_rating", tested
                    ? place(me, accuracy(me.tests, e), account -> accuracy(account.tests, emotion)) + "/" + ranked.size() : "");
        }

        ranked.sort((x, y) -> Double.compare(overall.applyAsDouble(y), overall.applyAsDouble(x)));
        JSONArray leaders = new JSONArray();
        for (Account leader : ranked.subList(0, Math.min(10, ranked.size()))) {
            String move = "";
            if (leader.tests.size() > 1) {
                int now = place(leader, overall.applyAsDouble(leader), overall);
                int before = place(leader, accuracy(leader.tests.subList(0, leader.tests.size() - 1), ALL), overall);
                move = now < before ? "u" : now > before ? "d" : "";
            }
            leaders.put(new JSONObject().put("n", leader.name).put("c", leader.tests.size())
                    .put("s", percent(leader.tests)).put("m", move));
        }
        stats.put("leaders", leaders);
        return new JSONObject().put("success", true).put("stats", stats);
    }
}
