/*
 * Runs one HTTP exchange with HttpURLConnection: the constructor builds a Runnable that writes the
 * optional body, reads the whole response and reports success or fail to the delegate. Every
 * delegate call goes through answer, which posts to the main looper when async and otherwise calls
 * at once. So a synchronous request has finished reporting before the constructor returns, while
 * an asynchronous one reports later on the main thread.
 */
package com.FrameWork.URLRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import android.os.Handler;
import android.os.Looper;

/**
 * One HTTP request, started on construction. Two arguments make a GET; five make a request with
 * the given form-encoded body. The delegate is called on the main thread, where its callers update views.
 */
public class URLRequest {

    public interface URLRequestDelegate {
        void URLRequestSuccessForUrlandResponseData(String url, String data);
        void URLRequestFailForUrlwithError(String url, String error);
        void URLRequestProgressForUrlwithValue(String url, int value);
    }

    public URLRequest(String url, URLRequestDelegate delegate) {
        this(url, null, delegate, "GET", true);
    }

    /**
     * The body is sent as it is, so its values must already be URL-encoded. Any HTTP status gives
     * the body to the success call (the API reports its own status inside); only a transport
     * failure calls fail. With async false the request runs on the calling thread.
     */
    public URLRequest(final String url, final String params, final URLRequestDelegate delegate, final String method, boolean async) {
        Runnable request = () -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(method);
                // A null body opens no output stream and reports no progress, so a GET never calls
                // the progress method.
                if (params != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(params.getBytes(StandardCharsets.UTF_8));
                    }
                    // the body is sent in one piece
                    answer(async, () -> delegate.URLRequestProgressForUrlwithValue(url, 100));
                }
                // Statuses of 400 and above are read from the error stream, so a 404 page still
                // reaches the success call; a null error stream becomes the fail call through the
                // IOException below.
                InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
                if (in == null) throw new IOException("HTTP " + connection.getResponseCode());
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream stream = in) {
                    byte[] buffer = new byte[8192];
                    // Reads to the end of the stream, so the whole body is in memory before the
                    // delegate sees it.
                    for (int n; (n = stream.read(buffer)) > 0; ) body.write(buffer, 0, n);
                }
                // Decoded as UTF-8 whatever charset the response declares.
                String data = body.toString("UTF-8");
                answer(async, () -> delegate.URLRequestSuccessForUrlandResponseData(url, data));
            } catch (IOException e) {
                answer(async, () -> delegate.URLRequestFailForUrlwithError(url, e.toString()));
            }
        };
        if (async) new Thread(request).start(); else request.run();
    }

    private static void answer(boolean async, Runnable call) {
        if (async) new Handler(Looper.getMainLooper()).post(call); else call.run();
    }
}
