package com.belrenex.listen;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** JSON calls to the family audio server, carrying the page's token. */
final class Api {
    /** A reply with status 400 or more; the message is the server's own "error" text. */
    static final class Failure extends Exception {
        final int status;
        final JSONObject response;

        Failure(int status, JSONObject response) {
            super(response.optString("error", "HTTP " + status));
            this.status = status;
            this.response = response;
        }
    }

    private Api() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("feifei", Context.MODE_PRIVATE);
    }

    static String base(Context context) { return prefs(context).getString("server", "https://audio.example"); }

    static JSONObject object(String key, Object value) throws JSONException { return new JSONObject().put(key, value); }

    static JSONObject post(Context context, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base(context) + path).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + prefs(context).getString("token", ""));
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (in != null) try (InputStream stream = in) { stream.transferTo(text); }
            JSONObject response = text.size() == 0 ? new JSONObject() : new JSONObject(text.toString("UTF-8"));
            if (status >= 400) throw new Failure(status, response);
            // PlaybackService falls back on the last known limit when a 429 carries no quota.
            if (response.has("limitMinutes")) prefs(context).edit().putInt("lastLimit", response.getInt("limitMinutes")).apply();
            return response;
        } finally {
            connection.disconnect();
        }
    }
}
