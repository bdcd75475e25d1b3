/*
 * Runs each request on a new thread with HttpURLConnection and hands the outcome to the caller's
 * Handler, so the result is processed on that handler's looper. Requests running at the same time
 * are not ordered.
 */
package com.miviza.snsplussdk.snssdk.utils;

import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP request off the main thread. The handler gets what 32 with the reply text, or what 33
 * with the server's error text or "network problem: " and the cause.
 */
public class NetworkRequest {
    private final Handler handler;

    public NetworkRequest(Handler handler, Context context) {
        this.handler = handler;
    }

    public void request(final String url, final String body, final String method) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod(method);
                    // 15 s each for connecting and for reading; past either limit, the exception
                    // path reports failure.
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    // With no body, nothing is written and no content type is set.
                    if (body != null) {
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        OutputStream out = conn.getOutputStream();
                        out.write(body.getBytes("UTF-8"));
                        out.close();
                    }
                    int code = conn.getResponseCode();
                    boolean ok = code >= 200 && code < 300;
                    // A non-2xx reply is read from the error stream, which can be null, and read()
                    // then gives an empty string. Example: a 404 with body "missing" sends what 33
                    // with "missing".
                    String reply = read(ok ? conn.getInputStream() : conn.getErrorStream());
                    handler.obtainMessage(ok ? 32 : 33, reply).sendToTarget();
                } catch (Exception e) {
                    // Every failure, timeouts and bad URLs included, becomes what 33 with the
                    // exception text after the prefix.
                    handler.obtainMessage(33, "network problem: " + e).sendToTarget();
                }
            }
        }).start();
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[4096];
            // Reads until read() returns -1; the whole reply is buffered before it is decoded as
            // UTF-8.
            for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
            in.close();
        }
        return bytes.toString("UTF-8");
    }
}
