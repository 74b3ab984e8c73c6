/*
 * Builds a news item from a JSON object and keeps read state as one timestamp in default shared
 * preferences: the latest updated_at marked read. attachPreferences must run before
 * updateReadDateToNews or isUnread, because both read the lateinit preferences. An item is unread
 * when its timestamp is later than the stored one, so marking an item read also covers every older
 * item.
 */
package vpn.privateme.models

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log
import com.FrameWork.URLRequest.JSON
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import vpn.privateme.Utils.ApiConstants

class News(jsonObject: JSONObject) {
    var identity: Int = -1
    var title: String = ""
    var message: String = ""
    private var updatedAt: Date = Date()
    private var image: String = ""

    companion object {

        /**
         * Text after the minutes, such as seconds or a zone, is ignored, because parse stops once
         * the pattern is matched.
         */
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.getDefault())
        val printFormatter = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
        lateinit var preferences: SharedPreferences

        fun attachPreferences(context: Context) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context)
            loadDate()
        }

        fun updateReadDateToNews(news: News){
            Log.d("TAG", "update")

            // The stored date only moves forward, so reading an older item leaves newer ones
            // unread.
            if (loadDate() < news.dateInt()){
                Log.d("TAG", "updated")
                preferences.edit().putLong("last_read_date_news", news.dateInt()).apply()
            }

        }

        private fun loadDate(): Long {
            return preferences.getLong("last_read_date_news", 0)
        }
    }

    init {
        identity = JSON.getIntegerFromJSON(jsonObject, "id")
        title = JSON.getStringfromJSON(jsonObject, "title")
        message = JSON.getStringfromJSON(jsonObject, "message")
        image = JSON.getStringfromJSON(jsonObject, "image")
        updatedAt = sdf.parse(JSON.getStringfromJSON(jsonObject, "updated_at"))
    }


    fun dateInt(): Long = updatedAt.time.toLong()

    fun date(): String = printFormatter.format(updatedAt)

    fun imageUrl(): String = ApiConstants.newsImageUrl(image)

    fun isImagePresent(): Boolean = image.isNotEmpty()

    fun isUnread(): Boolean = dateInt() > loadDate()

}
