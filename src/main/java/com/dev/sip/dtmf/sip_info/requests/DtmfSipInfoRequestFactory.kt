/*
 * Builds SIP INFO requests that carry DTMF digits in an application/dtmf-relay body, with one
 * client transaction per character of a command, and recognises the OK that completes a command.
 * createInfoRequests stores the CSeq of the final request in shared object state, so
 * processOkResponse matches only the most recently built command, and building a new command
 * replaces that value.
 */
package com.dev.sip.dtmf.sip_info.requests

import android.javax.sip.ClientTransaction
import android.javax.sip.Dialog
import android.javax.sip.RequestEvent
import android.javax.sip.message.Request
import android.javax.sip.message.Response

import com.dev.sip.dtmf.sip_info.DtmfSipInfoManager
import com.dev.sip.logic.requests.BaseRequestFactory
import com.dev.sip.logic.stack.SipStackCore
import com.dev.sip.utils.HeadersUtils
import com.dev.sip.utils.TransactionProvider

import kotlin.text.Charsets

object DtmfSipInfoRequestFactory : BaseRequestFactory() {

    private var lastCommandCseq: Long? = null

    fun createInfoRequest(symbol: Char, dialog: Dialog): ClientTransaction {
        // Each body is two CRLF-separated lines; for the symbol '5' it reads Signal=5, then
        // Duration= followed by the manager's DURATION.
        val content = "Signal=$symbol\r\nDuration=${DtmfSipInfoManager.DURATION}"

        val contentType = SipStackCore.headerFactory.createContentTypeHeader("application", "dtmf-relay")
        val request = dialog.createRequest(Request.INFO)
        request.setContent(content.toByteArray(Charsets.UTF_8), contentType)
        return TransactionProvider.getClientTransaction(request)!!
    }

    fun createInfoRequests(command: String, dialog: Dialog): ArrayList<ClientTransaction> {
        val requests = ArrayList<ClientTransaction>()
        command.forEach { symbol ->
            requests.add(createInfoRequest(symbol, dialog))
        }

        // Remember the CSeq of the last digit so its OK marks the whole command as delivered
        lastCommandCseq = if (requests.isNotEmpty()) {
            HeadersUtils.getCseqNumber(requests[requests.size - 1].request)
        } else null

        return requests
    }

    fun getCommand(request: Request): String {
        return String(request.rawContent, Charsets.UTF_8)
    }

    fun processOkResponse(response: Response): Boolean {
        val cseq = HeadersUtils.getCseqNumber(response)
        // An OK for any earlier digit returns false, and an empty command leaves the CSeq null, so
        // no response matches.
        return lastCommandCseq != null && lastCommandCseq == cseq
    }

    fun create200OkResponse(requestEvent: RequestEvent) {
    }

}
