/*
 * Routes SIP stack events to MessagesManager, but only for messages whose CSeq method is MESSAGE;
 * every other request, response or timeout returns early. Incoming MESSAGE requests go to
 * onNewMessage. Responses are dispatched by status code. A transaction timeout is reported as an
 * error against the original request, because no response exists to inspect.
 */
package com.dev.sip.messages.requests

import android.javax.sip.RequestEvent
import android.javax.sip.ResponseEvent
import android.javax.sip.TimeoutEvent
import android.javax.sip.header.CSeqHeader
import android.javax.sip.message.Message
import android.javax.sip.message.Request
import android.javax.sip.message.Response

import com.dev.media.utils.log.Logs
import com.dev.sip.exceptions.InternalServerErrorException
import com.dev.sip.exceptions.TimeoutResponseServerException
import com.dev.sip.logic.requests.RequestManager
import com.dev.sip.messages.MessagesManager

class MessagesRequestManager internal constructor(private val messagesManager: MessagesManager)
    : RequestManager() {

    override fun processRequest(requestEvent: RequestEvent) {
        if (!isNeedToHandleMessage(requestEvent.request))
            return
        Logs.d(this, "[processRequest]: \r\n" + requestEvent.request.toString() + "\r\n ")
        // With only one branch, any other method is logged and then ignored.
        when (requestEvent.request.method) {
            Request.MESSAGE -> messagesManager.onNewMessage(requestEvent)
        }
    }

    override fun processResponse(responseEvent: ResponseEvent) {
        if (!isNeedToHandleMessage(responseEvent.response))
            return
        Logs.d(this, "[processResponse]: \r\n" + responseEvent.response.toString() + "\r\n ")
        // Status codes not listed here are logged and otherwise dropped; for example, 403
        // Forbidden or 486 Busy Here calls nothing on messagesManager.
        when (responseEvent.response.statusCode) {
            Response.OK -> {
                messagesManager.onMessageDelivered(responseEvent)
            }
            Response.ACCEPTED -> {
                messagesManager.onMessageAccepted(responseEvent)
            }
            // Both 401 and 407 lead to the same re-authorization path.
            Response.UNAUTHORIZED,
                    Response.PROXY_AUTHENTICATION_REQUIRED -> {
                messagesManager.onNeedAuthorize(responseEvent)
            }
            // Both 404 and 480 are reported as user not found.
            Response.NOT_FOUND,
                    Response.TEMPORARILY_UNAVAILABLE -> {
                messagesManager.onUserNotFound(responseEvent)
            }
            Response.SERVER_INTERNAL_ERROR -> {
                messagesManager.onError(responseEvent.response, InternalServerErrorException())
            }
        }
    }

    override fun processTimeout(timeoutEvent: TimeoutEvent) {
        // A timeout carries no response, so the CSeq filter is applied to the request the client
        // transaction sent.
        val request = timeoutEvent.clientTransaction.request
        if (!isNeedToHandleMessage(request))
            return
        Logs.e(this, "[processTimeout]: \r\n" + request.toString() + "\r\n ")
        messagesManager.onError(request, TimeoutResponseServerException())
    }

    /**
     * A message with no CSeq header is rejected. A response to an OPTIONS request has CSeq method
     * OPTIONS, so it is also rejected.
     */
    override fun isNeedToHandleMessage(message: Message): Boolean {
        if (message.getHeader(CSeqHeader.NAME) != null) {
            val cSeq = message.getHeader(CSeqHeader.NAME) as CSeqHeader

            return Request.MESSAGE == cSeq.method
        }
        return false
    }
}
