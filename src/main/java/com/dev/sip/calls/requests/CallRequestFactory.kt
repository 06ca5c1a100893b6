/*
 * Builds the SIP requests and responses for a call and records call progress in ControllerCalls
 * along the way. An incoming call goes through 100 Trying and then a 180 or 183, which creates the
 * call record and stores that response; the later 200 OK changes that stored object, so the
 * 180/183 must come first. Rejections (486, 487, 488) and the 200 replies to BYE and CANCEL reuse
 * the call's saved To tag so they stay in the same dialog. An outgoing call starts in
 * createInviteRequest, which registers the call with its client transaction and From tag; ACK,
 * CANCEL and BYE are then derived from that transaction or from the call's dialogs. Each !! turns
 * a missing stack, call, response or dialog into an exception.
 */
package com.dev.sip.calls.requests

import android.gov.nist.javax.sip.Utils
import android.gov.nist.javax.sip.message.SIPResponse
import android.javax.sip.ClientTransaction
import android.javax.sip.DialogState
import android.javax.sip.ResponseEvent
import android.javax.sip.header.CSeqHeader
import android.javax.sip.header.FromHeader
import android.javax.sip.header.ToHeader
import android.javax.sip.message.Request
import android.javax.sip.message.Response

import com.dev.media.utils.log.Logs
import com.dev.sip.Constants
import com.dev.sip.calls.ControllerCalls
import com.dev.sip.calls.SipCall
import com.dev.sip.entities.SipSubscriberEntity
import com.dev.sip.entities.accounts.SipAccountEntity
import com.dev.sip.logic.requests.BaseRequestFactory
import com.dev.sip.logic.stack.ControllerSipStacks
import com.dev.sip.utils.HeadersUtils

import kotlin.text.Charsets

/**
 * Singleton with no fields of its own; the per-account call CSeq counters it uses come from the
 * base factory through createMetadataIfNeed and getMetadata.
 */
internal object CallRequestFactory : BaseRequestFactory() {

    fun create100TryingResponse(inviteRequest: Request): Response {
        return createResponse(Response.TRYING, inviteRequest)
    }

    /**
     * The To tag is copied from the call so the rejection carries the same tag as the provisional
     * response that the call record holds.
     */
    fun create488NotAcceptableHereResponse(sipCall: SipCall): Response {

        val inviteRequest = sipCall.getInviteRequest()
        val response = createResponse(Response.NOT_ACCEPTABLE_HERE, inviteRequest)

        val toHeader = response.getHeader(ToHeader.NAME) as ToHeader
        toHeader.tag = sipCall.toTag

        return response
    }

    private fun create180Or183Response(
        inviteRequest: Request,
        responseType: Int,
        sdp: String? = null
    ): Response {
        // && binds tighter than ||, so this accepts RINGING with any sdp, or SESSION_PROGRESS only
        // with a non-null sdp; for example (183, null) throws IllegalArgumentException.
        require(
            responseType == Response.RINGING || responseType == Response.SESSION_PROGRESS && sdp != null
        )

        // After the require only these two codes can arrive, so this just picks between them.
        val type =
            if (responseType == Response.RINGING) Response.RINGING else Response.SESSION_PROGRESS
        val response = createResponse(type, inviteRequest)

        // A new To tag opens the dialog on our side; it is stored on the call below and reused by
        // later responses to this call.
        val toHeader = generateToHeaderTag(response)

        // The stack is found from the To address and the caller's From address; if none matches,
        // the next line throws.
        val stack = ControllerSipStacks.getStack(
            HeadersUtils.getAddressUriWithoutPrefix(toHeader),
            HeadersUtils.getAddressUriWithoutPrefix(inviteRequest.getHeader(FromHeader.NAME) as FromHeader)
        )
        stack!!
        val contactHeader = createContactHeader(stack)

        val fromHeader = response.getHeader(FromHeader.NAME)
        val fromTag = HeadersUtils.getTag(fromHeader)
        val toTag = toHeader.getTag()

        response.setHeader(toHeader)
        response.setHeader(contactHeader)

        // Only the 183 carries an SDP body; the 180 is sent without one.
        if (responseType == Response.SESSION_PROGRESS) {
            sdp!!
            response.setContent(sdp, contentTypeHeaderSdp)
        }

        // The call record is created here, so an incoming call exists only after its 180/183;
        // setRingingResponse keeps this very object for create200okResponseForInvite. A null from
        // createCall throws.
        ControllerCalls.createCall(inviteRequest)!!
            .setFromTag(fromTag!!)
            .setToTag(toTag)
            .setRingingResponse(response)
            .setCallType(SipCall.CallType.INCOMING)
            .setCallState(SipCall.CallState.RINGING)
            .apply { Logs.d(this@CallRequestFactory, "[${if(responseType == Response.RINGING) "create180RingingResponse" else "create183SessionProgressResponse" }] created object of call: $this") }

        return response
    }

