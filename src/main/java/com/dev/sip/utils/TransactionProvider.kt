/*
 * Finds the SIP stack that owns a request by looking up its From and To addresses, stripped of the
 * "sip:" prefix, through ControllerSipStacks, then asks that stack's sipProvider for a new server
 * or client transaction. Both methods are synchronized on this object, so only one lookup and
 * creation runs at a time. Any failure is logged and yields null.
 */
package com.dev.sip.utils

import android.javax.sip.ClientTransaction
import android.javax.sip.RequestEvent
import android.javax.sip.ServerTransaction
import android.javax.sip.header.FromHeader
import android.javax.sip.header.ToHeader
import android.javax.sip.message.Request

import com.dev.media.utils.log.Logs
import com.dev.sip.logic.stack.ControllerSipStacks
import com.dev.sip.logic.stack.SipStackCore

object TransactionProvider {
    /**
     * create or get if already exist a server transaction linked to this request
     *
     * @param requestEvent source server request
     * @return a server transaction
     */
    @Synchronized
    fun getServerTransaction(requestEvent: RequestEvent): ServerTransaction? {
        val request = requestEvent.request
        // An existing server transaction on the event is reused, and a new one is only created
        // when this is null.
        var transaction = requestEvent.serverTransaction

        if (transaction == null) {
            // The To address goes first to getStack here, while getClientTransaction passes From
            // first; for example "sip:alice@host" becomes "alice@host".
            val callee: String =
                HeadersUtils.getAddressUriWithoutPrefix((request.getHeader(ToHeader.NAME) as ToHeader))
            val stack: SipStackCore? = ControllerSipStacks
                    .getStack(
                        callee,
                        HeadersUtils.getAddressUriWithoutPrefix(request.getHeader(FromHeader.NAME) as FromHeader)
                    )
            try {
                // If no stack is found, the !! throw is caught below, so the method logs and
                // returns null.
                transaction = stack!!.sipProvider.getNewServerTransaction(request)
            } catch (e: Exception) {
                Logs.e(
                    this,
                    "[getServerTransaction] error while creation a server transaction: $e"
                )
            }
        }
        return transaction
    }

    /**
     * create a client transaction linked to this request
     *
     * @param request source request
     * @return a client transaction
     */
    @Synchronized
    fun getClientTransaction(request: Request): ClientTransaction? {
        var clientTransaction: ClientTransaction? = null
        val talker = HeadersUtils.getAddressUriWithoutPrefix((request.getHeader(FromHeader.NAME) as FromHeader))

        val stack: SipStackCore? = ControllerSipStacks
                .getStack(
                    talker,
                    HeadersUtils.getAddressUriWithoutPrefix((request.getHeader(ToHeader.NAME) as ToHeader))
                )
        try {
            // As in getServerTransaction, a missing stack or provider error leaves null.
            clientTransaction = stack!!.sipProvider.getNewClientTransaction(request)
        } catch (e: Exception) {
            Logs.e(
                this,
                "[getClientTransaction] error while creation a client transaction: $e"
            )
        }
        return clientTransaction
    }


}
