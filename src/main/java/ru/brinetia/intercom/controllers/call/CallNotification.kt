/*
 * Shows and cancels the heads-up notification for an incoming call. Its accept and reject buttons
 * and its tap action are all sent as package-scoped broadcasts. A single receiver, registered when
 * the companion object is initialised, reads the notification id and call key from each broadcast,
 * cancels the notification, and looks up the call through ControllerCall to release, accept or
 * open it. show posts the notification at once with the name known so far, then reposts it when
 * the name or, for an IP call, the snapshot arrives, until cancel sets closed. Ids come from a
 * counter kept in storage.
 */
package ru.brinetia.intercom.controllers.call

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import com.evsaria.dev.android.app.SupAndroid
import com.evsaria.dev.android.tools.ToolsAndroid
import com.evsaria.dev.android.tools.ToolsResources
import com.evsaria.dev.android.tools.ToolsStorage
import com.evsaria.dev.java.libs.debug.Debug

import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.notifications.ControllerNotifications

class CallNotification(val call: Call) {

    /**
     * Companion state is shared by all notifications; the receiver is registered on the
     * application context, and this class never unregisters it.
     */
    companion object {

        private val SIP_REJECT = "SIP_REJECT_INTERCOM"
        private val SIP_ACCEPT = "SIP_ACCEPT_INTERCOM"
        private val SIP_SHOW_CALL = "SIP_SHOW_CALL_INTERCOM"
        private val CALL_KEY = "CALL_LEY"
        private val STORAGE_KEY = "CallNotification.STORAGE_KEY"
        private val ID = "ID"

        private val notificationManager = SupAndroid.appContext!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        private val notifActionseceiver = NotifActionsReceiver()

        init {
            val filterAndroid = IntentFilter()
            filterAndroid.addAction(SIP_REJECT)
            filterAndroid.addAction(SIP_ACCEPT)
            filterAndroid.addAction(SIP_SHOW_CALL)
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, matching the
            // setPackage call on each intent.
            SupAndroid.appContext!!.registerReceiver(notifActionseceiver, filterAndroid, Context.RECEIVER_NOT_EXPORTED)
        }
    }

    private var closed = false
    /**
     * Assigned once at construction, so every show and cancel of this instance uses the same
     * notification id.
     */
    private var id = getCallId()

    fun show() {

        // Cancelling first means a repeated show replaces the earlier notification instead of
        // stacking a new one.
        notificationManager.cancel(id)
        val name = call.loaderName.getNow()?:""
        val text = ToolsResources.s(R.string.notif_sip_call, name)

        val packageName = SupAndroid.appContext!!.packageName
        // The three PendingIntents share request code id but differ by action, so Android keeps
        // them apart; FLAG_UPDATE_CURRENT refreshes the extras of an earlier one with the same id
        // and action.
        val intentShowCallAction = PendingIntent.getBroadcast(SupAndroid.appContext, id, Intent(SIP_SHOW_CALL).setPackage(packageName).putExtra(CALL_KEY, call.callKey).putExtra(ID, id), PendingIntent.FLAG_UPDATE_CURRENT)
        val intentRejectCallAction = PendingIntent.getBroadcast(SupAndroid.appContext, id, Intent(SIP_REJECT).setPackage(packageName).putExtra(CALL_KEY, call.callKey).putExtra(ID, id), PendingIntent.FLAG_UPDATE_CURRENT)
        val intentAcceptCallAction = PendingIntent.getBroadcast(SupAndroid.appContext, id, Intent(SIP_ACCEPT).setPackage(packageName).putExtra(CALL_KEY, call.callKey).putExtra(ID, id), PendingIntent.FLAG_UPDATE_CURRENT)

        val views = RemoteViews(SupAndroid.appContext!!.packageName, R.layout.view_call_notification)
        views.setTextViewText(R.id.vText, text)
        views.setOnClickPendingIntent(R.id.vReject, intentRejectCallAction)
        views.setOnClickPendingIntent(R.id.vAccept, intentAcceptCallAction)
        views.setImageViewResource(R.id.vImage, R.drawable.img_call_no_video)

        val builder = NotificationCompat.Builder(SupAndroid.appContext!!, ControllerNotifications.chanelSound.id)
                .setSmallIcon(R.drawable.ic_notification_state_24dp)
                .setAutoCancel(true)
                .setTicker(ToolsResources.s(R.string.app_full_name))
                .setContentText(text)
                .setContentIntent(intentShowCallAction)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(ToolsResources.s(R.string.app_full_name))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) builder.setPriority(NotificationCompat.PRIORITY_HIGH)

