/*
 * Static client for the account server. Each call builds a list of form parameters that always
 * includes the same version value, passes it through buildSignedParams, and posts the signed list
 * with HttpUtils.post to its own endpoint. buildSignedParams drops empty values, adds appid and a
 * millisecond timestamp, and appends a sign value hashed over the secret, the remaining values in
 * name order, and the timestamp. The reply body is parsed into a JsonObject with one shared Gson
 * instance. Every call catches any exception, logs it and returns null. The class holds no state
 * besides the logger and Gson, so calls may come in any order.
 */
package com.fendedex.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Account API.
 */
class AccountApi {

    /**
     * Receives every caught exception. Because the methods return null instead of throwing, this
     * log is the only record of why a call failed.
     */
    private static final Logger LOG = LoggerFactory.getLogger(AccountApi.class);

    /**
     * One Gson instance is shared by all calls. Gson instances are thread-safe, so concurrent
     * calls may parse through it.
     */
    private static final Gson GSON = new Gson();

    /**
     * Posts the given ack value. If ack is empty, buildSignedParams drops it, and the server then
     * receives only version, appid, ts and sign.
     */
    protected static JsonObject sendAck(String ack) {
        try {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("ack", ack));

            // Every call adds this same version literal. It is non-empty, so it is always sent and
            // always enters the signature.
            params.add(new BasicNameValuePair("version", "1.2.160226"));

            String requestUrl = "http://accounts.example:8080/AccountServer/ack.json";
            String result = HttpUtils.post(requestUrl, buildSignedParams(params));

            // A body that is not valid JSON makes fromJson throw. That exception lands in the
            // catch below and yields null.
            return GSON.fromJson(result, JsonObject.class);
        } catch (Exception e) {
            LOG.error("Exception", e);
        }

