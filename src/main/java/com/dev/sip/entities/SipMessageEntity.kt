/*
 * Serializable record of one SIP text message, with a secondary constructor that copies every
 * field of another message under a new call ID.
 */
package com.dev.sip.entities

import java.io.Serializable

class SipMessageEntity(
    val callId: String,
    val from: String,
    val to: String,
    var text: String?,
    val date: Long,
    val isIncoming: Boolean
) : Serializable {

    constructor(
        callId: String,
        sipMessage: SipMessageEntity
    ) : this(
        callId,
        sipMessage.from,
        sipMessage.to,
        sipMessage.text,
        sipMessage.date,
        sipMessage.isIncoming
    )

    override fun toString(): String {
        return String.format(
            "SipMessage: callId: %s from: %s to: %s text: %s isIncoming: %s",
            callId,
            from,
            to,
            text,
            isIncoming
        )
    }

    /**
     * Returns the remote party: the sender for incoming messages and the recipient for outgoing
     * ones.
     */
    fun getUri(): String {
        return if (isIncoming) from else to
    }

}
