/*
 * Builds outgoing OPTIONS requests and the 200 OK replies to incoming ones, on top of the header
 * helpers of BaseRequestFactory. Incoming OPTIONS events are kept in requestsMap between three
 * calls. saveRequest stores the event when it arrives. create200okResponseForOptions reads it back
 * through getRequest to build the reply. onResponseSent drops it once the reply is out. Outgoing
 * requests take their CSeq from per-account metadata, which onAuthRequestPrepared also advances.
 */
package com.dev.sip.options.requests

import android.gov.nist.javax.sip.Utils
import android.javax.sip.RequestEvent
import android.javax.sip.header.FromHeader
import android.javax.sip.header.ToHeader
import android.javax.sip.message.Request
import android.javax.sip.message.Response

import com.dev.sip.Constants
import com.dev.sip.entities.accounts.SipAccountEntity
import com.dev.sip.logic.requests.BaseRequestFactory
import com.dev.sip.logic.stack.ControllerSipStacks
import com.dev.sip.options.OptionsManager
import com.dev.sip.utils.HeadersUtils

internal object OptionsRequestFactory: BaseRequestFactory() {
    /**
     * Holds at most one pending incoming OPTIONS event per key, so a second request for the same
     * account replaces the first before it is answered.
     */
    private val requestsMap: MutableMap<String, RequestEvent> = HashMap()

    /**
     * getRequest throws when nothing was saved for this account, so saveRequest must have run
     * first; the Allow value is supplied by the caller rather than taken from getDefaultAllow.
     */
    fun create200okResponseForOptions(sipAccount: SipAccountEntity, allow: String): Response {
        val request = getRequest(sipAccount).request
        val response = createResponse(Response.OK, request)
        response.setHeader(createAllowHeader(allow))
        return response
    }

    /**
     * The stack lookup throws if the account has no stack. A null toUserAddress targets the host
     * itself, so the Request-URI and To header carry only the host.
     */
    fun createOptionsRequest(sipAccount: SipAccountEntity, toUserAddress: String?, host: String): Request {
        val stack = ControllerSipStacks.getStack(sipAccount)!!
        val metadata = createMetadataIfNeed(sipAccount.uri, stack.sipProvider)
        val fromAddress = createFromAddress(sipAccount)
        val toAddress = if (toUserAddress != null) {
            createSipURI(toUserAddress, host)
        } else {
            createSipURI(host)
        }
        val toAddressA = createAddress(toAddress)
        val callIdHeader = stack.sipProvider.newCallId
        // The CSeq number comes from the account metadata: updateOptsCseqIfNeed gets the account
        // URI and target first, then incrementOptsCseq supplies the value used.
        metadata.updateOptsCseqIfNeed(sipAccount.uri, toAddress)
        val cSeqHeader = createCSeqHeader(metadata.incrementOptsCseq(), Request.OPTIONS)
        // A fresh Call-ID and From tag on every call make each OPTIONS its own dialog-less
        // transaction.
        val tag = Utils.getInstance().generateTag()
        val request = createRequest(
            toAddress,
            Request.OPTIONS,
            callIdHeader,
            cSeqHeader, createFromHeader(fromAddress, tag),
            createToHeader(toAddressA, null),
            createViaHeader(stack),
            createMaxForwardsHeader(70)
        )
        request.setHeader(createAllowHeader(getDefaultAllow()))
        request.setHeader(createUserAgentHeader(Constants.SIP_USER_AGENT))
        return request
    }

    /**
     * Advances the OPTIONS CSeq counter for this URI; when no metadata exists for it, the safe
     * call makes this a no-op.
     */
    override fun onAuthRequestPrepared(uri: String) {
        getMetadata(uri)?.incrementOptsCseq()
    }

    fun getSipAccount(response: Response): SipAccountEntity? {
        // Matches on the From header, because a response to our own OPTIONS carries our account
        // address there.
        val fromHeader = response.getHeader(FromHeader.NAME) as FromHeader
        val fromAddress = HeadersUtils.getAddressUriWithoutPrefix(fromHeader)
        return ControllerSipStacks.getStack(fromAddress)?.sipAccount
    }

    /**
     * Produces the same fixed comma-separated list of eight methods on every call;
     * createOptionsRequest puts it in every outgoing Allow header.
     */
    fun getDefaultAllow(): String = java.lang.StringBuilder()
        .append(OptionsManager.INVITE)
        .append(", ")
        .append(OptionsManager.ACK)
        .append(", ")
        .append(OptionsManager.CANCEL)
        .append(", ")
        .append(OptionsManager.BYE)
        .append(", ")
        .append(OptionsManager.REGISTER)
        .append(", ")
        .append(OptionsManager.OPTIONS)
        .append(", ")
        .append(OptionsManager.INFO)
        .append(", ")
        .append(OptionsManager.MESSAGE)
        .toString()

    /**
     * The stack is matched on both the To and From addresses of the incoming request, and the
     * event is stored under the account URI; the !! throws when no stack matches.
     */
    fun saveRequest(requestEvent: RequestEvent): SipAccountEntity? {
        val request = requestEvent.request
        val toHeader = request.getHeader(ToHeader.NAME) as ToHeader
        val toAddress = HeadersUtils.getAddressUriWithoutPrefix(toHeader)
        val fromHeader = request.getHeader(FromHeader.NAME) as FromHeader
        val fromAddress = HeadersUtils.getAddressUriWithoutPrefix(fromHeader)
        val stack = ControllerSipStacks.getStack(toAddress, fromAddress)
        val sipAccount = stack!!.sipAccount
        requestsMap[sipAccount.uri] = requestEvent
        return sipAccount
    }

    /**
     * Looks under the account URI first, then under the stack's contact URI; if neither key holds
     * an event, the final !! throws.
     */
    fun getRequest(sipAccount: SipAccountEntity): RequestEvent {
        var regEvent = requestsMap[sipAccount.uri]
        if (regEvent == null) {
            // Incoming requests may be addressed to the stack's contact URI instead of the account URI
            val stack = ControllerSipStacks.getStack(sipAccount)
            regEvent = requestsMap[stack!!.contactUri]
        }
        return regEvent!!
    }

    /**
     * The contact-URI key is tried only when nothing was removed under the account URI, mirroring
     * the lookup order of getRequest.
     */
    fun onResponseSent(sipAccount: SipAccountEntity) {
        if (requestsMap.remove(sipAccount.uri) == null) {
            val stack = ControllerSipStacks.getStack(sipAccount)
            requestsMap.remove(stack!!.contactUri)
        }
    }
}
