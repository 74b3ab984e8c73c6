/*
 * Handles Firebase Cloud Messaging pushes and token refreshes. Each incoming message raises
 * NewsManager's unread counter and calls NewsManager.shared.all(). Messages marked tv=linked, or
 * without a notification payload, only call UserRepository.shared.activate(). Other messages
 * become a high-priority notification on the "Try2Catch" channel, and tapping it opens
 * NewsActivity with the message id as the news index. The companion's pushCounter is both the
 * PendingIntent request code and the notification id, and it advances after each post.
 */
package vpn.privateme.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import vpn.privateme.R
import vpn.privateme.Utils.DeviceManager
import vpn.privateme.Utils.NewsManager
import vpn.privateme.Utils.UserRepository
import vpn.privateme.activities.NewsActivity

class TryFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // Counted before the branches below, so linked and silent messages also raise the unread
        // count.
        NewsManager.unreadCounter++
        NewsManager.shared.all()

        // A missing id falls back to 0; a non-numeric one makes parseInt throw after the counter
        // has already been raised.
        val index = Integer.parseInt(message.data["id"] ?: "0")
        if (message.data["tv"] == "linked") {
            UserRepository.shared.activate()
            return
        } else if (message.notification == null) {
            UserRepository.shared.activate()
            return
        }

        val intent = Intent(this, NewsActivity::class.java)
        intent.putExtra("news_index", index)
        intent.addCategory(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        // Opening the notification starts NewsActivity with the parsed index as "news_index". The
        // request code is the notification's own id, so each notification keeps its item.
        val pi = PendingIntent.getActivity(this, pushCounter, intent, 131072)

        val mBuilder = NotificationCompat.Builder(this)
            .setSmallIcon(R.drawable.icon)
            .setContentTitle(message.notification!!.title)
            .setContentText(message.notification!!.body)
            .setChannelId("Try2Catch")
            .setAutoCancel(true)
            .setColorized(true)
            .setAutoCancel(true)
            .setLargeIcon((getDrawable(R.drawable.icon) as BitmapDrawable).bitmap)
            .setColor(Color.parseColor("#09b28a"))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(pi)
        val notification = mBuilder.build()
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26, so older devices skip this step and post
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(NotificationChannel("Try2Catch", "Try2Catch", NotificationManager.IMPORTANCE_HIGH))
        // Post-increment: this post uses the same value as the request code above, and the next
        // message gets a new id.
        notificationManager.notify(pushCounter++, notification)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        DeviceManager.updateToken(token)
    }

    companion object {

        var pushCounter = 54543
    }
}
