/*
 * Checks that TutorialManager keeps each tip's shown flag through the application context, so a
 * second instance attached to the same application reads back the two flags the first set and
 * leaves the other two unset.
 */
package vpn.privateme.Utils;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TutorialManagerTest {
    /** A tip once shown stays shown after the app starts again, each under its own flag. */
    @Test
    public void shownTipsAreRememberedAcrossStarts() {
        Application app = RuntimeEnvironment.getApplication();
        TutorialManager first = new TutorialManager();
        // attachContext comes before the setters, which need it to store the flags.
        first.attachContext(app);
        first.setListShownButtonShow();
        first.setResendShown();

        // A new instance holds none of the first's fields, so it can only see what was stored.
        TutorialManager next = new TutorialManager();
        next.attachContext(app);
        assertTrue(next.isListShownButtonShow());
        assertTrue(next.isResendShown());
        assertFalse(next.isPurchaseShown());
        assertFalse(next.isOptimalShown());
    }
}
