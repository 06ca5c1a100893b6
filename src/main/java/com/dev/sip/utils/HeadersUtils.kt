package com.dev.sip.utils

import android.javax.sip.header.CSeqHeader
import android.javax.sip.header.CallIdHeader
import android.javax.sip.header.ContactHeader
import android.javax.sip.header.FromHeader
import android.javax.sip.header.Header
import android.javax.sip.header.HeaderAddress
import android.javax.sip.header.ToHeader
import android.javax.sip.header.ViaHeader
import android.javax.sip.message.Message

/**
 * Stateless helpers that read SIP headers through the javax.sip API; each getter casts the header
 * it asks for, so a message missing that header fails with a cast error rather than returning
 * null.
 */
object HeadersUtils {
    /**
     * return true if the two messages are from the same dialog
     */
    fun isFromSameDialog(message1: Message?, message2: Message?): Boolean {
        // All four checks must agree, so a retransmitted request matches its earlier copy only
        // when branch, CSeq, Call-ID and From tag are all equal; any null message gives false.
        return areBranchesEquals(message1, message2) && isCseqEquals(message1, message2) && isCallIdEquals(message1, message2) && isFromTagsEquals(message1, message2)
    }


    /**
     * return true if the messages branches are the same
     */
    fun areBranchesEquals(message1: Message?, message2: Message?): Boolean {
        if (message1 == null || message2 == null) return false
        // Only the first Via header is read, which is the topmost hop's branch.
        val branch1 = (message1.getHeader(ViaHeader.NAME) as ViaHeader).branch
        val branch2 = (message2.getHeader(ViaHeader.NAME) as ViaHeader).branch
        // A null branch never matches, even when both messages lack one.
        return branch1 != null && branch1 == branch2
    }

    /**
     * return true if the messages CSeqs are the same
     */
    fun isCseqEquals(message1: Message?, message2: Message?): Boolean {
        if (message1 == null || message2 == null) return false
        val cseq1 = message1.getHeader(CSeqHeader.NAME) as CSeqHeader
        val cseq2 = message2.getHeader(CSeqHeader.NAME) as CSeqHeader
        val method1 = cseq1.getMethod()
        val method2 = cseq2.getMethod()
        // Method and sequence number must both match, so an ACK and an INVITE sharing CSeq 1 are
        // not equal.
        return method1 != null && (method1 == method2) && cseq1.getSeqNumber() == cseq2.getSeqNumber()
    }

    /**
     * return true if the messages from have same tag
     */
    fun isFromTagsEquals(message1: Message?, message2: Message?): Boolean {
        if (message1 == null || message2 == null) return false
        val tag1 = getTag(message1.getHeader(FromHeader.NAME))
        val tag2 = getTag(message2.getHeader(FromHeader.NAME))
        // Two messages without a From tag are treated as different, not as equal.
        return tag1 != null && tag1 == tag2
    }

    /**
     * return true if the messages call_id are the same
     */
    fun isCallIdEquals(message1: Message?, message2: Message?): Boolean {
        if (message1 == null || message2 == null) return false
        val id1 = getCallId(message1)
        val id2 = getCallId(message2)
        return id1 != null && id1 == id2
    }

    /**
     * Get the call_id of a message
     *
     * @param message source message from which we will extract the call id
     * @return call_id of the message
     */
    fun getCallId(message: Message): String {
        return (message.getHeader(CallIdHeader.NAME) as CallIdHeader).callId
    }

    /**
     * get the tag
     */
    fun getTag(header: Header): String? {
        // Any header other than To or From yields null, which the callers above treat as a
        // mismatch.
        return when (header) {
            is ToHeader -> {
                return header.tag
            }

            is FromHeader -> {
                return header.tag
            }

            else -> null
        }
    }


    /**
     * get the Display Name obtained in a HeaderAddress.
     */
    fun getDisplayName(header: HeaderAddress): String? {
        return header.address.displayName
    }

    /**
     * get the address uri obtained in a HeaderAddress.
     */
    fun getAddressUri(header: HeaderAddress): String {
        return header.address.uri.toString()
    }

    /**
     * get the address uri obtained in a HeaderAddress without sip: prefix.
     */
    fun getAddressUriWithoutPrefix(header: HeaderAddress): String {
        // Every "sip:" occurrence is removed, not only the leading one; "sips:" is left as is.
        return getAddressUri(header).replace("sip:".toRegex(), "").trim { it <= ' ' }
    }

    /**
     * get the expires value from the response Expires header, or else from the
     * expires parameter of our contact in the response; -1 if none is found.
     */
    fun getExpires(request: Message?, response: Message?): Int {
        if (request == null || response == null) return -1
        // A numeric Expires header wins; only its absence or a value of -1 falls through to the
        // Contact parameters.
        val expire = response.getExpires()?.getExpires() ?: -1
        if (expire != -1) return expire
        val contact = request.getHeader(ContactHeader.NAME) as ContactHeader

        // parse the raw response to find the first Contact line
        val responseAsStringTab = response.toString().split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        var contactLine: String? = null
        for (line in responseAsStringTab) {
            // Only a line with this exact prefix and casing matches; a compact "m:" form or a
            // later Contact line is not seen.
            if (line.startsWith("Contact:")) {
                contactLine = line

                // delete \r at the end
                if (contactLine[contactLine.length - 1] == '\r') contactLine = contactLine.substring(0, contactLine.length - 1)
                break
            }
        }
        if (contactLine == null) return -1
        // Keeps the text after "Contact: ", so with no space after the colon the index 1 access
        // throws.
        contactLine = contactLine.split("Contact: ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]

        // we search our address in response contacts
        var contacts: Array<String>? = contactLine.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // With several contacts, the one containing our request's Contact address is chosen; if
        // none does, the result is -1.
        if (contacts!!.size > 1) {
            contactLine = null
            for (c in contacts) {
                if (c.contains(contact.address.toString())) {
                    contactLine = c
                    break
                }
            }
        } else {
            contactLine = contacts[0]
        }

        // we search the expires field
        contacts = contactLine?.split(";".toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray()
        if (contacts == null || contacts.isEmpty()) return -1
        for (val_exp in contacts) {
            if (val_exp.startsWith("expires=")) {
                try {
                    // For "expires=3600" this yields 3600; a non-numeric value is logged and gives
                    // -1.
                    return val_exp.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1].toInt()
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
                return -1
            }
        }
        return -1
    }


    fun getSdp(message: Message): String? {
        val rawContent = message.getRawContent()
        // The body is decoded as UTF-8 without checking its content type.
        return if (rawContent == null) null else String(rawContent, Charsets.UTF_8)
    }

    fun getCseqNumber(message: Message): Long {
        return (message.getHeader(CSeqHeader.NAME) as CSeqHeader).getSeqNumber()
    }
}
