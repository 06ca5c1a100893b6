/*
 * Routes SIP stack events that belong to INFO transactions to a DtmfSipInfoManager. Each handler
 * first filters on the method in the CSeq header, because a response's status line carries no
 * method, so traffic of other methods is ignored. INFO requests go to onRequest, 200 responses to
 * onOkResponse and 500 responses to onError with an InternalServerErrorException; other requests
 * and statuses are only logged.
 */
package com.dev.sip.dtmf.sip_info.requests

import android.javax.sip.RequestEvent
import android.javax.sip.ResponseEvent
import android.javax.sip.TimeoutEvent
import android.javax.sip.header.CSeqHeader
import android.javax.sip.message.Message
import android.javax.sip.message.Request
import android.javax.sip.message.Response

import com.dev.media.utils.log.Logs
import com.dev.sip.dtmf.sip_info.DtmfSipInfoManager
import com.dev.sip.exceptions.InternalServerErrorException
import com.dev.sip.logic.requests.RequestManager

class DtmfSipInfoRequestManager(private val dtmfSipInfoManager: DtmfSipInfoManager) : RequestManager() {

    override fun processRequest(requestEvent: RequestEvent) {
        val request = requestEvent.request

        if (!isNeedToHandleMessage(request)) return

        when (request.method) {
            Request.INFO -> dtmfSipInfoManager.onRequest(request)
            else -> Logs.i(this, "ELSE REQUEST: \r\n$request\r\n ")
        }

    }

    override fun processResponse(responseEvent: ResponseEvent) {
        val response = responseEvent.response

        if (!isNeedToHandleMessage(response)) return

        Logs.d(this, "RESPONSE: \r\n$response\r\n ")

        when (response.statusCode) {
            Response.OK -> dtmfSipInfoManager.onOkResponse(response)
            Response.SERVER_INTERNAL_ERROR -> dtmfSipInfoManager.onError(response, InternalServerErrorException())
            else -> Logs.i(this, "ELSE RESPONSE: \r\n$response\r\n ")
        }
    }

    /**
     * Timeouts are only logged and the manager is not notified, so a digit that never gets an
     * answer produces no callback.
     */
    override fun processTimeout(timeoutEvent: TimeoutEvent) {
        val request = timeoutEvent.clientTransaction.request
        if (!isNeedToHandleMessage(request)) return

        Logs.e(this, "TIMEOUT: \r\n $request\r\n ")
    }

    override fun isNeedToHandleMessage(message: Message): Boolean {
        // A message without a CSeq header is rejected before the cast is attempted.
        return (message.getHeader(CSeqHeader.NAME) != null
                && (message.getHeader(CSeqHeader.NAME) as CSeqHeader).method == Request.INFO)
    }

}
