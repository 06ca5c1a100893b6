/*
 * Drives the screen for an incoming SIP call, first showing the bell and later the call controls,
 * with a connection splash shown while media is not yet running. Helper objects for bell, buttons,
 * preview, snapshot, player, audio and video capture are built once per screen and all receive
 * this root. The base class calls the hooks; acceptance moves the screen forward, and release
 * tears everything down.
 */
package ru.brinetia.intercom.ui.call.sip

import android.view.KeyEvent
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import com.evsaria.dev.android.tools.ToolsView
import com.evsaria.dev.java.libs.debug.info
import com.evsaria.dev.java.tools.ToolsThreads
import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.call.CallSip
import ru.brinetia.intercom.ui._root.player.video_control_view.LogicVideoCaptureSip
import ru.brinetia.intercom.ui.call.ActivityCall
import ru.brinetia.intercom.ui.call.LogicBell
import ru.brinetia.intercom.ui.call.LogicPreview
import ru.brinetia.intercom.ui.call.RootLogicCall

class RootLogicCallSip(
        vScreenRoot: ViewGroup,
        val sipCall: CallSip
) : RootLogicCall(vScreenRoot, sipCall) {

    /**
     * Set once by onCallAccepted and never cleared; it also gates key handling.
     */
    var accepted = false
    val logicBell = LogicBell(this)
    var logicButtons = LogicButtons(this)
    val logicPreview = LogicPreview(this)
    val logicSnapshot = LogicSnapshot(this)
    val logicPlayer = LogicPlayer(this)
    val logicAudio = LogicAudio(this)
    val logicVideoCapture = LogicVideoCaptureSip(vScreenRoot)

    val vBell: View = vScreenRoot.findViewById(R.id.vContainerBell)
    val vCall: View = vScreenRoot.findViewById(R.id.controls_container)
    val vConnectionSplash: View = vScreenRoot.findViewById(R.id.vConnectionSplash)

    /**
     * The controls and splash stay hidden until the call is accepted, so only the bell is shown at
     * first.
     */
    init {
        vCall.visibility = GONE
        vConnectionSplash.visibility = GONE
    }

    override fun onGuiAccept() {
        call.accept()
        logicButtons.updateLayout()
    }

    /**
     * Casts the view context to ActivityCall, so this screen must be hosted by that activity.
     */
    override fun onGuiCancel() {
        call.release()
        (vScreenRoot.context as ActivityCall).finish()
    }

    override fun startMedia() {
        info("XCall LogicCallSip startEarlyMedia")
        logicPlayer.start()
    }

    override fun onCallAccepted(animation: Boolean) {
        // Repeat calls return here, so the bell is released once and the views are not animated
        // again.
        if (accepted) return
        accepted = true
        info("XCall LogicCallSip Call[${call.callKey}] onCallAccepted")

        if (animation) {
            // The bell is released only after its fade-out ends, while the controls fade in.
            ToolsView.toAlpha(vBell) { logicBell.release() }
            ToolsView.fromAlpha(vCall)
        } else {
            logicBell.release()
            vBell.visibility = GONE
            vCall.visibility = VISIBLE
        }
        // If SIP media has not started, the splash fades in on the main thread and stays until
        // onCallStarted hides it.
        if (!sipCall.isCallSipStarted()) {
            ToolsThreads.main(true) { ToolsView.fromAlpha(vConnectionSplash) }
        } else {
            info("XCall LogicCallSip onCallAccepted (start player)")
            // Playback starts only when a local video SDP exists; audio-only calls skip the
            // player.
            if (sipCall.localSDPVideo != null) {
                logicPlayer.start()
            }
        }
    }

    override fun onCallStarted() {
        info("XCall LogicCallSip onCallStarted")
        logicAudio.start()
        if (sipCall.localSDPVideo != null) {
            logicPlayer.start()
        }
        vConnectionSplash.visibility = GONE
    }

    /**
     * Before acceptance this returns false, so key events are not consumed here.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return accepted && logicAudio.onKeyUp(keyCode, event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return accepted && logicAudio.onKeyDown(keyCode, event)
    }

    /**
     * Helpers are stopped before the call itself is released.
     */
    override fun release() {
        logicBell.release()
        logicPlayer.release()
        logicAudio.release()
        logicVideoCapture.stop()
        logicSnapshot.stop()
        call.release()
    }
}
