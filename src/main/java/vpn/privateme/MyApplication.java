/*
 * Application subclass that stores itself in a static field when it is constructed. Its onCreate
 * then sets up Firebase, Adapty, the purchase helper and a series of manager singletons with a
 * context before any activity runs. The managers get their context or preferences before the calls
 * below that load news and servers. Last, it asks Firebase for the instance ID token without
 * waiting, and the callback later passes the token to DeviceManager. Activities can reach the
 * instance through get() or app().
 */
package vpn.privateme;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.adapty.Adapty;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import vpn.privateme.Utils.ColorSchemeManager;
import vpn.privateme.Utils.DeviceManager;
import vpn.privateme.Utils.NewsManager;
import vpn.privateme.Utils.PaymentManager;
import vpn.privateme.Utils.ServersRepository;
import vpn.privateme.Utils.TokenManager;
import vpn.privateme.Utils.TutorialManager;
import vpn.privateme.Utils.UserRepository;
import vpn.privateme.models.News;

public class MyApplication extends Application {


    /**
     * Set in the constructor, so it is non-null once the framework has created the application
     * object.
     */
    private static MyApplication instance;
    public static FirebaseAnalytics mFirebaseAnalytics;

    public MyApplication() {
        super();
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        /// Setup Fire base
        FirebaseApp.initializeApp(this);

        Adapty.activate(getApplicationContext(), "YOUR_ADAPTY_PUBLIC_KEY", null);
        PurchasesHelper.initialize(getApplicationContext());

        DeviceManager.Companion.attachContext(this);
        TokenManager.Companion.attachContext(getApplicationContext());
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The Firebase library only accepts this setting before the database instance is used in
        // any other way, and it throws otherwise. The empty catch ignores that exception, and
        // startup continues with the current setting.
        try {
            FirebaseDatabase.getInstance().setPersistenceEnabled(true);
        }
        catch (Exception e) {
        }

        /// Force payment manager setup early
        PaymentManager.Companion.getShared();

        
        /// Setup Preferences
        ColorSchemeManager.Companion.attachPreferences(getApplicationContext());
        // Context and preferences are attached here, before the all() call two lines down.
        NewsManager.Companion.attachContext(getApplicationContext());
        News.Companion.attachPreferences(getApplicationContext());
        NewsManager.Companion.getShared().all();

        UserRepository.Companion.getShared().attachContext(getApplicationContext());
        TutorialManager.Companion.getShared().attachContext(getApplicationContext());

        ServersRepository.Companion.getShared().getServers();

        // Runs asynchronously: onCreate returns before the token arrives. On failure the listener
        // only logs and returns, so DeviceManager keeps whatever token it had.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w("VPNKA", "getInstanceId failed", task.getException());
                            return;
                        }
                        // Get new Instance ID token
                        String token = task.getResult().getToken();
                        DeviceManager.Companion.updateToken(token);
                    }
                });
    }

    // Methods
    

    public static MyApplication get() {
        return instance;
    }

    /**
     * The cast succeeds only when this class is the app's Application. With any other class it
     * throws ClassCastException.
     */
    public static MyApplication app(Activity context) {
        return (MyApplication)context.getApplication();
    }


    public MyApplication openController(String controllerName) {
        return this;
    }

    public MyApplication postAction(String label, String value) {
        return this;
    }

    public MyApplication setCrashLogger(Activity context) {
        return this;
    }




    Thread.UncaughtExceptionHandler myHandler = null;
}
