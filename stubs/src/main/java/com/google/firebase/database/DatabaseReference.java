// Stand-in for Firebase Realtime Database's DatabaseReference (root only): a listener gets the
// value of GET <database url>/.json, delivered on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DatabaseReference {
    private final String url;

    DatabaseReference(String url) {
        this.url = url;
    }

    /** Nothing is cached here: each listener reads the server. */
    public void keepSynced(boolean keepSynced) {
    }

    /**
     * Reads the server once on a new thread and never again, unlike Firebase, which calls
     * onDataChange again on every later change until the listener is removed.
     */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url.replaceAll("/+$", "") + "/.json").openConnection();
                if (c.getResponseCode() != 200) throw new Exception("HTTP " + c.getResponseCode());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                try (InputStream in = c.getInputStream()) {
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                }
                DataSnapshot snapshot = new DataSnapshot(new JSONTokener(out.toString("UTF-8")).nextValue());
                main.post(() -> listener.onDataChange(snapshot));
            } catch (Exception e) {
                main.post(() -> listener.onCancelled(new DatabaseError(e.toString())));
            }
        }, "firebase-database").start();
        return listener;
    }
}
