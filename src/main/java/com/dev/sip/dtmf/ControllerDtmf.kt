/*
 * Routes a DTMF string to one of three sending paths chosen by the account's DTMF type, with the
 * work done on a background thread. sendDtmf strips whitespace, then either builds RFC 2833 event
 * packets and hands them to the media controller, or passes the string to the SIP INFO manager
 * held by SipLib. Results reach the caller through the SendDtmfCallback.
 */
package com.dev.sip.dtmf

import com.dev.media.ControllerMedia
import com.dev.media.utils.log.Logs
import com.dev.sip.entities.SipSubscriberEntity
import com.dev.sip.entities.accounts.SipAccountEntity
import com.dev.sip.lib.SipLib
import java.util.concurrent.Executors

/**
 * Controller for sending dtmf commands via different methods: RFC 2833, SIP Info, In-band.
 */
object ControllerDtmf {

    /**
     * A single thread runs sends in submission order, so commands from successive calls never
     * interleave and the caller's thread is not blocked.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Sends command with all required data via corresponding module.
     */
    fun sendDtmf(
            command: String,
            dtmfType: SipAccountEntity.DTMFType,
            sipSubscriber: SipSubscriberEntity,
            controllerMedia: ControllerMedia,
            callback: SipLib.SendDtmfCallback
    ) {
        executor.execute {
            // Removes every whitespace character, e.g. "1 2 #" becomes "12#", so only DTMF symbols
            // reach the senders.
            val commandTrimmed = command.replace("\\s".toRegex(), "")
            if (command != commandTrimmed) {
                Logs.d(this, "[sendDtmf] command after removing whitespaces: $commandTrimmed")
            }
            when (dtmfType) {
                SipAccountEntity.DTMFType.RFC_2833 -> {
                    sendRFC2833(commandTrimmed, controllerMedia, callback)
                }
                SipAccountEntity.DTMFType.SIP_INFO -> {
                    sendSipInfo(commandTrimmed, sipSubscriber, callback)
                }
                SipAccountEntity.DTMFType.IN_BAND -> {
                    sendInBand(commandTrimmed, sipSubscriber, callback)
                }
                else -> {
                }
            }
        }
    }

    //region private
    /**
     * Prepares data for sending command via RFC 2833 and sends them using controllerMedia module
     */
    private fun sendRFC2833(
            command: String,
            controllerMedia: ControllerMedia,
            callback: SipLib.SendDtmfCallback
    ) {
        // Each symbol yields seven four-byte event packets, so "12#" gives 21 entries.
        val dataList = DtmfRfc2833.create(command)
        Logs.d(this, "[sendRFC2833] command: $command; prepared data count: ${dataList.size}")
        try {
            // Success is reported only if this call throws nothing; any exception goes to onError
            // with the trimmed command.
            controllerMedia.setAudioExtraData(dataList)
            Logs.i(this, "[sendRFC2833] packets successfully sent")
            callback.onSuccess(command)
        } catch (e: Exception) {
            Logs.e(this, "[sendRFC2833] error: $e")
            callback.onError(command, e)
        }
    }

    private fun sendSipInfo(
            command: String,
            sipSubscriber: SipSubscriberEntity,
            callback: SipLib.SendDtmfCallback
    ) {
        val sipInfoManager = SipLib.instance.getSipInfoManager()
        // Without a manager the error is only logged and the callback is never invoked; the safe
        // call below then skips sending.
        if (sipInfoManager == null) {
            Logs.e(this, "[sendSipInfo] error: sipInfoManager is null, make sure you initialized it by SipLib.init() method")
        }
        sipInfoManager?.send(command, sipSubscriber, callback)
    }

    private fun sendInBand(
            command: String,
            sipSubscriber: SipSubscriberEntity,
            callback: SipLib.SendDtmfCallback
    ) {
        Logs.d(this, "[sendInBand] command: $command; $sipSubscriber")
    }
    //endregion

}
