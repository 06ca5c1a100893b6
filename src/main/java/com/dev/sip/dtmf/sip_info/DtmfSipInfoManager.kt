package com.dev.sip.dtmf.sip_info

import android.javax.sip.message.Request
import android.javax.sip.message.Response
import com.dev.media.utils.log.Logs
import com.dev.sip.dtmf.sip_info.requests.DtmfSipInfoRequestFactory
import com.dev.sip.entities.SipSubscriberEntity
import com.dev.sip.lib.SipLib
import kotlin.text.Charsets

/**
 * Manager for the sip packets sending/receiving module.
 */
class DtmfSipInfoManager(private val dtmfListener: SipLib.DtmfSipInfoListener?) {

    /**
     * This callback is used for getting delivery status (success/error).
     */
    private var callback: SipLib.SendDtmfCallback? = null

    /**
     * Sends a list of sip packets to the remote server.
     * @param command - DTMF command for sending
     * @param sipSubscriber - a destination to send DTMF command
     * @param callback - the status of sending callback
     */
    fun send(
            command: String,
            sipSubscriber: SipSubscriberEntity,
            callback: SipLib.SendDtmfCallback
    ) {
        Logs.d(this, "[send] command: $command; $sipSubscriber")
        try {
            val dialog = SipLib.instance.getDialog(sipSubscriber)
            // Only one callback is held, so a later send replaces the earlier one and its
            // responses are reported to the newer callback.
            this.callback = callback
            val requests = DtmfSipInfoRequestFactory.createInfoRequests(command, dialog)
            requests.forEach {
                // Each request is sent on its own dialog, with a pause of DURATION milliseconds
                // after every request, including the last.
                it.dialog.sendRequest(it)
                Thread.sleep(DURATION.toLong())
            }
        } catch (e: Exception) {
            Logs.e(this, "[send] error while error while creation or sending dtmf command: $e")
            // If a failure happens after some requests were sent, responses to those are no longer
            // reported because the callback is cleared.
            callback.onError(command, e)
            this.callback = null
        }
    }

    //region public
    /**
     * Will be called on received 200 Ok response from a remote server.
     */
    fun onOkResponse(response: Response) {
        // Success is reported only when the factory accepts the response; other 200 OK responses
        // are ignored.
        if (DtmfSipInfoRequestFactory.processOkResponse(response)) {
            callback?.onSuccess(getCommand(response))
        }
    }

    /**
     * Will be called on an error response from a remote server.
     */
    fun onError(response: Response, e: Exception) {
        callback?.onError(getCommand(response), e)
    }

    /**
     * Will be called when received a sip info packet from a remote server.
     */
    fun onRequest(request: Request) {
        val command = DtmfSipInfoRequestFactory.getCommand(request)
        val sipAccount = DtmfSipInfoRequestFactory.getSipAccount(request)
        // With no listener, incoming INFO requests are parsed and then dropped.
        dtmfListener?.onSipInfoRequest(command, sipAccount)
    }
    //endregion

    //region private
    /**
     * Returns decoded string from a response
     */
    private fun getCommand(response: Response): String {
        // A response with no body is reported as the literal text "null".
        return response.rawContent?.toString(Charsets.UTF_8) ?: "null"
    }
    //endregion

    companion object {

        /**
         * Time interval between sending each sip packet
         */
        var DURATION = 200
    }
}