        // An empty vibration pattern and a null sound keep the notification itself silent,
        // whatever the channel is set to.
        builder.setVibrate(LongArray(0))
        builder.setSound(null)

        // Before Android P the custom layout is the expanded view; from P onward it is the
        // collapsed view.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) builder.setCustomBigContentView(views)
        else builder.setCustomContentView(views)

        builder.setCustomHeadsUpContentView(views)

        val notification = builder.build()
        // Swiping the notification away sends the reject broadcast, so dismissing it releases the
        // call.
        notification.deleteIntent = intentRejectCallAction

        // Only above P is FLAG_INSISTENT added, with sound and vibration still cleared.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            notification.flags = notification.flags or Notification.FLAG_INSISTENT
            notification.sound = null
            notification.vibrate = null
        } else {
            notification.sound = null
        }

        ToolsAndroid.screenOn()
        notificationManager.notify(id, notification)

        Debug.info("XCall CallNotification Call[${call.callKey}] show")
        SupAndroid.activityIsVisible = false

        // Loader callbacks change the same RemoteViews and repost the same notification under the
        // same id; the closed check stops reposting after cancel.
        if (call is CallIp)
            (call as CallIp).loaderSnapshot.get { b ->
                if (this.closed) return@get
                views.setImageViewBitmap(R.id.vImage, b)
                notificationManager.notify(id, notification)
            }

        call.loaderName.get { n ->
            if (this.closed) return@get
            val newText = ToolsResources.s(R.string.notif_sip_call, n?:"")
            // A loaded name that gives the same text as before causes no repost.
            if (newText == text) return@get
            views.setTextViewText(R.id.vText, newText)
            notificationManager.notify(id, notification)
        }

    }

    fun cancel() {
        // closed is set before cancelling, so a loader callback that arrives later does not post
        // the notification again.
        closed = true
        Debug.info("XCall CallNotification Call[${call.callKey}] cancel")
        notificationManager.cancel(id)
    }


    fun getCallId(): Int {
        // Example: with nothing stored the first id is 4100 + 1 = 4101 and the next is 4102; the
        // counter lasts across restarts through ToolsStorage.
        var id = ToolsStorage.getInt(STORAGE_KEY, 4100) + 1
        ToolsStorage.put(STORAGE_KEY, id)
        return id
    }

    private class NotifActionsReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {

            val id = intent?.getIntExtra(ID, -1) ?: -1
            // Broadcasts without an id extra are ignored entirely.
            if (id == -1) return

            // The notification is cancelled for any broadcast that has an id, before the action is
            // checked.
            notificationManager.cancel(id)

            val action = intent?.action ?: return
            // If the extra is missing, -1 is used; when no call matches the key, the safe calls
            // below do nothing.
            val callKey = intent.getLongExtra(CALL_KEY, -1)

            if (action == SIP_REJECT) {
                val call = ControllerCall.getCall(callKey)
                call?.release()
            } else if (action == SIP_ACCEPT) {
                val call = ControllerCall.getCall(callKey)
                call?.accept()
            } else if (action == SIP_SHOW_CALL) {
                val call = ControllerCall.getCall(callKey)
                // A tap on the notification body asks the call to open its screen, with an empty
                // completion callback.
                call?.tryToStartActivity { }
            }
        }
    }


}
