/*
 * Builds SIP messages from raw text with the NIST StringMsgParser and checks two HeadersUtils
 * rules: where the registration expiry comes from, and whether a response belongs to a request's
 * dialog. The REGISTER request and the ok() responses share the Via branch, From tag, Call-ID and
 * CSeq, so a response differs from the request only in the headers a test adds.
 */
package com.dev.sip.utils

import android.gov.nist.javax.sip.parser.StringMsgParser
import android.javax.sip.message.Message
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HeadersUtilsTest {

    /**
     * Lines are joined with CRLF and closed by an empty line, so the parser gets a complete header
     * block with no body, which matches each message's Content-Length of 0.
     */
    private fun message(vararg lines: String): Message =
            StringMsgParser().parseSIPMessage((lines.joinToString("\r\n") + "\r\n\r\n").toByteArray(), true, false, null)

    private val register = message("REGISTER sip:127.0.0.1 SIP/2.0",
            "Via: SIP/2.0/UDP 127.0.0.1:5062;branch=z9hG4bK-1",
            "From: <sip:100@127.0.0.1>;tag=a1", "To: <sip:100@127.0.0.1>", "Call-ID: c1@127.0.0.1",
            "CSeq: 2 REGISTER", "Contact: <sip:100@127.0.0.1:5062>", "Max-Forwards: 70", "Content-Length: 0")

    /**
     * Extra headers go between CSeq and Content-Length, so Content-Length stays the last header.
     */
    private fun ok(vararg extra: String) = message("SIP/2.0 200 OK",
            "Via: SIP/2.0/UDP 127.0.0.1:5062;branch=z9hG4bK-1",
            "From: <sip:100@127.0.0.1>;tag=a1", "To: <sip:100@127.0.0.1>;tag=b2", "Call-ID: c1@127.0.0.1",
            "CSeq: 2 REGISTER", *extra, "Content-Length: 0")

    @Test
    fun expiresComesFromTheHeaderElseFromOurContact() {
        // An Expires header wins over the contact parameter: 120 is returned, not 60.
        assertEquals(120, HeadersUtils.getExpires(register, ok("Expires: 120", "Contact: <sip:100@127.0.0.1:5062>;expires=60")))
        // Without Expires, the contact whose address matches the request's Contact (port 5062)
        // gives 60, and the 5099 contact's 30 is ignored.
        assertEquals(60, HeadersUtils.getExpires(register, ok("Contact: <sip:100@127.0.0.1:5099>;expires=30, <sip:100@127.0.0.1:5062>;expires=60")))
        // When no contact matches port 5062, the result is -1, the same as with no Expires or
        // Contact at all.
        assertEquals(-1, HeadersUtils.getExpires(register, ok("Contact: <sip:100@127.0.0.1:5099>;expires=30, <sip:100@127.0.0.1:5098>;expires=60")))
        assertEquals(-1, HeadersUtils.getExpires(register, ok()))
    }

    @Test
    fun aResponseBelongsToTheDialogOfItsRequest() {
        assertTrue(HeadersUtils.isFromSameDialog(register, ok()))
        assertEquals(2L, HeadersUtils.getCseqNumber(ok()))
        // This response carries another Call-ID and Via branch than the REGISTER, and it is not
        // taken as the same dialog.
        assertFalse(HeadersUtils.isFromSameDialog(register, message("SIP/2.0 200 OK",
                "Via: SIP/2.0/UDP 127.0.0.1:5062;branch=z9hG4bK-2",
                "From: <sip:100@127.0.0.1>;tag=a1", "To: <sip:100@127.0.0.1>;tag=b2", "Call-ID: c2@127.0.0.1",
                "CSeq: 2 REGISTER", "Content-Length: 0")))
    }
}
