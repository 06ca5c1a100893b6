/*
 * Sends outgoing SIP MESSAGE texts, answers incoming ones with 200 OK, and routes each response
 * back to the callback given for its send. Entities and request events live in ControllerMessages
 * and callbacks live in sendCallbacks, all keyed by Call-ID, so each handler starts by resolving
 * the Call-ID of the SIP message it receives. Delivery and error responses take the callback out
 * as they report. Accepted and authorization responses leave it in place for the outcome that
 * follows. On failure, releaseMessage drops the callback, request and entity stored for that
 * Call-ID.
 */
package com.dev.sip.messages

import android.javax.sip.ClientTransaction
import android.javax.sip.RequestEvent
import android.javax.sip.ResponseEvent
import android.javax.sip.message.Message
import android.javax.sip.message.Request
import android.javax.sip.message.Response

import com.dev.media.utils.log.Logs
import com.dev.sip.entities.SipMessageEntity
import com.dev.sip.entities.accounts.SipAccountEntity
import com.dev.sip.exceptions.SubscriberForMessageFoundException
import com.dev.sip.lib.SipLib
import com.dev.sip.logic.requests.Authorizable
import com.dev.sip.logic.stack.ControllerSipStacks
import com.dev.sip.messages.requests.MessagesRequestFactory
import com.dev.sip.utils.HeadersUtils
import com.dev.sip.utils.TransactionProvider
import java.util.concurrent.ConcurrentHashMap

/**
 * Incoming messages and failed confirmations are reported to messageListener, while outcomes of
 * sends go to the per-send callback.
 */
