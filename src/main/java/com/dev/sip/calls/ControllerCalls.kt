/*
 * Keeps the process-wide registry of calls, keyed by SIP Call-ID: a list of SipCall dialog-state
 * records plus separate maps of incoming and outgoing call entities, which own audio and video. An
 * INVITE goes through createCall, which reuses an existing record with the same Call-ID. Entities
 * are added by addInCallEntity or addOutCallEntity, and later messages find them by the Call-ID
 * they carry. removeCall drops the record, stops the entity matching its call type, then releases
 * it. Each method that touches the collections is synchronized on this object, so all three change
 * under one lock.
 */
package com.dev.sip.calls

import android.javax.sip.header.HeaderAddress
import android.javax.sip.message.Message
import android.javax.sip.message.Request

import com.dev.media.sdp.SdpParser
import com.dev.media.utils.log.Logs
import com.dev.sip.entities.SipSubscriberEntity
import com.dev.sip.entities.accounts.SipAccountEntity
import com.dev.sip.logic.call.`in`.SipInCall
import com.dev.sip.logic.call.`in`.SipInCallSettings
import com.dev.sip.logic.call.out.SipOutCall
import com.dev.sip.logic.call.out.SipOutCallSettings
import com.dev.sip.utils.HeadersUtils

object ControllerCalls {

    /**
     * A list rather than a map: lookups scan it for the Call-ID, and removal deletes every entry
     * that shares it.
     */
    private val sipCalls: MutableList<SipCall> = mutableListOf()
    /**
     * Keyed by Call-ID; adding a second entity with the same Call-ID replaces the first entry.
     */
    private val sipInCallEntities: MutableMap<String, SipInCall> = hashMapOf()
    private val sipOutCallEntities: MutableMap<String, SipOutCall> = hashMapOf()

    /**
     * The display name comes from To for an outgoing call and from From for an incoming one, while
     * from and to always come from their own headers. For example, "sip:100@host" becomes
     * "100@host", and the phone number is "100".
     */
    private fun getSipSubscriber(
        message: Message,
        remoteSDP: String?,
        outgoingCall: Boolean
    ): SipSubscriberEntity {
        val header: HeaderAddress =
            message.getHeader(if (outgoingCall) "To" else "From") as HeaderAddress
        var name = HeadersUtils.getDisplayName(header)
        // A missing display name becomes empty, so the entity's name is never null.
        if (name == null) name = ""
        var from = (message.getHeader("From") as HeaderAddress)
            .let { HeadersUtils.getAddressUri(it) }
        // Keeps the text after the first "sip:". A "sips:" URI does not contain "sip:" and keeps
        // its scheme.
        if (from.contains("sip:")) {
            from = from.split("sip:".toRegex()).toTypedArray()[1]
        }
        var to = (message.getHeader("To") as HeaderAddress)
            .let { HeadersUtils.getAddressUri(it) }
        if (to.contains("sip:")) {
            to = to.split("sip:".toRegex()).toTypedArray()[1]
        }
        // The remote party's user part, taken from the address before '@'
        var phoneNumber: String = if (outgoingCall) to else from
        if (phoneNumber.contains("@")) {
            phoneNumber = phoneNumber.split("@".toRegex()).toTypedArray()[0]
        }
        val sipSubscriber = SipSubscriberEntity(HeadersUtils.getCallId(message), phoneNumber, from, to)
        sipSubscriber.name = name
        // SDP is parsed only when a body is passed; otherwise sdp is left unset here.
        if (remoteSDP != null) {
            val sdpParser = SdpParser(remoteSDP)
            sipSubscriber.sdp = sdpParser.parse()
        }
        return sipSubscriber
    }

    @JvmOverloads
    fun getSipSubscriber(message: Message, remoteSDP: String? = null): SipSubscriberEntity {
        return getSipSubscriber(message, remoteSDP, false)
    }

    fun getSipSubscriberForOutCall(
        message: Message,
        remoteSDP: String? = null
    ): SipSubscriberEntity {
        return getSipSubscriber(message, remoteSDP, true)
    }

    /**
     * Builds a subscriber from the dialed URI before any SIP message exists. For example, callUri
     * "200@host" gives phone "200", from is the account's uri, and to is callUri as given. No
     * "sip:" stripping is done here.
     */
    fun getSipSubscriberForOutCall(
        callId: String,
        sipAccount: SipAccountEntity,
        callUri: String
    ): SipSubscriberEntity {
        var phoneNumber = callUri
        if (phoneNumber.contains("@".toRegex())) {
            phoneNumber = phoneNumber.split("@".toRegex()).toTypedArray()[0]
        }
        return SipSubscriberEntity(callId, phoneNumber, sipAccount.uri, callUri)
    }

