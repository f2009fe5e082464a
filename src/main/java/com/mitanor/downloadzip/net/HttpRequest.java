/*
 * Turns a parameter map and an endpoint into one GET, runs it on a new thread, and turns the JSON
 * reply into DownloadCallback calls. buildUrl builds the address, get fetches the body through
 * StorageUtils.readText, and request parses it. Every callback, onRequestStart included, runs on
 * that new thread rather than the main thread.
 */
package com.mitanor.downloadzip.net;

import com.mitanor.downloadzip.listener.DownloadCallback;
import com.mitanor.downloadzip.util.StorageUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpRequest {
    /**
     * Asks the download server on a background thread. The server answers JSON: code 200 with
     * data.size and data.referer, or another code with msg. The system property
     * downloadzip.server (e.g. http://127.0.0.1:8080), when set, replaces the URL's scheme, host
     * and port.
     */
    public static void request(final Map<String, String> params, final String url, final DownloadCallback callback) {
        new Thread(() -> {
            callback.onRequestStart();
            try {
                // A non-2xx HTTP status makes getInputStream throw IOException, so it ends in
                // onRequestError with code 0. A reply without code, or a 200 without data.size or
                // data.referer, throws JSONException and ends the same way.
                JSONObject obj = new JSONObject(get(buildUrl(params, url)));
                int code = obj.getInt("code");
                if (code == 200) {
                    JSONObject data = obj.getJSONObject("data");
                    callback.onRequestSuccess(data.getLong("size"), data.getString("referer"));
                } else {
                    callback.onRequestError(code, obj.optString("msg"));
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                callback.onRequestError(0, e.getMessage());
            }
        }).start();
    }

    private static String buildUrl(Map<String, String> params, String url) throws IOException {
        StringBuilder builder = new StringBuilder();
        String server = System.getProperty("downloadzip.server");
        if (server == null) {
            builder.append(url);
        } else {
            builder.append(server).append(new URL(url).getFile());
        }
        // No '?' is added: the first pair follows the url text directly, so url must already end
        // where a pair may start.
        String separator = "";
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
            separator = "&";
        }
        return builder.toString();
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            return StorageUtils.readText(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }
}
