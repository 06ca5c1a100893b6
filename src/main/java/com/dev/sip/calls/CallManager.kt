/*
 * Runs the local side of SIP calls: it answers incoming INVITE, BYE and CANCEL requests, reacts to
 * responses to outgoing INVITE and CANCEL requests, and carries out user actions to accept, start
 * or end a call. Call records (SipCall) and the in/out call entities live in ControllerCalls,
 * looked up by request, response or subscriber, and each handler removes them once a call ends or
 * fails. An incoming call goes from onInvite through 100 Trying, the listener's onCallInit, media
 * setup and a 180 or 183, then waits for acceptInvite to send 200 OK or 488. An outgoing call goes
 * from sendInvite through media setup to the INVITE, and the response handlers below move it on or
 * report errors to the out-call entity. cancelInvite picks 486, BYE or CANCEL by call type and
 * state.
 */
package com.dev.sip.calls

import android.javax.sip.Dialog
import android.javax.sip.RequestEvent
import android.javax.sip.ResponseEvent
import android.javax.sip.ServerTransaction
import android.javax.sip.TimeoutEvent
import android.javax.sip.TransactionState
import android.javax.sip.header.ToHeader
import android.javax.sip.message.Message
import android.javax.sip.message.Request
import android.javax.sip.message.Response

import com.dev.media.utils.log.Logs
import com.dev.sip.calls.requests.CallRequestFactory
import com.dev.sip.entities.SipSubscriberEntity
import com.dev.sip.entities.accounts.SipAccountEntity
import com.dev.sip.exceptions.ForbiddenException
import com.dev.sip.exceptions.SubscriberNotFoundException
import com.dev.sip.exceptions.TemporarilyUnavailable
import com.dev.sip.exceptions.TimeoutResponseServerException
import com.dev.sip.exceptions.UnsupportedCodecException
import com.dev.sip.lib.SipLib
import com.dev.sip.logic.call.base.SipCallBase
import com.dev.sip.logic.call.`in`.SipInCall
import com.dev.sip.logic.call.out.SipOutCall
import com.dev.sip.logic.call.out.SipOutCallSettings
import com.dev.sip.logic.requests.Authorizable
import com.dev.sip.utils.HeadersUtils
import com.dev.sip.utils.TransactionProvider

import java.util.EventObject

import kotlin.text.Charsets

/**
 * inviteListener is told when an incoming call needs an entity (onCallInit) and when the call has
 * been announced with 180 or 183 (onInvite). Authorizable supplies authorize and
 * prepareSipAccountToAuth, and this class overrides its onNeedAuthorize.
 */
class CallManager(private val inviteListener: SipLib.InviteListener) : Authorizable() {

    companion object {

        /**
         * Global switch in the companion, so every CallManager shares it. It is off by default,
         * which means incoming calls are answered with 180 Ringing rather than 183 with SDP.
         */
        var RECEIVE_EARLY_MEDIA: Boolean = false

        /**
         * Early media is used only while the switch is on and at most one call is active. For
         * example, with the switch on and two active calls this returns false, so the new caller
         * gets 180 Ringing.
         */
        fun canWorkWithEarlyMedia() =
                RECEIVE_EARLY_MEDIA && ControllerCalls.getActiveCallsCount() <= 1
    }

    private var reinviteCallback: SipLib.ReinviteListener? = null

    /**
     * The lock covers only the synchronous part of handleCall: the duplicate check, 100 Trying and
     * the listener call. Work done later inside the onCallInit or initMediaChannels callbacks runs
     * outside it.
     */
    @Synchronized
    fun onInvite(requestEvent: RequestEvent) {
        Logs.d(this, "[onInvite] \r\n" + requestEvent.request + "\r\n ")

        handleCall(requestEvent)
    }

