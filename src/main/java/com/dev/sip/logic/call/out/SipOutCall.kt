/*
 * Drives an outgoing call through its signaling events: it takes the remote SDP from each
 * response, starts media and reports each state to the settings callbacks, always through
 * ThreadExecutor. Session progress starts audio and video early only when early media is allowed.
 * Answer starts each medium only if its flag says it has not started yet. Reject and finish
 * release the call before they report.
 */
package com.dev.sip.logic.call.out

import com.dev.sip.calls.CallManager
import com.dev.sip.entities.SipSubscriberEntity
import com.dev.sip.entities.accounts.SipAccountEntity
import com.dev.sip.logic.call.base.SipCallBase
import com.dev.sip.logic.executor.ThreadExecutor

class SipOutCall(sipSubscriber: SipSubscriberEntity,
                 sipAccount: SipAccountEntity,
                 sipOutCallSettings: SipOutCallSettings) : SipCallBase(sipSubscriber, sipAccount, sipOutCallSettings) {

    fun onInit(){
        ThreadExecutor.run { settings.onCallChange(this, State.INIT) }
    }

    fun onRinging(){
        ThreadExecutor.run { settings.onCallChange(this, State.RINGING) }
    }

    fun onSessionProgress(sipSubscriber: SipSubscriberEntity){
        // Only the SDP is copied from the response's subscriber, so the other fields of this
        // call's subscriber stay as they are.
        this.sipSubscriber.sdp = sipSubscriber.sdp

        if(CallManager.canWorkWithEarlyMedia()){
            startAudio()
            startVideo()
        }
    }

    fun onAnswer(sipSubscriber: SipSubscriberEntity){
        this.sipSubscriber.sdp = sipSubscriber.sdp

        if(!audioStarted){
            startAudio()
        }

        if(!videoStarted){
            startVideo()
        }

        ThreadExecutor.run { settings.onCallChange(this, State.ANSWER) }
    }

    fun onReject(){
        release()
        ThreadExecutor.run { settings.onCallChange(this, State.REJECT) }
    }

    override fun onFinish() {
        release()
        ThreadExecutor.run { settings.onCallChange(this, State.FINISH) }
    }

    fun onMakeInviteError(e: Exception){
        ThreadExecutor.run { settings.onMakeCallError(this, e) }
    }

    /**
     * The cast holds because the base class was built with the SipOutCallSettings passed to this
     * class's constructor.
     */
    override val settings: SipOutCallSettings
        get() = super.settings as SipOutCallSettings

    enum class State{ INIT, RINGING, ANSWER, REJECT, FINISH }
}
