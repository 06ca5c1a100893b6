/*
 * Serializable description of a call participant, identified by call ID, number and From/To
 * values, with a display name and SDP that are set after construction.
 */
package com.dev.sip.entities

import com.dev.media.entities.sdp.SdpInEntity

import java.io.Serializable

class SipSubscriberEntity(
    val callId: String,
    val number: String,
    val from: String,
    val to: String
) : Serializable {
    var sdp: SdpInEntity? = null

    var name = ""

    fun getNameOrNumber(): String {
        // A blank or whitespace-only name falls back to the number.
        return if (name.trim().isEmpty()) number else name
    }

    override fun equals(other: Any?): Boolean {
        if (other !is SipSubscriberEntity) return false
        // Compares the name as well as every constructor field but ignores sdp, while equalsNumber
        // matches on call ID and number alone.
        return (callId == other.callId && name == other.name && number == other.number && from == other.from && to == other.to)
    }

    fun equalsNumber(other: Any?): Boolean {
        if (other !is SipSubscriberEntity) return false
        return (callId == other.callId && number == other.number)
    }

    override fun toString(): String {
        return String.format(
            "SipSubscriber: callId: %s; name: %s; number: %s; from: %s; to: %s;",
            callId,
            name,
            number,
            from,
            to
        )
    }
}