    /**
     * An in-call entity that already exists for this request means the INVITE is already being
     * handled, for example a retransmission, so it is dropped with no response. Without a server
     * transaction nothing is sent at all.
     */
    private fun handleCall(requestEvent: RequestEvent) {
        val request = requestEvent.request
        // Declared var because the entity is created later, inside the onCallInit callback.
        var sipInCall = ControllerCalls.getInCallEntity(request)
        if (sipInCall != null) return
        val serverTransaction = TransactionProvider.getServerTransaction(requestEvent) ?: return

        try {
            // 100 Trying is sent first, before the account and subscriber lookups, so the caller
            // knows the INVITE arrived even if the later steps are slow or fail.
            this.answerServerForInviteRequestTrying(request, serverTransaction)

            val sipAccount = CallRequestFactory.getSipAccount(request)
            // The caller's subscriber is built from the INVITE together with its SDP body.
            val sipSubscriber = ControllerCalls.getSipSubscriber(request, HeadersUtils.getSdp(request))

            // The entity is created only when the listener invokes this callback with its value.
            // If the listener never calls back, no 180 or 183 is ever sent.
            inviteListener.onCallInit {
                sipInCall = ControllerCalls.addInCallEntity(
                        sipSubscriber, sipAccount, it)

                // Media channels are set up before the provisional answer because the 183 path
                // sends sipInCall.sdp, the local SDP, in its body.
                sipInCall!!.initMediaChannels {
                    if (canWorkWithEarlyMedia()) {
                        this.answerServerForInviteRequestSessionProgress(
                                sipInCall!!, request, serverTransaction)
                    } else {
                        this.answerServerForInviteRequestRinging(
                                sipInCall!!, request, serverTransaction)
                    }
                }
            }
        } catch (e: Exception) {
            // Only failures thrown before this method returns end up here: 100 Trying, account or
            // subscriber lookup, or the listener call itself. Failures inside the later answers
            // are handled in those methods.
            Logs.e(this, "[answerServerForInviteRequestTrying] error while creation or sending " +
                    "100 TRYING response: $e")
        }
    }

    /**
     * Exceptions from building or sending propagate to handleCall's catch.
     */
    private fun answerServerForInviteRequestTrying(request: Request,
                                                   serverTransaction: ServerTransaction) {

        val response = CallRequestFactory.create100TryingResponse(request)
        Logs.d(this, "[answerServerForInviteRequestTrying] 100 TRYING response: \r\n" +
                "$response" +
                "\r\n ")

        serverTransaction.sendResponse(response)
    }

    /**
     * Relies on the server transaction that the 180/183 path stored on the call record. The
     * finally block removes both the call record and the in-call entity whether or not the 488
     * went out.
     */
    private fun answerServerForInviteRequestNotAcceptableHere(sipCall: SipCall) {
        try {
            val response = CallRequestFactory.create488NotAcceptableHereResponse(sipCall)
            Logs.d(this, "[answerServerForInviteRequestNotAcceptableHere] " +
                    "488 NOT ACCEPTABLE HERE response: \r\n" +
                    "$response" +
                    "\r\n ")

            sipCall.serverTransaction!!.sendResponse(response)

        } catch (e: Exception) {
            Logs.e(this, "[answerServerForInviteRequestNotAcceptableHere] " +
                    "error while creation or sending " +
                    "488 NOT ACCEPTABLE HERE response: $e")
        } finally {
            ControllerCalls.removeCall(sipCall.getInviteRequest())
            ControllerCalls.removeInCallEntity(sipCall.getInviteRequest())
        }
    }

    /**
     * Sends 183 Session Progress carrying the local SDP so audio can flow before answer. The
     * server transaction is stored on the call record first, because acceptInvite,
     * rejectIncomingCall and the 488 path all send through call.serverTransaction later. The
     * listener hears about the call only after the send succeeds; any failure turns into a 486 and
     * cleanup.
     */
    fun answerServerForInviteRequestSessionProgress(sipInCall: SipInCall,
                                                    request: Request,
                                                    serverTransaction: ServerTransaction) {
        try {
            val response = CallRequestFactory.create183SessionProgressResponse(request, sipInCall.sdp)
            Logs.d(this, "[answerServerForInviteRequestSessionProgress] " +
                    "183 SESSION PROGRESS response: \r\n" +
                    "$response" +
                    "\r\n ")

            // If no call record exists for the request, this throws and the catch releases the
            // call with 486.
            val call = ControllerCalls.getCall(request)!!
            call.setServerTransaction(serverTransaction)
            serverTransaction.sendResponse(response)

            inviteListener.onInvite(sipInCall)
        } catch (e: Exception) {
            this.releaseInCall(request, serverTransaction)
            Logs.e(this, "[answerServerForInviteRequest] " +
                    "error while creation or sending " +
                    "183 SESSION PROGRESS response: $e")
        }
    }

