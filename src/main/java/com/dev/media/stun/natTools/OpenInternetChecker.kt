/*
 * Builds a STUN binding request carrying a CHANGE-REQUEST attribute with neither flag set, and
 * records its transaction ID.
 */
package com.dev.media.stun.natTools

import com.dev.media.stun.StunPacket
import com.dev.media.stun.requests.ChangeRequest

class OpenInternetChecker: NatChecker() {


    fun createNATDetectRequest(): ByteArray {
        val change = ChangeRequest()
        val stunPacket = StunPacket()
        stunPacket.createBindingRequest()
        stunPacket.addAttribute(change.getBytes())
        // Each call overwrites the previously recorded ID.
        sentTransactionID = stunPacket.generateTransactionID()
        return stunPacket.bytes
    }
}
