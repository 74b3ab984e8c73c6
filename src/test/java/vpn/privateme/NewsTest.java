/*
 * Robolectric tests of the news flow: loading news through NewsManager, showing them in the tab
 * bar's news list and the detail screen, keeping the unread counter and badge, and handling
 * Firebase push messages. Most tests start from tabBar(), which binds OpenVPNService and waits
 * until NewsManager holds three news and is idle before building TabBarActivity. NewsManager keeps
 * its list, unread counter and working flag in statics that outlive each activity, so tests set
 * the counter themselves before asserting on it. Backend side effects are read back through the
 * State tables, and every wait polls through Loop.until inside an assert, so a wait that never
 * ends fails the test.
 */
package vpn.privateme;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.openvpn.Durai.core.OpenVPNService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import standin.State;
import vpn.privateme.Utils.DeviceManager;
import vpn.privateme.Utils.NewsManager;
import vpn.privateme.Utils.UserRepository;
import vpn.privateme.activities.NewsActivity;
import vpn.privateme.activities.TabBarActivity;
import vpn.privateme.models.News;
import vpn.privateme.services.TryFirebaseMessagingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    /**
     * The application context, used to build intents and to reach system services such as the
     * notification manager.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Builds a message from alternating key/value strings, so push("tv", "linked") holds one
     * entry; an odd count throws at kv[i + 1], because the last key has no value.
     */
    private static RemoteMessage push(String... kv) {
        Bundle b = new Bundle();
        for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
        return new RemoteMessage(b);
    }

    /** The tab bar once the news have loaded, bound to the VPN service as on a device. */
    static ActivityController<TabBarActivity> tabBar() {
        Context app = RuntimeEnvironment.getApplication();
        // Registering this intent with the shadow application hands TabBarActivity's bindService
        // the real service binder; without it the bind would never connect.
        Intent bind = new Intent(app, OpenVPNService.class).setAction("START_SERVICE");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, OpenVPNService.class), Robolectric.setupService(OpenVPNService.class).onBind(bind));
        // The wait comes before buildActivity so the list adapter sees the finished load; size and
        // idle flag are both checked because the list can reach three before the fetch ends.
        assertTrue(Loop.until(() -> NewsManager.Companion.getNews().size() == 3 && !NewsManager.Companion.isWorkingNow().get(), 30));
        return Robolectric.buildActivity(TabBarActivity.class).setup();
    }

    @Test
    public void listOpensDetail() {
        TabBarActivity tabs = tabBar().get();
        tabs.<BottomNavigationView>findViewById(R.id.bottom_navigation).setSelectedItemId(R.id.tab_news);
        // Lets the work queued by the tab switch run before the list is read.
        Loop.run(300);
        ListView list = tabs.findViewById(R.id.newsList);
        assertEquals(3, list.getAdapter().getCount());
        News newest = NewsManager.Companion.getNews().get(0);
        assertEquals("Faster connections", newest.getTitle());
        // A null convertView makes the adapter inflate a fresh row, so its "New" label reflects
        // the current unread state.
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("New", row.<TextView>findViewById(R.id.newNews).getText().toString());
        // SwipeRefreshLayout offers no public way to fire its listener, so the private mListener
        // field is read and onRefresh called, as a pull gesture would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(tabs.findViewById(R.id.refresh), "mListener").onRefresh();
        // The working flag is already set when onRefresh returns, so the fetch starts
        // synchronously and the next line waits for its end.
        assertTrue(NewsManager.Companion.isWorkingNow().get());
        assertTrue(Loop.until(() -> !NewsManager.Companion.isWorkingNow().get(), 30));

        // A click on list position 1 must start NewsActivity with news_index 2, so the extra is
        // not the list position itself.
        list.performItemClick(row, 1, 1);
        Intent open = shadowOf(tabs).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(2, open.getIntExtra("news_index", -1));

        // Set to 2 first so that opening the detail screen is seen to reset the counter to 0.
        NewsManager.Companion.setUnreadCounter(2);
        ActivityController<NewsActivity> shown = Robolectric.buildActivity(NewsActivity.class, open).setup();
        NewsActivity detail = shown.get();
        assertEquals("New servers", detail.<TextView>findViewById(R.id.newsTitleView).getText().toString());
        assertEquals("London and Tokyo are online for subscribers.", detail.<TextView>findViewById(R.id.newsDescriptionView).getText().toString());
        // The date is shown as day.month.year.
        assertEquals("05.03.2024", detail.<TextView>findViewById(R.id.newsDateView).getText().toString());
        assertEquals(0, NewsManager.Companion.getUnreadCounter());
        detail.findViewById(R.id.back).performClick();
        assertTrue(detail.isFinishing());
        shown.pause();
    }

    @Test
    public void unknownNewsStopsFetchingAndSpinning() {
        tabBar();
        // Index 99 lies past the three loaded news.
        Intent open = new Intent(app, NewsActivity.class).putExtra("news_index", 99);
        ActivityController<NewsActivity> detail = Robolectric.buildActivity(NewsActivity.class, open).setup();
        // With no such news the screen must still end its fetch, close its progress dialog and
        // leave the title empty.
        assertTrue(Loop.until(() -> !NewsManager.Companion.isWorkingNow().get(), 10));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", detail.get().<TextView>findViewById(R.id.newsTitleView).getText().toString());
        detail.pause();
    }

    @Test
    public void badgeFollowsUnreadCount() {
        TabBarActivity tabs = tabBar().get();
        NewsManager.Companion.setUnreadCounter(2);
        // updateBadge reads the counter now; setting the counter alone does not redraw the badge.
        tabs.updateBadge();
        // The badge's number has no getter here, so its private field is read by reflection.
        assertEquals(2, (int) ReflectionHelpers.getField(tabs.getBadge(), "number"));
        BottomNavigationView nav = tabs.findViewById(R.id.bottom_navigation);
        // Selecting the news tab clears the badge and the counter at once, but the news themselves
        // stay unread until the tab is left.
        nav.setSelectedItemId(R.id.tab_news);
        assertEquals(0, (int) ReflectionHelpers.getField(tabs.getBadge(), "number"));
        assertEquals(0, NewsManager.Companion.getUnreadCounter());
        News newest = NewsManager.Companion.getNews().get(0);
        assertTrue(newest.isUnread());
        // Leaving the news tab marks the news as read, the newest and the next one alike.
        nav.setSelectedItemId(R.id.tab_main);
        assertFalse(newest.isUnread());
        assertFalse(NewsManager.Companion.getNews().get(1).isUnread());
    }

    /** The start loaded the news; another fetch of the same unread items keeps their count. */
    @Test
    public void refreshCountsUnreadOnce() {
        // No tabBar() here: the news come from the load the application start made.
        assertTrue(Loop.until(() -> NewsManager.Companion.getNews().size() == 3 && !NewsManager.Companion.isWorkingNow().get(), 30));
        // A second fetch of the same three unread news must leave the counter at 3, not 6.
        NewsManager.Companion.getShared().all();
        assertTrue(Loop.until(() -> !NewsManager.Companion.isWorkingNow().get(), 30));
        assertEquals(3, NewsManager.Companion.getUnreadCounter());
    }

    @Test
    public void failedFetchEndsLoading() {
        assertTrue(Loop.until(() -> NewsManager.Companion.getNews().size() == 3 && !NewsManager.Companion.isWorkingNow().get(), 30));
        // While Offline is open every connection goes to an unreachable proxy; try-with-resources
        // restores the network even when an assert fails.
        try (Offline offline = new Offline("/news/all")) {
            NewsManager.Companion.getShared().all();
            assertTrue(Loop.until(() -> !NewsManager.Companion.isWorkingNow().get(), 10));
            // Exactly one try on /news/all means the failed fetch is not retried, and the wait
            // above shows the working flag still clears.
            assertEquals(1, offline.tries.get());
        }
    }

    @Test
    public void newsPushPostsNotification() {
        tabBar();
        // Reset because the load in tabBar() left its own unread count.
        NewsManager.Companion.setUnreadCounter(0);
        TryFirebaseMessagingService service = Robolectric.setupService(TryFirebaseMessagingService.class);
        // The gcm.n.* keys give the message a notification title and body; "id" names the news the
        // notification should open.
        service.onMessageReceived(push("gcm.n.e", "1", "gcm.n.title", "New servers", "gcm.n.body", "London is online", "id", "2"));
        assertTrue(NewsManager.Companion.getUnreadCounter() >= 1);
        service.onMessageReceived(push("gcm.n.e", "1", "gcm.n.title", "Faster connections", "gcm.n.body", "Amsterdam", "id", "3"));
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(2, posted.size());
        for (Notification n : posted) {
            Intent open = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(NewsActivity.class.getName(), open.getComponent().getClassName());
            // The pushes differ by title: the one starting with "New" carried id 2, the other id
            // 3, and each notification's intent must carry its own id as news_index.
            assertEquals(shadowOf(n).getContentTitle().toString().startsWith("New") ? 2 : 3, open.getIntExtra("news_index", -1));
        }
        // Lets any news fetch still running finish before the next test.
        assertTrue(Loop.until(() -> !NewsManager.Companion.isWorkingNow().get(), 30));
    }

    @Test
    public void tvLinkPushActivatesUser() {
        tabBar();
        // The device token is the key of the tv table entry that links this device to the user.
        DeviceManager.Companion.updateToken("tv-device-1");
        State.table("users").put("tvuser", State.record("foreign_id", "tvuser", "name", "Tv", "surname", "Owner", "token", "t0k",
                "expiry", "", "email", "tv@mail.example", "phone", "", "phone_code", "", "registred_by", "email"));
        State.table("tv").put("tv-device-1", State.record("user", "tvuser"));
        // A "tv" push makes the app look up its device in the tv table and sign in as the linked
        // user; the entry is then removed, as the last assert shows.
        Robolectric.setupService(TryFirebaseMessagingService.class).onMessageReceived(push("tv", "linked"));
        assertTrue(Loop.until(() -> UserRepository.Companion.getUser().isVerifiedUser(), 30));
        assertEquals("Tv", UserRepository.Companion.getUser().getName());
        assertFalse(State.table("tv").containsKey("tv-device-1"));
    }

    @Test
    public void newTokenIsSentToBackend() {
        // A new push token must reach the backend as a push table record keyed by the token, with
        // a non-empty locale.
        Robolectric.setupService(TryFirebaseMessagingService.class).onNewToken("fcm-token-7");
        assertTrue(Loop.until(() -> State.table("push").containsKey("fcm-token-7"), 30));
        Map<String, Object> device = State.table("push").get("fcm-token-7");
        assertFalse(((String) device.get("locale")).isEmpty());
    }
}
