// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database, not served): the
// default app's database, read over the REST form at the database URL of the app's Firebase options.
package com.google.firebase.database;

import com.google.firebase.FirebaseApp;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private final String url;
    private boolean used;

    private FirebaseDatabase(String url) {
        this.url = url;
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            String url = FirebaseApp.getInstance().getOptions().getDatabaseUrl();
            if (url == null) throw new IllegalStateException("Specify DatabaseURL within FirebaseApp");
            instance = new FirebaseDatabase(url);
        }
        return instance;
    }

    /**
     * The flag is ignored: nothing is cached on disk here, whichever value is passed.
     */
    public synchronized void setPersistenceEnabled(boolean enabled) {
        if (used) throw new IllegalStateException("Calls to setPersistenceEnabled() must be made before any other usage of FirebaseDatabase instance.");
    }

    public synchronized DatabaseReference getReference() {
        used = true;
        return new DatabaseReference(url);
    }
}