        // Reached only after an exception, so callers cannot tell a network failure from a parse
        // failure.
        return null;
    }

    /**
     * Sends nothing of its own besides version. The signed string is therefore the secret, the
     * version value and ts; with version V and ts 1000 it is secret+V+1000.
     */
    protected static JsonObject queryServerTime() {
        try {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

            params.add(new BasicNameValuePair("version", "1.2.160226"));

            String requestUrl = "http://accounts.example:8080/AccountServer/querytime.json";
            String result = HttpUtils.post(requestUrl, buildSignedParams(params));

            return GSON.fromJson(result, JsonObject.class);
        } catch (Exception e) {
            LOG.error("Exception", e);
        }

        return null;
    }

    /**
     * The type value is fixed at "1". Sorted by name, type precedes version, so the signed string
     * is secret, "1", the version value, then ts.
     */
    protected static JsonObject getMoreAppList() {
        try {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

            params.add(new BasicNameValuePair("type", "1"));
            params.add(new BasicNameValuePair("version", "1.2.160226"));

            String requestUrl = "http://accounts.example:8080/AccountServer/moreapplist.json";
            String result = HttpUtils.post(requestUrl, buildSignedParams(params));

            return GSON.fromJson(result, JsonObject.class);
        } catch (Exception e) {
            LOG.error("Exception", e);
        }

        return null;
    }

    /**
     * debug is sent as "true" or "false", which is never empty, so it is always sent and signed.
     * An empty txOrderId is dropped. Names sort as debug, tx_orderid, version, giving
     * secret+debug+txOrderId+version+ts.
     */
    protected static JsonObject startMyCardOrder(String txOrderId, boolean debug) {
        try {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("tx_orderid", txOrderId));
            params.add(new BasicNameValuePair("debug", String.valueOf(debug)));
            params.add(new BasicNameValuePair("version", "1.2.160226"));

            String requestUrl = "http://accounts.example:8080/AccountServer/startmycardoder.json";
            String result = HttpUtils.post(requestUrl, buildSignedParams(params));

            return GSON.fromJson(result, JsonObject.class);
        } catch (Exception e) {
            LOG.error("Exception", e);
        }

        return null;
    }

    /**
     * jsonResult is sent verbatim as one form value. Sorted names debug, json_result, version put
     * the flag first in the signed string, then the whole jsonResult text.
     */
    protected static JsonObject finishMyCardOrder(String jsonResult, boolean debug) {
        try {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("json_result", jsonResult));
            params.add(new BasicNameValuePair("debug", String.valueOf(debug)));
            params.add(new BasicNameValuePair("version", "1.2.160226"));

            String requestUrl = "http://accounts.example:8080/AccountServer/finishmycardorder.json";
            String result = HttpUtils.post(requestUrl, buildSignedParams(params));

            return GSON.fromJson(result, JsonObject.class);
        } catch (Exception e) {
            LOG.error("Exception", e);
        }

        return null;
    }

    /**
     * accountId is sent under the name deviceid and sessionId under unid. Names sort as deviceid,
     * store, unid, version, so the signed string is secret+accountId+data+sessionId+version+ts.
     */
    protected static JsonObject storeData(String sessionId, String accountId, String data) {
        try {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("unid", sessionId));
            params.add(new BasicNameValuePair("deviceid", accountId));
            params.add(new BasicNameValuePair("store", data));

            params.add(new BasicNameValuePair("version", "1.2.160226"));

            String requestUrl = "http://accounts.example:8080/AccountServer/storedata.json";
            String result = HttpUtils.post(requestUrl, buildSignedParams(params));

            return GSON.fromJson(result, JsonObject.class);
        } catch (Exception e) {
            LOG.error("Exception", e);
        }

        return null;
    }

    /**
     * limit is always "true", while fetch carries the caller's flag, so both are always signed.
     * The sorted names deviceid, fetch, limit, unid, version set the order of values in the
     * signature.
     */
    protected static JsonObject restoreData(String sessionId, String accountId, boolean fetch) {
        try {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("unid", sessionId));
            params.add(new BasicNameValuePair("deviceid", accountId));
            params.add(new BasicNameValuePair("limit", "true"));
            params.add(new BasicNameValuePair("fetch", String.valueOf(fetch)));

            params.add(new BasicNameValuePair("version", "1.2.160226"));

            String requestUrl = "http://accounts.example:8080/AccountServer/restoredata.json";
            String result = HttpUtils.post(requestUrl, buildSignedParams(params));

            return GSON.fromJson(result, JsonObject.class);
        } catch (Exception e) {
            LOG.error("Exception", e);
        }

        return null;
    }

    /**
     * payChannel goes through String.valueOf, so 0 is sent as "0" and, being non-empty, is still
     * signed. An empty payload is left out of both the request and the signature.
     */
    protected static JsonObject startOrder(String sessionId, String productId,
            int payChannel, String payload) {
        try {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("unid", sessionId));
            params.add(new BasicNameValuePair("product", productId));
            params.add(new BasicNameValuePair("pay_channel", String.valueOf(payChannel)));
            params.add(new BasicNameValuePair("pay_load", payload));
            params.add(new BasicNameValuePair("version", "1.2.160226"));

            String requestUrl = "http://accounts.example:8080/AccountServer/startorder.json";
            String result = HttpUtils.post(requestUrl, buildSignedParams(params));
            return GSON.fromJson(result, JsonObject.class);
        } catch (Exception e) {
            LOG.error("Exception", e);
        }

        return null;
    }

    /**
     * When AppUtils.isDebugable() is false, nothing is sent and null is returned. That is the same
     * result a failed request gives.
     */
    protected static JsonObject finishDebugOrder(String txOrderId) {
        if (AppUtils.isDebugable()) {
            try {
                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                params.add(new BasicNameValuePair("tx_orderid", txOrderId));
                params.add(new BasicNameValuePair("version", "1.2.160226"));

                String requestUrl = "http://accounts.example:8080/AccountServer/finishdebugorder.json";
                String result = HttpUtils.post(requestUrl, buildSignedParams(params));
                return GSON.fromJson(result, JsonObject.class);
            } catch (Exception e) {
                LOG.error("Exception", e);
            }
        }

        return null;
    }

    /**
     * Only jsonResult and version are added, so the signed string is secret+jsonResult+version+ts.
     */
    protected static JsonObject finishAmazonOrder(String jsonResult) {
        try {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("json_result", jsonResult));
            params.add(new BasicNameValuePair("version", "1.2.160226"));

            String requestUrl = "http://accounts.example:8080/AccountServer/finishamazonorder.json";
            String result = HttpUtils.post(requestUrl, buildSignedParams(params));
            return GSON.fromJson(result, JsonObject.class);
        } catch (Exception e) {
            LOG.error("Exception", e);
        }

        return null;
    }

    /**
     * Same parameters as finishAmazonOrder, posted to a different endpoint.
     */
    protected static JsonObject finishMolOrder(String jsonResult) {
        try {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("json_result", jsonResult));
            params.add(new BasicNameValuePair("version", "1.2.160226"));

            String requestUrl = "http://accounts.example:8080/AccountServer/finishmolorder.json";
            String result = HttpUtils.post(requestUrl, buildSignedParams(params));
            return GSON.fromJson(result, JsonObject.class);
        } catch (Exception e) {
            LOG.error("Exception", e);
        }

        return null;
    }

    /**
     * cdkey is added before unid, which sets the order of fields sent. The signature still follows
     * name order (cdkey, unid, version), so swapping these two lines would not change sign.
     */
    protected static JsonObject useCdKey(String unid, String cdkey) {
        try {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("cdkey", cdkey));
            params.add(new BasicNameValuePair("unid", unid));
            params.add(new BasicNameValuePair("version", "1.2.160226"));

            String requestUrl = "http://accounts.example:8080/AccountServer/usecdkey.json";
            String result = HttpUtils.post(requestUrl, buildSignedParams(params));
            return GSON.fromJson(result, JsonObject.class);
        } catch (Exception e) {
            LOG.error("Exception", e);
        }

        return null;
    }

    /**
     * order_txid is added only when non-empty. buildSignedParams would drop an empty one anyway,
     * so in that case the signature covers just google_data, google_signature and version.
     */
    protected static JsonObject finishGoogleOrder(String googleData, String googleSignature, String orderTxId) {
        try {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("google_data", googleData));
            params.add(new BasicNameValuePair("google_signature", googleSignature));

            if (StringUtils.isNotEmpty(orderTxId)) {
                params.add(new BasicNameValuePair("order_txid", orderTxId));
            }

            params.add(new BasicNameValuePair("version", "1.2.160226"));

            String requestUrl = "http://accounts.example:8080/AccountServer/finishgoogleorder.json";
            String result = HttpUtils.post(requestUrl, buildSignedParams(params));
            return GSON.fromJson(result, JsonObject.class);
        } catch (Exception e) {
            LOG.error("Exception", e);
        }

        return null;
    }

    /**
     * Whichever of accountId and email is empty is dropped. The server then receives only the
     * other one plus version, appid, ts and sign.
     */
    protected static JsonObject forgetPassword(String accountId, String email) {
        try {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("accountid", accountId));
            params.add(new BasicNameValuePair("email", email));
            params.add(new BasicNameValuePair("version", "1.2.160226"));

            String requestUrl = "http://accounts.example:8080/AccountServer/forgetpwd.json";
            String result = HttpUtils.post(requestUrl, buildSignedParams(params));
            return GSON.fromJson(result, JsonObject.class);
        } catch (Exception e) {
            LOG.error("Exception", e);
        }

        return null;
    }

    /**
     * oldAccountId travels as deviceid and the new accountId as accountid, and client is always
     * "3". Sorted names accountid, client, deviceid, email, pwd, version fix the order of values
     * in the signature.
     */
    protected static JsonObject bindAccount(String oldAccountId, String accountId, String pwd,
            String email) {
        try {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("accountid", accountId));
            params.add(new BasicNameValuePair("pwd", pwd));
            params.add(new BasicNameValuePair("email", email));
            params.add(new BasicNameValuePair("deviceid", oldAccountId));
            params.add(new BasicNameValuePair("client", "3"));

            params.add(new BasicNameValuePair("version", "1.2.160226"));

            String requestUrl = "http://accounts.example:8080/AccountServer/bindingaccount.json";
            String result = HttpUtils.post(requestUrl, buildSignedParams(params));

            return GSON.fromJson(result, JsonObject.class);
        } catch (Exception e) {
            LOG.error("Exception", e);
        }

        return null;
    }

    /**
     * Names sort as accountid, npwd, opwd, version, so in the signed string the new password value
     * comes before the old one.
     */
    protected static JsonObject editPassword(String accountId, String oldPwd, String newPwd) {
        try {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("accountid", accountId));
            params.add(new BasicNameValuePair("opwd", oldPwd));
            params.add(new BasicNameValuePair("npwd", newPwd));
            params.add(new BasicNameValuePair("version", "1.2.160226"));

            String requestUrl = "http://accounts.example:8080/AccountServer/editpwd.json";
            String result = HttpUtils.post(requestUrl, buildSignedParams(params));
            return GSON.fromJson(result, JsonObject.class);
        } catch (Exception e) {
            LOG.error("Exception", e);
        }

        return null;
    }

    /**
     * An empty password is dropped from the request entirely rather than sent as an empty field.
     */
    protected static JsonObject signIn(String accountId, String password) {
        try {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("accountid", accountId));
            params.add(new BasicNameValuePair("pwd", password));
            params.add(new BasicNameValuePair("version", "1.2.160226"));

            String requestUrl = "http://accounts.example:8080/AccountServer/signin.json";
            String result = HttpUtils.post(requestUrl, buildSignedParams(params));
            return GSON.fromJson(result, JsonObject.class);
        } catch (Exception e) {
            LOG.error("Exception", e);
        }

        return null;
    }

    /**
     * Takes no arguments. As in queryServerTime, only version is signed besides the secret and ts.
     */
    protected static JsonObject getAppInfo() {
        try {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("version", "1.2.160226"));

            String requestUrl = "http://accounts.example:8080/AccountServer/appinfo.json";
            String result = HttpUtils.post(requestUrl, buildSignedParams(params));
            return GSON.fromJson(result, JsonObject.class);
        } catch (Exception e) {
            LOG.error("Exception", e);
        }

        return null;
    }

    /**
     * accountId is sent as deviceid, alongside the fixed client value "3" that bindAccount also
     * sends.
     */
    protected static JsonObject anonymousLogin(String accountId) {
        try {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("deviceid", accountId));
            params.add(new BasicNameValuePair("client", "3"));
            params.add(new BasicNameValuePair("version", "1.2.160226"));

            String requestUrl = "http://accounts.example:8080/AccountServer/anonymity.json";
            String result = HttpUtils.post(requestUrl, buildSignedParams(params));
            return GSON.fromJson(result, JsonObject.class);
        } catch (Exception e) {
            LOG.error("Exception", e);
        }

        return null;
    }

    /**
     * Names sort as fbid, fbname, token, version. If fbName is empty it drops out, and the token
     * value then follows the id directly in the signed string.
     */
    protected static JsonObject facebookSignIn(String fbId, String fbName, String token) {
        try {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("fbid", fbId));
            params.add(new BasicNameValuePair("fbname", fbName));
            params.add(new BasicNameValuePair("token", token));
            params.add(new BasicNameValuePair("version", "1.2.160226"));

            String requestUrl = "http://accounts.example:8080/AccountServer/fbsignin.json";
            String result = HttpUtils.post(requestUrl, buildSignedParams(params));
            return GSON.fromJson(result, JsonObject.class);
        } catch (Exception e) {
            LOG.error("Exception", e);
        }

        return null;
    }

    /**
     * An empty alias or imgUrl is simply omitted. accountid and version sort first and last here,
     * so those values always open and close the signed values.
     */
    protected static JsonObject amazonLogin(String accountId, String alias, String imgUrl) {
        try {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("accountid", accountId));
            params.add(new BasicNameValuePair("alias", alias));
            params.add(new BasicNameValuePair("imgurl", imgUrl));
            params.add(new BasicNameValuePair("version", "1.2.160226"));

            String requestUrl = "http://accounts.example:8080/AccountServer/amazonlogin.json";
            String result = HttpUtils.post(requestUrl, buildSignedParams(params));
            return GSON.fromJson(result, JsonObject.class);
        } catch (Exception e) {
            LOG.error("Exception", e);
        }

        return null;
    }

    /**
     * Names sort as deviceid, email, gplusid, gplusname, version, so deviceId is the first signed
     * value even though it is added last.
     */
    protected static JsonObject googlePlusSignIn(String gplusId, String gplusName,
            String email, String deviceId) {
        try {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("gplusid", gplusId));
            params.add(new BasicNameValuePair("gplusname", gplusName));
            params.add(new BasicNameValuePair("email", email));
            params.add(new BasicNameValuePair("deviceid", deviceId));
            params.add(new BasicNameValuePair("version", "1.2.160226"));

            String requestUrl = "http://accounts.example:8080/AccountServer/gplussignin.json";
            String result = HttpUtils.post(requestUrl, buildSignedParams(params));
            return GSON.fromJson(result, JsonObject.class);
        } catch (Exception e) {
            LOG.error("Exception", e);
        }

        return null;
    }

    /**
     * friend_data sorts before me, so friendData precedes the me value in the signed string.
     */
    protected static JsonObject uploadFriends(String me, String friendData) {
        try {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("me", me));
            params.add(new BasicNameValuePair("friend_data", friendData));
            params.add(new BasicNameValuePair("version", "1.2.160226"));

            String requestUrl = "http://accounts.example:8080/AccountServer/uploadfriends.json";
            String result = HttpUtils.post(requestUrl, buildSignedParams(params));
            return GSON.fromJson(result, JsonObject.class);
        } catch (Exception e) {
            LOG.error("Exception", e);
        }

        return null;
    }

    /**
     * Names sort as accountid, email, pwd, version, so email is signed before pwd even though it
     * is added after it.
     */
    protected static JsonObject signUp(String accountId, String pwd, String email) {
        try {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("accountid", accountId));
            params.add(new BasicNameValuePair("pwd", pwd));
            params.add(new BasicNameValuePair("email", email));
            params.add(new BasicNameValuePair("version", "1.2.160226"));

            String requestUrl = "http://accounts.example:8080/AccountServer/signup.json";
            String result = HttpUtils.post(requestUrl, buildSignedParams(params));
            return GSON.fromJson(result, JsonObject.class);
        } catch (Exception e) {
            LOG.error("Exception", e);
        }

        return null;
    }

    /**
     * thirdId and displayName pass through String.valueOf, which turns null into the text "null".
     * That text is non-empty, so it is sent and signed instead of dropped. force is always "true"
     * or "false".
     */
    protected static JsonObject bindThirdParty(String sessionId, int thirdType,
            String thirdId, String displayName, boolean force) {
        try {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("unid", sessionId));
            params.add(new BasicNameValuePair("third_type", String.valueOf(thirdType)));
            params.add(new BasicNameValuePair("third_id", String.valueOf(thirdId)));
            params.add(new BasicNameValuePair("force", String.valueOf(force)));
            params.add(new BasicNameValuePair("display_name", String.valueOf(displayName)));
            params.add(new BasicNameValuePair("version", "1.2.160226"));

            String requestUrl = "http://accounts.example:8080/AccountServer/bindthirdparty.json";
            String result = HttpUtils.post(requestUrl, buildSignedParams(params));
            return GSON.fromJson(result, JsonObject.class);
        } catch (Exception e) {
            LOG.error("Exception", e);
        }

        return null;
    }

    /**
     * Sends only the session and the int type. thirdType as text is never empty, so only an empty
     * sessionId can be dropped.
     */
    protected static JsonObject unbindThirdParty(String sessionId, int thirdType) {
        try {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("unid", sessionId));
            params.add(new BasicNameValuePair("third_type", String.valueOf(thirdType)));
            params.add(new BasicNameValuePair("version", "1.2.160226"));

            String requestUrl = "http://accounts.example:8080/AccountServer/unbindthirdparty.json";
            String result = HttpUtils.post(requestUrl, buildSignedParams(params));
            return GSON.fromJson(result, JsonObject.class);
        } catch (Exception e) {
            LOG.error("Exception", e);
        }

        return null;
    }

    /**
     * The board id is sent under b_id and accountId under friend_status. The int arguments are
     * never empty after String.valueOf, so only boardId, sessionId or accountId can drop out.
     */
    protected static JsonObject queryLeaderboard(String boardId, String sessionId,
            int boardType, int loadStatus, int timeIndex, String accountId) {
        try {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("b_id", boardId));
            params.add(new BasicNameValuePair("unid", sessionId));
            params.add(new BasicNameValuePair("lboard_type", String.valueOf(boardType)));
            params.add(new BasicNameValuePair("load_status", String.valueOf(loadStatus)));
            params.add(new BasicNameValuePair("time_index", String.valueOf(timeIndex)));
            params.add(new BasicNameValuePair("friend_status", accountId));
            params.add(new BasicNameValuePair("version", "1.2.160226"));

            String requestUrl = "http://accounts.example:8080/AccountServer/querylboard.json";
            String result = HttpUtils.post(requestUrl, buildSignedParams(params));
            return GSON.fromJson(result, JsonObject.class);
        } catch (Exception e) {
            LOG.error("Exception", e);
        }

        return null;
    }

    /**
     * The board id is sent as bid here, where queryLeaderboard uses b_id. puttime is sent as the
     * decimal text of the long as given.
     */
    protected static JsonObject putLeaderboardScore(String unid, String boardId, int score, long puttime) {
        try {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("unid", unid));
            params.add(new BasicNameValuePair("bid", boardId));
            params.add(new BasicNameValuePair("score", String.valueOf(score)));
            params.add(new BasicNameValuePair("put_time", String.valueOf(puttime)));
            params.add(new BasicNameValuePair("version", "1.2.160226"));

            String requestUrl = "http://accounts.example:8080/AccountServer/putlboard.json";
            String result = HttpUtils.post(requestUrl, buildSignedParams(params));
            return GSON.fromJson(result, JsonObject.class);
        } catch (Exception e) {
            LOG.error("Exception", e);
        }

        return null;
    }

    /**
     * Keeps the caller's entries that have non-empty values, in their original order, then appends
     * appid, ts and sign. Each name should appear once per call: the TreeMap keeps only the last
     * value for a name, while the sent list keeps every copy.
     */
    private static List<BasicNameValuePair> buildSignedParams(List<BasicNameValuePair> params) {
        List<BasicNameValuePair> signedParams = new ArrayList<BasicNameValuePair>();
        // TreeMap orders by name in natural String order, which makes the signature independent of
        // the order in which callers add parameters.
        TreeMap<String, String> sortedParams = new TreeMap<String, String>();

        if (params.size() > 0) {
            for (BasicNameValuePair param : params) {
                // A dropped entry leaves both collections, so the fields sent and the values
                // signed stay in step.
                if (StringUtils.isNotEmpty(param.getValue())) {
                    sortedParams.put(param.getName(), param.getValue());
                    signedParams.add(param);
                }
            }
        }

        // Read once and used both as the ts field and at the end of the signed string, so the two
        // always match.
        long ts = System.currentTimeMillis();

        // appid is added after the filter, so it is sent even if empty, and its value is not part
        // of the signed string.
        signedParams.add(new BasicNameValuePair("appid", AppUtils.getAppId()));
        signedParams.add(new BasicNameValuePair("ts", String.valueOf(ts)));

        // The signature covers the secret, the non-empty values ordered by name, and the timestamp.
        StringBuffer sb = new StringBuffer();
        sb.append(AppUtils.getSecret());

        // Only values are concatenated, with no names or separators. For ack=A and version=V the
        // hashed text is secret+A+V+ts.
        for (Map.Entry<String, String> entry : sortedParams.entrySet()) {
            sb.append(entry.getValue());
        }

        sb.append(ts);

        // getBytes() uses the platform default charset, so non-ASCII values are hashed as that
        // charset encodes them.
        String sign = Decryptor.hash(sb.toString().getBytes());

        // sign is always the last field in the list returned.
        signedParams.add(new BasicNameValuePair("sign", sign));

        return signedParams;
    }

    /**
     * sessionId is sent as targetid. Names sort as eventkey, eventvalue, targetid, version, so the
     * session value is signed after the event key and value.
     */
    protected static JsonObject logEvent(String sessionId, String eventKey, String eventValue) {
        try {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("targetid", sessionId));
            params.add(new BasicNameValuePair("eventkey", eventKey));
            params.add(new BasicNameValuePair("eventvalue", eventValue));
            params.add(new BasicNameValuePair("version", "1.2.160226"));

            String requestUrl = "http://accounts.example:8080/AccountServer/logevent.json";
            String result = HttpUtils.post(requestUrl, buildSignedParams(params));
            return GSON.fromJson(result, JsonObject.class);
        } catch (Exception e) {
            LOG.error("Exception", e);
        }

        return null;
    }

    /**
     * Like logEvent without eventvalue. The signed values are eventKey, sessionId, version, then
     * ts.
     */
    protected static JsonObject queryLastEvent(String sessionId, String eventKey) {
        try {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("targetid", sessionId));
            params.add(new BasicNameValuePair("eventkey", eventKey));
            params.add(new BasicNameValuePair("version", "1.2.160226"));

            String requestUrl = "http://accounts.example:8080/AccountServer/querylastevent.json";
            String result = HttpUtils.post(requestUrl, buildSignedParams(params));
            return GSON.fromJson(result, JsonObject.class);
        } catch (Exception e) {
            LOG.error("Exception", e);
        }

        return null;
    }
}
