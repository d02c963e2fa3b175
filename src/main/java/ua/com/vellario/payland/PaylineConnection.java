/*
 * Wire form of the server talk (the server stand-in follows it):
 *
 * JSON messages (sendMsg, sendMsgSignWithKey):
 *   POST <address> (exactly as Terminal gives it; the client sends path "/" when it has none)
 *   Content-Type: application/json; charset=UTF-8
 *   Sign: <MAC>            only for signed messages
 *   body: the message JSON text in UTF-8
 *   Before sending, "term" = Terminal.getTerminal() is added when the terminal is registered and
 *   the object has no "term", and "session" = Terminal.getSession() when logged in and the object
 *   has no "session". The MAC is Terminal.sign(body bytes) (DES MAC with the session key), or for
 *   sendMsgSignWithKey Terminal.sign_with_key(body bytes, key.getBytes()) (msg 1000: the
 *   8-character registration code). The MAC is a DES CBC-MAC of the body bytes (zero start,
 *   last block padded with zero bytes, DES/ECB per block), sent as its 8 bytes in Base64
 *   (12 characters). sendMsg(obj) is signed, 3 tries, timeouts 30 s connect / 60 s read;
 *   sendMsg(obj, false, true) (msg 12) is unsigned, one try, 5 s / 10 s. A retry happens only
 *   when the request was not sent.
 *   Answer: HTTP 200 with a JSON object body, returned as it is (callers read "error",
 *   "error-text" themselves).
 *
 * Form post (sendMsgNonJSON, the portal's save_location):
 *   POST <address>, Content-Type: application/x-www-form-urlencoded; charset=UTF-8,
 *   body: the object's keys and values, UTF-8 url-encoded; unsigned, nothing added. The answer
 *   body is returned as a string.
 *
 * GET (sendGet, the news page): GET <address>, the answer body returned as a UTF-8 string.
 *
 * Errors: a status other than 200 throws PaylineException(-101, err_payline_TO, "HTTP error "
 * + status); an IOException or timeout, or an answer that is not a JSON object, throws
 * PaylineException(-101, err_payline_TO, ...); no connected network throws
 * PaylineException(-106, err_payline_TO, "No network connection").
 */

package ua.com.vellario.payland;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request gets a new client, and execute shuts it down when the request ends, so no
 * connection or setting carries over from one call to the next.
 */
public class PaylineConnection {
    private static final String TAG = "PAYLAND/Connection";

    /**
     * One code covers a status other than 200, an IOException or timeout, and an answer that is
     * not a JSON object; all of them carry err_payline_TO, so the user sees the same text for
     * each.
     */
    private static final int ERR_HTTP = -101;
    private static final int ERR_NO_NETWORK = -106;

    /**
     * The normal set gives three attempts, 30 s to connect and 60 s of silence before a read
     * fails. The quick set below gives one attempt with 5 s and 10 s, and is used only when
     * sendMsg is called with quick true.
     */
    private static final int TRIES = 3;
    private static final int CONN_TIMEOUT = 30000;
    private static final int READ_TIMEOUT = 60000;
    private static final int QUICK_TRIES = 1;
    private static final int QUICK_CONN_TIMEOUT = 5000;
    private static final int QUICK_READ_TIMEOUT = 10000;

    /**
     * The full URL that every request of this object goes to; it is set once, in the constructor.
     */
    private String address;

    public PaylineConnection(String address) {
        this.address = address;
    }

    /**
     * Throws when the device has no active, connected network.
     */
    public static void checkNetConnected() throws PaylineException {
        // Terminal must already hold a context, because getSystemService is called on it with no
        // null check.
        ConnectivityManager cm = (ConnectivityManager) Terminal.getInstance().getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, and isConnected is
        // false while a network is still connecting; both cases throw.
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (null == info || !info.isConnected()) {
            throw new PaylineException(ERR_NO_NETWORK, R.string.err_payline_TO, "No network connection");
        }
    }

    /**
     * Only the connected state is checked; no request is sent to find out whether the server can
     * be reached.
     */
    public static void checkNetLive() throws PaylineException {
        checkNetConnected();
    }

    /**
     * The same check, before registration (the terminal has no system of its own yet; the
     * network check does not depend on it).
     */
    public static void checkNetLiveEx(String sysCode) throws PaylineException {
        // sysCode is not read, so this behaves exactly like checkNetConnected.
        checkNetConnected();
    }

