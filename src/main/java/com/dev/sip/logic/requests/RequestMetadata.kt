/*
 * Keeps per-URI SIP request state: one Call-ID and one From tag reused for authentication
 * requests, and four CSeq counters for authentication, calls, messages and options. Each counter
 * starts at its own base. The update methods reset the call, message or options counter whenever
 * its sender or target pair changes.
 */
package com.dev.sip.logic.requests

import android.gov.nist.javax.sip.Utils
import android.javax.sip.SipProvider
import android.javax.sip.address.SipURI
import android.javax.sip.header.CallIdHeader

class RequestMetadata(val uri: String, var sipProvider: SipProvider) {
    /**
     * Created once from the provider given at construction, so reassigning sipProvider later
     * leaves it unchanged.
     */
    private val authCallIdHeader: CallIdHeader = sipProvider.newCallId
    private val authFromTag: String = Utils.getInstance().generateTag()
    private var authCseq = 1000L
    private var callCseq = 5000L
    private var callFromUri: String? = null
    private var callToUri: String? = null
    private var messCseq = 9000L
    private var messFromUri: String? = null
    private var messToUri: String? = null
    private var optsCseq = 12000L
    private var optsFromUri: String? = null
    private var optsToUri: String? = null

    fun getAuthCallIdHeader() = authCallIdHeader
    fun getAuthFromTag() = authFromTag
    /**
     * Post-increment: returns the current value, then advances it, so the first call yields 1000
     * and the next yields 1001.
     */
    fun incrementAuthCseq() = authCseq++
    fun incrementCallCseq() = callCseq++
    fun incrementMessCseq() = messCseq++
    fun incrementOptsCseq() = optsCseq++

    fun updateCallCseqIfNeed(fromUri: String, toUri: SipURI) {
        // Drops the scheme prefix, such as "sip:" or "sips:".
        val toClear = toUri.toString().substringAfter(":")
        // Unset (null) stored values also count as a change. For example, sip:bob@host is stored
        // as bob@host; a new target restarts numbering, so the next incrementCallCseq returns
        // 5000.
        if (callFromUri != fromUri || callToUri != toClear) {
            callFromUri = fromUri
            callToUri = toClear
            callCseq = 5000L
        }
    }

    fun updateMessCseqIfNeed(fromUri: String, toUri: SipURI) {
        val toClear = toUri.toString().substringAfter(":")
        if (messFromUri != fromUri || messToUri != toClear) {
            messFromUri = fromUri
            messToUri = toClear
            messCseq = 9000L
        }
    }

    fun updateOptsCseqIfNeed(fromUri: String, toUri: SipURI) {
        val toClear = toUri.toString().substringAfter(":")
        if (optsFromUri != fromUri || optsToUri != toClear) {
            optsFromUri = fromUri
            optsToUri = toClear
            optsCseq = 12000L
        }
    }
}
