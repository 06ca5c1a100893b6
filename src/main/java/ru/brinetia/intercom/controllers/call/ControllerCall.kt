/*
 * Tracks incoming intercom calls that arrive either as SIP invites or as IP door-station signals,
 * and keeps them in an ordered list whose first element is treated as the current call. onCallSip
 * and onCallIp drop duplicates and ignore a call of the other kind that arrives soon after one has
 * started. Calls that pass go through startCall, which journals every call but only lists and
 * starts it when the bell schedule allows. playBell and stopBell share currentBellCallKey and the
 * media player: a looping ringtone plus a one-second vibration timer run until the call leaves the
 * list, the key changes or 60 seconds pass.
 */
package ru.brinetia.intercom.controllers.call

import android.media.AudioManager
import android.os.Build
import com.dev.sip.logic.call.`in`.SipInCall
import com.evsaria.dev.android.models.EventMediaButtonPress
import com.evsaria.dev.android.tools.ToolsToast
import com.evsaria.dev.android.tools.ToolsVibration
import com.evsaria.dev.android.utils.UtilsMediaPlayer
import com.evsaria.dev.java.libs.debug.Debug
import com.evsaria.dev.java.libs.debug.info
import com.evsaria.dev.java.libs.eventBus.EventBus
import com.evsaria.dev.java.tools.ToolsText
import com.evsaria.dev.java.tools.ToolsThreads
import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.app.ControllerApp
import ru.brinetia.intercom.controllers.app.ControllerAppSettings
import ru.brinetia.intercom.controllers.bell_schedule.ControllerBellSchedule
import ru.brinetia.intercom.controllers.devices.ControllerDevices
import ru.brinetia.intercom.controllers.notifications.ControllerNotifications
import ru.brinetia.intercom.controllers.sip.ControllerSip
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.models.events.EventCallBellChanged
import ru.brinetia.intercom.support.ToolsMac

object ControllerCall {

    /**
     * Milliseconds that onCallIp waits for a SIP invite after triggering registration, before it
     * reports the ring as missed.
     */
    val WAIT_FOR_INVITE_TIME = 15 * 1000L

    /**
     * Milliseconds after a call's callKey, which is compared as a timestamp, during which an
     * incoming call of the other kind (SIP versus IP) is dropped.
     */
    val IGNORE_CALL_TIME = 15 * 1000L

    /**
     * The timeout check in onCallIp reads this to learn whether an invite arrived while it was
     * waiting.
     */
    var lastSipCallTime = 0L
        private set

    /**
     * Zero means no bell is sounding; every change is broadcast as EventCallBellChanged.
     */
    var currentBellCallKey = 0L
        private set

    /**
     * Keyed by MAC with separators removed, so differently formatted MACs for the same device
     * share one entry.
     */
    private val doorModes = HashMap<String, DoorMode>()
    /**
     * The order matters, because getCurrentCall returns the first element. Loops iterate over a
     * copy so the list can change while they run.
     */
    private val calls = ArrayList<Call>()

    private var mMediaPlayer: UtilsMediaPlayer? = null

    /**
     * The subscription is kept in a field. A media button press hangs up the current call if it is
     * accepted; otherwise it accepts the first unaccepted call.
     */
    private val eventBus = EventBus.subscribe(EventMediaButtonPress::class) {
        val call = getCurrentCall()

        if (call != null && call.isCallAccepted()) {
            getCurrentCall()?.release()
        } else {
            getCurrentCallNotAccepted()?.accept()
        }
    }


    private fun startCall(call: Call) {
        // The journal entry is written even when the schedule suppresses the call.
        call.writeToJournal()
        if (!ControllerBellSchedule.canShowCallNow()) return
        calls.add(call)
        call.start()
    }

    //
    //  Calls
    //

    fun onCallSip(sipInCall: SipInCall) {
        Debug.info("XCall ControllerCall onCallSip onCallIp sipInCall[$sipInCall]")
        for (call in ArrayList(calls))
            // A repeated invite for a call already in the list is ignored.
            if (call is CallSip && call.sipCall == sipInCall) return

        // This is set before the protection check, so an ignored invite still counts as arrived
        // for the IP wait timer.
        lastSipCallTime = System.currentTimeMillis()
        val call = getCurrentCall()
        // For example, if the current IP call is 10 s old the invite is dropped; at 16 s old it
        // proceeds.
        if (call != null && call is CallIp && call.callKey > System.currentTimeMillis() - IGNORE_CALL_TIME) {
            Debug.info("XCall onCallSip ignore by sip/ip call protection")
            return
        }

        startCall(CallSip(sipInCall))

    }

