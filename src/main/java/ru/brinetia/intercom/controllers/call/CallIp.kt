/*
 * Handles an incoming IP intercom call from one device. On start it can take a snapshot from the
 * device and clears that device's notifications. tryShowVideoActivity decides whether to bring the
 * video screen forward, either by handing the call to a ScreenVideo that is already open or by
 * launching or navigating to a new one. Once a screen is shown, updateOnlineHideTime starts a
 * main-thread timer of ControllerAppSettings.autoHideOnBellTime. The timer restarts itself while
 * the call is accepted or voice is on; otherwise it releases the call, removing the video screen
 * first if it was asked to and the screen still shows this call and device.
 */
package ru.brinetia.intercom.controllers.call

import android.content.Intent

import androidx.core.content.ContextCompat

import com.evsaria.dev.android.app.SupAndroid
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.tools.ToolsAndroid
import com.evsaria.dev.android.tools.ToolsIntent
import com.evsaria.dev.java.classes.Subscription
import com.evsaria.dev.java.libs.debug.info
import com.evsaria.dev.java.tools.ToolsThreads

import ru.brinetia.intercom.app.AppActivity
import ru.brinetia.intercom.controllers.app.ControllerAppSettings
import ru.brinetia.intercom.controllers.archive.ControllerArchive
import ru.brinetia.intercom.controllers.devices.ControllerDevices
import ru.brinetia.intercom.controllers.journal.ControllerJournal
import ru.brinetia.intercom.controllers.notifications.ControllerNotifications
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.ui.device_list.ScreenDeviceList
import ru.brinetia.intercom.ui.video.ScreenVideo

class CallIp(override val device: Device) : Call() {

    /**
     * Pending auto-hide timer; it is kept so each restart can unsubscribe the previous one and
     * leave a single live timer for this call.
     */
    var subscriptionAutoHide: Subscription? = null

    override fun writeToJournal() {
        ControllerJournal.logBell(device.name)
    }

    override fun onStarted() {
        // Both snapshot callbacks are empty, so neither the result nor a failure of the capture is
        // acted on here.
        if (ControllerAppSettings.isAutoSnapshot) ControllerArchive.captureSnapshotFromDevice(device, true, {}, {})
        ControllerNotifications.hideAllForDevice(device.id)
    }

    override fun releaseNow() {

    }

    override fun onActivityStarted() {

    }

    override fun onAccepted() {

    }

