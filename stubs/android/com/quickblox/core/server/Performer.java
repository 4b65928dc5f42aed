// Stand-in for the QuickBlox SDK: com.quickblox.core.server.Performer. The calling server here is the
// stand-in server: a request posts form fields to <ixbera.server>api/<name> on a background thread and
// answers the callback on the main thread; an answer {"error","code"} becomes a QBResponseException.
package com.quickblox.core.server;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class Performer<T> {

    public interface Parser<T> {
        T parse(JSONObject answer) throws Exception;
    }

    private static final String SERVER = System.getProperty("ixbera.server", "http://127.0.0.1:8080/");

    private final String name;
    private final String[] fields;
    private final Parser<T> parser;

    public Performer(String name, Parser<T> parser, String... fields) {
        this.name = name;
        this.parser = parser;
        this.fields = fields;
    }

    public void performAsync(final QBEntityCallback<T> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                final T result = parser.parse(post(name, fields));
                main.post(() -> callback.onSuccess(result, new Bundle()));
            } catch (Exception e) {
                final QBResponseException error = e instanceof QBResponseException ? (QBResponseException) e : new QBResponseException(0, String.valueOf(e));
                main.post(() -> callback.onError(error));
            }
        }).start();
    }

    /** Posts the fields (name, value, name, value ...) and gives the JSON answer; call it off the main thread. */
    public static JSONObject post(String name, String... fields) throws Exception {
        Uri.Builder form = new Uri.Builder();
        for (int i = 0; i < fields.length; i += 2)
            form.appendQueryParameter(fields[i], fields[i + 1]);
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + "api/" + name).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.build().getEncodedQuery().getBytes("UTF-8"));
        }
        JSONObject answer;
        try (InputStream in = connection.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            answer = new JSONObject(s.hasNext() ? s.next() : "{}");
        }
        if (answer.has("error"))
            throw new QBResponseException(answer.getInt("code"), answer.getString("error"));
        return answer;
    }
}
