/*
 * Picks the first screen from the launch intent and ties SIP start and finish to the activity
 * lifecycle. A known call with a device opens the video screen for that call over the lock screen.
 * An online device id opens the video screen without a call key. Otherwise the splash screen
 * shows.
 */
package ru.brinetia.intercom.app

import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.view.WindowManager
import com.evsaria.dev.android.libs.screens.activity.SActivity
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import ru.brinetia.intercom.controllers.app.ControllerApp
import ru.brinetia.intercom.controllers.call.ControllerCall
import ru.brinetia.intercom.controllers.sip.ControllerSip
import ru.brinetia.intercom.ui.splash.ScreenSplash
import ru.brinetia.intercom.ui.video.ScreenVideo

class AppActivity : SActivity() {


    override fun toMainScreen() {

        val callId = intent?.extras?.getLong(CALL_KEY, -1) ?: -1

        val call = ControllerCall.getCall(callId)
        // A missing or unknown call id gives no call, and a call without a device gives 0; both
        // fall through to the other branches.
        val deviceId = call?.device?.id ?: 0

        val forceCall = intent?.extras?.getBoolean(START_VOICE, false) ?: false
        val onlineDeviceId = intent?.extras?.getInt(ONLINE_DEVICE_ID, -1) ?: -1

        if (call != null && deviceId > 0) {
            intent?.extras?.putLong(CALL_KEY, -1)
            isStartedForCall = true
            // These flags wake the display, keep it on and show the call screen over the keyguard.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
            Navigator.to(ScreenVideo(deviceId, call.callKey, forceCall))
        } else if (onlineDeviceId != -1) {
            Navigator.to(ScreenVideo(onlineDeviceId, 0L, false))
        } else {
            ScreenSplash.show()
        }

    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        val onlineDeviceId = intent?.extras?.getInt(ONLINE_DEVICE_ID, -1) ?: -1

        if (onlineDeviceId != -1) {
            Navigator.to(ScreenVideo(onlineDeviceId, 0L, false))
        }

        // Uses started, inherited from SActivity, so a launcher intent shows the splash only once.
        // An intent with an online device id navigates to video first.
        if (intent != null && intent.hasCategory(Intent.CATEGORY_LAUNCHER) && !started) {
            started = true
            ScreenSplash.show()
        }

    }

    override fun onPause() {
        ControllerApp.setCloseTime()
        if (!(getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive) {
            // Cleared only when the pause happens while the screen is not interactive.
            toRecentsAfterStart = false
        }
        super.onPause()
    }

    override fun onStart() {
        super.onStart()
        ControllerSip.onAppStart()
    }

    override fun onStop() {
        super.onStop()
        // Skipped during a call, so the SIP side keeps running while the activity is hidden.
        // onDestroy finishes SIP whether or not a call is active.
        if (!ControllerCall.isInCall())
            ControllerSip.onAppFinish()
    }

    override fun onDestroy() {
        super.onDestroy()
        ControllerSip.onAppFinish()
    }

    companion object {
        /**
         * These flags live in the companion object, so every instance of the activity shares them.
         */
        var isStartedForCall = false
        var toRecentsAfterStart = false
        val CALL_KEY = "CALL_KEY"
        val START_VOICE = "START_VOICE"
        val ONLINE_DEVICE_ID = "ONLINE_DEVICE_ID"
    }

}