    /**
     * Same sequence as the 183 path, but 180 Ringing carries no SDP, so the caller hears no early
     * media.
     */
    fun answerServerForInviteRequestRinging(sipInCall: SipInCall,
                                            request: Request,
                                            serverTransaction: ServerTransaction) {
        try {
            val response = CallRequestFactory.create180RingingResponse(request)
            Logs.d(this, "[answerServerForInviteRequestRinging] 180 RINGING response: \r\n" +
                    "$response" +
                    "\r\n ")

            val call = ControllerCalls.getCall(request)!!
            call.setServerTransaction(serverTransaction)
            serverTransaction.sendResponse(response)

            inviteListener.onInvite(sipInCall)
        } catch (e: Exception) {
            this.releaseInCall(request, serverTransaction)
            Logs.e(this, "[answerServerForInviteRequestRinging] " +
                    "error while creation or sending " +
                    "180 RINGING response: $e")
        }
    }

    /**
     * Tries 486 Busy Here on the INVITE's transaction. The call record and in-call entity are
     * removed even when the 486 could not be sent.
     */
    private fun releaseInCall(request: Request, serverTransaction: ServerTransaction) {
        try {
            serverTransaction.sendResponse(CallRequestFactory.create486BusyHereResponse(request))
            Logs.i(this, "[answerServerForInviteRequest] 486 BUSY HERE response successfully sent")
        } catch (e: Exception) {
            Logs.e(this, "[answerServerForInviteRequest] " +
                    "error while creation or sending " +
                    "486 BUSY HERE response: $e")
        }

        ControllerCalls.removeCall(request)
        ControllerCalls.removeInCallEntity(request)
    }

    /**
     * The call is found by subscriber, not by request. Codec compatibility is checked before any
     * 200 OK. If it fails, the caller gets 488 and the callback gets UnsupportedCodecException.
     * Otherwise the 200 OK with local SDP goes out through the server transaction stored during
     * 180/183. On failure only the call record is removed, and the callback gets the original
     * exception.
     */
    fun acceptInvite(sipInCall: SipInCall, callback: SipLib.AcceptInviteCallback) {
        val call = ControllerCalls.getCall(sipInCall.sipSubscriber)
        try {
            if (!sipInCall.areCodecsCompatible()) {
                answerServerForInviteRequestNotAcceptableHere(call!!)
                callback.onError(UnsupportedCodecException())
                return
            }

            val response = CallRequestFactory.create200okResponseForInvite(sipInCall.sipSubscriber,
                    sipInCall.sdp)
            Logs.d(this, "[receiveInvite] 200 OK response: \r\n" +
                    "$response" +
                    "\r\n ")

            call!!.serverTransaction!!.sendResponse(response)
            callback.onSuccess()
        } catch (e: Exception) {
            ControllerCalls.removeCall(call)
            Logs.e(this, "[receiveInvite] error while creation or sending " +
                    "200 \u041e\u041a response: $e")
            callback.onError(e)
        }
    }

