// Stand-in for the game's account server (http://accounts.example:8080/AccountServer/*.json): a small
// HTTP server on 127.0.0.1 that checks each request's sign and answers every AccountApi call from its
// input, keeping in memory only what a later call reads back. Tests and the start reach it by the JVM
// settings http.proxyHost/http.proxyPort. App data and secret come from appinfo.json beside this file.
package com.fendedex.server;

import com.fendedex.model.Base64Codec;
import com.fendedex.model.Decryptor;
import com.fendedex.model.Encryptor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Account server stand-in. Answers {"code":1000,"data":...}; refusals carry another code and "msg":
 * 1001 bad appid or sign, 1002 missing or bad parameter, 1003 unknown, 1004 wrong password,
 * 1005 unpaid, 1006 already taken.
 */
public final class AccountServer {
    private static final Logger logger = LoggerFactory.getLogger(AccountServer.class);
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Set<String> UNSIGNED = new HashSet<String>(Arrays.asList("appid", "ts", "sign"));
    private static final String MOL_KEY = "YOUR_KEY";
    private static AccountServer running;

    private interface Handler {
        JsonObject handle(Map<String, String> p) throws Exception;
    }

    private static final class Refused extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Refused(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private final HttpServer http;
    private final JsonObject file;
    private final JsonObject appInfo;
    private final Map<String, Handler> handlers = new HashMap<String, Handler>();
    private final Map<String, String> unids = new HashMap<String, String>();
    private final Map<String, JsonObject> accounts = new HashMap<String, JsonObject>();
    private final Map<String, String> stores = new HashMap<String, String>();
    private final Map<String, Map<String, JsonObject>> boards = new HashMap<String, Map<String, JsonObject>>();
    private final Map<String, JsonObject> events = new HashMap<String, JsonObject>();
    private final Map<String, JsonObject> orders = new LinkedHashMap<String, JsonObject>();
    private final Set<String> paid = new HashSet<String>();
    private final Map<String, String> authCodes = new HashMap<String, String>();
    private final Map<String, String> thirdParty = new HashMap<String, String>();
    private final Set<String> usedCdKeys = new HashSet<String>();
    private String newestOrderId;

    private AccountServer() throws IOException {
        try (InputStream in = AccountServer.class.getResourceAsStream("appinfo.json")) {
            file = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        appInfo = file.getAsJsonObject("appInfo");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::serve);
        registerHandlers();
    }

    /** Starts the server (or returns the running one) on a free port of 127.0.0.1. */
    public static synchronized AccountServer start() throws IOException {
        if (running == null) {
            running = new AccountServer();
            running.http.start();
            logger.info("account server stand-in on 127.0.0.1:{}", running.getPort());
        }
        return running;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        synchronized (AccountServer.class) {
            http.stop(0);
            if (running == this) {
                running = null;
            }
        }
    }

    /** Marks an order paid, as the billing service would after a payment (tests only). */
    public synchronized void markPaid(String orderId) {
        paid.add(orderId);
    }

    /** The id of the last order startorder made, or null. */
    public synchronized String newestOrderId() {
        return newestOrderId;
    }

    private void registerHandlers() {
        handlers.put("ack", p -> ok(obj("ack", need(p, "ack"), "version", p.get("version"))));
        handlers.put("querytime", p -> ok(obj("time", System.currentTimeMillis())));
        handlers.put("moreapplist", p -> {
            JsonArray apps = new JsonArray();
            for (JsonElement app : file.getAsJsonArray("moreApps")) {
                if (app.getAsJsonObject().get("type").getAsString().equals(need(p, "type"))) {
                    apps.add(app);
                }
            }
            return ok(obj("type", p.get("type"), "apps", apps));
        });
        handlers.put("appinfo", p -> ok(appInfo.deepCopy()));
        handlers.put("anonymity", p -> ok(obj("unid", unid("device:" + need(p, "deviceid")))));
        handlers.put("fbsignin", p -> ok(obj("unid", unid("fb:" + need(p, "fbid")), "fbid", p.get("fbid"),
                "fbname", p.get("fbname"), "token", need(p, "token"))));
        handlers.put("amazonlogin", p -> ok(obj("unid", unid("amazon:" + need(p, "accountid")),
                "accountid", p.get("accountid"), "alias", p.get("alias"), "imgurl", p.get("imgurl"))));
        handlers.put("gplussignin", p -> ok(obj("unid", unid("gplus:" + need(p, "gplusid")),
                "gplusid", p.get("gplusid"), "gplusname", p.get("gplusname"), "email", p.get("email"))));
        handlers.put("signup", p -> newAccount(p, unid("account:" + need(p, "accountid"))));
        handlers.put("bindingaccount", p -> newAccount(p, unid("device:" + need(p, "deviceid"))));
        handlers.put("signin", p -> ok(view(account(p, "pwd"))));
        handlers.put("editpwd", p -> {
            JsonObject account = account(p, "opwd");
            account.addProperty("pwd", need(p, "npwd"));
            return ok(obj("accountid", p.get("accountid")));
        });
        handlers.put("forgetpwd", p -> {
            JsonObject account = accounts.get(need(p, "accountid"));
            if (account == null || !need(p, "email").equalsIgnoreCase(str(account, "email"))) {
                throw new Refused(1003, "no account " + p.get("accountid") + " with that email");
            }
            return ok(obj("accountid", p.get("accountid"), "email", p.get("email")));
        });
        handlers.put("storedata", p -> {
            stores.put(need(p, "unid"), need(p, "store"));
            return ok(obj("unid", p.get("unid"), "length", p.get("store").length()));
        });
        handlers.put("restoredata", p -> {
            String store = stores.get(need(p, "unid"));
            if (store == null) {
                throw new Refused(1003, "nothing stored for " + p.get("unid"));
            }
            return ok(obj("unid", p.get("unid"), "store", store));
        });
        handlers.put("putlboard", p -> {
            Map<String, JsonObject> board = boards.computeIfAbsent(need(p, "bid"), k -> new HashMap<>());
            long score = Long.parseLong(need(p, "score"));
            JsonObject best = board.get(need(p, "unid"));
            if (best == null || best.get("score").getAsLong() < score) {
                best = obj("unid", p.get("unid"), "score", score, "put_time", Long.valueOf(p.getOrDefault("put_time", "0")));
                board.put(p.get("unid"), best);
            }
            return ok(obj("bid", p.get("bid"), "unid", p.get("unid"), "score", best.get("score"),
                    "rank", rank(best, board)));
        });
        handlers.put("querylboard", p -> {
            Map<String, JsonObject> board = boards.getOrDefault(need(p, "b_id"), new HashMap<>());
            List<JsonObject> ranked = new ArrayList<JsonObject>(board.values());
            ranked.sort((a, b) -> Long.compare(b.get("score").getAsLong(), a.get("score").getAsLong()));
            JsonArray scores = new JsonArray();
            for (JsonObject entry : ranked) {
                JsonObject row = entry.deepCopy();
                row.addProperty("rank", scores.size() + 1);
                scores.add(row);
            }
            JsonObject data = obj("b_id", p.get("b_id"), "scores", scores);
            if (p.containsKey("unid") && board.containsKey(p.get("unid"))) {
                data.addProperty("myRank", rank(board.get(p.get("unid")), board));
            }
            return ok(data);
        });
        handlers.put("logevent", p -> {
            JsonObject event = obj("targetid", need(p, "targetid"), "eventkey", need(p, "eventkey"),
                    "eventvalue", p.get("eventvalue"), "time", System.currentTimeMillis());
            events.put(p.get("targetid") + "\n" + p.get("eventkey"), event);
            return ok(event.deepCopy());
        });
        handlers.put("querylastevent", p -> {
            JsonObject event = events.get(need(p, "targetid") + "\n" + need(p, "eventkey"));
            if (event == null) {
                throw new Refused(1003, "no event " + p.get("eventkey") + " for " + p.get("targetid"));
            }
            return ok(event.deepCopy());
        });
        handlers.put("uploadfriends", p -> {
            String friends = need(p, "friend_data");
            JsonElement parsed = friends.trim().startsWith("[") ? JsonParser.parseString(friends) : null;
            int count = parsed != null ? parsed.getAsJsonArray().size() : friends.split(",").length;
            return ok(obj("me", need(p, "me"), "count", count));
        });
        handlers.put("bindthirdparty", p -> {
            String key = need(p, "third_type") + "/" + need(p, "third_id");
            String owner = thirdParty.get(key);
            if (owner != null && !owner.equals(need(p, "unid")) && !"true".equals(p.get("force"))) {
                throw new Refused(1006, key + " is bound to another player");
            }
            thirdParty.put(key, p.get("unid"));
            return ok(obj("unid", p.get("unid"), "third_type", p.get("third_type"), "third_id", p.get("third_id"),
                    "display_name", p.get("display_name")));
        });
        handlers.put("unbindthirdparty", p -> {
            String prefix = need(p, "third_type") + "/";
            for (Map.Entry<String, String> e : thirdParty.entrySet()) {
                if (e.getKey().startsWith(prefix) && e.getValue().equals(need(p, "unid"))) {
                    thirdParty.remove(e.getKey());
                    return ok(obj("unid", p.get("unid"), "third_type", p.get("third_type"),
                            "third_id", e.getKey().substring(prefix.length())));
                }
            }
            throw new Refused(1003, "nothing of type " + p.get("third_type") + " bound to " + p.get("unid"));
        });
        handlers.put("usecdkey", p -> {
            JsonElement product = file.getAsJsonObject("cdkeys").get(need(p, "cdkey"));
            if (product == null) {
                throw new Refused(1003, "unknown cdkey");
            }
            if (!usedCdKeys.add(p.get("cdkey"))) {
                throw new Refused(1006, "cdkey already used");
            }
            return ok(obj("cdkey", p.get("cdkey"), "unid", need(p, "unid"), "productId", product));
        });
        handlers.put("startorder", p -> {
            if (!appInfo.getAsJsonObject("productMap").has(need(p, "product"))) {
                throw new Refused(1003, "unknown product " + p.get("product"));
            }
            need(p, "unid");
            newestOrderId = "FDX" + System.currentTimeMillis() + "-" + (orders.size() + 1);
            JsonObject order = obj("orderId", newestOrderId, "productId", p.get("product"),
                    "payload", p.getOrDefault("pay_load", ""));
            orders.put(newestOrderId, order);
            return ok(order.deepCopy());
        });
        handlers.put("finishdebugorder", p -> confirm(need(p, "tx_orderid")));
        handlers.put("finishamazonorder", p -> confirm(str(json(need(p, "json_result")), "orderId")));
        handlers.put("finishgoogleorder", p -> {
            need(p, "google_signature");
            JsonObject purchase = json(need(p, "google_data"));
            String orderId = str(purchase, "developerPayload");
            String product = str(purchase, "productId");
            if (product != null && orders.containsKey(orderId)
                    && !product.equals(str(orders.get(orderId), "productId"))) {
                throw new Refused(1002, "purchase of " + product + " does not fit order " + orderId);
            }
            return confirm(orderId);
        });
        handlers.put("finishmolorder", p -> {
            byte[] plain = Decryptor.decrypt(Base64Codec.decode(need(p, "json_result")), MOL_KEY);
            return confirm(str(json(new String(plain, StandardCharsets.UTF_8)), "referenceId"));
        });
        handlers.put("startmycardoder", p -> {
            JsonObject order = order(need(p, "tx_orderid"));
            String price = appInfo.getAsJsonObject("productMap").getAsJsonObject(str(order, "productId"))
                    .get("price").getAsString();
            String multi = appInfo.getAsJsonObject("payConfig").get("mol_currency_multi").getAsString();
            String authCode = "MC" + UUID.randomUUID().toString().replace("-", "");
            authCodes.put(authCode, p.get("tx_orderid"));
            return ok(obj("ReturnCode", "1", "AuthCode", authCode,
                    "Amount", new BigDecimal(new BigDecimal(price).multiply(new BigDecimal(multi))
                            .stripTrailingZeros().toPlainString())));
        });
        handlers.put("finishmycardorder", p -> {
            JsonObject result = json(need(p, "json_result"));
            String orderId = authCodes.get(str(result, "authCode"));
            if (orderId == null) {
                throw new Refused(1003, "unknown authCode " + str(result, "authCode"));
            }
            if (!"1".equals(str(result, "returnCode")) || !"3".equals(str(result, "payResult"))) {
                throw new Refused(1005, "MyCard did not report a payment for " + orderId);
            }
            return confirm(orderId);
        });
    }

    private void serve(HttpExchange exchange) throws IOException {
        JsonObject answer;
        try {
            String path = exchange.getRequestURI().getPath();
            String name = path.startsWith("/AccountServer/") && path.endsWith(".json")
                    ? path.substring(15, path.length() - 5) : path;
            answer = answer(name, parseForm(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)));
        } catch (RuntimeException e) {
            answer = fail(1002, "bad request: " + e.getMessage());
        }
        byte[] out = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private synchronized JsonObject answer(String name, Map<String, String> p) {
        Handler handler = handlers.get(name);
        if (handler == null) {
            return fail(1003, "unknown endpoint " + name);
        }
        if (!p.containsKey("ts") || !p.containsKey("sign")) {
            return fail(1002, "missing ts or sign");
        }
        if (!str(appInfo, "app_id").equals(p.get("appid")) || !sign(p).equals(p.get("sign"))) {
            return fail(1001, "bad appid or sign");
        }
        try {
            return handler.handle(p);
        } catch (Refused r) {
            return fail(r.code, r.getMessage());
        } catch (Exception e) {
            logger.warn("{} refused: {}", name, e.toString());
            return fail(1002, "bad parameter: " + e);
        }
    }

    /** The secret, the non-empty values of all params but appid/ts/sign ordered by name, then ts. */
    private String sign(Map<String, String> p) {
        StringBuilder sb = new StringBuilder(str(file, "secret"));
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (!UNSIGNED.contains(e.getKey()) && !e.getValue().isEmpty()) {
                sb.append(e.getValue());
            }
        }
        return Decryptor.hash(sb.append(p.get("ts")).toString().getBytes());
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> p = new TreeMap<String, String>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                p.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private JsonObject newAccount(Map<String, String> p, String unid) {
        if (accounts.containsKey(need(p, "accountid"))) {
            throw new Refused(1006, "account " + p.get("accountid") + " exists");
        }
        JsonObject account = obj("unid", unid, "accountid", p.get("accountid"), "email", p.get("email"),
                "pwd", need(p, "pwd"));
        accounts.put(p.get("accountid"), account);
        unids.put("account:" + p.get("accountid"), unid);
        return ok(view(account));
    }

    /** The account named by accountid whose password is the value of pwdParam. */
    private JsonObject account(Map<String, String> p, String pwdParam) {
        JsonObject account = accounts.get(need(p, "accountid"));
        if (account == null) {
            throw new Refused(1003, "unknown account " + p.get("accountid"));
        }
        if (!str(account, "pwd").equals(need(p, pwdParam))) {
            throw new Refused(1004, "wrong password");
        }
        return account;
    }

    private static JsonObject view(JsonObject account) {
        JsonObject copy = account.deepCopy();
        copy.remove("pwd");
        return copy;
    }

    private String unid(String identity) {
        return unids.computeIfAbsent(identity, k -> "fdx-u" + (unids.size() + 1));
    }

    private JsonObject order(String orderId) {
        JsonObject order = orderId == null ? null : orders.get(orderId);
        if (order == null) {
            throw new Refused(1003, "unknown order " + orderId);
        }
        return order;
    }

    /**
     * A confirmed order, once it was marked paid: its data and signedData (Base64 of the data's JSON
     * encrypted with pub_key).
     */
    private JsonObject confirm(String orderId) throws Exception {
        JsonObject order = order(orderId);
        if (!paid.contains(orderId)) {
            throw new Refused(1005, "order " + orderId + " is unpaid");
        }
        JsonObject answer = ok(order.deepCopy());
        byte[] sealed = Encryptor.encrypt(GSON.toJson(order).getBytes(StandardCharsets.UTF_8), str(appInfo, "pub_key"));
        answer.addProperty("signedData", Base64Codec.encode(sealed));
        return answer;
    }

    private static int rank(JsonObject entry, Map<String, JsonObject> board) {
        int rank = 1;
        for (JsonObject other : board.values()) {
            if (other.get("score").getAsLong() > entry.get("score").getAsLong()) {
                rank++;
            }
        }
        return rank;
    }

    private static String need(Map<String, String> p, String name) {
        String value = p.get(name);
        if (value == null || value.isEmpty()) {
            throw new Refused(1002, "missing " + name);
        }
        return value;
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private static String str(JsonObject json, String name) {
        JsonElement value = json.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** A JSON object from name/value pairs (null values left out). */
    private static JsonObject obj(Object... pairs) {
        JsonObject json = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value != null) {
                json.add((String) pairs[i], value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value));
            }
        }
        return json;
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", 1000);
        answer.add("data", data);
        return answer;
    }

    private static JsonObject fail(int code, String msg) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("msg", msg);
        return answer;
    }
}