internal class MessagesManager(private val messageListener: SipLib.MessageListener) :
    Authorizable() {

    /**
     * Callback of each sendMessage, by the Call-ID of its request.
     */
    private val sendCallbacks = ConcurrentHashMap<String, SipLib.SendMessageCallback>()

    /**
     * Final outcomes pass remove = true so the callback leaves the map as it fires, and interim
     * outcomes keep it for the response that follows.
     */
    private fun callbackFor(message: Message, remove: Boolean): SipLib.SendMessageCallback? {
        val callId = HeadersUtils.getCallId(message)
        return if (remove) sendCallbacks.remove(callId) else sendCallbacks[callId]
    }

    fun sendMessage(
        sipAccount: SipAccountEntity,
        toUri: String,
        text: String,
        callback: SipLib.SendMessageCallback
    ) {
        // Declared outside the try so the catch can tell whether a transaction was created and can
        // clean up by its Call-ID.
        var clientTransaction: ClientTransaction? = null
        // The Call-ID here is the negated current time, so 1234 ms gives "-1234". This entity
        // reaches onError only when no transaction gets created, because otherwise it is replaced
        // below by the entry stored under the request's Call-ID.
        var sipMessage = ControllerMessages.createOutMessage(
            (System.currentTimeMillis() * -1).toString(),
            sipAccount,
            toUri,
            text
        )

        ControllerSipStacks.getStack(sipAccount)?.let { stack ->
            try {
                clientTransaction = MessagesRequestFactory.createMessageRequest(stack, sipMessage)
                // The !! makes a missing entry for the request's Call-ID throw into the catch, and
                // onProcess fires before anything is sent.
                sipMessage = ControllerMessages.getMessage(clientTransaction!!.request)!!
                callback.onProcess(sipMessage)
                Logs.d(this, "[sendMessage] MESSAGE request: \r\n${clientTransaction!!.request}\r\n ")

                // Registered before sendRequest so that a response can already find the callback
                // by its Call-ID.
                sendCallbacks[HeadersUtils.getCallId(clientTransaction!!.request)] = callback
                prepareSipAccountToAuth(sipAccount)
                clientTransaction!!.sendRequest()
            } catch (e: Exception) {
                Logs.e(
                    this,
                    "[sendMessage] error while creation or sending MESSAGE request: $e"
                )
                // When a transaction exists, the stored entry for its Call-ID is reported.
                // Otherwise the entity built above is reported, and releaseMessage(null) removes
                // nothing.
                if (clientTransaction != null) {
                    sipMessage = ControllerMessages.getMessage(clientTransaction!!.request)!!
                }
                callback.onError(sipMessage, e)
                releaseMessage(message = clientTransaction?.request)
            }
        } ?: run {
            // Without a stack for the account nothing was stored, so only the callback is told.
            callback.onError(sipMessage, Exception("the stack was not configured correctly"))
        }
    }

    fun onMessageDelivered(responseEvent: ResponseEvent) {
        Logs.d(this, "[onMessageDelivered] \r\n${responseEvent.response}\r\n ")
        try {
            // A missing entity throws here, and the catch then releases everything under the
            // response's Call-ID. On success only the callback is removed.
            ControllerMessages.getMessage(responseEvent.response)!!.let { sipMessage ->
                callbackFor(responseEvent.response, remove = true)?.onSuccess(sipMessage)
            }
        } catch (e: Exception) {
            Logs.e(
                this,
                "[onMessageDelivered] error while getting the message: $e"
            )
            releaseMessage(message = responseEvent.response)
        }
    }

    fun onError(message: Message, e: Exception) {
        Logs.e(this, "[onError] error: $e; message: \r\n$message\r\n ")
        try {
            // Same pattern as onMessageDelivered, but the given exception is passed to the removed
            // callback.
            ControllerMessages.getMessage(message)!!.let {
                callbackFor(message, remove = true)?.onError(it, e)
            }
        } catch (e: Exception) {
            Logs.e(
                this,
                "[onMessageSendTimeoutError] error while getting the message: $e"
            )
            releaseMessage(message = message)
        }
    }

    fun onNewMessage(requestEvent: RequestEvent) {
        Logs.d(this, "[onNewMessage] \r\n${requestEvent.request}\r\n ")
        try {
            // createInMessage must store the request event first, because confirmReceiveMessage
            // finds it again by Call-ID.
            ControllerMessages.createInMessage(requestEvent).also {
                confirmReceiveMessage(it)
            }
        } catch (e: Exception) {
            Logs.e(
                this,
                "[onNewMessage] error while getting the message: $e"
            )
            releaseMessage(message = requestEvent.request)
        }
    }

    fun confirmReceiveMessage(sipMessage: SipMessageEntity) {
        var messageRequest: Request? = null
        var response: Response? = null

        // The stored event supplies both the server transaction and, through its request, the
        // account handed to the listener.
        val requestEvent = ControllerMessages.getRequest(sipMessage).also {
            messageRequest = it?.request
        }

        try {
            response = MessagesRequestFactory.createMessage200okResponse(sipMessage)
            Logs.d(this, "[confirmReceiveMessage] 200 OK response: \r\n${response}\r\n ")

            // The listener hears of the message only after the 200 OK has been sent.
            TransactionProvider.getServerTransaction(requestEvent!!)!!.sendResponse(response)
            messageListener.onMessage(
                sipMessage = sipMessage,
                sipAccount = MessagesRequestFactory.getSipAccount(messageRequest!!)
            )
        } catch (e: Exception) {
            Logs.e(
                this,
                "[confirmReceiveMessage] error while creation or sending 200 OK response: $e"
            )

            // If building the response failed, response is still null and releaseMessage removes
            // nothing.
            releaseMessage(message = response)

            messageListener.onErrorConfirm(
                e = e,
                sipMessage = sipMessage,
                sipAccount = MessagesRequestFactory.getSipAccount(messageRequest!!)
            )
        }
    }

    override fun onNeedAuthorize(responseEvent: ResponseEvent) {
        var sipMessage: SipMessageEntity? = null
        try {
            // The lambda records the entity for the transaction it receives so the catch can
            // report it. If the failure comes before the lambda runs, sipMessage stays null and no
            // callback is told.
            authorize(responseEvent) { clientTransaction, sipAccount ->
                sipMessage = ControllerMessages.getMessage(clientTransaction!!.request)
                MessagesRequestFactory.onAuthRequestPrepared(sipAccount.uri)
            }
        } catch(e: Exception) {
            Logs.e(
                this,
                "[onNeedAuthorize] error while creation or sending AUTHORIZATION request: $e"
            )

            sipMessage?.let {
                callbackFor(responseEvent.response, remove = false)?.onError(it, e)
            }
            // The callback kept for the onError call above is removed here, together with the
            // request and entity.
            releaseMessage(message = responseEvent.response)
        }
    }

    private fun releaseMessage(message: Message? = null) {
        // The entity is looked up before removeMessage deletes it, since removeRequest takes that
        // entity to match requests by Call-ID.
        message?.let {
            sendCallbacks.remove(HeadersUtils.getCallId(message))
            ControllerMessages.getMessage(message)?.also {
                ControllerMessages.removeRequest(sipMessage = it)
            }
            ControllerMessages.removeMessage(message = message)
        }
    }

    fun onUserNotFound(responseEvent: ResponseEvent) {
        Logs.d(this, "[onUserNotFound] \r\n${responseEvent.response}\r\n ")
        try {
            ControllerMessages.getMessage(responseEvent.response)!!.let {
                // remove = false is enough here, because the finally block releases the callback
                // and the stored entries for this Call-ID whether or not the lookup succeeded.
                callbackFor(responseEvent.response, remove = false)?.onError(it, SubscriberForMessageFoundException())
            }
        } catch (e: Exception) {
            Logs.e(
                this,
                "[onUserNotFound] error while getting the message: $e"
            )
        } finally {
            releaseMessage(responseEvent.response)
        }
    }

    fun onMessageAccepted(responseEvent: ResponseEvent) {
        Logs.d(this, "[onMessageAccepted] \r\n${responseEvent.response}\r\n ")
        try {
            ControllerMessages.getMessage(responseEvent.response)!!.let {
                // An accepted response is interim, so the callback stays for the final outcome and
                // is told again through onProcess.
                callbackFor(responseEvent.response, remove = false)?.onProcess(it)
            }
        } catch (e: Exception) {
            Logs.e(
                this,
                "[onMessageAccepted] error while getting the message: $e"
            )
            releaseMessage(responseEvent.response)
        }
    }
}