    fun create180RingingResponse(inviteRequest: Request): Response {
        return create180Or183Response(inviteRequest, Response.RINGING)
    }

    fun create183SessionProgressResponse(inviteRequest: Request, sdp: String): Response {
        return create180Or183Response(inviteRequest, Response.SESSION_PROGRESS, sdp)
    }

    /**
     * Instead of building a new response, the stored 180/183 is changed in place to 200, so the OK
     * keeps the same To tag and Contact; the provisional status of that object is lost.
     */
    fun create200okResponseForInvite(sipSubscriber: SipSubscriberEntity, sdp: String): Response {
        val call = ControllerCalls.getCall(sipSubscriber)
        call!!

        val response = call.ringingResponse
        response!!

        response.statusCode = Response.OK
        response.reasonPhrase = SIPResponse.getReasonPhrase(Response.OK)
        response.setContent(sdp, contentTypeHeaderSdp)

        call.setCallState(SipCall.CallState.OK)

        return response
    }

    /**
     * The To tag is taken from the call only when the response built from the BYE has none.
     */
    fun create200okResponseForBye(byeRequest: Request): Response {

        val call = ControllerCalls.getCall(byeRequest)
        call!!

        val response = createResponse(Response.OK, byeRequest)
        val toHeader = response.getHeader(ToHeader.NAME) as ToHeader
        if (toHeader.tag == null) {
            val toHeader = response.getHeader(ToHeader.NAME) as ToHeader
            toHeader.tag = call.toTag
        }

        return response
    }

    /**
     * The 200 for CANCEL always gets the call's To tag, replacing whatever createResponse put
     * there.
     */
    fun create200okResponseForCancel(cancelRequest: Request): Response {

        val call = ControllerCalls.getCall(cancelRequest)
        call!!

        val response =
            createResponse(Response.OK, cancelRequest)
        val toHeader = response.getHeader(ToHeader.NAME) as ToHeader
        toHeader.tag = call.toTag

        return response
    }

    /**
     * Returns null when there is no call, transaction or dialog, or when the dialog is already
     * CONFIRMED, as an answered call is no longer cancelled; otherwise the 487 answers the
     * original INVITE, not the CANCEL.
     */
    fun create487requestTerminatedResponseForCancel(cancelRequest: Request): Response? {

        val call = ControllerCalls.getCall(cancelRequest)

        var response: Response? = null

        if (call != null) {
            val serverTransaction = call.serverTransaction
            if (serverTransaction != null && serverTransaction.getDialog() != null) {
                val dialog = serverTransaction.getDialog()
                if (dialog.getState() !== DialogState.CONFIRMED) {
                    response = createResponse(
                        Response.REQUEST_TERMINATED,
                        call.getInviteRequest()
                    )
                    val toHeader = response.getHeader(ToHeader.NAME) as ToHeader
                    toHeader.tag = call.toTag
                }
            }
        }

        return response
    }

    /**
     * This overload is for an existing call and reuses its saved To tag; the Request overload
     * below has no call record and generates a fresh tag.
     */
    fun create486BusyHereResponse(sipCall: SipCall): Response {

        val inviteRequest = sipCall.getInviteRequest()
        val response = createResponse(Response.BUSY_HERE, inviteRequest)

        val toHeader = response.getHeader(ToHeader.NAME) as ToHeader
        toHeader.tag = sipCall.toTag

        return response
    }

    fun create486BusyHereResponse(inviteRequest: Request): Response {

        val response = createResponse(Response.BUSY_HERE, inviteRequest)

        val toHeader = generateToHeaderTag(response)
        response.setHeader(toHeader)

        return response
    }

