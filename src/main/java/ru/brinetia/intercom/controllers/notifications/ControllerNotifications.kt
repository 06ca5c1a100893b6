/*
 * Shows the app's notifications and cancels them. Three channels are set up when the object is
 * first used. Visible notifications go out on chanelSound through post or postForOnline, and both
 * drop the message while the do-not-disturb time is still ahead. Per-device notifications carry
 * tags built from the device id, so later calls can cancel them one device at a time on both
 * chanelSound and chanelSalient. A disconnection plays a short sound and, on direct-to-TV devices,
 * tries an on-screen overlay before falling back to a normal notification.
 */
package ru.brinetia.intercom.controllers.notifications

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.media.AudioManager

import androidx.core.app.NotificationCompat

import com.evsaria.dev.android.app.SupAndroid
import com.evsaria.dev.android.tools.ToolsAndroid
import com.evsaria.dev.android.tools.ToolsNotifications
import com.evsaria.dev.android.tools.ToolsResources
import com.evsaria.dev.android.utils.UtilsMediaPlayer
import com.evsaria.dev.java.libs.debug.Debug
import com.evsaria.dev.java.tools.ToolsThreads

import ru.brinetia.intercom.R
import ru.brinetia.intercom.app.AppActivity
import ru.brinetia.intercom.controllers.app.ControllerAppSettings
import ru.brinetia.intercom.controllers.devices.ControllerDevices
import ru.brinetia.intercom.models.Device

object ControllerNotifications {

    const val STATUS_NOTIFICATION_ID = 224

    /**
     * Channel 1 has high importance and keeps sound, and every notification posted from this
     * object goes out on it.
     */
    val chanelSound = ToolsNotifications.instanceChanel(1)
            .setName(R.string.app_notifications)
            .setImportance(ToolsNotifications.Importance.HIGH)
            .setGroupingType(ToolsNotifications.GroupingType.SINGLE)
            .init()

    /**
     * Channel 2 is high importance but silent. instanceStatus builds on it, and the hide methods
     * cancel on it together with chanelSound.
     */
    val chanelSalient = ToolsNotifications.instanceChanel(2)
            .setName(R.string.app_notifications_salient)
            .setImportance(ToolsNotifications.Importance.HIGH)
            .setSound(false)
            .setVibration(false)
            .setGroupingType(ToolsNotifications.GroupingType.SINGLE)
            .init()

    /**
     * Channel 3 is silent, with default importance instead of high.
     */
    val chanelSalientNetwork = ToolsNotifications.instanceChanel(3)
            .setName(R.string.app_notifications_network)
            .setImportance(ToolsNotifications.Importance.DEFAULT)
            .setSound(false)
            .setVibration(false)
            .setGroupingType(ToolsNotifications.GroupingType.SINGLE)
            .init()

    fun showSipServerError() {
        // Uses the same fixed tag "app" as showAcceptError, so both errors share one tag.
        post("app", ToolsResources.s(R.string.call_error_registration))
    }

    fun showAcceptError() {
        post("app", ToolsResources.s(R.string.call_error_accept))
    }

    fun showUnreachableCall(deviceId: Int, name: String?) {
        val text: String
        // A null or empty name picks the text variant without a name.
        if (name == null || name.isEmpty()) {
            text = ToolsResources.s(R.string.notif_unreachable_call_noname)
        } else {
            text = ToolsResources.s(R.string.notif_unreachable_call, name)
        }
        // Uses the alarm tag, so hideMissedForDevice also cancels this one.
        post(tag_alarm(deviceId), text)
    }

    fun showMissedCall(deviceId: Int, name: String?) {
        val text: String
        if (name == null || name.isEmpty()) {
            text = ToolsResources.s(R.string.notif_missed_call_no_name)
        } else {
            text = ToolsResources.s(R.string.notif_missed_call, name)
        }
        // The name is also tried as a numeric mac, so "1234" gives 1234, while a non-numeric or
        // null name leaves -1.
        var mac = -1
        if (name != null) try {
            mac = Integer.parseInt(name)
        } catch (ignored: Exception) {
        }
        // Looks up by id first and then by mac. A device found either way opens the app on
        // device.id, which can differ from deviceId when the mac matched. Otherwise a plain
        // notification is posted.
        var device: Device? = ControllerDevices.getDeviceAtId(deviceId)
        if (device == null) device = ControllerDevices.getDeviceAtMac(mac)
        if (device != null) postForOnline(device.id, text)
        else post(tag_alarm(deviceId), text)
    }

