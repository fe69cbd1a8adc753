/*
 * Stand-in for the Facebook SDK's GraphRequest (com.facebook): sends a Graph API request over HTTP
 * and answers its callback on the main thread.
 *
 * The request goes to <base>/<graph API version>/<path>, the base being the system property
 * BASE_URL_PROPERTY (default the real Graph host; tests point it at their own loopback server).
 * The parameters and the token (as access_token) go in the query of a GET or, form-encoded, in the
 * body of a POST. The reply's JSON is the response; an "error" object in it ({"code", "message"}),
 * a reply that is not a JSON object, or a failed connection gives a FacebookRequestError instead.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public static final String BASE_URL_PROPERTY = "com.facebook.graph.base_url";
    private static final String DEFAULT_BASE_URL = "https://graph.facebook.com";

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
            HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET,
                response -> callback.onCompleted(response.getJSONObject(), response));
    }

    /** The friends list is the "data" array of the reply (null when the reply has none). */
    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, final GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, "me/friends", null, HttpMethod.GET, response -> {
            JSONObject json = response.getJSONObject();
            callback.onCompleted(json != null ? json.optJSONArray("data") : null, response);
        });
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters != null ? parameters : new Bundle();
    }

    /** Sends the request on a background thread; the callback runs on the main thread. */
    public void executeAsync() {
        // Returns nothing, where the SDK's executeAsync returns a GraphRequestAsyncTask.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            final GraphResponse response = execute();
            main.post(() -> {
                if (callback != null) {
                    callback.onCompleted(response);
                }
            });
        }, "GraphRequest").start();
    }

    private GraphResponse execute() {
        try {
            String version = FacebookSdk.getGraphApiVersion();
            String url = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL)
                    + (version != null ? "/" + version : "") + "/" + graphPath.replaceFirst("^/+", "");
            String query = encodeParameters();
            if (httpMethod == HttpMethod.GET && !query.isEmpty()) {
                url += "?" + query;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod(httpMethod.name());
            if (httpMethod == HttpMethod.POST) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(query.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            String body = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            connection.disconnect();
            JSONObject json;
            try {
                json = new JSONObject(body);
            } catch (JSONException e) {
                return new GraphResponse(null, new FacebookRequestError(status, "HTTP " + status + ": not a JSON object"));
            }
            JSONObject error = json.optJSONObject("error");
            if (error != null) {
                return new GraphResponse(null, new FacebookRequestError(error.optInt("code", -1), error.optString("message")));
            }
            if (status >= 400) {
                return new GraphResponse(null, new FacebookRequestError(status, "HTTP " + status));
            }
            return new GraphResponse(json, null);
        } catch (IOException e) {
            return new GraphResponse(null, new FacebookRequestError(-1, String.valueOf(e)));
        }
    }

    private String encodeParameters() throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        for (String key : parameters.keySet()) {
            append(query, key, parameters.getString(key));
        }
        if (accessToken != null) {
            append(query, "access_token", accessToken.getToken());
        }
        return query.toString();
    }

    private static void append(StringBuilder query, String key, String value) throws UnsupportedEncodingException {
        if (query.length() > 0) {
            query.append('&');
        }
        query.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
