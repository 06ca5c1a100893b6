/*
 * Wraps an incoming SIP call from a door station as a Call, deriving its Device from the SIP
 * subscriber. Video redirection starts when the call activity starts, while audio setup and
 * acceptance run only in onAccepted, and the activity learns of early media and the started call
 * through callbacks. Accept and audio-timeout errors show a toast, with codec 1 selecting the G726
 * message. releaseNow cancels the SIP call, ends audio and video, and drops SIP registration
 * unless the app was started by the user.
 */
package ru.brinetia.intercom.controllers.call

import com.dev.media.entities.sdp.SdpInEntity
import com.dev.sip.logic.call.`in`.SipInCall
import com.dev.support.media.audio.ControllerAudio
import com.dev.support.media.video.ControllerVideo
import com.evsaria.dev.android.tools.ToolsToast
import com.evsaria.dev.java.libs.debug.err
import com.evsaria.dev.java.libs.debug.info

import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.app.ControllerApp
import ru.brinetia.intercom.controllers.journal.ControllerJournal
import ru.brinetia.intercom.controllers.notifications.ControllerNotifications
import ru.brinetia.intercom.controllers.sip.ControllerSip
import ru.brinetia.intercom.models.Device

class CallSip(
        var sipCall: SipInCall
) : Call() {

    override val device = Device().apply {
        this.deviceType = Device.DeviceType.SIP_DOORSTATION
        this.sipNumber = sipCall.sipSubscriber.number
        this.name = sipCall.sipSubscriber.name
        // ip joins number and name with a colon, so number 101 and name Gate give "101:Gate".
        this.ip = sipCall.sipSubscriber.number + ":" + sipCall.sipSubscriber.name
    }

    // 1 means the G726 fallback codec
    var codec: Int? = null
    var sipCallStartTime = 0L
    var remoteSDP: SdpInEntity? = null
    var localSDPVideo: String? = null

    var countError = 0
    var isCallStarted = false

    fun isCallSipStarted(): Boolean {    //Вернёт true, только если звонок в процессе
        return isCallStarted
    }

    override fun writeToJournal() {
        ControllerJournal.logBellSip(device.sipName)
    }

    override fun isVideoActivityIsShowed() = false

    override fun onStarted() {

    }

    override fun onActivityStarted() {
        initVideo()
    }

    override fun tryShowVideoActivity(ignoreSpeakModeOnAnotherDevice: Boolean, startVoice: Boolean) = false

    private fun initAudio() {
        if (callActivity != null) {
            try {
                ControllerAudio.onCall(sipCall, callActivity!!.window)
            } catch (e: Exception) {
                // An empty audio codec list sets codec to 1 before reporting, so the error toast
                // names G726.
                if (sipCall.audioCodecs.size == 0) {
                    codec = 1
                }
                onErrorAccept(e)
            }
        }
    }

    private fun initVideo() {
        if (callActivity != null) {
            // The remote SDP is stored before redirection starts; the callback keeps the local
            // video SDP and starts early media only if an activity is still attached.
            remoteSDP = sipCall.sipSubscriber.sdp
            ControllerVideo.startRedirectVideo(sipCall) { videoSdpLocal ->
                this.localSDPVideo = videoSdpLocal
                callActivity?.startEarlyMedia()
            }

        }
    }

    override fun onAccepted() {
        // initAudio runs before accept, so an audio error can release the call while accept is
        // still sent afterwards.
        initAudio()
        if (sipCall.audioCodecs.size == 0) {
            codec = 1
        }
        sipCall.accept({
            // isCallStarted becomes true only in the accept success callback, so isCallSipStarted
            // stays false until then.
            isCallStarted = true
            ControllerAudio.onCallAccept(sipCall) { onErrorRecvAudioTimeout() }

            info("XCall CallSip[" + callKey + "] call accepted")
            callActivity?.onCallStarted()
        }, { err -> this.onErrorAccept(err) })
    }

    private fun onErrorAccept(e: Exception) {
        // Only the first error logs, toasts and releases; later ones only raise countError, e.g.
        // an audio failure then an accept failure leaves countError at 2 with one release.
        if (countError < 1) {
            err(e)
            info("XCall Call[" + callKey + "] accept error [" + e + "]")
            if (codec == null || codec != 1) {
                ToolsToast.show(R.string.call_error_accept)
            } else {
                ToolsToast.show(R.string.call_error_G726)
            }
            release()
        }
        countError++
    }

    private fun onErrorRecvAudioTimeout() {
        info("XCall Call[" + callKey + "] error [RecvAudioTimeout]")
        // With codec 1 a receive timeout is only logged; the call is neither toasted nor released.
        if (codec == null || codec != 1) {
            ToolsToast.show(R.string.call_error_accept)
            release()
        }
    }

    override fun releaseNow() {
        // Both cancel callbacks remove registration, so it happens whatever the cancel outcome,
        // while audio and video end right after cancel is issued without waiting for either
        // callback.
        sipCall.cancel({
            info("XCall CallSip[" + callKey + "] canceled")
            removeRegistration()
        }) { err ->
            info("XCall CallSip[" + callKey + "] cancel error [" + err + "]")
            removeRegistration()

        }

        ControllerAudio.onCallEnd(sipCall)
        ControllerVideo.onCallEnd(sipCall)
    }

    private fun removeRegistration() {
        // Each of SIP registration and P2P is removed only if that mode is enabled.
        if (!ControllerApp.isStartByUser()) {
            if (ControllerSip.isSipEnabled()) {
                ControllerSip.removeRegistration()
            }
            if (ControllerSip.isSipP2PEnabled()) {
                ControllerSip.removeP2P()
            }
        }
    }

    override fun showMissedCallNow() {
        ControllerJournal.logSipMissed(device.sipName)
        ControllerNotifications.showMissedCall(0, device.sipName)
    }
}