    /**
     * A BYE for an unknown call is ignored with no reply. For a known call, 200 OK is sent on the
     * BYE's own server transaction, then the matching entity is finished and the call record
     * removed.
     */
    fun onBye(requestEvent: RequestEvent) {
        val request = requestEvent.request
        Logs.d(this, "[onBye] \r\n" + request + "\r\n ")

        val call = ControllerCalls.getCall(request) ?: return

        // Read before the response is sent, because the type decides whether the out-call or the
        // in-call entity is finished.
        val isCallOutgoing = call.callType === SipCall.CallType.OUTGOING

        // The flag makes release run exactly once. On success the finally block does it. On
        // failure the finally block skips it and the block after the try does it. Either way the
        // entity's onFinish comes before removeCall.
        var needToRelease = false
        try {
            val response = CallRequestFactory.create200okResponseForBye(request)
            Logs.d(this, "[onBye] 200 OK response: \r\n" +
                    "$response" +
                    "\r\n ")

            // A missing transaction throws here and is handled like a failed send, so the release
            // still happens.
            val serverTransaction = TransactionProvider.getServerTransaction(requestEvent)!!
            serverTransaction.sendResponse(response)
        } catch (e: Exception) {
            Logs.e(this, "[onBye] error while creation or sending 200 \u041e\u041a response: $e")
            needToRelease = true
        } finally {
            if (!needToRelease) {
                if (isCallOutgoing) {
                    ControllerCalls.getOutCallEntity(request)?.onFinish()
                } else {
                    ControllerCalls.getInCallEntity(request)?.onFinish()
                }

                ControllerCalls.removeCall(call)
            }
        }

        if (needToRelease) {
            if (isCallOutgoing) {
                ControllerCalls.getOutCallEntity(request)?.onFinish()
            } else {
                ControllerCalls.getInCallEntity(request)?.onFinish()
            }

            ControllerCalls.removeCall(call)
        }
    }

    /**
     * SIP answers a CANCEL twice: 200 OK on the CANCEL's own transaction, then 487 Request
     * Terminated on the pending INVITE's transaction, which is stored on the call record. The
     * in-call entity is fetched first, because the call is removed on both the failure path and
     * the success path.
     */
    fun onCancel(requestEvent: RequestEvent) {
        val request = requestEvent.request
        Logs.d(this, "[onCancel] \r\n" + request + "\r\n ")
        val inCallEntity = ControllerCalls.getInCallEntity(request)

        // Set only when the 200 OK went out. If the 200 failed, the call is removed, the entity is
        // cancelled, and no 487 is tried.
        var needToSend487Response = false
        try {
            val response = CallRequestFactory.create200okResponseForCancel(request)
            Logs.d(this, "[onCancel] 200 OK response: \r\n" +
                    "$response" +
                    "\r\n ")

            requestEvent.serverTransaction.sendResponse(response)
            needToSend487Response = true
        } catch (e: Exception) {
            Logs.d(this, "[onCancel] error while creation or sending 200 \u041e\u041a response: $e")
            ControllerCalls.removeCall(request)
            inCallEntity?.onCancel()
        }


        if (!needToSend487Response) return

        try {
            val response = CallRequestFactory.create487requestTerminatedResponseForCancel(
                    requestEvent.request)

            // When the factory returns null, no 487 is sent, but the entity is still cancelled and
            // the call removed.
            if (response != null) {
                Logs.d(this, "[onCancel] 487 OK response: \r\n" +
                        "$response" +
                        "\r\n ")

                val call = ControllerCalls.getCall(requestEvent.request)!!

                call.serverTransaction!!.sendResponse(response)
            }
            inCallEntity?.onCancel()
        } catch (e: Exception) {
            Logs.e(this, "[onCancel] error while creation or sending " +
                    "487 REQUEST TERMINATED response: $e")
            inCallEntity?.onCancel()
        } finally {
            // Removal runs whether or not the 487 was sent.
            ControllerCalls.removeCall(requestEvent.request)
        }
    }

