// Stand-in for androidx.core.app.NotificationCompat (Android-only AAR): its Builder hands on to
// android.app.Notification.Builder.
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.graphics.drawable.Icon

object NotificationCompat {
    const val PRIORITY_LOW = -1

    class Builder(private val context: Context, channelId: String) {
        /**
         * Needs API 26, unlike the real builder, which also runs on older versions.
         */
        private val builder = Notification.Builder(context, channelId)

        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }
        // Channels carry the importance from Android 8 on; the priority only matters below that.
        @Suppress("DEPRECATION")
        fun setPriority(priority: Int) = apply { builder.setPriority(priority) }
        fun setOngoing(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }
        fun setShowWhen(show: Boolean) = apply { builder.setShowWhen(show) }
        fun setOnlyAlertOnce(onlyAlertOnce: Boolean) = apply { builder.setOnlyAlertOnce(onlyAlertOnce) }
        fun setContentIntent(intent: PendingIntent?) = apply { builder.setContentIntent(intent) }
        fun addAction(icon: Int, title: CharSequence?, intent: PendingIntent?) = apply {
            builder.addAction(Notification.Action.Builder(Icon.createWithResource(context, icon), title, intent).build())
        }
        fun build(): Notification = builder.build()
    }
}
