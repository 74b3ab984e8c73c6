/*
 * Advances Robolectric's main looper in 50 ms steps of looper time, sleeping 50 ms of real time
 * between steps so threads the app started can finish and post back. until polls a condition
 * between steps; run just lets a fixed time pass.
 */
package vpn.privateme;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Lets the main looper and the app's background threads run, as time passes on a device. */
public final class Loop {
    private Loop() {
    }

    /** Runs the main looper until the condition holds; false if it still fails after the given seconds. */
    public static boolean until(BooleanSupplier condition, int seconds) {
        // Multiplying by a long keeps large second counts from overflowing int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and reports the condition as unmet.
                return false;
            }
        }
        // One last check after the deadline, so a condition met during the final sleep still
        // counts.
        return condition.getAsBoolean();
    }

    /** Runs the main looper for the given milliseconds of real and looper time. */
    public static void run(int millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the run early, without an error.
                return;
            }
        }
    }
}
