/*
 * Shows a full-screen call screen over the lock screen for a call looked up by key in
 * ControllerCall, choosing a SIP or IP layout and logic object by the call's type. start() stores
 * a one-shot callback and launches the activity in a new task. onCreate resolves the call, builds
 * the logic and then runs and clears that callback. Call and key events are forwarded to the logic
 * object, and every exit path ends in releaseAndFinish and release, which the closed flag lets run
 * only once.
 */
package ru.brinetia.intercom.ui.call

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.evsaria.dev.android.app.SupAndroid
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.tools.ToolsAndroid
import com.evsaria.dev.android.tools.ToolsIntent
import com.evsaria.dev.java.libs.debug.err
import com.evsaria.dev.java.libs.debug.info
import com.evsaria.dev.java.tools.ToolsThreads
import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.call.Call
import ru.brinetia.intercom.controllers.call.CallIp
import ru.brinetia.intercom.controllers.call.CallSip
import ru.brinetia.intercom.controllers.call.ControllerCall
import ru.brinetia.intercom.ui.call.ip.RootLogicCallIp
import ru.brinetia.intercom.ui.call.sip.RootLogicCallSip
import ru.brinetia.intercom.ui.device_list.ScreenDeviceList
import ru.brinetia.intercom.ui.video.ScreenVideo

open class ActivityCall : AppCompatActivity() {

    // ===========
    // STATIC
    // ===========

    companion object {

        val CALL_KEY = "CALL_KEY"
        val ACTIVITY_IS_VISIBLE = "ACTIVITY_IS_VISIBLE"

        /**
         * Set by start(), run once at the end of a successful onCreate, then cleared.
         */
        var onActivityStart: ((ActivityCall) -> Unit)? = null

        fun start(callKey: Long, onActivityStart: (ActivityCall) -> Unit = {}) {
            ActivityCall.onActivityStart = onActivityStart
            // Reset just before it is passed as the ACTIVITY_IS_VISIBLE extra, so start() always
            // sends false.
            SupAndroid.activityIsVisible = false
            ToolsAndroid.screenOn()
            ToolsIntent.startActivityFlag(SupAndroid.appContext!!, ActivityCall::class.java, Intent.FLAG_ACTIVITY_NEW_TASK, CALL_KEY, callKey, ACTIVITY_IS_VISIBLE, SupAndroid.activityIsVisible)
        }

    }

    // ===========
    // PROPERTY
    // ===========

    var call: Call? = null
    private var logicCall: RootLogicCall? = null
    /**
     * While true, onPause and onStop leave the screen open. It is cleared one second after
     * creation, and only on API 23 and above, so older devices keep the screen through pause and
     * stop.
     */
    private var lockDestroyOnStop = true
    private var closed = false

    // ===========
    // INIT
    // ===========

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fresh instance has call null, so this passes whenever an intent exists. Otherwise the
        // app navigates to the device list and closes.
        if (intent != null
                && (call == null || intent.getLongExtra(CALL_KEY, -1) == call!!.callKey)) {
            ToolsAndroid.requestAudioFocus()
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        or WindowManager.LayoutParams.FLAG_FULLSCREEN)
            if (isFinishing) return
            // A missing extra looks up key -1, and a null result closes the screen at once.
            call = ControllerCall.getCall(intent.getLongExtra(CALL_KEY, -1L))
            if (call == null) {
                releaseAndFinish()
                return
            }

            // Any call that is not a CallSip is cast to CallIp.
            if (call is CallSip) {
                setContentView(R.layout.activity_call_sip)
                logicCall = RootLogicCallSip(findViewById<ViewGroup>(R.id.vScreenRoot), call as CallSip)
            } else {
                setContentView(R.layout.activity_call_ip)
                logicCall = RootLogicCallIp(findViewById<ViewGroup>(R.id.vScreenRoot), call as CallIp)
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) window.navigationBarColor = Color.BLACK

            ToolsThreads.main(1000){ if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) lockDestroyOnStop = false }

            onActivityStart?.invoke(this)
            // Cleared so that an instance created without start() does not run a stale callback.
            ActivityCall.onActivityStart = null
        } else {
            Navigator.set(ScreenDeviceList())
            finish()
        }
    }

    // ===========
    // METHODS
    // ===========

    fun onCallAccepted() {
        if (closed || call == null || logicCall == null) {
            info("XCall Activity Call[${call?.callKey}] CAN'T ACCEPT closed[$closed] call[$call] logicCallSip[$logicCall]")
            return
        }
        info("XCall Activity Call[${call?.callKey}] accept")
        // Passes true to the logic object, and only when the screen is open and both the call and
        // the logic exist.
        logicCall?.onCallAccepted(true)
    }

    fun onCallStarted() {
        if (closed || call == null) {
            return
        }
        logicCall?.onCallStarted()
    }

    fun startEarlyMedia() {
        if (isFinishing) return
        logicCall?.startMedia()
    }

    fun releaseAndFinish() {
        if (isFinishing) return

        release()
        super.finish()
    }

    fun release() {
        // Guards against re-entry: the finish() call below re-enters releaseAndFinish, which sees
        // closed already set and goes straight to super.finish().
        if (closed) return
        closed = true

        info("XCall Activity release Call[${call?.callKey}]")
        ToolsAndroid.releaseAudioFocus()

        logicCall?.release()
        call?.release()

        // The call reference is dropped only if it still matches the key in the launching intent.
        if (call != null && call!!.callKey == intent.getLongExtra(CALL_KEY, -1L)) {
            call = null
        }

        // Any open video screens are closed along with the call.
        Navigator.removeAll(ScreenVideo::class)

        finish()
    }

    // ===========
    // EVENTS
    // ===========

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // A NullPointerException during touch dispatch is logged and the event is reported as
        // unhandled.
        return try { super.dispatchTouchEvent(ev) } catch (e: NullPointerException) { err(e); false }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Because ?: binds tighter than ||, the logic object gets the key first, and super handles
        // it only when the logic returns false or is absent.
        return logicCall?.onKeyUp(keyCode, event) ?: false || super.onKeyUp(keyCode, event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return logicCall?.onKeyDown(keyCode, event) ?: false || super.onKeyDown(keyCode, event)
    }


    /**
     * super.onBackPressed normally calls the overridden finish(), which already releases the call,
     * so the following releaseAndFinish usually returns early.
     */
    override fun onBackPressed() {
        if (isFinishing) return
        super.onBackPressed()
        releaseAndFinish()
    }

    override fun onPause() {
        info("XCall Activity onPause Call[${call?.callKey}]")
        super.onPause()
        if (!lockDestroyOnStop) releaseAndFinish()

    }

    override fun onStop() {
        info("XCall Activity onStop Call[${call?.callKey}]")
        super.onStop()
        if (!lockDestroyOnStop) releaseAndFinish()
    }

    override fun onDestroy() {
        info("XCall Activity onDestroy Call[${call?.callKey}]")
        // Does nothing if the screen was already released through another path.
        release()
        super.onDestroy()
    }

    /**
     * Routes every finish request through release, so the call and audio focus are freed however
     * the screen closes.
     */
    override fun finish() {
        info("XCall Activity finish Call[${call?.callKey}]")
        releaseAndFinish()
    }

}
