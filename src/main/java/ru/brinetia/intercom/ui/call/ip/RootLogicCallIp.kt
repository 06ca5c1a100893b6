/*
 * Drives the call screen for an IP intercom call: the bell and preview show first, while the call
 * container and close button stay hidden until the call is accepted. onCallAccepted runs its body
 * at most once per instance, guarded by accepted, and starts the video player only if the call
 * already reports itself accepted; onCallStarted is the other path into startCall. startCall hands
 * the call's device to both the video view and its controls, so they work on the same device. Key
 * events reach the track only after acceptance, and release stops the bell, video, controls, call
 * and track in that order.
 */
package ru.brinetia.intercom.ui.call.ip

import android.graphics.Color
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.evsaria.dev.android.tools.ToolsAndroid
import com.evsaria.dev.android.tools.ToolsResources
import com.evsaria.dev.android.tools.ToolsView
import com.evsaria.dev.java.libs.debug.info
import com.evsaria.dev.java.tools.ToolsThreads

import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.call.CallIp
import ru.brinetia.intercom.ui._root.player.player_view.Track
import ru.brinetia.intercom.ui._root.player.video_control_view.VideoControlView
import ru.brinetia.intercom.ui._root.player.video_view.VideoView
import ru.brinetia.intercom.ui.call.ActivityCall
import ru.brinetia.intercom.ui.call.LogicBell
import ru.brinetia.intercom.ui.call.LogicPreview
import ru.brinetia.intercom.ui.call.RootLogicCall

open class RootLogicCallIp (vScreenRoot: ViewGroup, val callIp: CallIp) : RootLogicCall(vScreenRoot, callIp) {

    val logicBell = LogicBell(this)
    val logicPreview = LogicPreview(this)
    val vBell: View = vScreenRoot.findViewById(R.id.vContainerBell)
    val vCall: View = vScreenRoot.findViewById(R.id.vCallContainer)
    private var track: Track? = Track()

    private val vClose: View = vScreenRoot.findViewById(R.id.vActivityCallClose)

    private val vVideo: VideoView = vScreenRoot.findViewById(R.id.video_view)
    private val vVideoControls: VideoControlView = vScreenRoot.findViewById(R.id.controls_view)

    private val vTitle: TextView = vScreenRoot.findViewById(R.id.vActivityCallTitle)

    var accepted = false

    init {
        vCall.visibility = View.GONE
        vClose.visibility = View.GONE

        vVideoControls.findViewById<View>(R.id.open_main).visibility = View.VISIBLE
        vVideoControls.findViewById<View>(R.id.vSpeak).visibility = View.VISIBLE

        vClose.setOnClickListener { release() }

        logicPreview.show()

        // A change of the call container's bounds re-requests its layout on the main thread and
        // recolours the title for the current orientation (on every pass, the re-request never ends).
        vCall.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, or, ob -> if (l != ol || t != ot || r != or || b != ob) updateLayout() }
    }

    private fun updateLayout() {
        ToolsThreads.main(true) { vCall.requestLayout() }
        if (ToolsAndroid.isScreenPortrait())
            vTitle.setBackgroundColor(Color.TRANSPARENT)
        else
            vTitle.setBackgroundColor(ToolsResources.getColor(R.color.style_primary_with_alpha))
    }

    override fun onGuiAccept() {
        call.accept()
    }

    /**
     * Releases the call, then finishes the hosting activity; the root view's context is cast to
     * ActivityCall, so this screen must sit inside that activity.
     */
    override fun onGuiCancel() {
        call.release()
        (vScreenRoot.context as ActivityCall).finish()
    }

    override fun onCallAccepted(animation: Boolean) {
        // Repeated accept notifications return here, so the bell is released and the views are
        // swapped only once.
        if (accepted) return
        accepted = true

        info("XCall LogicCallSip Call[" + call.callKey + "] onCallAccepted")

        // With animation, the bell fades out and is released once the fade ends while call and
        // close fade in; without it, the same end state is set at once.
        if (animation) {
            ToolsView.toAlpha(vBell) { this.logicBell.release() }
            ToolsView.fromAlpha(vCall)
            ToolsView.fromAlpha(vClose)
        } else {
            logicBell.release()
            vBell.visibility = View.GONE
            vCall.visibility = View.VISIBLE
            vClose.visibility = View.VISIBLE
        }

        // If the call does not yet report itself accepted, the player is not started here and
        // waits for onCallStarted.
        if (call.isCallAccepted()) {
            info("XCall LogicCallSip onCallAccepted (start player)")
            startCall()
        }

    }

    /**
     * Hides the preview, plays the call's device in the video view, then initialises the controls
     * with that same view before starting voice.
     */
    private fun startCall() {
        logicPreview.hide()

        vVideo.play(call.device)
        vVideoControls.init(call.device, vVideo)

        vTitle.text = call.device.name

        vVideoControls.startVoice()
    }

    override fun onCallStarted() {
        info("XCall LogicCallSip onCallStarted")
        startCall()
    }

    /**
     * Key-ups go to the track only once accepted is set; before that, or when the track does not
     * consume the key, false leaves it to the caller.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (accepted) {
            if (track!!.onKeyUp(keyCode, event)) {
                return true
            }
        }
        return false
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (accepted) {
            if (track!!.onKeyDown(keyCode, event)) {
                return true
            }
        }
        return false
    }

    override fun release() {
        logicBell.release()
        vVideo.stop()
        vVideoControls.stop()
        call.release()

        track!!.stop()
    }

}
