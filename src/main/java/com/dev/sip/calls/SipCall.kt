/*
 * Holds the SIP state of one call: the INVITE that started it, the call type and state, the dialog
 * tags, the ringing response and the server or client transaction. Fields are public to read but
 * written only through setters that return this, so calls can be chained. ControllerCalls finds
 * these records by callId and calls release() on removal. release() clears every field except the
 * INVITE and its Call-ID.
 */
package com.dev.sip.calls

import android.javax.sip.ClientTransaction
import android.javax.sip.Dialog
import android.javax.sip.ServerTransaction
import android.javax.sip.message.Request
import android.javax.sip.message.Response

import com.dev.media.utils.log.Logs
import com.dev.sip.utils.HeadersUtils

import kotlin.Pair

class SipCall(inviteRequest: Request) {

    enum class CallType {
        NONE, INCOMING, OUTGOING
    }

    enum class CallState {
        NONE, RINGING, OK
    }

    /**
     * The Call-ID is read from the INVITE once, in init, and stored with it, so callId stays the
     * same even after release().
     */
    private val inviteRequestPair: Pair<String, Request>
    var callType = CallType.NONE
        private set
    var callState = CallState.NONE
        private set
    var ringingResponse: Response? = null
        private set
    var toTag: String? = null
        private set
    var fromTag: String? = null
        private set
    var serverTransaction: ServerTransaction? = null
        private set
    var clientTransaction: ClientTransaction? = null
        private set

    /**
     * Dialogs are not stored. Each read takes them from the current transaction, so they become
     * null once release() clears it.
     */
    val serverDialog: Dialog?
        get() = serverTransaction?.dialog

    val clientDialog: Dialog?
        get() = clientTransaction?.dialog

    val callId: String
        get() = inviteRequestPair.first

    fun getInviteRequest(): Request {
        return inviteRequestPair.second
    }

    init {
        inviteRequestPair = Pair(HeadersUtils.getCallId(inviteRequest), inviteRequest)
    }

    fun release() {
        setCallType(CallType.NONE)
        setCallState(CallState.NONE)
        ringingResponse = null
        fromTag = null
        toTag = null
        clientTransaction = null
        serverTransaction = null
    }

    fun setServerTransaction(serverTransaction: ServerTransaction): SipCall {
        this.serverTransaction = serverTransaction
        return this
    }

    fun setClientTransaction(clientTransaction: ClientTransaction): SipCall {
        this.clientTransaction = clientTransaction
        return this
    }

    fun setCallType(callType: CallType): SipCall {
        this.callType = callType
        return this
    }

    fun setCallState(callState: CallState): SipCall {
        this.callState = callState
        return this
    }

    /**
     * toTag can be set back to null here, while fromTag can only be cleared by release().
     */
    fun setToTag(toTag: String?): SipCall {
        this.toTag = toTag
        return this
    }

    fun setFromTag(fromTag: String): SipCall {
        this.fromTag = fromTag
        return this
    }

    fun setRingingResponse(ringingResponse: Response): SipCall {
        // Only a response with this call's Call-ID is kept. A mismatch logs a warning, leaves the
        // previous ringingResponse in place and still returns this.
        if (callId == HeadersUtils.getCallId(ringingResponse)) {
            this.ringingResponse = ringingResponse
        } else {
            Logs.w(this, "[setRingingResponse]: callId of sipCall and ringingResponse are not equals")
        }
        return this
    }

    override fun toString(): String {
        return String.format(
            "SipCall: callType: %s; callState: %s; callId: %s; toTag: %s; fromTag: %s",
            callType, callState, inviteRequestPair.first, toTag, fromTag
        )
    }
}
