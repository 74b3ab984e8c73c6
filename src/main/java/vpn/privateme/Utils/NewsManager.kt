/*
 * Fetches the news feed through URLRequest and turns a status-200 JSON reply into `news` sorted
 * newest first, along with an unread count. `all()` raises `isWorkingNow`, and each delegate
 * callback lowers it again. All state lives in the companion. `attachContext` must run before any
 * successful response arrives, because the `unreadCounter` setter uses the lateinit preferences
 * and context.
 */
package vpn.privateme.Utils

import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import androidx.databinding.ObservableField
import com.FrameWork.URLRequest.JSON
import com.FrameWork.URLRequest.URLRequest
import me.leolin.shortcutbadger.ShortcutBadger
import org.json.JSONObject
import vpn.privateme.models.News

class NewsManager : URLRequest.URLRequestDelegate {

    override fun URLRequestSuccessForUrlandResponseData(url: String?, data: String?) {
        val json = JSONObject(data)
        val status = JSON.getIntegerFromJSON(json, "status")
        // Any other status leaves `news` and the counter untouched but still clears the busy flag
        // below.
        if (status == 200) {
            val newsList = ArrayList<News>()
            var unreadCount = 0
            JSON.getJSONArrayfromJSON(json, "news").let { j ->
                for (i in 0 until j.length()) {
                    val n = News(JSON.getObjectFromJSON(j, i))
                    newsList.add(n)
                    if (n.isUnread()) {
                        unreadCount += 1
                    }
                }
            }
            // Set once through the setter, so the stored count and the launcher badge are the
            // number of unread items.
            unreadCounter = unreadCount
            // Sorted on dateInt, largest first: items with 3, 7 and 5 end up ordered 7, 5, 3.
            news  = newsList.sortedByDescending { it.dateInt() }
        }
        isWorkingNow.set(false)
    }

    override fun URLRequestFailForUrlwithError(url: String?, error: String?) {
        isWorkingNow.set(false)
    }

    override fun URLRequestProgressForUrlwithValue(url: String?, error: Int) {
        isWorkingNow.set(false)
    }

    fun all() {
        isWorkingNow.set(true)
        URLRequest(ApiConstants.url(ApiConstants.News), this)
    }


    companion object {
        private var unread = 0
        private lateinit var appContext: Context
        private lateinit var preferences: SharedPreferences
        val shared = NewsManager()
        var isWorkingNow = ObservableField(false)
        fun attachContext(context: Context) {
            appContext = context
            preferences = PreferenceManager.getDefaultSharedPreferences(appContext)
        }
        var news: List<News> = ArrayList()

        /**
         * The getter reads the stored preference, not `unread`. The setter records the value,
         * persists it, sets the launcher badge, and at zero cancels every notification the app has
         * posted.
         */
        var unreadCounter: Int
            get() = preferences.getInt("badge_counter", 0)
            set(value) {
                unread = value
                preferences.edit().putInt("badge_counter", value).apply()
                ShortcutBadger.applyCount(appContext, value)
                if (value == 0) {
                    val mNotificationManager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    mNotificationManager.cancelAll()
                }
            }
    }
}