    /**
     * An incoming call must have a serverDialog and an outgoing one a clientDialog, otherwise !!
     * throws; the dialog supplies the request URI, tags, route and CSeq.
     */
    fun createByeRequest(sipCall: SipCall, isOutgoingCall: Boolean): Request {
        val byeRequest: Request
        if (!isOutgoingCall) {
            val serverDialog = sipCall.serverDialog
            serverDialog!!
            byeRequest = serverDialog.createRequest(Request.BYE)
        } else {
            val clientDialog = sipCall.clientDialog
            clientDialog!!
            byeRequest = clientDialog.createRequest(Request.BYE)
        }

        return byeRequest
    }

    /**
     * Builds the INVITE and its client transaction but does not send it; the caller sends the
     * returned transaction.
     */
    fun createInviteRequest(sipAccount: SipAccountEntity, callUri: String): ClientTransaction {
        val stack = ControllerSipStacks.getStack(sipAccount)
        stack!!

        val metadata = createMetadataIfNeed(sipAccount.uri, stack.sipProvider)

        val fromAddress = createFromAddress(sipAccount)
        val fromTag = Utils.getInstance().generateTag()

        val toAddress = createToAddress(sipAccount, callUri)

        val requestURI = createRequestURI(sipAccount, callUri)

        val callId = stack.sipProvider.newCallId

        // The account's call CSeq is first adjusted for this target URI, then incrementCallCseq
        // supplies the number put into the CSeq header.
        metadata.updateCallCseqIfNeed(sipAccount.uri, requestURI)
        val cSeqHeader = createCSeqHeader(metadata.incrementCallCseq(), Request.INVITE)

        // The To header gets no tag, since the callee assigns it in its response.
        val request = createRequest(
            requestURI,
            Request.INVITE,
            callId,
            cSeqHeader,
            createFromHeader(fromAddress, fromTag),
            createToHeader(toAddress, null),
            createViaHeader(stack),
            createMaxForwardsHeader(70)
        )

        request.addHeader(createContactHeader(stack))
        request.addHeader(createUserAgentHeader(Constants.SIP_USER_AGENT))

        val clientTransaction = stack.sipProvider.getNewClientTransaction(request)

        // The call is registered from the request itself and keeps the client transaction that
        // createCancelRequest needs later.
        val call = ControllerCalls.createCall(request)!!
        call.setCallType(SipCall.CallType.OUTGOING)
        call.setClientTransaction(clientTransaction)
        call.setFromTag(fromTag)
        Logs.d(this, "[createInviteRequest] created object of call: $call")

        return clientTransaction
    }

    fun setSdp(request: Request, sdp: String): Request {
        // The SDP is set as UTF-8 bytes, whereas the response methods above pass the String
        // directly.
        request.setContent(sdp.toByteArray(Charsets.UTF_8), contentTypeHeaderSdp)
        return request
    }

    /**
     * With isFinish false the call is marked OK as answered; with true the ACK is built without
     * changing the call state.
     */
    fun createAckRequest(responseEvent: ResponseEvent, isFinish: Boolean): Request {

        val call = ControllerCalls.getCall(responseEvent.getResponse())
        call!!

        val clientTransaction = responseEvent.getClientTransaction()
        val dialog = clientTransaction.getDialog()

        // The ACK must carry the CSeq number of the INVITE it acknowledges, read here from the
        // response's CSeq header.
        val cSeqHeader = responseEvent.getResponse().getHeader(CSeqHeader.NAME) as CSeqHeader
        val ack = dialog.createAck(cSeqHeader.seqNumber)

        if (!isFinish) {
            call.setCallState(SipCall.CallState.OK)
        }

        return ack
    }

    /**
     * CANCEL is derived from the INVITE's client transaction, so it needs the transaction stored
     * by createInviteRequest.
     */
    fun createCancelRequest(sipCall: SipCall): Request {
        val clientTransaction = sipCall.clientTransaction
        clientTransaction!!

        return clientTransaction.createCancel()
    }

    /**
     * Advances the call CSeq kept for uri when the base class prepares an authenticated request;
     * does nothing if no metadata exists for that uri.
     */
    override fun onAuthRequestPrepared(uri: String) {
        getMetadata(uri)?.incrementCallCseq()
    }
}
