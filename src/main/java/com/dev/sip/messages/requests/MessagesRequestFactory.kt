/*
 * Builds outgoing SIP MESSAGE requests and 200 OK replies to incoming ones, using a per-account
 * message CSeq counter held in auth metadata. createMessageRequest assembles the headers and a
 * plain-text body, gets a client transaction from the provider, and registers the message with
 * ControllerMessages under the request's Call-ID. If any step fails, the message is removed from
 * ControllerMessages and the exception is rethrown. onAuthRequestPrepared advances the same
 * counter when an authorization request is prepared for an account.
 */
package com.dev.sip.messages.requests

import android.gov.nist.javax.sip.Utils
import android.javax.sip.ClientTransaction
import android.javax.sip.message.Request
import android.javax.sip.message.Response

import com.dev.sip.Constants
import com.dev.sip.account.requests.AuthRequestFactory
import com.dev.sip.entities.SipMessageEntity
import com.dev.sip.logic.requests.BaseRequestFactory
import com.dev.sip.logic.stack.SipStackCore
import com.dev.sip.messages.ControllerMessages
import com.dev.sip.utils.HeadersUtils

object MessagesRequestFactory : BaseRequestFactory() {

    @Throws(Exception::class)
    fun createMessageRequest(stack: SipStackCore, sipMessage: SipMessageEntity): ClientTransaction {
        try {
            // The !! throws if the stack has no account, and that exception goes through the catch
            // below.
            val sipAccount = stack.sipAccount!!
            val metadata = AuthRequestFactory.createMetadataIfNeed(sipAccount.uri!!, stack.sipProvider)

            val destUri = sipMessage.to

            val fromAddress = createFromAddress(sipAccount)
            // Each request gets a fresh From tag, while the To header below is built with a null
            // tag.
            val fromTag = Utils.getInstance().generateTag()
            val toAddress = createToAddress(sipAccount, destUri)
            val sipURI = createRequestURI(sipAccount, destUri)

            val callIdHeader = stack.sipProvider.newCallId
            // Runs before incrementMessCseq below, so any adjustment for this account and request
            // URI is in place when the CSeq number is taken.
            metadata.updateMessCseqIfNeed(sipAccount.uri!!, sipURI)

            val message = createRequest(
                    sipURI,
                    Request.MESSAGE,
                    callIdHeader,
                    createCSeqHeader(metadata.incrementMessCseq(), Request.MESSAGE),
                    createFromHeader(fromAddress, fromTag),
                    createToHeader(toAddress, null),
                    createViaHeader(stack),
                    createMaxForwardsHeader(70)
            )

            message.setHeader(createUserAgentHeader(Constants.SIP_USER_AGENT))
            // A null text throws here and reaches the catch, so no message entry is left behind.
            message.setContent(sipMessage.text!!.toByteArray(), contentTypeHeaderTextPlain)

            val transaction = stack.sipProvider.getNewClientTransaction(message)
            // Registration comes only after the transaction exists, which is the last step that
            // can throw.
            ControllerMessages.addMessage(SipMessageEntity(HeadersUtils.getCallId(message), sipMessage))
            return transaction
        } catch (e: Exception) {
            ControllerMessages.removeMessage(sipMessage)
            throw e
        }
    }

    @Throws(Exception::class)
    fun createMessage200okResponse(sipMessage: SipMessageEntity): Response {
        try {
            // Looks up the RequestEvent stored for this message; if none is found, the !! throws
            // and the catch clears both the stored message and the request.
            val requestEvent = ControllerMessages.getRequest(sipMessage)
            return createResponse(Response.OK, requestEvent!!.request)
        } catch (e: Exception) {
            ControllerMessages.removeMessage(sipMessage)
            ControllerMessages.removeRequest(sipMessage)
            throw e
        }
    }

    override fun onAuthRequestPrepared(uri: String) {
        getMetadata(uri)?.incrementMessCseq()
    }
}