    fun onCallIp(mac: String, doorStationMode: Int = 1) {

        Debug.info("XCall ControllerCall onCallIp mac[$mac] doorStationMode[$doorStationMode]")
        for (call in ArrayList(calls))
            if (call is CallIp && ToolsMac.isMacEquals(call.device.mac, mac)) {
                Debug.info("XCall ControllerCall onCallIp mac[$mac] ignore bc another call with same mac")
                return
            }

        // The mode is stored before the device check, so it is recorded even when the call is then
        // rejected.
        doorModes[ToolsText.removeMacSeparators(mac)] = DoorMode(doorStationMode)

        ControllerDevices.checkDeviceEnabled(mac) { deviceEnabled, device ->
            val sipEnabled = ControllerSip.isSipEnabled() || ControllerSip.isSipP2PEnabled()

            Debug.info("XCall onCallIp[$mac] deviceEnabled[$deviceEnabled] sipEnabled[$sipEnabled] ")

            // With neither route available the ring is dropped, and a notification is shown only
            // when the device is known.
            if (!deviceEnabled && !sipEnabled) {
                if (device != null) {
                    ControllerNotifications.showUnreachableCall(device.id, device.name)
                }
                return@checkDeviceEnabled
            }

            val call = getCurrentCall()
            if (call != null && call is CallSip && call.callKey > System.currentTimeMillis() - IGNORE_CALL_TIME) {
                Debug.info("XCall onCallIp[$mac] ignore by sip/ip call protection")
                return@checkDeviceEnabled
            }


            if (deviceEnabled) {
                // This assumes device is non-null whenever deviceEnabled is true.
                startCall(CallIp(device!!))
            }

            // SIP fallback: register, then wait for the door to send an invite instead of starting
            // an IP call.
            if (sipEnabled && !deviceEnabled) {
                info("XCall onCallIp[$mac] sipRegistration")
                ControllerSip.initP2PIfNeed()
                ControllerSip.registrateIfNeed()
                // The 5 s margin counts a recent invite as a response. For example, at t=100000
                // the threshold is 95000; an invite at 97000 cancels the missed-call path, while
                // none means a missed call after 15 s.
                val time = System.currentTimeMillis() - 5000
                ToolsThreads.main(WAIT_FOR_INVITE_TIME) {
                    if (lastSipCallTime <= time) {
                        Debug.info("XCall onCallIp[$mac] regSipAndWait timeout")
                        // Registration is torn down only when no call is in progress and the app
                        // was not started by the user.
                        if (!isInCall() && !ControllerApp.isStartByUser()) {
                            if (ControllerSip.isSipEnabled()) ControllerSip.removeRegistration()
                            if (ControllerSip.isSipP2PEnabled()) ControllerSip.removeP2P()
                        }
                        ControllerNotifications.showMissedCall(0, mac)
                    }
                }
            }


        }

    }

    /**
     * Cancellation releases the call and also shows a missed call; the toast is skipped while the
     * disturb timestamp lies in the future.
     */
    fun onCallCancel(sipInCall: SipInCall) {
        val call = getCall(sipInCall)
        call?.release()
        call?.showMissedCall()
        if (ControllerAppSettings.disturb > System.currentTimeMillis()) return
        ToolsToast.show(R.string.app_error_call_stop)
    }

    /**
     * Unlike onCallCancel, this shows no missed-call notice.
     */
    fun onCallFinish(sipInCall: SipInCall) {
        val call = getCall(sipInCall)
        call?.release()
        if (ControllerAppSettings.disturb > System.currentTimeMillis()) return
        ToolsToast.show(R.string.app_error_call_stop)
    }

    //
    //  Getters
    //

    fun getCall(sipInCall: SipInCall): Call? {
        for (call in ArrayList(calls)) if (call is CallSip && call.sipCall == sipInCall) return call
        return null
    }

    fun getCall(callKey: Long): Call? {
        for (call in ArrayList(calls)) if (call.callKey == callKey) return call
        return null
    }

    /**
     * Returns the head of the list, or null when the list is empty.
     */
    fun getCurrentCall(): Call? {
        for (call in ArrayList(calls)) return call//  Берем первый эллемнт
        return null
    }

    fun getCurrentCallNotAccepted(): Call? {
        for (call in ArrayList(calls)) if (!call.isCallAccepted()) return call
        return null
    }

