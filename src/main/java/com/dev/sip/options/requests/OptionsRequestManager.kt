/*
 * Routes SIP stack events to OptionsManager, but only those belonging to OPTIONS transactions.
 * Incoming OPTIONS requests go straight to onOptionsRequest. Responses and timeouts are first
 * filtered by the CSeq method. After that, 200 goes to onOkResponse and 401/407 to
 * onNeedAuthorize, while timeouts are only logged.
 */
package com.dev.sip.options.requests

import android.javax.sip.RequestEvent
import android.javax.sip.ResponseEvent
import android.javax.sip.TimeoutEvent
import android.javax.sip.header.CSeqHeader
import android.javax.sip.message.Message
import android.javax.sip.message.Request
import android.javax.sip.message.Response

import com.dev.media.utils.log.Logs
import com.dev.sip.logic.requests.RequestManager
import com.dev.sip.options.OptionsManager

internal class OptionsRequestManager(private val optionsManager: OptionsManager): RequestManager() {

    override fun processRequest(requestEvent: RequestEvent) {
        val request = requestEvent.request
        // Requests with any other method fall through the when and are ignored.
        when(request.method) {
            Request.OPTIONS -> optionsManager.onOptionsRequest(requestEvent)
        }
    }
    override fun processResponse(responseEvent: ResponseEvent) {
        val response = responseEvent.response
        // The CSeq filter keeps responses to other methods sharing this provider out of the
        // OPTIONS handling.
        if (!isNeedToHandleMessage(response)) return
        Logs.d(this, "RESPONSE: \r\n" + response + "\r\n ")
        when (response.statusCode) {
            Response.OK ->
                optionsManager.onOkResponse(responseEvent)
            // Proxy and server challenges take the same authorization path.
            Response.PROXY_AUTHENTICATION_REQUIRED, Response.UNAUTHORIZED ->
                optionsManager.onNeedAuthorize(responseEvent)
        }
    }

    /**
     * A timed-out OPTIONS is only logged; no retry or callback happens here.
     */
    override fun processTimeout(timeoutEvent: TimeoutEvent) {
        val request = timeoutEvent.clientTransaction.request
        if (!isNeedToHandleMessage(request)) return
        Logs.e(this, "TIMEOUT: \r\n " + request + "\r\n ")
    }

    /**
     * A message without a CSeq header is treated as not ours and yields false.
     */
    override fun isNeedToHandleMessage(message: Message): Boolean {
        if (message.getHeader(CSeqHeader.NAME) != null) {
            val cseqHeader = message.getHeader(CSeqHeader.NAME) as CSeqHeader
            if (cseqHeader.method == Request.OPTIONS) {
                return true
            }
        }
        return false
    }
}
