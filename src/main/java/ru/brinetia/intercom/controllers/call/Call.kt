/*
 * Base lifecycle of one incoming intercom call, identified to ControllerCall by callKey. start
 * arms an auto-hide timeout, releases at once under do-not-disturb, or else shows the video or
 * call activity with a bell, and falls back after a delay to a notification. The flags
 * isCallAccepted, released and isMissedCallShowed make accept, release and showMissedCall run at
 * most once. The delayed main-thread tasks recheck them because the call may end first. Subclasses
 * supply the device and the hook methods.
 */
package ru.brinetia.intercom.controllers.call

import com.evsaria.dev.android.app.SupAndroid
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.java.libs.debug.info
import com.evsaria.dev.java.tools.ToolsThreads
import ru.brinetia.intercom.controllers.app.ControllerAppSettings
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.ui.call.ActivityCall
import ru.brinetia.intercom.ui.video.ScreenVideo

abstract class Call {

    internal var isCallAccepted = false
    internal var isCallGuiShowed = false
    internal var isMissedCallShowed = false
    internal var released = false

    val loaderSnapshot = LoaderSnapshot(this)
    val loaderName = LoaderName(this)
    abstract val device: Device

    /**
     * Creation time in milliseconds; passed to the bell calls and to ActivityCall.start to
     * identify this call.
     */
    val callKey = System.currentTimeMillis()

    var callActivity: ActivityCall? = null
    var callNotification: CallNotification? = null

    fun start() {

        // After autoHideOnBellTime, a call that is neither accepted nor released is shown as
        // missed and released.
        ToolsThreads.main(ControllerAppSettings.autoHideOnBellTime) {
            if (released || isCallAccepted) return@main
            showMissedCall()
            release()
        }

        info("XCall Call[${callKey}] start")

        onStarted()

        // disturb is a millisecond timestamp; while it is in the future the call is released
        // without showing a missed call, since the timer above then sees released.
        if (ControllerAppSettings.disturb > System.currentTimeMillis()) {
            info("XCall Call[${callKey}] start DISTURB! [${ControllerAppSettings.disturb > System.currentTimeMillis()}]")
            release()
            return
        }

        isCallGuiShowed = true

        // Starts loading the snapshot with an empty callback.
        loaderSnapshot.get {}

        val showDelay: Long
        val secondCall = ControllerCall.isSecondCall(this)

        // Only the first call shows UI here: if the video activity shows, it rings and waits 2000
        // ms. Otherwise, with no IP voice active and expand-on-call enabled, it starts
        // ActivityCall and rings once bound. A second call gets delay 0.
        if (!secondCall && tryShowVideoActivity(false, false)) {
            ControllerCall.playBell(callKey)
            showDelay = 2000
        } else if (!secondCall && !isIpVoiceOn() && ControllerAppSettings.isExpandOnCall) {
            tryToStartActivity { ControllerCall.playBell(callKey) }
            showDelay = 2000
        } else {
            showDelay = 0
        }

        ToolsThreads.main(showDelay) {

            if (released || isCallAccepted) return@main
            if (callActivity != null) return@main
            // The notification is skipped when an activity is already bound or the video screen is
            // visible in a visible app.
            if (isVideoActivityIsShowed() && SupAndroid.activityIsVisible) return@main

            ControllerCall.playBell(callKey)

            isCallAccepted = false
            info("XCall Call[${callKey}] show call notification")
            callNotification = CallNotification(this)
            callNotification?.show()

        }

    }

    fun showMissedCall() {
        if (isMissedCallShowed) return
        isMissedCallShowed = true
        info("XCall Call[${callKey}] showMissedCall")
        showMissedCallNow()
    }

    fun isCallAccepted() = isCallAccepted

    fun release() {
        if (released) return
        released = true

        info("XCall Call[${callKey}] release")

        if (callActivity != null) callActivity!!.releaseAndFinish()
        if (callNotification != null) callNotification!!.cancel()

        ControllerCall.stopBell(callKey)
        ControllerCall.clearCall(this)

        callNotification = null
        releaseNow()
    }

    fun accept() {
        // Without a bound activity, other calls are released first, then video is tried with speak
        // mode on another device ignored and voice started. If that fails, acceptNow waits until
        // ActivityCall binds.
        if (isCallAccepted) return
        isCallAccepted = true

        info("XCall Call[${callKey}] accept")

        if (callActivity == null) {
            ControllerCall.releaseOthers(this)
            if (tryShowVideoActivity(true, true)) {
                acceptNow()
            } else {
                tryToStartActivity { acceptNow() }
            }
        } else {
            acceptNow()
        }

    }

    internal fun acceptNow() {
        // Cancels the notification and stops the bell before the activity and subclass hooks learn
        // of the acceptance.
        if (callNotification != null) callNotification!!.cancel()
        ControllerCall.stopBell(callKey)
        ControllerCall.releaseOthers(this)
        callActivity?.onCallAccepted()
        onAccepted()
    }

    abstract fun writeToJournal()

    internal abstract fun showMissedCallNow()

    internal abstract fun tryShowVideoActivity(ignoreSpeakModeOnAnotherDevice: Boolean, startVoice: Boolean): Boolean

    internal abstract fun onStarted()

    internal abstract fun onActivityStarted()

    internal abstract fun onAccepted()

    internal abstract fun releaseNow()

    internal abstract fun isVideoActivityIsShowed(): Boolean

    internal fun tryToStartActivity(onStarted: () -> Unit) {
        info("XCall Call[${callKey}] tryToStartActivity")
        ActivityCall.start(callKey) {
            // ActivityCall.start may hand over an activity for another call; only a match is
            // bound, and its notification is cancelled.
            if (it.call == this) {
                callActivity = it
                onActivityStarted()
                if (callNotification != null) callNotification!!.cancel()
                onStarted()
            }
        }
    }

    fun isIpVoiceOn(): Boolean {
        if (!(Navigator.getCurrent() is ScreenVideo)) return false
        val video = Navigator.getCurrent() as ScreenVideo
        if (video.videoControlView.deviceAPIController == null) return false
        // && binds tighter than ||: true when device voice is on, or when not in duplex mode and
        // the video screen recorded an action.
        return video.videoControlView.deviceAPIController!!.isVoiceOn || !ControllerAppSettings.isDuplex && video.wasAction
    }

}
