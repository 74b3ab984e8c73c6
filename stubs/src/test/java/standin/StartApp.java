// The README's start command, not a test (surefire's excludes keep it out of the normal run):
//   mvn -B -q test -Dtest=StartApp [-Dlaunch=main|tv] [-Dseconds=10]
// starts the app under Robolectric, its host here, with the stand-in servers up: the manifest's launcher
// (MainActivity with launch=main; the TV UI mode with launch=tv), for some seconds; follows each activity
// it opens, prints each screen's visible texts and, where native graphics load (x86-64), writes
// target/start/NN-Activity.png.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(StartApp.Runner.class)
@SuppressWarnings("unchecked")
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    private static final boolean NATIVE = System.getProperty("os.arch").matches("amd64|x86_64");

    /** Robolectric with native graphics where they load (x86-64), its legacy graphics elsewhere (Arm). */
    public static class Runner extends RobolectricTestRunner {
        static {
            if (NATIVE) System.setProperty("robolectric.graphicsMode", "NATIVE");
            // bindService creates the app's own service and hands over its onBind binder, as a device does.
            System.setProperty("robolectric.bindRealServices", "true");
        }

        public Runner(Class<?> test) throws InitializationError {
            super(test);
        }
    }

    @Test
    public void start() throws Exception {
        String launch = System.getProperty("launch", "");
        Application app = RuntimeEnvironment.getApplication();
        if (launch.equals("tv")) {
            RuntimeEnvironment.setQualifiers("+television");
            shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        }
        // One of the manifest's two launchers: SplashActivity (the native front end) by default, MainActivity with launch=main.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo launcher : app.getPackageManager().queryIntentActivities(intent, 0)) {
            if (launch.equals("main") == launcher.activityInfo.name.endsWith(".MainActivity")) {
                intent.setClassName(app, launcher.activityInfo.name);
            }
        }
        ActivityController<? extends Activity> shown = null;
        int screen = 0;
        for (long tenths = 10 * Long.getLong("seconds", 10); tenths > 0; tenths--) {
            if (intent != null) {
                ComponentName component = intent.getComponent();
                ResolveInfo resolved = component == null ? app.getPackageManager().resolveActivity(intent, 0) : null;
                if (resolved != null) component = new ComponentName(resolved.activityInfo.packageName, resolved.activityInfo.name);
                Class<?> type = null;
                try {
                    type = component == null ? null : Class.forName(component.getClassName());
                } catch (ClassNotFoundException notInBuild) {
                }
                if (type == null || !Activity.class.isAssignableFrom(type)) {
                    System.out.println("[start] no activity in the build for " + intent);
                } else {
                    if (shown != null) {
                        print(shown.get(), ++screen);
                        // The previous activity is paused and stopped before the next one is
                        // created, and it is never destroyed; on a device the new activity is
                        // created and resumed before the old one's onStop.
                        shown.pause().stop();
                    }
                    System.out.println("[start] opens " + type.getName());
                    shown = Robolectric.buildActivity((Class<? extends Activity>) type, intent).setup();
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            intent = shadowOf(app).getNextStartedActivity();
        }
        if (shown != null) print(shown.get(), ++screen);
    }

    /** Prints the visible texts of the activity's windows (its own, its dialogs' and popups') and draws them where it can. */
    private static void print(Activity activity, int screen) throws Exception {
        System.out.println("[start] screen " + screen + ": " + activity.getClass().getSimpleName());
        View decor = activity.getWindow().getDecorView();
        List<View> windows = new ArrayList<>();
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        List<View> views = (List<View>) field(global, "mViews");
        List<WindowManager.LayoutParams> params = (List<WindowManager.LayoutParams>) field(global, "mParams");
        windows.add(decor);
        for (int i = 0; i < views.size(); i++) {
            Object token = params.get(i).token;
            if (views.get(i) != decor && (token == activity.getWindow().getAttributes().token || token == decor.getWindowToken())) windows.add(views.get(i));
        }
        for (View window : windows) texts(window);
        if (!NATIVE || decor.getWidth() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (View window : windows) {
            if (window == decor || window.getVisibility() != View.VISIBLE) continue;
            // Each extra window darkens everything beneath it by the same fixed amount, so stacked
            // windows dim more, whereas a device dims only behind windows that ask for it.
            canvas.drawColor(0x99000000);
            canvas.save();
            // Dialogs and popups are drawn centred over the screen whatever their gravity or
            // anchor, unlike a device, which places each window by its own layout parameters.
            canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        File file = new File(String.format("target/start/%02d-%s.png", screen, activity.getClass().getSimpleName()));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] wrote " + file);
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void texts(View view) {
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0 || view.getWidth() == 0 || view.getHeight() == 0) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            boolean hint = text.getText().length() == 0;
            CharSequence shown = hint ? text.getHint() : text.getText();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + shown.toString().replace('\n', ' ') + (hint ? " [hint]" : view instanceof EditText ? " [field]"
                        : view instanceof Button ? " [button]" : ""));
            }
        } else if (view instanceof WebView) {
            System.out.println("  [web page " + ((WebView) view).getUrl() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i));
        }
    }
}