    /**
     * Picks the teardown by type and state. Incoming RINGING sends 486, incoming OK sends BYE on
     * the server dialog, outgoing RINGING sends CANCEL, and outgoing OK sends BYE on the client
     * dialog. An outgoing call in any other state is dropped locally with success and no SIP
     * message. Any other incoming state, or an unknown type, is reported as an error and the call
     * removed.
     */
    fun cancelInvite(sipCallEntity: SipCallBase) {
        Logs.d(this, "[cancelInvite] sipSubscriber number: " + sipCallEntity.sipSubscriber.number
                + " name: " + sipCallEntity.sipSubscriber.name)
        val call = ControllerCalls.getCall(sipCallEntity.sipSubscriber)
        if (call == null) {
            Logs.e(this, "[cancelInvite] Specified call was not found: " +
                    "sipSubscriber number: " + sipCallEntity.sipSubscriber.number + " " +
                    "name: " + sipCallEntity.sipSubscriber.name)

            sipCallEntity.onMakeCancelError(
                    IllegalStateException("Specified call was not found: " +
                    "sipSubscriber number: " + sipCallEntity.sipSubscriber.number + " " +
                    "name: " + sipCallEntity.sipSubscriber.name))
            return
        }

        when (call.callType) {
            SipCall.CallType.INCOMING -> {
                when (call.callState) {
                    SipCall.CallState.RINGING -> rejectIncomingCall(sipCallEntity, call)

                    SipCall.CallState.OK -> finishIncomingCall(sipCallEntity, call)
                    else -> {
                        Logs.e(this, "[cancelInvite] Incorrect state of the call sipCall.getCallState(): " + call.callState)
                        sipCallEntity.onMakeCancelError(
                                IllegalStateException("Incorrect state of the call sipCall.getCallState(): " + call.callState))
                        ControllerCalls.removeCall(call)
                    }
                }
            }
            SipCall.CallType.OUTGOING -> {
                when (call.callState) {

                    SipCall.CallState.RINGING -> cancelOutgoingCall(sipCallEntity, call)

                    SipCall.CallState.OK -> finishOutgoingCall(sipCallEntity, call)

                    else -> {
                        Logs.i(this, "[cancelInvite] cancel outgoing call in INIT state")
                        sipCallEntity.onMakeCancelSuccess()
                        ControllerCalls.removeCall(call)
                    }
                }
            }
            else -> {
                Logs.e(this, "[cancelInvite] Incorrect type of the call sipCall.getCallType(): " + call.callType)
                sipCallEntity.onMakeCancelError(
                        IllegalArgumentException("Incorrect type of the call sipCall.getCallType(): " + call.callType))
                ControllerCalls.removeCall(call)
            }

        }
    }

    /**
     * If the server transaction is already COMPLETED, a final response has already gone out on it,
     * so the 486 is skipped but success is still reported. The call record is always removed.
     */
    private fun rejectIncomingCall(sipCallEntity: SipCallBase, sipCall: SipCall) {
        try {
            val response = CallRequestFactory.create486BusyHereResponse(sipCall)
            if (sipCall.serverTransaction!!.state != TransactionState.COMPLETED) {
                Logs.d(this, "[rejectIncomingCall] 486 BUSY HERE response: \r\n" +
                        "$response" +
                        "\r\n ")
                sipCall.serverTransaction!!.sendResponse(response)
            } else
                Logs.w(this, "[rejectIncomingCall] 486 BUSY HERE response for the INVITE request WAS NOT sent " +
                        "because the transaction in state COMPLETED")

            sipCallEntity.onMakeCancelSuccess()
        } catch (e: Exception) {
            Logs.e(this, "[rejectIncomingCall] error while creation or sending 486 BUSY HERE response: $e")
            sipCallEntity.onMakeCancelError(e)
        } finally {
            ControllerCalls.removeCall(sipCall)
        }
    }

    /**
     * The local side received the INVITE, so the BYE goes through the server dialog. Success is
     * reported once sendRequest returns, without waiting for the 200 OK to the BYE.
     */
    private fun finishIncomingCall(sipCallEntity: SipCallBase, sipCall: SipCall) {
        try {
            val byeRequest = CallRequestFactory.createByeRequest(sipCall, false)
            Logs.d(this, "[finishIncomingCall] BYE request: \r\n" +
                    "$byeRequest" +
                    "\r\n ")
            val clientTransaction = TransactionProvider.getClientTransaction(byeRequest)
            sipCall.serverDialog!!.sendRequest(clientTransaction)
            sipCallEntity.onMakeCancelSuccess()
        } catch (e: Exception) {
            Logs.e(this, "[finishIncomingCall] error while creation or sending BYE request: $e")
            sipCallEntity.onMakeCancelError(e)
        } finally {
            ControllerCalls.removeCall(sipCall)
        }
    }

