/*
 * Runs as a foreground service: onCreate builds an ongoing notification from the companion fields,
 * posts it with startForeground, then registers a callback for the default network. onDestroy
 * unregisters that same callback object. The callback only writes log lines through info, so
 * network changes are recorded but change no state. The companion fields are read once in
 * onCreate, so they must hold their values before the service is created, and later changes don't
 * reach the posted notification.
 */
package com.evsaria.dev.android.magic_box

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.evsaria.dev.android.app.SupAndroid
import com.evsaria.dev.java.libs.debug.info

/**
 * A foreground service (in its own process, "networkCheckProcess") that keeps the app's
 * notification up and watches whether a network is reachable. The app sets the NOTIFICATION_*
 * fields in Application.onCreate, which runs in this process too.
 */
class ServiceNetworkCheck : Service() {

    /**
     * Settings for the ongoing notification. They are plain fields, so each process holds its own
     * copy.
     */
    companion object {
        private const val NOTIFICATION_ID = 225

        var NOTIFICATION_ICON = 0
        var NOTIFICATION_TITLE = ""
        var NOTIFICATION_CONTENT_TITLE = ""
        var NOTIFICATION_TEXT = ""
        var NOTIFICATION_SALIENT_CHANEL_ID = ""
    }

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = info("ServiceNetworkCheck network available")
        override fun onLost(network: Network) = info("ServiceNetworkCheck network lost")
    }

    override fun onCreate() {
        super.onCreate()
        // SupAndroid.activityClass must be set by the time the service is created, or the !!
        // throws. Tapping the notification opens that activity.
        val intent = Intent(this, SupAndroid.activityClass!!)
        val notification = NotificationCompat.Builder(this, NOTIFICATION_SALIENT_CHANEL_ID)
                .setSmallIcon(NOTIFICATION_ICON)
                .setTicker(NOTIFICATION_TITLE)
                .setContentTitle(NOTIFICATION_CONTENT_TITLE)
                .setContentText(NOTIFICATION_TEXT)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true)
                .build()
        // startForeground runs before the network callback is registered, so the notification is
        // up before any network event is logged.
        startForeground(NOTIFICATION_ID, notification)
        (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).registerDefaultNetworkCallback(networkCallback)
    }

    /**
     * START_STICKY asks the system to recreate the service after its process is killed. The intent
     * may then be null, which this code ignores.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_STICKY

    /**
     * Unregisters the networkCallback instance registered in onCreate. It runs before
     * super.onDestroy.
     */
    override fun onDestroy() {
        (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(networkCallback)
        super.onDestroy()
    }

    /**
     * Returning null means the service can't be bound; it is only started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

}