    /**
     * A repeated INVITE with a Call-ID already in the list returns the existing record instead of
     * adding another.
     */
    @Synchronized
    fun createCall(inviteRequest: Request): SipCall? {
        val sipCall = getCall(inviteRequest)
        if (sipCall != null) {
            return sipCall
        }

        // Synchronized like the lookups, so two threads creating the same Call-ID at once cannot
        // both add an entry; the loop then returns the first match.
        val sipCall1 = SipCall(inviteRequest)
        sipCalls.add(sipCall1)
        for (i in sipCalls.indices) {
            if (sipCalls[i].callId == sipCall1.callId) {
                return sipCalls[i]
            }
        }
        return null
    }

    /**
     * A failed lookup passes null on, and the overload below ignores it.
     */
    @Synchronized
    fun removeCall(message: Message) {
        removeCall(getCall(message))
    }

    /**
     * Removes every record with this Call-ID, then the entity matching the call type. A call whose
     * type is still NONE removes no entity.
     */
    @Synchronized
    fun removeCall(sipCall: SipCall?) {
        if (sipCall == null) return
        sipCalls.removeAll { call -> call.callId == sipCall.callId }
        Logs.d(this, "[removeCall] removed call object: $sipCall")
        if (sipCall.callType == SipCall.CallType.INCOMING) {
            removeInCallEntity(sipCall.callId)
        } else if (sipCall.callType == SipCall.CallType.OUTGOING) {
            removeOutCallEntity(sipCall.callId)
        }
        // release() runs last because it resets callType, which the branch above reads.
        sipCall.release()
    }

    @Synchronized
    fun addInCallEntity(
        sipSubscriber: SipSubscriberEntity,
        sipAccount: SipAccountEntity,
        sipInCallSettings: SipInCallSettings
    ): SipInCall {
        // The returned value is the object just stored, read back from the map under the
        // subscriber's Call-ID.
        val sipCall = SipInCall(sipSubscriber, sipAccount, sipInCallSettings)
        sipInCallEntities[sipSubscriber.callId] = sipCall
        Logs.d(this, "[addInCallEntity] sipSubscriber: " + sipSubscriber.from)
        return sipInCallEntities[sipSubscriber.callId]!!
    }

    @Synchronized
    fun addOutCallEntity(
        sipSubscriber: SipSubscriberEntity,
        sipAccount: SipAccountEntity,
        sipOutCallSettings: SipOutCallSettings
    ): SipOutCall {
        val sipCall = SipOutCall(sipSubscriber, sipAccount, sipOutCallSettings)
        sipOutCallEntities[sipSubscriber.callId] = sipCall
        Logs.d(this, "[addOutCallEntity] sipSubscriber: " + sipSubscriber.to)
        return sipOutCallEntities[sipSubscriber.callId]!!
    }

    @Synchronized
    fun removeInCallEntity(message: Message) {
        removeInCallEntity(HeadersUtils.getCallId(message))
    }

    @Synchronized
    fun removeInCallEntity(callId: String) {
        // Removing before stopping means an unknown or already removed Call-ID does nothing, and
        // each stored entity's media is stopped at most once.
        val sipCall = sipInCallEntities.remove(callId)
        if (sipCall == null) return
        sipCall.stopAudio()
        sipCall.stopVideo()
        Logs.d(this, "[removeInCallEntity] sipSubscriber: " + sipCall.sipSubscriber.from)
    }

    @Synchronized
    fun removeOutCallEntity(callId: String) {
        // Same order as the incoming case: an absent Call-ID returns without touching media.
        val sipCall = sipOutCallEntities.remove(callId)
        if (sipCall == null) return
        sipCall.stopAudio()
        sipCall.stopVideo()
        Logs.d(this, "[removeOutCallEntity] sipSubscriber: " + sipCall.sipSubscriber.to)
    }

    @Synchronized
    fun getInCallEntity(message: Message): SipInCall? {
        return getInCallEntity(HeadersUtils.getCallId(message))
    }

    @Synchronized
    fun getInCallEntity(callId: String): SipInCall? {
        return sipInCallEntities[callId]
    }

    @Synchronized
    fun getOutCallEntity(message: Message): SipOutCall? {
        return getOutCallEntity(HeadersUtils.getCallId(message))
    }

    @Synchronized
    fun getOutCallEntity(callId: String): SipOutCall? {
        return sipOutCallEntities[callId]
    }

    @Synchronized
    fun getCall(message: Message): SipCall? {
        // Returns the first record whose Call-ID matches the message's, or null.
        val callId = HeadersUtils.getCallId(message)
        return sipCalls
            .find { sipCall -> sipCall.callId == callId }
    }

    @Synchronized
    fun getCall(sipSubscriber: SipSubscriberEntity): SipCall? {
        return sipCalls
            .find { sipCall -> sipCall.callId == sipSubscriber.callId }
    }

    /**
     * Counts entities, not SipCall records. A record with no entity yet is not counted, and an
     * incoming and an outgoing entity with the same Call-ID count twice.
     */
    @Synchronized
    fun getActiveCallsCount(): Int {
        return sipInCallEntities.size + sipOutCallEntities.size
    }
}
