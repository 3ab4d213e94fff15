// Stand-in for the game's rooms server (the MCGC rooms system that com.my.mcgc talks to).
// A plain in-memory HTTP server on 127.0.0.1: the method is the last path segment
// ("/game_request_create"), params come from the query string and a form POST body, the
// caller is "user_id". Answers {"data":...} or {"error":code}; its own error codes:
// 57344 bad parameter, 57345 unknown method, 57346 not found, 57347 not yours, 57348 wrong state.
// Start by hand, from the project folder (as in README.md):
//   java -cp ~/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar \
//        stubs/com/my/mcgc/server/RoomsServer.java 8080
package com.my.mcgc.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomsServer {
    static final int BAD_PARAM = 57344, UNKNOWN_METHOD = 57345, NOT_FOUND = 57346,
            NOT_YOURS = 57347, WRONG_STATE = 57348;

    private final HttpServer server;
    private final Map<Long, JSONObject> requests = new LinkedHashMap<>();
    private final Map<Long, JSONObject> rounds = new LinkedHashMap<>();
    private final Map<Long, JSONArray> turns = new HashMap<>();
    private long nextId = 1;

    public RoomsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        RoomsServer s = new RoomsServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Rooms server at " + s.url());
    }

    private static class Fail extends Exception {
        final int code;
        Fail(int code) { this.code = code; }
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        String path = ex.getRequestURI().getPath();
        String answer;
        try {
            synchronized (this) {
                answer = new JSONObject().put("data", answer(path.substring(path.lastIndexOf('/') + 1), p)).toString();
            }
        } catch (Fail f) {
            answer = "{\"error\":" + f.code + "}";
        } catch (NumberFormatException | JSONException e) {
            answer = "{\"error\":" + BAD_PARAM + "}";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static void parse(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static long num(Map<String, String> p, String key) {
        return p.containsKey(key) ? Long.parseLong(p.get(key)) : 0;
    }

    private Object answer(String method, Map<String, String> p) throws Fail, JSONException {
        long user = num(p, "user_id"), now = System.currentTimeMillis() / 1000;
        if (user <= 0) throw new Fail(BAD_PARAM);
        JSONObject r, g;
        JSONArray list = new JSONArray();
        switch (method) {
            case "game_request_create": {
                long id = nextId++, timeout = num(p, "timeout");
                r = new JSONObject().put("req_id", id).put("user_id", user).put("key", p.getOrDefault("key", ""))
                        .put("param", num(p, "param")).put("opponent_id", 0).put("confirm1", 0).put("confirm2", 0)
                        .put("req_status", 0).put("round_id", 0).put("req_start_time", now)
                        .put("req_end_time", timeout > 0 ? now + timeout : 0).put("req_edit_time", now);
                requests.put(id, r);
                return r;
            }
            case "game_request_search":
                for (JSONObject q : requests.values()) {
                    if (q.getInt("req_status") == 0 && q.getLong("user_id") != user && !expired(q, now)
                            && (!p.containsKey("key") || q.getString("key").equals(p.get("key")))
                            && (!p.containsKey("param") || q.getLong("param") == num(p, "param"))) list.put(q);
                }
                return list;
            case "game_request_list":
                for (JSONObject q : requests.values()) {
                    if (q.getLong("user_id") == user || q.getLong("opponent_id") == user) list.put(q);
                }
                return list;
            case "game_request_status":
                return request(p);
            case "game_request_confirm": {
                r = request(p);
                int side = side(r, user), status = r.getInt("req_status");
                if (status == 2 || (side == 0 && (status != 0 || expired(r, now)))
                        || (side == 1 && r.getLong("opponent_id") == 0)) throw new Fail(WRONG_STATE);
                if (side == 0) {
                    r.put("opponent_id", user).put("req_status", 1);
                    side = 2;
                }
                r.put("confirm" + side, 1).put("req_edit_time", now);
                if (r.getInt("confirm1") == 1 && r.getInt("confirm2") == 1) {
                    long id = nextId++;
                    rounds.put(id, new JSONObject().put("id", id).put("player1", r.getLong("user_id"))
                            .put("player2", r.getLong("opponent_id")).put("start_data1", "").put("start_data2", "")
                            .put("player1_ready", 0).put("player2_ready", 0).put("first_turn_player", 0)
                            .put("round_status", 0).put("finish_status", 0).put("stime", now).put("atime", now));
                    turns.put(id, new JSONArray());
                    r.put("round_id", id).put("req_status", 2);
                }
                return r;
            }
            case "game_request_cancel":
                r = request(p);
                if (side(r, user) == 0) throw new Fail(NOT_YOURS);
                if (r.getInt("req_status") == 2) throw new Fail(WRONG_STATE);
                return r.put("opponent_id", 0).put("confirm1", 0).put("confirm2", 0).put("req_status", 0)
                        .put("req_edit_time", now);
            case "game_request_delete":
                r = request(p);
                if (side(r, user) != 1) throw new Fail(NOT_YOURS);
                return requests.remove(r.getLong("req_id"));
            case "rounds_list": {
                long opened = num(p, "opened");
                for (JSONObject q : rounds.values()) {
                    boolean finished = q.getInt("round_status") == 3;
                    if (seat(q, user) > 0 && (opened == 0 || (opened == 2) == finished)) list.put(q);
                }
                return list;
            }
            case "round_info":
                return round(p, user);
            case "round_turn_history":
                g = round(p, user);
                return new JSONObject(g.toString()).put("turns", turns.get(g.getLong("id")));
            case "round_ready":
                g = round(p, user);
                if (g.getInt("round_status") != 0) throw new Fail(WRONG_STATE);
                g.put("player" + seat(g, user) + "_ready", 1);
                if (p.containsKey("start_data")) g.put("start_data" + seat(g, user), p.get("start_data"));
                return begin(g, now);
            case "round_first_turn": {
                g = round(p, user);
                long first = num(p, "first_turn");
                if (first != 1 && first != 2) throw new Fail(BAD_PARAM);
                if (g.getInt("round_status") != 0) throw new Fail(WRONG_STATE);
                return begin(g.put("first_turn_player", first), now);
            }
            case "round_turn": {
                g = round(p, user);
                int s = seat(g, user);
                if (g.getInt("round_status") != s) throw new Fail(WRONG_STATE);
                JSONObject t = new JSONObject().put("player", s).put("data", p.getOrDefault("data", "")).put("time", now);
                turns.get(g.getLong("id")).put(t);
                return g.put("last_turn", t).put("round_status", 3 - s).put("atime", now);
            }
            case "round_finish":
                g = round(p, user);
                if (g.getInt("round_status") == 3) throw new Fail(WRONG_STATE);
                return g.put("round_status", 3).put("finish_status", num(p, "finish_status")).put("atime", now);
            default:
                throw new Fail(UNKNOWN_METHOD);
        }
    }

    private static boolean expired(JSONObject r, long now) {
        return r.optLong("req_end_time") > 0 && now > r.optLong("req_end_time");
    }

    // 1 for the creator of the request, 2 for its opponent, 0 for anyone else
    private static int side(JSONObject r, long user) {
        return r.optLong("user_id") == user ? 1 : r.optLong("opponent_id") == user ? 2 : 0;
    }

    // 1 or 2 for the players of the round, 0 for anyone else
    private static int seat(JSONObject g, long user) {
        return g.optLong("player1") == user ? 1 : g.optLong("player2") == user ? 2 : 0;
    }

    private JSONObject request(Map<String, String> p) throws Fail {
        JSONObject r = requests.get(num(p, "req_id"));
        if (r == null) throw new Fail(NOT_FOUND);
        return r;
    }

    private JSONObject round(Map<String, String> p, long user) throws Fail {
        JSONObject g = rounds.get(num(p, "round_id"));
        if (g == null) throw new Fail(NOT_FOUND);
        if (seat(g, user) == 0) throw new Fail(NOT_YOURS);
        return g;
    }

    // Play starts once both players are ready and the first turn is known.
    private static JSONObject begin(JSONObject g, long now) throws JSONException {
        if (g.optInt("player1_ready") == 1 && g.optInt("player2_ready") == 1 && g.optInt("first_turn_player") > 0) {
            g.put("round_status", g.optInt("first_turn_player"));
        }
        return g.put("atime", now);
    }
}