    /**
     * Returns true when a video screen was shown or launched for this call. Returns false when
     * expanding is turned off in settings, the screen is off or key-locked, or an open video
     * screen is busy with another device's conversation.
     */
    override fun tryShowVideoActivity(ignoreSpeakModeOnAnotherDevice: Boolean, startVoice: Boolean): Boolean {
        info("XCall Call[$callKey] tryShowVideoActivity")
        if (!ControllerAppSettings.isExpandOnCall) return false
        if (!ToolsAndroid.isScreenOn() || ToolsAndroid.isScreenKeyLocked()) return false
        // Keeps the screen on for 30 * 1000 = 30000 ms while the call is presented.
        ToolsAndroid.screenOn(30 * 1000)
        val current = Navigator.getCurrent()
        info("XCall Call[$callKey] tryShowVideoActivity activity[${SupAndroid.activity}] current[${current is ScreenVideo}]")
        // The app already shows ScreenVideo, so the call is passed into that screen instead of
        // opening a new one.
        if (SupAndroid.activity != null && !SupAndroid.activityIsDestroy && current is ScreenVideo) {

            // A value of -1 means no device holds that role, as the checks below rely on.
            val currCamDevice = current.currentDeviceId
            val currMicrDevice = current.currentTalkDeviceId

            // Brings the existing activity to the front in a new task when it is hidden; the
            // current ScreenVideo state is reused.
            if (!SupAndroid.activityIsVisible) {
                val intent = Intent(SupAndroid.appContext, AppActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                ContextCompat.startActivity(SupAndroid.appContext!!, intent, null)
            }

            // Example: camera on device 5, microphone -1 and duplex on, so a call from device 7 is
            // shown; with the microphone on device 5 it returns false unless
            // ignoreSpeakModeOnAnotherDevice is set.
            if (ignoreSpeakModeOnAnotherDevice // Игнорируем режим разговора. Показываем безусловно.
                    || (currCamDevice != -1 && currMicrDevice == -1 && ControllerAppSettings.isDuplex) // Камера открыта, микрофон свободен, дуплексный режим. Показываем.
                    || currCamDevice == device.id) { // Камера уже показывает это устройство. Показываем.

                current.onCall(device.id, callKey, startVoice)
                info("XCall Call[$callKey] tryShowVideoActivity hasScreenDeviceList[${Navigator.hasInBackStack(ScreenDeviceList::class)}]")
                // When a ScreenDeviceList is in the back stack, the timer later releases the call
                // but leaves the video screen open.
                updateOnlineHideTime(!Navigator.hasInBackStack(ScreenDeviceList::class))
                return true
            } else {
                return false
            }
        } else if (SupAndroid.activity == null || SupAndroid.activityIsDestroy) {
            // No live activity: AppActivity starts in a new task, excluded from recents, with
            // callKey and startVoice passed as extras for it to read.
            ToolsIntent.startActivityFlag(SupAndroid.appContext!!, AppActivity::class.java, Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS, AppActivity.CALL_KEY, callKey, AppActivity.START_VOICE, startVoice)

        } else if (!SupAndroid.activityIsVisible) {
            // The activity is alive but hidden: navigation is replaced with a ScreenVideo for this
            // call, and then the activity is brought forward.
            Navigator.set(ScreenVideo(device.id, callKey))
            if (!SupAndroid.activityIsVisible) ToolsIntent.startActivityFlag(SupAndroid.activity!!, AppActivity::class.java, Intent.FLAG_ACTIVITY_FORWARD_RESULT)
        } else
            Navigator.to(ScreenVideo(device.id, callKey))
        info("XCall Call[$callKey] tryShowVideoActivity hasScreenDeviceList with TRUE]")
        // Screens opened by the three branches above are always marked for removal when the timer
        // releases the call.
        updateOnlineHideTime(true)
        return true
    }

    /**
     * With the default of false, the timer releases the call without touching navigation.
     */
    fun updateOnlineHideTime(isWillCloseVideoScreenOnRelease: Boolean = false) {
        info("XCall Call[$callKey] updateOnlineHideTime isWillCloseVideoScreenOnRelease[$isWillCloseVideoScreenOnRelease]")
        if (subscriptionAutoHide != null) subscriptionAutoHide?.unsubscribe()
        subscriptionAutoHide = ToolsThreads.main(ControllerAppSettings.autoHideOnBellTime, {
            info("XCall Call[$callKey] updateOnlineHideTime check... (isCallAccepted[$isCallAccepted] || isIpVoiceOn[${isIpVoiceOn()}]) && isCurrentOnlineDevice[$isCurrentOnlineDevice]")
            // While the call is accepted or voice is on, the timer restarts with the same flag, so
            // the call stays alive in steps of autoHideOnBellTime until both become false.
            if (isCallAccepted || isIpVoiceOn()) {
                info("XCall Call[$callKey] updateOnlineHideTime update again")
                updateOnlineHideTime(isWillCloseVideoScreenOnRelease)
            } else {
                info("XCall Call[$callKey] updateOnlineHideTime release    isWillCloseVideoScreenOnRelease[$isWillCloseVideoScreenOnRelease]")
                if (isWillCloseVideoScreenOnRelease) {
                    val curScreen = Navigator.getCurrent()
                    if ((curScreen is ScreenVideo)) {
                        // The screen is removed only if it still belongs to this call and device;
                        // a screen that has since switched to another call or device is left
                        // alone.
                        if (curScreen.callKey == callKey && curScreen.currentDeviceId == this.device.id) {
                            Navigator.remove(curScreen)
                        }
                    }
                }
                // Release runs after any screen removal, in both flag cases.
                release()
            }
        })
    }

    override fun showMissedCallNow() {
        ControllerNotifications.showMissedCall(device.id, device.name)
    }

    override fun isVideoActivityIsShowed(): Boolean {
        return isCurrentOnlineDevice
    }

    /**
     * Devices are matched by MAC, so another Device entry with the same MAC counts as showing this
     * call; an id not found in ControllerDevices gives false.
     */
    val isCurrentOnlineDevice
        get() : Boolean {
            if(Navigator.getCurrent() !is ScreenVideo) return false
            val onlineDevice = ControllerDevices.getDeviceAtId((Navigator.getCurrent() as ScreenVideo).currentDeviceId)
            return onlineDevice != null && onlineDevice.mac == device.mac
        }

}
