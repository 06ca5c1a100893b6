package com.dev.media.stun.requests

import com.dev.media.utils.BytesUtils

/**
 * The CHANGE-REQUEST attribute is used by the client to request that the
 * server use a different address and/or port when sending the response.  The
 * attribute is 32 bits long, although only two bits (A and B) are used:
 *
 * 0                   1                   2                   3
 * 0 1 2 3 4 5 6 7 8 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * |0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 A B 0|
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *
 * The meaning of the flags is:
 * A: This is the "change IP" flag.  If true, it requests the server
 *     to send the Binding Response with a different IP address than the
 *     one the Binding Request was received on.
 *
 * B: This is the "change port" flag.  If true, it requests the
 *     server to send the Binding Response with a different port than the
 *     one the Binding Request was received on.
 */

class ChangeRequest {
    /**
     * 4-byte attribute header plus the 4-byte flag word. The flags live in the low bits of the
     * last byte.
     */
    private val body: ByteArray = ByteArray(8)
    private var changePort = false

    private var changeIP = false

    init {
        body[0] = 0
        // Type 0x0003 (CHANGE_REQUEST), then the value length 4.
        body[1] = 3
        body[2] = 0
        body[3] = 4
    }

    /**
     * Flags are ORed in and never cleared, so calling setChangeIP(false) after an earlier
     * getBytes() still leaves the bit set. The returned array is the internal buffer itself.
     */
    fun getBytes(): ByteArray {
        if(changeIP) {
            body[7] = (body[7].toInt() or 4).toByte()
        }
        if(changePort) {
            body[7] = (body[7].toInt() or 2).toByte()
        }
        return body
    }

    fun setChangeIP(changeIP: Boolean) {
        this.changeIP = changeIP
    }

    fun setChangePort(changePort: Boolean) {
        this.changePort = changePort
    }

    /**
     * Only the exact flag bytes 0x02, 0x04 and 0x06 are recognised; any other value yields a
     * request with both flags false.
     */
    fun parse(bytes: ByteArray?): ChangeRequest? {
        if (bytes == null || bytes.size < 8) {
            return null
        }

        val flag: Int = BytesUtils.oneByteToInteger(bytes[7])
        val changeRequest = ChangeRequest()
        when (flag) {
            0x06 -> {
                changeRequest.changeIP = true
                changeRequest.changePort = true
            }
            0x02 -> changeRequest.changePort = true
            0x04 -> changeRequest.changeIP = true
        }

        return changeRequest
    }

}
