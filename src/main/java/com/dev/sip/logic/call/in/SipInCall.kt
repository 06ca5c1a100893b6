package com.dev.sip.logic.call.`in`

import com.dev.sip.calls.CallManager
import com.dev.sip.entities.SipSubscriberEntity
import com.dev.sip.entities.accounts.SipAccountEntity
import com.dev.sip.lib.SipLib
import com.dev.sip.logic.call.base.SipCallBase
import com.dev.sip.logic.executor.ThreadExecutor

class SipInCall(sipSubscriber: SipSubscriberEntity,
                sipAccount: SipAccountEntity,
                sipInCallSettings: SipInCallSettings) : SipCallBase(sipSubscriber, sipAccount, sipInCallSettings) {

    /**
     * Sends the 200 OK with the answer SDP; media is started (if early media did not start it
     * already) before onSuccess runs.
     */
    fun accept(onSuccess: () -> Unit, onError: (Exception) -> Unit) {
        // This runs after the library has sent the 200 OK. The media starts before onSuccess, so
        // the caller sees a call with media running.
        SipLib.instance.acceptInvite(this, {
            startAudio()
            startVideo()
            onSuccess()
        }, onError)
    }

    /**
     * False when the remote offer has no SDP or shares no codec with the local one; the call is
     * then answered with 488.
     */
    fun areCodecsCompatible(): Boolean =
        sipSubscriber.sdp?.let { settings.mediaSettings.sdp.areCompatible(it) } ?: false

    fun onCancel() {
        // release finishes before the cancel callback goes to ThreadExecutor, so the callback
        // cannot run ahead of it.
        release()
        ThreadExecutor.run { settings.onCallCancel(this) }
    }

    override fun onFinish() {
        release()
        ThreadExecutor.run { settings.onCallFinish(this) }
    }

    /**
     * The local SDP becomes the answer to the remote offer before the 180/183 is built; with early
     * media the RTP starts here, before accept.
     */
    override fun onPostInitMediaChannels() {
        // When the remote side sent no SDP, the local SDP is left as it is.
        sipSubscriber.sdp?.let { settings.mediaSettings.sdp.modify(it) }

        // Without early media, the RTP waits for accept.
        if (CallManager.canWorkWithEarlyMedia()) {
            startAudio()
            startVideo()
        }
    }

    /**
     * The cast holds because the constructor only takes SipInCallSettings.
     */
    override val settings: SipInCallSettings
        get() = super.settings as SipInCallSettings
}
