package vpn.privateme.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.openvpn.Durai.LaunchVPN;

import java.util.ArrayList;
import java.util.List;
import com.openvpn.Durai.core.OpenVPNService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import vpn.privateme.Loop;
import vpn.privateme.R;
import vpn.privateme.Utils.ServersRepository;

/** The native front end on its host: the OpenVPN engine's service bound and started as the system would. */
public abstract class NativeAppTest {
    Application app;
    ServiceController<OpenVPNService> engine;
    private final List<ActivityController<?>> shown = new ArrayList<>();

    @Before
    public void device() {
        app = RuntimeEnvironment.getApplication();
        // Robolectric keeps the app's statics between tests; a fresh process starts with these.
        TabBarActivity.Companion.getStatus().set(VPNStatus.None);
        ServersRepository.Companion.getShared().setError(null);
        engine = Robolectric.buildService(OpenVPNService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                engine.get().onBind(new Intent(OpenVPNService.START_SERVICE)));
    }

    /** Closes this test's screens, which would otherwise keep watching the app's shared observables. */
    @After
    public void close() {
        for (ActivityController<?> screen : shown) screen.pause().stop().destroy();
        engine.destroy();
    }

    <T extends Activity> ActivityController<T> show(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        shown.add(screen);
        return screen;
    }

    void agreePolicy() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("POLICY_AGREE", true).apply();
    }

    /** Splash, then the activity it opens once the database root and the server list are in. */
    Intent splash() {
        show(SplashActivity.class, null);
        Intent[] next = new Intent[1];
        assertTrue(Loop.until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 20));
        return next[0];
    }

    ActivityController<TabBarActivity> mainScreen() {
        ActivityController<TabBarActivity> main = show(TabBarActivity.class, splash());
        TextView title = main.get().findViewById(R.id.optimalTitle);
        assertTrue(Loop.until(() -> "Amsterdam".equals(title.getText().toString()), 20));
        return main;
    }

    /** True once the app has started that activity (the other started activities are passed over). */
    boolean opens(Class<?> activity) {
        return Loop.until(() -> {
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName())) return true;
            }
            return false;
        }, 10);
    }

    /** What the system does with what the app started: opens LaunchVPN, grants the VPN consent, hands its start to the engine. */
    void system() {
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() == null || !i.getComponent().getClassName().equals(LaunchVPN.class.getName())) continue;
            LaunchVPN launch = Robolectric.buildActivity(LaunchVPN.class, i).setup().get();
            ShadowActivity.IntentForResult consent = shadowOf(launch).getNextStartedActivityForResult();
            // the user allows the app's VPN
            if (consent != null) shadowOf(launch).receiveResult(consent.intent, Activity.RESULT_OK, null);
        }
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.hasExtra(LaunchVPN.EXTRA_KEY)) engine.withIntent(i).startCommand(0, 1);
        }
    }
}
