/*
 * Drives the SIP call's video player and its error screen. start() plays the call's local video
 * SDP into the player. Before playing, it checks the remote SDP for a single MJPEG codec; when
 * local video SDP is missing, it also checks for an audio-only subscriber SDP. Either check can
 * remove the player from the screen and show an error text. The player's play callback starts the
 * preview, snapshot and video-capture logic, while its error callback stops them and calls start()
 * again after a delay. The started flag blocks repeat plays, and only that retry clears it.
 */
package ru.brinetia.intercom.ui.call.sip

import android.view.View
import android.widget.TextView
import com.evsaria.dev.android.tools.ToolsResources
import com.evsaria.dev.java.classes.callbacks.Callback
import com.evsaria.dev.java.classes.items.Item
import com.evsaria.dev.java.libs.debug.Debug
import com.evsaria.dev.java.libs.debug.info
import com.evsaria.dev.java.tools.ToolsThreads
import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.app.ControllerAppSettings
import ru.brinetia.intercom.controllers.archive.ControllerArchive
import ru.brinetia.intercom.ui._root.player.player_view.PlayerViewSip

class LogicPlayer(val logicCallSip: RootLogicCallSip) {

    private val vErrorText: TextView = logicCallSip.vScreenRoot.findViewById(R.id.vErrorText)
    private val vPlayer: PlayerViewSip = logicCallSip.vScreenRoot.findViewById(R.id.player)

    /**
     * Set by updateMjpgAlert; once true, start() returns before calling play.
     */
    private var isMjpg = false
    /**
     * Becomes true once a start attempt gets past the local video SDP check.
     */
    private var started = false

    init {
        vErrorText.visibility = View.GONE
        vPlayer.setOnPlay(object : Callback {
            override fun callback() {
                info("XCall LogicPlayer vPlayer start")
                // When auto snapshot is on, success is ignored and failures are only logged.
                if (ControllerAppSettings.isAutoSnapshot) ControllerArchive.captureSnapshotFromPlayerAndArchive(logicCallSip.call.device, vPlayer.brinetiaMediaPlayer, true, {}) { Debug.err(it) }
                logicCallSip.logicPreview.hide()
                logicCallSip.logicSnapshot.onPlayerStart()
                // Capture is given the current call audio and player again before it is told that
                // playback began.
                logicCallSip.logicVideoCapture.init(logicCallSip.logicAudio.callAudio, vPlayer)
                logicCallSip.logicVideoCapture.onPlayerStart(logicCallSip.call.device)
            }
        })
        vPlayer.setOnError(object : Callback {
            override fun callback() {
                info("XCall LogicPlayer vPlayer ERROR")
                logicCallSip.logicPreview.show()
                logicCallSip.logicSnapshot.stop()
                logicCallSip.logicVideoCapture.stop()
                // Retry playback after a short delay
                ToolsThreads.main(1000) {
                    // The flag must be cleared first, because start() returns early while it is
                    // set.
                    started = false
                    start()
                }
            }
        })
    }

    fun start() {

        // Without local video SDP nothing plays and started stays false, so a later start() can
        // still begin playback.
        if (logicCallSip.sipCall.localSDPVideo == null) {
            info("XCall LogicPlayer localSDPVideo == null")
            updateMjpgAlert()
            updateOnlyAudioAlert()
            return
        }

        // Capture is handed the call's audio on each start: the early-media start comes before
        // the call's audio exists.
        logicCallSip.logicVideoCapture.init(logicCallSip.logicAudio.callAudio, vPlayer)
        if (started) return
        info("XCall LogicPlayer start is called")
        started = true

        updateMjpgAlert()
        // started is already true at this point, so for an MJPEG call every later start() also
        // stops before play.
        if (isMjpg) return

        vPlayer.play(logicCallSip.call.device, logicCallSip.sipCall.localSDPVideo)
    }

    fun updateMjpgAlert() {

        val mpjg = Item(false)
        // Only a remote offer with exactly one video codec counts: a sole codec whose
        // nameAndClockRate contains "JPEG" matches, ignoring case, while JPEG plus H264 does not.
        if (logicCallSip.sipCall.remoteSDP?.videoCodecs?.size == 1) {
            if (logicCallSip.sipCall.remoteSDP!!.videoCodecs[0].nameAndClockRate.contains("jpeg", true)) mpjg.a = true
        }

        // A missing local video SDP leaves the player in place, so a later start can still play
        // into it once the SDP exists.
        isMjpg = mpjg.a
        if (isMjpg) {
            // Nothing in this class adds the player view back once it is removed.
            logicCallSip.vScreenRoot.removeView(vPlayer)
            if (mpjg.a) {
                logicCallSip.logicPreview.showError()
                vErrorText.text = ToolsResources.s(R.string.app_error_mjpg)
                vErrorText.visibility = View.VISIBLE
            }
        }

    }

    fun updateOnlyAudioAlert() {

        // The subscriber SDP must be non-null, since !! throws otherwise; the error shows only
        // when that SDP is audio-only and not video-only.
        if (logicCallSip.sipCall.sipCall.sipSubscriber.sdp!!.isOnlyAudio() && !logicCallSip.sipCall.sipCall.sipSubscriber.sdp!!.isOnlyVideo()) {
            logicCallSip.vScreenRoot.removeView(vPlayer)
            logicCallSip.logicPreview.showError()
            vErrorText.text = ToolsResources.s(R.string.app_error_is_only_audio)
            vErrorText.visibility = View.VISIBLE
        }
    }

    fun release() {
        vPlayer.captureSnapshotAndRelease()
    }

}