    fun showDisconnected(device: Device) {
        // With this setting on, nothing happens at all, not even the sound.
        if (ControllerAppSettings.isOnlyIncoming) return
        val id = device.id
        val deviceName = device.name
        val text = String.format(ToolsResources.s(R.string.notif_not_available_device), deviceName)
        val intent = Intent(SupAndroid.appContext, AppActivity::class.java)
        // The sound plays before the overlay and also before the fallback notification.
        playDisconnected()
        // The overlay replaces the notification only when showOnAndroidTV reports success.
        if (!showOnAndroidTV(text, intent)) {
            post(tag_disconected(id), text)
        }
    }

    private fun postForOnline(deviceId: Int, text: String) {
        // disturb holds a millisecond timestamp. While it is later than now the message is
        // dropped, and a value of 0 or any past time lets it through.
        if (ControllerAppSettings.disturb > System.currentTimeMillis()) return

        val title = ToolsResources.s(R.string.app_full_name)
        // The extra carries the device id into AppActivity.
        val intent = Intent(SupAndroid.appContext, AppActivity::class.java).putExtra(AppActivity.ONLINE_DEVICE_ID, deviceId)
        chanelSound.post(R.drawable.ic_notification_state_24dp, title, text, intent, tag_alarm(deviceId))
    }

    fun post(tag: String, text: String) {
        if (ControllerAppSettings.disturb > System.currentTimeMillis()) return

        val title = ToolsResources.s(R.string.app_full_name)
        val intent = Intent(SupAndroid.appContext, AppActivity::class.java)
        chanelSound.post(R.drawable.ic_notification_state_24dp, title, text, intent, tag)
    }

    private fun showOnAndroidTV(stringMsg: String, intent: Intent): Boolean {
        // Returns true only if the overlay was built without an exception. A failure is logged and
        // returns false, so the caller falls back to a notification.
        if (ToolsAndroid.isDirectToTV()) {
            try {
                LeanbackNotificationService(stringMsg, intent)
                return true
            } catch (e: Exception) {
                Debug.err(e)
            }

        }
        return false
    }

    fun hideMissedForDevice(deviceId: Int) {
        // Cancels the tag on both channels.
        chanelSound.cancel(tag_alarm(deviceId))
        chanelSalient.cancel(tag_alarm(deviceId))
    }

    fun hideDisconnectedForDevice(deviceId: Int) {
        chanelSound.cancel(tag_disconected(deviceId))
        chanelSalient.cancel(tag_disconected(deviceId))
    }

    fun hideAllForDevice(deviceId: Int) {
        hideMissedForDevice(deviceId)
        hideDisconnectedForDevice(deviceId)
    }

    /**
     * Device 5 gives "device-alarm-5". Missed and unreachable calls share this tag.
     */
    private fun tag_alarm(deviceId: Int): String {
        return "device-alarm-$deviceId"
    }

    private fun tag_disconected(deviceId: Int): String {
        return "device-disconnected-$deviceId"
    }

    /**
     * Each call creates its own player, and stopping it is scheduled on the main thread 1000 ms
     * later.
     */
    fun playDisconnected() {
        val mp = UtilsMediaPlayer()
        mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION)
        // Raw sound resource referenced by its numeric id; stopped after one second
        mp.play("android.resource://" + SupAndroid.appContext!!.packageName + "/2131689472")
        ToolsThreads.main(1000) { mp.stop() }
    }

    fun instanceStatus(intent: PendingIntent): Notification {
        // The status notification is ongoing and not auto-cancelled, with no sound and a single
        // zero-length vibration entry. It is only built here, and the caller posts it.
        return NotificationCompat.Builder(SupAndroid.appContext!!, chanelSalient.id)
                .setSmallIcon(R.drawable.ic_notification_app_24dp)
                .setAutoCancel(false)
                .setTicker(ToolsResources.s(R.string.app_notification_ticker))
                .setContentText(ToolsResources.s(R.string.app_notification_content_text))
                .setContentIntent(intent)
                .setContentTitle(ToolsResources.s(R.string.app_full_name))
                .setSound(null)
                .setVibrate(longArrayOf(0))
                .setOngoing(true)
                .build()
    }

    /**
     * Cancels without a tag on both channels, while chanelSalientNetwork is left untouched.
     */
    fun hideAll() {
        chanelSound.cancel()
        chanelSalient.cancel()
    }
}
