// Stand-in helper of the Meridian SDK: HTTP calls to the backend at Meridian.BASE_URI and the threads they run on.
package com.valrorio.meridian.internal;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.valrorio.meridian.Meridian;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Backend {
    private static final int TIMEOUT_MILLIS = 15000;

    private static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "meridian-backend");
        thread.setDaemon(true);
        return thread;
    });

    private Backend() {}

    /**
     * BASE_URI followed by the path; each query value is URL-encoded. For example
     * url("/api/maps", "appid", "a b") gives {BASE_URI}/api/maps?appid=a%20b.
     */
    public static String url(String path, String... query) {
        StringBuilder result = new StringBuilder(Meridian.BASE_URI.toString()).append(path);
        for (int i = 0; i + 1 < query.length; i += 2) {
            result.append(i == 0 ? '?' : '&').append(query[i]).append('=')
                    .append(Uri.encode(query[i + 1] != null ? query[i + 1] : ""));
        }
        return result.toString();
    }

    /**
     * Runs the call on this thread and returns the body. A status outside 2xx is an IOException.
     */
    public static String fetch(String method, String url, String jsonBody, String accessToken) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("Accept", "application/json");
            if (accessToken != null) {
                connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            }
            if (jsonBody != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " from " + method + " " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }

    public static String get(String url) throws IOException {
        return fetch("GET", url, null, null);
    }

    public static void runInBackground(Runnable task) {
        executor.execute(task);
    }

    public static void runOnMainThread(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
