/*
 * Passes SIP events whose CSeq method is REGISTER to an AccountManagerImpl and ignores all other
 * methods. Responses are routed by status code: 200 reports success, 401 and 407 lead to
 * authorization, and 403, 500 and transaction timeouts become errors. A 423 asks for a longer
 * expiry, and any other code is only logged. Incoming requests get no handling.
 */
package com.dev.sip.account.requests

import android.javax.sip.RequestEvent
import android.javax.sip.ResponseEvent
import android.javax.sip.TimeoutEvent
import android.javax.sip.header.CSeqHeader
import android.javax.sip.message.Message
import android.javax.sip.message.Response

import com.dev.media.utils.log.Logs
import com.dev.sip.account.AccountManagerImpl
import com.dev.sip.exceptions.ForbiddenException
import com.dev.sip.exceptions.InternalServerErrorException
import com.dev.sip.exceptions.TimeoutResponseServerException
import com.dev.sip.logic.requests.RequestManager

class AccountRequestManager(private val accountManager: AccountManagerImpl) : RequestManager() {

    /**
     * A message without a CSeq header is not handled; if it has one, it is handled only when the
     * method is REGISTER.
     */
    override fun isNeedToHandleMessage(message: Message): Boolean {
        val cSeqHeader = message.getHeader("CSeq")
        if (cSeqHeader != null) {
            val method = (message.getHeader(
                "CSeq"
            ) as CSeqHeader).method
            if (method == "REGISTER") {
                return true
            }
        }
        return false
    }

    public override fun processRequest(requestEvent: RequestEvent) {
    }

    public override fun processResponse(responseEvent: ResponseEvent) {
        val response = responseEvent.response
        val message = response as Message
        // Responses to other methods return here without any logging.
        if (!this.isNeedToHandleMessage(message)) {
            return
        }

        Logs.d(this, "[processResponse]: \r\n$response\r\n ")
        when (response.statusCode) {
            Response.OK -> {
                accountManager.onOkResponse(response)
            }

            // A 401 from a registrar and a 407 from a proxy both pass the whole event rather than
            // just the response.
            Response.UNAUTHORIZED, Response.PROXY_AUTHENTICATION_REQUIRED -> {
                accountManager.onNeedAuthorize(responseEvent)
            }

            Response.FORBIDDEN -> {
                accountManager.onError(
                    message, ForbiddenException(
                        "Wrong login or password or something else"
                    )
                )
            }

            Response.SERVER_INTERNAL_ERROR -> {
                accountManager.onError(message, InternalServerErrorException())
            }

            Response.INTERVAL_TOO_BRIEF -> {
                //RFC3261 - REGISTER method expire is too short
                accountManager.onIntervalTooBrief_423(responseEvent)
            }

            else -> Logs.i(this, "ELSE RESPONSE: \r\n$response\r\n ")
        }
    }

    /**
     * A timeout has no response, so the REGISTER check runs on the client transaction's original
     * request, and the error is reported against that request.
     */
    public override fun processTimeout(timeoutEvent: TimeoutEvent) {
        val clientTransaction = timeoutEvent.clientTransaction
        val request = clientTransaction.request
        val message = request as Message
        if (!this.isNeedToHandleMessage(message)) {
            return
        }

        Logs.e(this, "[processTimeout]: \r\n$request\r\n ")
        val ex = TimeoutResponseServerException()
        accountManager.onError(message, ex)
    }
}
