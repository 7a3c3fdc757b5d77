/*
 * Posts one card to the tokenization service off the main thread and hands the answer back on the
 * main thread. doInBackground turns the card into a JSON body and posts it to Card.baseUrl plus
 * "/tokens". It returns either the parsed JSON answer or a failure message as a String.
 * onPostExecute tells the two apart by type and passes them to the RequestCallback given at
 * construction. Card.baseUrl must be set before execute(), and each task sends one card.
 */
package com.ralnenor.models;

import android.os.AsyncTask;
import android.util.Base64;

import audioreader.sdk.core.DebugLog;

import com.ralnenor.interfaces.RequestCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a card to the tokenization service in the background.
 */
final class TokenizationTask extends AsyncTask {

    private RequestCallback callback;

    TokenizationTask(RequestCallback callback) {
        this.callback = callback;
    }

    protected final Object doInBackground(Object[] params) {
        DebugLog.log("Sending card to the tokenization service");
        // params[0] must be the Card. Returns the JSON answer on success, else the failure message.
        Card card = (Card) params[0];
        try {
            JSONObject body = new JSONObject();
            if (card.getTrackData() != null) {
                // Track data is optional here: without it the key is left out, and TokenService
                // then answers 400 with a message. NO_WRAP keeps the Base64 on one line inside the
                // JSON string.
                body.put("track_data", Base64.encodeToString(card.getTrackData(), Base64.NO_WRAP));
            }
            body.put("name", card.getName());
            body.put("expiration_month", card.getExpirationMonth());
            body.put("expiration_year", card.getExpirationYear());
            body.put("last4", card.getLast4());

            HttpURLConnection connection = (HttpURLConnection) new URL(Card.baseUrl + "/tokens").openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();

            // getResponseCode sends the request and waits for the status; an IOException here,
            // such as a refused connection, lands in the catch below.
            int status = connection.getResponseCode();
            // From status 400 up the body comes from the error stream, which can be null when
            // there is no body, hence the empty-string fallback.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String answer = in == null ? "" : new String(readAll(in), "UTF-8");
            // Only 2xx counts as success; a 3xx status falls through to the message path below.
            if (status >= 200 && status < 300) {
                return new JSONObject(answer);
            }
            String message = "";
            try {
                message = new JSONObject(answer).optString("message");
            } catch (JSONException e) {
                DebugLog.log("Tokenization error without a JSON body");
            }
            // Example: 400 with {"message": "track data is required"} returns that text, while a
            // 500 with a body that is not JSON leaves message empty and returns "500" plus the
            // server's reason phrase.
            return message.isEmpty() ? status + " " + connection.getResponseMessage() : message;
        } catch (IOException | JSONException e) {
            // The exception's message becomes the failure text, e.g. "Connection refused" when
            // nothing listens at the URL.
            return e.getMessage();
        }
    }

    @Override
    protected final void onPostExecute(Object result) {
        // Runs on the main thread
        if (result instanceof JSONObject) {
            callback.onSuccess((JSONObject) result);
        } else {
            callback.onFailure((String) result);
        }
    }

    /**
     * Reads the stream to its end and closes it; available() need not be its size.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }
}