    fun sendInvite(sipAccount: SipAccountEntity, callUri: String,
                   settings: SipOutCallSettings, callback: SipLib.SendInviteCallback) {
        var sipCall: SipCall? = null
        var sipSubscriber: SipSubscriberEntity = ControllerCalls.getSipSubscriberForOutCall(
                (System.currentTimeMillis() * -1).toString(), sipAccount, callUri)
        try {
            val transaction = CallRequestFactory.createInviteRequest(sipAccount, callUri)
            // The call record is fetched only so the error paths can remove it.
            sipCall = ControllerCalls.getCall(transaction.request)
            sipSubscriber = ControllerCalls.getSipSubscriberForOutCall(transaction.request)

            val call = ControllerCalls.addOutCallEntity(sipSubscriber, sipAccount, settings)
            call.onInit()

            call.initMediaChannels {
                // The media callback can run after the outer try has finished, so it needs its own
                // catch to report errors and clean up.
                try {
                    // The SDP is written into the INVITE before it is logged and sent, because it
                    // exists only after initMediaChannels completes.
                    CallRequestFactory.setSdp(transaction.request, call.sdp)

                    Logs.d(this, "[sendInvite] INVITE request: \r\n" +
                            "${transaction.request}" +
                            "\r\n ")

                    prepareSipAccountToAuth(sipAccount)
                    transaction.sendRequest()
                } catch (e: Exception) {
                    Logs.e(this, "[sendInvite] error while creation or sending INVITE request: $e")

                    ControllerCalls.removeCall(sipCall)
                    callback.onError(sipSubscriber, e)
                }
            }
        } catch (e: Exception) {
            Logs.e(this, "[sendInvite] error while creation or sending INVITE request: $e")

            ControllerCalls.removeCall(sipCall)
            callback.onError(sipSubscriber, e)
        }
    }

    /**
     * A 180 for a known outgoing call sets the state to RINGING, which makes cancelInvite send
     * CANCEL rather than drop the call locally. It also stores the remote To tag. A 180 with no
     * out-call entity only removes the call record.
     */
    fun onRinging(response: Response) {
        Logs.d(this, "[onRinging] \r\n" + response + "\r\n ")
        val entity = ControllerCalls.getOutCallEntity(response)
        if (entity != null) {
            ControllerCalls.getCall(response)!!
                    .setCallState(SipCall.CallState.RINGING)
                    .setToTag(HeadersUtils.getTag(response.getHeader(ToHeader.NAME) as ToHeader))

            entity.onRinging()
        } else {
            ControllerCalls.removeCall(response)
        }
    }

    /**
     * Handled like 180, but the subscriber is rebuilt from the 183 body, decoded as UTF-8, so the
     * entity can start early media with the remote SDP.
     */
    fun onSessionProgress(response: Response) {
        Logs.d(this, "[onSessionProgress] \r\n" + response + "\r\n ")
        val entity = ControllerCalls.getOutCallEntity(response)
        if (entity != null) {
            ControllerCalls.getCall(response)!!
                    .setCallState(SipCall.CallState.RINGING)
                    .setToTag(HeadersUtils.getTag(response.getHeader(ToHeader.NAME) as ToHeader))

            entity.onSessionProgress(
                    ControllerCalls.getSipSubscriberForOutCall(response,
                            response.rawContent.toString(Charsets.UTF_8)))

        } else {
            ControllerCalls.removeCall(response)
        }
    }

    /**
     * 200 OK to the INVITE: the ACK is sent on the response's dialog before the entity hears of
     * the answer along with the remote SDP from the body. If the ACK fails, onInviteError reports
     * the failure and removes the call.
     */
    fun onCallAnswered(responseEvent: ResponseEvent) {
        Logs.d(this, "[onCallAnswered] \r\n" + responseEvent.response + "\r\n ")
        val response = responseEvent.response
        val entity = ControllerCalls.getOutCallEntity(response)
        if (entity != null) {
            try {
                val ackRequest = CallRequestFactory.createAckRequest(responseEvent, false)
                Logs.d(this, "[onCallAnswered] ACK response: \r\n" +
                        "$ackRequest" +
                        "\r\n ")

                responseEvent.dialog.sendAck(ackRequest)

                entity.onAnswer(ControllerCalls.getSipSubscriberForOutCall(
                        response, response.rawContent.toString(Charsets.UTF_8)))
            } catch (e: Exception) {
                Logs.e(this, "[onCallAnswered] error while creation or sending ACK response: $e")
                onInviteError(response, e)
            }
        } else {
            ControllerCalls.removeCall(response)
        }
    }

