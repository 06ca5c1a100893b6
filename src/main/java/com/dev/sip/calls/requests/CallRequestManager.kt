/*
 * Routes SIP events for calls to CallManager. Incoming requests are dispatched by method.
 * Responses and timeouts pass only when their CSeq method is INVITE or CANCEL, and are then
 * dispatched by status code or by request method; 200, 408 and the error codes are split further
 * by that CSeq method. Anything that matches no branch is only logged or dropped.
 */
package com.dev.sip.calls.requests

import android.javax.sip.RequestEvent
import android.javax.sip.ResponseEvent
import android.javax.sip.TimeoutEvent
import android.javax.sip.header.CSeqHeader
import android.javax.sip.message.Message
import android.javax.sip.message.Request
import android.javax.sip.message.Response

import com.dev.media.utils.log.Logs
import com.dev.sip.calls.CallManager
import com.dev.sip.exceptions.InternalServerErrorException
import com.dev.sip.exceptions.NotAcceptableHereException
import com.dev.sip.logic.requests.RequestManager

/**
 * Processing requests related only to Calls hierarchy.
 */
internal class CallRequestManager(private val callManager: CallManager) : RequestManager() {

    /**
     * INVITE, ACK, BYE and CANCEL go to CallManager; any other method matches no branch and is
     * ignored.
     */
    override fun processRequest(requestEvent: RequestEvent) {
        when (requestEvent.getRequest().getMethod()) {
            Request.INVITE -> callManager.onInvite(requestEvent)
            Request.ACK -> callManager.onAck(requestEvent)
            Request.BYE -> callManager.onBye(requestEvent)
            Request.CANCEL -> callManager.onCancel(requestEvent)
        }
    }

    override fun processResponse(responseEvent: ResponseEvent) {

        val message = responseEvent.getResponse()
        // Responses to BYE or any other method stop here, so, for example, a 200 to our own BYE is
        // never passed on.
        if (!isNeedToHandleMessage(message)) {
            return
        }

        Logs.d(this, "RESPONSE: \r\n$message\r\n ")

        when (message.statusCode) {
            // Provisional responses: the 100 passes the whole event, while the 180 and 183 pass
            // only the message.
            Response.TRYING -> callManager.onTrying(responseEvent)
            Response.RINGING -> callManager.onRinging(message)
            Response.SESSION_PROGRESS -> callManager.onSessionProgress(message)
            // A 200 may answer the INVITE (call connected) or the CANCEL (cancel accepted); the
            // CSeq method decides which.
            Response.OK -> {
                when {
                    isMessageForInvite(message) -> callManager.onCallAnswered(responseEvent)
                    isMessageForCancel(message) -> callManager.onCallCanceled(responseEvent)
                }
            }
            // The 301 and 302 redirects are handled like 480, as a subscriber who is unavailable.
            Response.MOVED_PERMANENTLY, Response.MOVED_TEMPORARILY, Response.TEMPORARILY_UNAVAILABLE -> {
                callManager.onSubscriberTempUnavailable(responseEvent)
            }
            // The 401 and 407 challenges both go to the same authorization handler.
            Response.UNAUTHORIZED, Response.PROXY_AUTHENTICATION_REQUIRED -> {
                callManager.onNeedAuthorize(responseEvent)
            }
            Response.FORBIDDEN -> {
                callManager.onForbidden(responseEvent)
            }
            Response.NOT_FOUND, Response.GONE, Response.ADDRESS_INCOMPLETE -> {
                callManager.onSubscriberNotFound(responseEvent)
            }
            // A 408 is split by CSeq method in the same way as a 200.
            Response.REQUEST_TIMEOUT -> {
                when {
                    isMessageForInvite(message) -> callManager.onInviteTimeoutError(responseEvent)
                    isMessageForCancel(message) -> callManager.onCancelTimeoutError(responseEvent)
                }
            }
            Response.DECLINE, Response.BUSY_EVERYWHERE, Response.BUSY_HERE -> {
                callManager.onSubscriberBusy(responseEvent)
            }
            Response.REQUEST_TERMINATED -> callManager.onRequestTerminated(responseEvent)
            // The 488 and 500 responses are wrapped in exceptions and routed through onError.
            Response.NOT_ACCEPTABLE_HERE -> {
                onError(message, responseEvent, NotAcceptableHereException())
            }
            Response.SERVER_INTERNAL_ERROR -> {
                onError(message, responseEvent, InternalServerErrorException())
            }
            else -> {
                // Other codes, such as 503, are only logged.
                Logs.i(this, "ELSE RESPONSE: \r\n$message\r\n ")
            }
        }
    }


    /**
     * A timeout belongs to one of our own client transactions, so the method is read from the
     * request that was sent; only INVITE and CANCEL reach CallManager.
     */
    override fun processTimeout(timeoutEvent: TimeoutEvent) {

        val message = timeoutEvent.getClientTransaction().getRequest()
        if (!isNeedToHandleMessage(message)) {
            return
        }

        Logs.e(this, "TIMEOUT: \r\n " + message + "\r\n ")

        val request = timeoutEvent.getClientTransaction().getRequest()
        when (request.method) {
            Request.INVITE -> callManager.onInviteTimeoutError(timeoutEvent)
            Request.CANCEL -> callManager.onCancelTimeoutError(timeoutEvent)
        }
    }

    /**
     * Callers have already passed isNeedToHandleMessage, so one of the two branches always
     * matches.
     */
    private fun onError(message: Response, responseEvent: ResponseEvent, e: Exception) {
        when {
            isMessageForInvite(message) -> callManager.onInviteError(responseEvent, e)
            isMessageForCancel(message) -> callManager.onCancelError(responseEvent, e)
        }
    }

    override fun isNeedToHandleMessage(message: Message): Boolean {
        return isMessageForInvite(message) || isMessageForCancel(message)
    }

    /**
     * A message without a CSeq header counts as neither INVITE nor CANCEL and is therefore
     * filtered out.
     */
    private fun isMessageForInvite(message: Message): Boolean {
        val cSeqHeader = message.getHeader(CSeqHeader.NAME) as CSeqHeader?
        return cSeqHeader != null && cSeqHeader.method == Request.INVITE
    }

    private fun isMessageForCancel(message: Message): Boolean {
        val cSeqHeader = message.getHeader(CSeqHeader.NAME) as CSeqHeader?
        return cSeqHeader != null && cSeqHeader.method == Request.CANCEL
    }
}
