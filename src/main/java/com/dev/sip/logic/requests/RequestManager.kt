/*
 * Acts as the JAIN SIP listener and passes each stack event on to up to five optional managers for
 * accounts, calls, messages, OPTIONS and SIP INFO DTMF. They are called in a fixed order. Every
 * callback is synchronized on this instance, so events are handled one at a time and a slow
 * manager holds up all the others. Requests and responses go to every non-null manager, and this
 * class does no routing by method. Timeouts are passed on only for client transactions. IO
 * exceptions are only logged, and transaction and dialog termination are ignored.
 */
package com.dev.sip.logic.requests

import android.javax.sip.DialogTerminatedEvent
import android.javax.sip.IOExceptionEvent
import android.javax.sip.RequestEvent
import android.javax.sip.ResponseEvent
import android.javax.sip.SipListener
import android.javax.sip.TimeoutEvent
import android.javax.sip.TransactionTerminatedEvent
import android.javax.sip.message.Message

import com.dev.media.utils.log.Logs
import com.dev.sip.account.requests.AccountRequestManager
import com.dev.sip.calls.requests.CallRequestManager
import com.dev.sip.dtmf.sip_info.requests.DtmfSipInfoRequestManager
import com.dev.sip.messages.requests.MessagesRequestManager
import com.dev.sip.options.requests.OptionsRequestManager

open class RequestManager internal constructor(
        private val accountRequestManager: AccountRequestManager?,
        private val callRequestManager: CallRequestManager?,
        private val messagesRequestManager: MessagesRequestManager?,
        private val optionsRequestManager: OptionsRequestManager?,
        private val dtmfSipInfoRequestManager: DtmfSipInfoRequestManager?
) : SipListener {

    /**
     * Leaves all five managers null, so every ?. call is skipped and an instance made this way
     * passes nothing on unless a subclass overrides the callbacks.
     */
    protected constructor() :
            this(null, null, null, null, null)


    //processRequest-------------------------------------------------------------------------------

    @Synchronized
    override fun processRequest(requestEvent: RequestEvent) {

        Logs.d(this,
                "[processRequest] REQUEST: \r\n ${requestEvent.request} \r\n ")

        // Every non-null manager receives every request regardless of its method, in this order:
        // account, call, messages, options, DTMF.
        accountRequestManager?.processRequest(requestEvent)

        callRequestManager?.processRequest(requestEvent)

        messagesRequestManager?.processRequest(requestEvent)

        optionsRequestManager?.processRequest(requestEvent)

        dtmfSipInfoRequestManager?.processRequest(requestEvent)
    }

    //..processRequest-----------------------------------------------------------------------------

    //==============================================================================================

    //processResponse------------------------------------------------------------------------------

    @Synchronized
    override fun processResponse(responseEvent: ResponseEvent) {

        Logs.d(this,
                "[processResponse] RESPONSE: \r\n ${responseEvent.response} \r\n ")

        // Responses are passed on in the same order as requests, and every non-null manager
        // receives each one.
        accountRequestManager?.processResponse(responseEvent)

        callRequestManager?.processResponse(responseEvent)

        messagesRequestManager?.processResponse(responseEvent)

        optionsRequestManager?.processResponse(responseEvent)

        dtmfSipInfoRequestManager?.processResponse(responseEvent)
    }

    //..processResponse----------------------------------------------------------------------------

    //==============================================================================================

    //processTimeout-------------------------------------------------------------------------------

    @Synchronized
    override fun processTimeout(timeoutEvent: TimeoutEvent) {

        // Only the request of the transaction that timed out is logged; a server timeout reads
        // serverTransaction and a client timeout reads clientTransaction.
        if (timeoutEvent.isServerTransaction) {
            Logs.d(this,
                    "[processTimeout] TIMEOUT for a server request: \r\n " +
                            "${timeoutEvent.serverTransaction.request} \r\n ")
        } else {
            Logs.d(this,
                    "[processTimeout] TIMEOUT for a client request: \r\n " +
                            "${timeoutEvent.clientTransaction.request} \r\n ")
        }


        // Server transaction timeouts stop after logging; only client transaction timeouts reach
        // the managers.
        if (!timeoutEvent.isServerTransaction) {
            accountRequestManager?.processTimeout(timeoutEvent)

            callRequestManager?.processTimeout(timeoutEvent)

            messagesRequestManager?.processTimeout(timeoutEvent)

            optionsRequestManager?.processTimeout(timeoutEvent)

            dtmfSipInfoRequestManager?.processTimeout(timeoutEvent)
        }
    }

    //..processTimeout-----------------------------------------------------------------------------

    //==============================================================================================

    //processException-----------------------------------------------------------------------------

    @Synchronized
    override fun processIOException(ioExceptionEvent: IOExceptionEvent) {

        // Only logs the host, port and transport; no manager is told about the failure.
        Logs.e(this,
                "[processIOException] IOExceptionEvent for host: "
                        + ioExceptionEvent.host + ":" + ioExceptionEvent.port + "/"
                        + ioExceptionEvent.transport
        )
    }

    //..processException---------------------------------------------------------------------------

    //==============================================================================================

    //processTransactionTerminated-----------------------------------------------------------------

    @Synchronized
    override fun processTransactionTerminated(
            transactionTerminatedEvent: TransactionTerminatedEvent) {
    }

    //..processTransactionTerminated---------------------------------------------------------------

    //==============================================================================================

    //processDialogTerminated----------------------------------------------------------------------

    @Synchronized
    override fun processDialogTerminated(dialogTerminatedEvent: DialogTerminatedEvent) {
    }

    //..processDialogTerminated--------------------------------------------------------------------

    //==============================================================================================

    protected open fun isNeedToHandleMessage(message: Message): Boolean {
        // Accepts every message by default; nothing in this class calls it, so any filtering has
        // to come from a subclass that overrides and uses it.
        return true
    }
}