    /**
     * tries counts every attempt; a request that was already sent is not repeated.
     */
    public static HttpClient getHttpClient(int tries, int connTimeout, int readTimeout) {
        DefaultHttpClient client = new DefaultHttpClient();
        HttpParams params = client.getParams();
        // The connection timeout limits how long the TCP connect may take. The socket timeout
        // limits the wait between two reads, not the length of the whole answer.
        HttpConnectionParams.setConnectionTimeout(params, connTimeout);
        HttpConnectionParams.setSoTimeout(params, readTimeout);
        // The handler counts extra attempts, so tries 3 gives 2 retries and tries 1 gives none;
        // Math.max keeps 0 or a negative count at no retries. With false as the second argument, a
        // request that was fully sent is never repeated, so a POST the server may already have
        // received is never sent twice.
        client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(Math.max(0, tries - 1), false));
        return client;
    }

    public JSONObject sendMsg(JSONObject obj) throws PaylineException {
        // The default form is signed with the session key and uses the normal tries and timeouts.
        return sendMsg(obj, true, false);
    }

    public JSONObject sendMsg(JSONObject obj, boolean sign, boolean quick) throws PaylineException {
        return sendJSON(obj, sign, null, quick);
    }

    /**
     * key.getBytes() uses the platform's default charset, which is UTF-8 on Android.
     */
    public JSONObject sendMsgSignWithKey(JSONObject obj, boolean sign, String key) throws PaylineException {
        return sendJSON(obj, sign, key, false);
    }

    /**
     * Nothing is added to the form: it gets no term or session and no Sign header. optString turns
     * values that are not strings, such as numbers, into their text.
     */
    public String sendMsgNonJSON(JSONObject obj) throws PaylineException {
        try {
            List<NameValuePair> form = new ArrayList<NameValuePair>();
            Iterator<?> keys = obj.keys();
            while (keys.hasNext()) {
                String name = (String) keys.next();
                form.add(new BasicNameValuePair(name, obj.optString(name)));
            }
            HttpPost post = new HttpPost(address);
            // UnsupportedEncodingException is caught below as code -100 with no string resource,
            // so getMessage shows the exception's own text.
            post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
            return execute(post, TRIES, CONN_TIMEOUT, READ_TIMEOUT);
        } catch (UnsupportedEncodingException ex) {
            throw new PaylineException(-100, ex.getMessage());
        }
    }

    public String sendGet() throws PaylineException {
        // When the answer has no body, the result is an empty string and not null.
        return execute(new HttpGet(address), TRIES, CONN_TIMEOUT, READ_TIMEOUT);
    }

    private JSONObject sendJSON(JSONObject obj, boolean sign, String key, boolean quick) throws PaylineException {
        Terminal t = Terminal.getInstance();
        try {
            // obj is changed in place, so after the call the caller's object still holds the added
            // term and session. A caller that set its own term or session keeps it.
            if (t.isRegistered() && !obj.has("term")) {
                obj.put("term", t.getTerminal());
            }
            if (t.isLoggedIn() && !obj.has("session")) {
                obj.put("session", t.getSession());
            }

            // The same byte array becomes both the entity and the signed data, so the MAC covers
            // exactly the bytes that go out.
            byte[] body = obj.toString().getBytes("UTF-8");

            HttpPost post = new HttpPost(address);
            ByteArrayEntity entity = new ByteArrayEntity(body);
            entity.setContentType("application/json; charset=UTF-8");
            post.setEntity(entity);
            if (sign) {
                if (null == key) {
                    post.setHeader("Sign", t.sign(body));
                } else {
                    post.setHeader("Sign", t.sign_with_key(body, key.getBytes()));
                }
            }

            String answer;
            if (quick) {
                answer = execute(post, QUICK_TRIES, QUICK_CONN_TIMEOUT, QUICK_READ_TIMEOUT);
            } else {
                answer = execute(post, TRIES, CONN_TIMEOUT, READ_TIMEOUT);
            }
            // An empty body, or any text that is not a JSON object, throws JSONException here; it
            // becomes -101 with the "Invalid answer" text.
            return new JSONObject(answer);
        } catch (JSONException ex) {
            throw new PaylineException(ERR_HTTP, R.string.err_payline_TO, "Invalid answer: " + ex.getMessage());
        } catch (UnsupportedEncodingException ex) {
            throw new PaylineException(-100, ex.getMessage());
        }
    }

    private String execute(HttpUriRequest request, int tries, int connTimeout, int readTimeout) throws PaylineException {
        HttpClient client = getHttpClient(tries, connTimeout, readTimeout);
        try {
            HttpResponse response = client.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
            // On an error status the body is read to its end first, then the error is thrown.
            // PaylineException is not an IOException, so it passes the catch below, and finally
            // still shuts the client down.
            if (200 != statusCode) {
                if (null != response.getEntity()) {
                    response.getEntity().consumeContent();
                }
                Log.d(TAG, request.getMethod() + " " + address + " HTTP error: " + statusCode);
                throw new PaylineException(ERR_HTTP, R.string.err_payline_TO, "HTTP error " + statusCode);
            }
            // A 200 answer with no body gives "". For sendJSON this then fails to parse as JSON.
            if (null == response.getEntity()) {
                return "";
            }
            // UTF-8 is used only when the answer declares no charset of its own; a declared
            // charset takes its place.
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (IOException ex) {
            Log.d(TAG, request.getMethod() + " " + address + " error: " + ex);
            throw new PaylineException(ERR_HTTP, R.string.err_payline_TO, ex.toString());
        } finally {
            // Runs after both success and failure. The body has already been read into a string,
            // so closing the connections loses nothing.
            client.getConnectionManager().shutdown();
        }
    }
}
