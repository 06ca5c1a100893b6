/*
 * Wraps notification channels. Chanel holds the settings, init registers them with the system, and
 * post and cancel show and remove notifications keyed by tag and the channel's number. On Android
 * 8 and later, init must run before post, because the system shows nothing for an unknown channel
 * id. Each Chanel keeps its own set of posted tags, so cancel() can clear them.
 */
package com.evsaria.dev.android.tools

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.evsaria.dev.android.app.SupAndroid

object ToolsNotifications {

    enum class Importance(val value: Int) {
        DEFAULT(NotificationManager.IMPORTANCE_DEFAULT), HIGH(NotificationManager.IMPORTANCE_HIGH)
    }

    // SINGLE: one notification per tag; a later post with the same tag replaces it.
    enum class GroupingType { SINGLE }

    /**
     * Each call creates a new Chanel with an empty tag set, so cancel() clears only tags posted
     * through the same instance.
     */
    fun instanceChanel(id: Int) = Chanel(id)

    private fun manager() = SupAndroid.appContext!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    class Chanel(private val number: Int) {

        /**
         * The system channel id; number 3 gives chanel_3. number is also the notify id, so a tag
         * plus the number names one notification.
         */
        val id = "chanel_$number"
        /**
         * A string resource id, resolved in init through ToolsResources.s. It must be set before
         * init on Android 8 and later.
         */
        private var name = 0
        private var importance = Importance.DEFAULT
        private var sound = true
        private var vibration = true
        private var groupingType = GroupingType.SINGLE
        private val tags = HashSet<String>()

        fun setName(name: Int): Chanel { this.name = name; return this }

        fun setImportance(importance: Importance): Chanel { this.importance = importance; return this }

        fun setSound(sound: Boolean): Chanel { this.sound = sound; return this }

        fun setVibration(vibration: Boolean): Chanel { this.vibration = vibration; return this }

        fun setGroupingType(groupingType: GroupingType): Chanel { this.groupingType = groupingType; return this }

        /**
         * Registers the channel with the system (Android 8 and later).
         */
        fun init(): Chanel {
            // Older versions have no channels, so this code applies sound and vibration only here.
            // Once a channel exists, the system keeps its sound and vibration, so calling init
            // again with other settings doesn't change them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(id, ToolsResources.s(name), importance.value)
                // A null sound makes the channel silent.
                if (!sound) channel.setSound(null, null)
                channel.enableVibration(vibration)
                manager().createNotificationChannel(channel)
            }
            return this
        }

        fun post(icon: Int, title: String, text: String, intent: Intent, tag: String) {
            val context = SupAndroid.appContext!!
            // The request code is the tag's hash, so each tag gets its own PendingIntent.
            // FLAG_UPDATE_CURRENT replaces the extras of an earlier one with the same tag. Two
            // tags with equal hashes share one.
            val pendingIntent = PendingIntent.getActivity(context, tag.hashCode(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val notification = NotificationCompat.Builder(context, id)
                    .setSmallIcon(icon)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build()
            // All access to tags goes through a lock on the set itself.
            synchronized(tags) { tags.add(tag) }
            manager().notify(tag, number, notification)
        }

        fun cancel(tag: String) {
            synchronized(tags) { tags.remove(tag) }
            manager().cancel(tag, number)
        }

        fun cancel() {
            // Iterates over a copy taken under the lock, because cancel(tag) removes entries from
            // tags while the loop runs.
            for (tag in synchronized(tags) { ArrayList(tags) }) cancel(tag)
        }

    }

}
