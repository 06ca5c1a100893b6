/*
 * Keeps process-wide lists of SIP message entities and of the incoming request events they came
 * from, both matched through the Call-ID header. Incoming messages are built from a request event
 * and stored together with that event, while outgoing entities are only built here and must be
 * added separately before lookups can find them. Later lookups and removals pair any SIP message
 * with its entity and request through the Call-ID. The lookup and removal methods are synchronized
 * on the object, while createInMessage and addMessage are not.
 */
package com.dev.sip.messages

import android.javax.sip.RequestEvent
import android.javax.sip.header.FromHeader
import android.javax.sip.header.ToHeader
import android.javax.sip.message.Message

import com.dev.media.utils.log.Logs
import com.dev.sip.entities.SipMessageEntity
import com.dev.sip.entities.accounts.SipAccountEntity
import com.dev.sip.utils.HeadersUtils

import kotlin.text.Charsets

internal object ControllerMessages {

    private val sipMessages = mutableListOf<SipMessageEntity>()
    private val requests = mutableListOf<RequestEvent>()

    /**
     * Builds an outgoing entity stamped with the current time, but stores nothing, so getMessage
     * cannot find it until an entity with this Call-ID is added.
     */
    fun createOutMessage(
        callId: String,
        sipAccount: SipAccountEntity,
        toUri: String,
        text: String
    ) = SipMessageEntity(
        callId = callId,
        from = sipAccount.uri,
        to = toUri,
        text = text,
        date = System.currentTimeMillis(),
        isIncoming = false
    )

    fun createInMessage(requestEvent: RequestEvent): SipMessageEntity {
        // The event is kept so that getRequest can later find it by Call-ID and the request can be
        // answered.
        requests.add(requestEvent)
        // A request without a body yields null text, and a body is decoded as UTF-8.
        return SipMessageEntity(
            callId = HeadersUtils.getCallId(requestEvent.request),
            from = HeadersUtils.getAddressUriWithoutPrefix(requestEvent.request.getHeader(FromHeader.NAME) as FromHeader),
            to = HeadersUtils.getAddressUriWithoutPrefix(requestEvent.request.getHeader(ToHeader.NAME) as ToHeader),
            text = if (requestEvent.request.rawContent != null) String(requestEvent.request.rawContent, Charsets.UTF_8) else null,
            date = System.currentTimeMillis(),
            isIncoming = true
        ).let {
            sipMessages.add(
                it
            )
            // indexOf matches by equality, so if an equal entry was already stored, that earlier
            // entry is returned instead of the one just appended.
            if (sipMessages.size == 1) sipMessages.first() else sipMessages[sipMessages.indexOf(
                it
            )]
        }
    }

    fun addMessage(sipMessage: SipMessageEntity){
        // Equality decides duplicates, so an equal entry is never stored twice.
        if (!sipMessages.contains(sipMessage)) {
            Logs.d(this, "[addMessage] added object of message: $sipMessage")
            sipMessages.add(sipMessage)
        }
    }

    @Synchronized
    fun removeMessage(sipMessage: SipMessageEntity) {
        // Removes every entry that shares the Call-ID, not only the given instance.
        if(sipMessages.removeAll { it.callId == sipMessage.callId }) {
            Logs.d(this, "[removeMessage] deleted object of message: $sipMessage")
        }
    }

    @Synchronized
    fun getRequest(sipMessage: SipMessageEntity) = requests.find { HeadersUtils.getCallId(it.request) == sipMessage.callId }

    @Synchronized
    fun getMessage(message: Message) = HeadersUtils.getCallId(message).let { callId -> sipMessages.find { it.callId == callId } }

    @Synchronized
    fun removeRequest(sipMessage: SipMessageEntity) {
        if (requests.removeAll { HeadersUtils.getCallId(it.request) == sipMessage.callId }) {
            Logs.d(this, "[removeRequest] deleted object of request for message: $sipMessage")
        }
    }

    @Synchronized
    fun removeMessage(message: Message) = getMessage(message).let {
        if (sipMessages.removeAll { data -> it?.callId == data.callId }) {
            Logs.d(this, "[removeMessage] deleted object of message: $it")
        }
    }
}
