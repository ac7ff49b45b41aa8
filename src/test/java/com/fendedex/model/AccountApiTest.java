/*
 * Tests AccountApi over HTTP against the local AccountServer: sign-up and sign-in, cloud save,
 * leaderboards, and an order from its start to a signed confirmation. Every answer goes through
 * data(), which fails unless code is 1000 and then returns the data object. A second test posts
 * querytime by hand with a right and a wrong sign, and a third runs Encryptor and Decryptor
 * without the server.
 */
package com.fendedex.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.fendedex.server.AccountServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * AccountApi against the account server stand-in, the signing rule, and the cipher.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountApiTest {
    private AccountServer server;

    @Before
    public void pointAccountsAtStandIn() throws Exception {
        // Runs before each test so AccountApi's calls have a server to reach; the instance is kept
        // for markPaid.
        server = TestHost.server();
    }

    @Test
    public void callsAnswerFromTheirInput() throws Exception {
        // nanoTime makes the user id, the board name and the payload unique, so runs against the
        // same server do not collide.
        String id = "player" + System.nanoTime();
        String unid = data(AccountApi.signUp(id, "pw-1", id + "@mail.example")).get("unid").getAsString();
        JsonObject signedIn = data(AccountApi.signIn(id, "pw-1"));
        assertEquals(unid, signedIn.get("unid").getAsString());
        assertEquals(id + "@mail.example", signedIn.get("email").getAsString());
        // A wrong password must answer code 1004 rather than 1000, which is why this call skips
        // data().
        assertEquals(1004, AccountApi.signIn(id, "pw-2").get("code").getAsInt());

        String save = "{\"level\":7,\"player\":\"" + id + "\"}";
        data(AccountApi.storeData(unid, "device-1", save));
        assertEquals(save, data(AccountApi.restoreData(unid, "device-1", true)).get("store").getAsString());

        String board = "board-" + id;
        data(AccountApi.putLeaderboardScore(unid, board, 120, 1L));
        data(AccountApi.putLeaderboardScore("rival-" + id, board, 300, 2L));
        // Scores come back highest first: the rival's 300, stored second, is ahead of the player's
        // 120.
        JsonArray scores = data(AccountApi.queryLeaderboard(board, unid, 0, 0, 0, id)).getAsJsonArray("scores");
        assertEquals(2, scores.size());
        assertEquals("rival-" + id, scores.get(0).getAsJsonObject().get("unid").getAsString());
        assertEquals(300, scores.get(0).getAsJsonObject().get("score").getAsInt());
        assertEquals(unid, scores.get(1).getAsJsonObject().get("unid").getAsString());
        assertEquals(120, scores.get(1).getAsJsonObject().get("score").getAsInt());

        // startOrder's data parses into a PayResult that echoes the product and payload just sent,
        // and carries the orderId used below.
        PayResult order = PayResult.fromJson(data(AccountApi.startOrder(unid, "com.fendedex.gem500", 0, "load-" + id)));
        assertEquals("com.fendedex.gem500", order.productId);
        assertEquals("load-" + id, order.payload);
        String debug = AppUtils.getProperty("debug", "false");
        // debug is switched on only around finishDebugOrder and then put back to its saved value;
        // markPaid first makes the server treat the order as paid.
        AppUtils.setProperty("debug", "true");
        server.markPaid(order.orderId);
        JsonObject confirmed = AccountApi.finishDebugOrder(order.orderId);
        AppUtils.setProperty("debug", debug);
        assertEquals(order.orderId, PayResult.fromJson(data(confirmed)).orderId);
        String pubKey = data(AccountApi.getAppInfo()).get("pub_key").getAsString();
        // signedData is the Base64 of ciphertext that Decryptor opens with the pub_key from
        // getAppInfo; the plaintext is the order as JSON, and it is checked field by field against
        // the started order.
        byte[] plain = Decryptor.decrypt(Base64Codec.decode(confirmed.get("signedData").getAsString()), pubKey);
        PayResult signed = PayResult.fromJson(
                JsonParser.parseString(new String(plain, StandardCharsets.UTF_8)).getAsJsonObject());
        assertEquals(order.orderId, signed.orderId);
        assertEquals("com.fendedex.gem500", signed.productId);
        assertEquals("load-" + id, signed.payload);
    }

    @Test
    public void onlyTheRightSignIsAccepted() throws Exception {
        String ts = String.valueOf(System.currentTimeMillis());
        // The valid sign hashes the app secret, the version string and ts concatenated in that
        // order; the wrong one changes only the secret, so only the secret can explain the
        // different code.
        String right = Decryptor.hash((AppUtils.getSecret() + "1.2.160226" + ts).getBytes());
        String wrong = Decryptor.hash(("another-secret" + "1.2.160226" + ts).getBytes());
        assertEquals(1000, postQueryTime(ts, right).get("code").getAsInt());
        assertEquals(1001, postQueryTime(ts, wrong).get("code").getAsInt());
    }

    @Test
    public void cipherRoundTripsAndRefusesAnotherKey() throws Exception {
        byte[] data = "{\"orderId\":\"o-1\"}".getBytes(StandardCharsets.UTF_8);
        // Decrypting with another key must raise GeneralSecurityException rather than return wrong
        // bytes.
        byte[] sealed = Encryptor.encrypt(data, "key-a");
        assertArrayEquals(data, Decryptor.decrypt(sealed, "key-a"));
        assertThrows(GeneralSecurityException.class, () -> Decryptor.decrypt(sealed, "key-b"));
    }

    /**
     * Builds the form by hand, bypassing AccountApi, so the sign is the only value that differs
     * between the two posts.
     */
    private static JsonObject postQueryTime(String ts, String sign) throws Exception {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("version", "1.2.160226"));
        params.add(new BasicNameValuePair("appid", AppUtils.getAppId()));
        params.add(new BasicNameValuePair("ts", ts));
        params.add(new BasicNameValuePair("sign", sign));
        String body = HttpUtils.post("http://accounts.example:8080/AccountServer/querytime.json", params);
        return JsonParser.parseString(body).getAsJsonObject();
    }

    private static JsonObject data(JsonObject answer) {
        // The whole answer is used as the assertion message, so a wrong code shows the server's
        // full reply.
        assertEquals(String.valueOf(answer), 1000, answer.get("code").getAsInt());
        return answer.getAsJsonObject("data");
    }
}