    /**
     * Returns true for an unknown key; if several calls share the key, the last match decides.
     */
    fun isCallNotAccepted(callKey: Long): Boolean {
        var result = true
        for (call in ArrayList(calls)) if (call.callKey == callKey) result = !call.isCallAccepted()
        return result
    }

    //
    //  Other
    //

    fun clearCall(call: Call) {
        Debug.info("XCall ControllerCall clearCall call[$call]")
        calls.remove(call)
    }

    /**
     * True when a different call is already at the head of the list.
     */
    fun isSecondCall(call: Call): Boolean {
        if (calls.isEmpty()) return false
        return getCurrentCall() != null && getCurrentCall() != call
    }

    fun isInCall(): Boolean = calls.isNotEmpty()

    fun releaseOthers(call: Call) {
        Debug.info("XCall ControllerCall releaseOthers call[$call]")
        for (c in ArrayList(calls)) if (c != call) c.release()
    }

    /**
     * Returns 0 when no mode was recorded for this device's MAC.
     */
    fun getDoorMode(device: Device): Int {
        val model = doorModes[ToolsText.removeMacSeparators(device.mac)]
        if (model != null) {
            if (model.time < 90000) return 0
            return model.mode
        }
        return 0
    }


    //
    //  Bell
    //

    private val timeout_value = 60 * 1000L
    /**
     * The countdown is shared by all bell timers and reset on each playBell.
     */
    private var timeout = 60 * 1000L

    fun getMMediaPlayer(): UtilsMediaPlayer? = mMediaPlayer

    fun setMMediaPlayer(mMediaPlayer: UtilsMediaPlayer?) {
        ControllerCall.mMediaPlayer = mMediaPlayer
    }

    fun playBell(callKey: Long) {
        // Ringing the same key again does not restart the ringtone or the timer.
        if (currentBellCallKey == callKey) return
        currentBellCallKey = callKey
        EventBus.post(EventCallBellChanged(currentBellCallKey))
        Debug.info("XCall ControllerCall playBell [$callKey]")
        try {
            mMediaPlayer?.stop()

            // Returning here leaves the key set and starts no vibration timer.
            if (!ControllerBellSchedule.canBellNow()) return

            if (ControllerAppSettings.isBell) {
                mMediaPlayer = UtilsMediaPlayer()
                mMediaPlayer?.setAudioStreamType(AudioManager.STREAM_RING)
                mMediaPlayer?.setLooping(true)
                mMediaPlayer?.play(ControllerAppSettings.ringtonePatch)
            }
            Debug.info("XCall ControllerCall playBell started [$callKey]")
        } catch (ex: Exception) {
            Debug.info("XCall ControllerCall playBell ERROR [$callKey] [$ex]")
            Debug.err(ex)
        }

        timeout = timeout_value
        // Ticks every 1000 ms and subtracts 1000 from 60000, so it vibrates on at most 59 ticks
        // and stops on the 60th.
        ToolsThreads.timerMain(
            1000,
            {
                timeout -= 1000
                var call: Call? = null
                for (c in calls) if (c.callKey == currentBellCallKey) call = c

                if (call != null && callKey == currentBellCallKey && timeout > 0) {
                    Debug.info("XCall ControllerCall vibrate")
                    // Vibration requires the bell setting, and either API 28 or lower or a call
                    // without callNotification.
                    if (ControllerAppSettings.isBell && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P || call!!.callNotification == null)) {
                        ToolsVibration.vibrate()
                    }
                } else {
                    Debug.info("XCall ControllerCall playBell STOPING callKey[$callKey] call[$call] currentBellCallKey[$currentBellCallKey] timeout[$timeout]")
                    // The timer cancels itself first; stopBell then does nothing if a newer key
                    // has replaced this one.
                    it.unsubscribe()
                    stopBell(callKey)
                }
            },
        )
    }

    fun stopBell(callKey: Long) {
        Debug.info("XCall ControllerCall stopBell [$callKey]")
        try {
            // This guard keeps a stale timer from silencing a bell that now belongs to another
            // call.
            if (callKey != currentBellCallKey) return
            currentBellCallKey = 0
            EventBus.post(EventCallBellChanged(currentBellCallKey))

            mMediaPlayer?.stop()
            Debug.info("XCall ControllerCall stopBell STOP [$callKey]")
        } catch (ex: Exception) {
            Debug.err(ex)
        }
    }

    /**
     * time holds the creation moment from currentTimeMillis.
     */
    private class DoorMode(val mode: Int, val time: Long = System.currentTimeMillis())

}