    /**
     * Success is not reported here. It arrives through onCallCanceled, or failure through
     * onCancelTimeoutError or onCancelError, so the call record stays until then. It is removed
     * here only when the CANCEL could not be sent.
     */
    private fun cancelOutgoingCall(sipCallEntity: SipCallBase, sipCall: SipCall) {
        try {
            val cancelRequest = CallRequestFactory.createCancelRequest(sipCall)
            Logs.d(this, "[cancelOutgoingCall] CANCEL request: \r\n" +
                    "$cancelRequest" +
                    "\r\n ")
            val clientTransaction = TransactionProvider.getClientTransaction(cancelRequest)
            clientTransaction!!.sendRequest()
        } catch (e: Exception) {
            Logs.e(this, "[cancelOutgoingCall] error while creation or sending CANCEL request: $e")
            sipCallEntity.onMakeCancelError(e)

            ControllerCalls.removeCall(sipCall)
        }
    }

    /**
     * The local side sent the INVITE, so the BYE goes through the client dialog. The call record
     * is removed whatever the outcome.
     */
    private fun finishOutgoingCall(sipCallEntity: SipCallBase, sipCall: SipCall) {
        try {
            val byeRequest = CallRequestFactory.createByeRequest(sipCall, true)
            Logs.d(this, "[finishOutgoingCall] BYE request: \r\n" +
                    "$byeRequest" +
                    "\r\n ")
            val clientTransaction = TransactionProvider.getClientTransaction(byeRequest)

            sipCall.clientDialog!!.sendRequest(clientTransaction)
            sipCallEntity.onMakeCancelSuccess()
        } catch (e: Exception) {
            Logs.e(this, "[finishOutgoingCall] error while creation or sending BYE request: $e")
            sipCallEntity.onMakeCancelError(e)
        } finally {
            ControllerCalls.removeCall(sipCall)
        }
    }

    /**
     * Response to our CANCEL: the out-call entity, if any, gets success, and the call record is
     * removed in every case.
     */
    fun onCallCanceled(responseEvent: ResponseEvent) {
        val response = responseEvent.response
        Logs.d(this, "[onCallCanceled] \r\n" + response + "\r\n ")
        val entity = ControllerCalls.getOutCallEntity(response)
        if (entity != null) {
            entity.onMakeCancelSuccess()
        }

        ControllerCalls.removeCall(response)
    }

    fun onCancelTimeoutError(eventObject: EventObject) {
        Logs.e(this, "[onCancelTimeoutError] Timeout waiting for the response from the server")

        // a timeout carries the sent request, otherwise the received response is used
        val message = if (eventObject is TimeoutEvent)
            // An event that is neither a TimeoutEvent nor a ResponseEvent throws
            // ClassCastException here.
            eventObject.clientTransaction.request
        else
            (eventObject as ResponseEvent).response

        val entity = ControllerCalls.getOutCallEntity(message)
        if (entity != null) {
            entity.onMakeCancelError(TimeoutResponseServerException())
        }
        ControllerCalls.removeCall(message)
    }

    /**
     * Challenge on a call's request. The authorize callback stores the new client transaction on
     * the call record, so the record follows the re-sent request instead of the challenged one.
     * Any exception goes through onInviteError, which notifies the entity and removes the call.
     */
    override fun onNeedAuthorize(responseEvent: ResponseEvent) {
        val call = ControllerCalls.getCall(responseEvent.response)
        if (call == null) {
            Logs.e(this, "[onNeedAuthorize] call is null")
            return
        }

        try {
            authorize(responseEvent) { clientTransaction, sipAccount ->
                call.setClientTransaction(clientTransaction)
                CallRequestFactory.onAuthRequestPrepared(sipAccount.uri)
            }
        } catch (e: Exception) {
            Logs.e(this, "[onNeedAuthorize] error while creation or sending AUTHORIZATION request: $e")
            onInviteError(responseEvent.response, e)
        }
    }

    /**
     * Busy is passed on as a rejection (onReject), not as an invite error, and the call record is
     * then removed.
     */
    fun onSubscriberBusy(responseEvent: ResponseEvent) {
        Logs.d(this, "[onSubscriberBusy] \r\n" + responseEvent.response + "\r\n ")

        ControllerCalls.getOutCallEntity(responseEvent.response)?.onReject()

        ControllerCalls.removeCall(responseEvent.response)
    }

    /**
     * Turns a not-found response into SubscriberNotFoundException for the out-call entity, then
     * removes the call.
     */
    fun onSubscriberNotFound(responseEvent: ResponseEvent) {
        Logs.d(this, "[onSubscriberNotFound] \r\n" + responseEvent.response + "\r\n ")
        onInviteError(responseEvent.response, SubscriberNotFoundException())
    }

    /**
     * Turns a forbidden response into ForbiddenException through the same error path.
     */
    fun onForbidden(responseEvent: ResponseEvent) {
        Logs.d(this, "[onForbidden] \r\n" + responseEvent.response + "\r\n ")
        onInviteError(responseEvent.response, ForbiddenException())
    }

    /**
     * Same message extraction as onCancelTimeoutError, but reported as an invite error.
     */
    fun onInviteTimeoutError(eventObject: EventObject) {
        Logs.e(this, "[onInviteTimeoutError] Timeout waiting for the response from the server")
        val message = if (eventObject is TimeoutEvent)
            eventObject.clientTransaction.request
        else
            (eventObject as ResponseEvent).response

        onInviteError(message, TimeoutResponseServerException())
    }

    /**
     * Turns a temporarily-unavailable response into TemporarilyUnavailable through the same error
     * path.
     */
    fun onSubscriberTempUnavailable(responseEvent: ResponseEvent) {
        Logs.d(this, "[onSubscriberTempUnavailable] \r\n" + responseEvent.response + "\r\n ")
        onInviteError(responseEvent.response, TemporarilyUnavailable())
    }

    /**
     * Public entry that forwards to the private overload taking a Message.
     */
    fun onInviteError(responseEvent: ResponseEvent, e: Exception) {
        onInviteError(responseEvent.response, e)
    }

    /**
     * Cancel counterpart of onInviteError: the entity, if any, gets the error through
     * onMakeCancelError, and the call is removed either way.
     */
    fun onCancelError(responseEvent: ResponseEvent, e: Exception) {
        val response = responseEvent.response
        val entity = ControllerCalls.getOutCallEntity(response)
        if (entity != null) {
            entity.onMakeCancelError(e)
        }
        ControllerCalls.removeCall(response)
    }

    /**
     * Takes a Message so that both timed-out requests and error responses share one path. The
     * entity, if any, is notified before removal, and removal happens even when no entity exists.
     */
    private fun onInviteError(message: Message, e: Exception) {
        ControllerCalls.getOutCallEntity(message)?.onMakeInviteError(e)

        ControllerCalls.removeCall(message)
    }

    /**
     * Logged only. In the cancel flow, cleanup is done by onCallCanceled and onCancel.
     */
    fun onRequestTerminated(responseEvent: ResponseEvent) {
        Logs.d(this, "[onRequestTerminated] \r\n" + responseEvent.response + "\r\n ")
    }

    /**
     * Logged only. An ACK to our 200 OK needs no reply and changes no state here.
     */
    fun onAck(requestEvent: RequestEvent) {
        Logs.d(this, "[onAck] \r\n" + requestEvent.request + "\r\n ")
    }

    /**
     * Logged only. Call state stays unchanged until 180, 183 or a final response.
     */
    fun onTrying(responseEvent: ResponseEvent) {
        Logs.d(this, "[onTrying] \r\n" + responseEvent.response + "\r\n ")
    }

    /**
     * Prefers the client dialog, which belongs to calls this side started, and falls back to the
     * server dialog. Returns null when no call matches the subscriber.
     */
    fun getDialog(sipSubscriber: SipSubscriberEntity): Dialog? {
        val call = ControllerCalls.getCall(sipSubscriber)
        if (call != null) {
            if (call.clientDialog != null) {
                return call.clientDialog
            }
        }

        return if (call != null) call.serverDialog else null
    }

    fun sendReInvite(
        sipSubscriber: SipSubscriberEntity,
        callback: SipLib.ReinviteListener
    ) {
    }
}
