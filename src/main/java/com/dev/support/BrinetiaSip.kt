/*
 * Wraps one shared SIP library instance in a single object that configures it, registers server
 * accounts and a peer-to-peer account, and sends incoming call events to a CallListener for each
 * account. init sets global constants and gives the library an invite listener, an options
 * responder and a main-thread executor. A successful registration stores the listener in
 * callListeners, together with a delayed re-registration task. The invite callbacks look listeners
 * up there by account uri. removeRegistration and the P2P methods take those entries out again.
 */
package com.dev.support

import android.util.Log
import com.dev.media.entities.MediaSettingsEntity
import com.dev.sip.Constants
import com.dev.sip.entities.accounts.SipAccountEntity
import com.dev.sip.entities.accounts.SipP2PSettings
import com.dev.sip.lib.SipLib
import com.dev.sip.logic.call.`in`.SipInCallSettings
import com.dev.sip.logic.executor.ThreadProvider
import com.evsaria.dev.java.classes.Subscription
import com.evsaria.dev.java.tools.ToolsThreads

object BrinetiaSip {

    const val TAG = "BrinetiaSip"

    private const val USER_AGENT = "Brinetia Sip"
    private const val RECV_AUDIO_PACKET_BUFFER = 172
    private const val RESPONSE_TIMEOUT = 12 //таймаут сокет-ответа на приглашение и все запросы, после которого считаем, что ответа не будет

    const val SOCKET_RECV_AUDIO_TIMEOUT = 20000 //таймаут аудио-сокета, после которого считаем, что пакетов аудио не будет приходить больше

    /**
     * Can only be changed through init, so it stays UDP until init runs.
     */
    var TRANSPORT = Constants.Transport.UDP
        private set

    private val sip = SipLib.instance
    /**
     * Keyed by account object, but every lookup and removal here matches on uri, and
     * addCallListener keeps at most one entry per uri. The pair holds the re-registration
     * subscription, which is null for P2P, and the listener.
     */
    private val callListeners = HashMap<SipAccountEntity, Pair<Subscription?, CallListener>>()

    fun init(enableEarlyMedia: Boolean, expirationTimeSec: Int, transport: Constants.Transport) {

        LogsPrinter.init()

        Constants.SESSION_NAME = USER_AGENT
        Constants.SIP_USER_AGENT = USER_AGENT
        Constants.DEFAULT_EXPIRATION_TIME = expirationTimeSec

        TRANSPORT = transport

        // The first lambda runs for an incoming invite and answers it through accept. If createSdp
        // returns null, accept is never called for that invite.
        val sipInviteListener = SipLib.InviteListener({ accept -> //onPrepareCallAccept

            val sdp = UtilsSdp.createSdp() ?: return@InviteListener
            val localSettingsEntity = MediaSettingsEntity.Callbacks()
            val mediaSettings = MediaSettingsEntity(sdp, localSettingsEntity).also {
                it.recv_audio_pack_buf_size = RECV_AUDIO_PACKET_BUFFER
                it.recv_audio_timeout = SOCKET_RECV_AUDIO_TIMEOUT
            }

            // The cancel and finish callbacks look the listener up when the event fires, so they
            // reach whatever listener is stored for the uri at that moment, or nobody if it was
            // removed.
            accept(SipInCallSettings(mediaSettings, { call ->
                Log.d(TAG, "[Call] ${call.sipAccount.uri} onCallCancel")
                getCallListener(call.sipAccount)?.onCallCancel?.invoke(call)
            }, { call ->
                Log.d(TAG, "[Call] ${call.sipAccount.uri} onCallFinish")
                getCallListener(call.sipAccount)?.onCallFinish?.invoke(call)
            }))

        }, { call ->
            Log.d(TAG, "[Call] ${call.sipAccount.uri} onInvite")
            // When no entry matches the caller's account uri, the invite is only logged.
            getCallListener(call.sipAccount)?.onCall?.invoke(call)
        })

        // Every OPTIONS request gets the same allowed-method list, whatever it contains.
        val sipOptionsListener = SipLib.OptionsListener { account, _ ->
            sip.sendOptionsResponse(account, UtilsOptions.allowMethods)
        }

        // Any runnable the library passes to this executor is posted through ToolsThreads.main.
        val executor = object: ThreadProvider{
            override fun provide(runnable: () -> Unit) {
                ToolsThreads.main(runnable = runnable)
            }
        }

        // These settings are applied before sip.init receives the listeners and executor.
        sip.setReceiveEarlyMedia(enableEarlyMedia)
        sip.setResponseTimeout(RESPONSE_TIMEOUT)
        sip.init(sipInviteListener, sipOptionsListener, executor)

    }


    //
    //  Registrate
    //

    @JvmOverloads
    fun registrate(sipAccount: SipAccountEntity, callListener: CallListener, onSuccess: ((SipAccountEntity) -> Unit)? = null, onError: (SipAccountEntity, Exception) -> Unit) {

        // An invalid account returns without calling onSuccess or onError, so the caller gets no
        // callback at all.
        if (!isValidSipAccount(sipAccount)) {
            Log.d(TAG, "[registrate] Invalid sipAccount: $sipAccount")
            return
        }

        // On success a re-registration is scheduled after the granted expiry. For example,
        // expiresSec 300 gives a delay of 300,000 ms. Each success schedules the next one, and
        // addCallListener unsubscribes the previous subscription for the same uri.
        sip.registration(sipAccount, { account, expiresSec ->

            // Re-register once the registration expires
            val regSubscription = ToolsThreads.main(delay = 1000L * expiresSec) {
                registrate(account, callListener, onSuccess, onError)
            }

            addCallListener(account, regSubscription, callListener)

            // Logs the uri of the passed sipAccount, while the callbacks receive the account the
            // library returned.
            Log.d(TAG, "[registrate] ${sipAccount.uri} onSuccess")

            onSuccess?.invoke(account)

        }, { account, e ->

            Log.d(TAG, "[registrate] ${sipAccount.uri} onError: $e")
            // Failure leaves callListeners untouched, so an entry and timer from an earlier
            // successful registration of this uri stay in place.
            onError.invoke(account, e)

        })

    }

    @JvmOverloads
    fun registrateIfNeed(sipAccount: SipAccountEntity, callListener: CallListener, onSuccess: ((SipAccountEntity) -> Unit)? = null, onError: (SipAccountEntity, Exception) -> Unit) {

        if (!isValidSipAccount(sipAccount)) {
            Log.d(TAG, "[registrateIfNeed] Invalid sipAccount: $sipAccount")
            return
        }

        // A matching uri counts as registered: onSuccess gets the passed account without
        // contacting the server. The new callListener is not stored, so the existing one keeps
        // receiving calls.
        for (account in callListeners.keys) {
            if (account.uri == sipAccount.uri) {
                Log.d(TAG, "[registrateIfNeed] account: ${sipAccount.uri} already registered")
                onSuccess?.invoke(sipAccount)
                return
            }
        }

        registrate(sipAccount, callListener, onSuccess, onError)
    }


    //
    //  Un-Registrate
    //

    @JvmOverloads
    fun removeRegistration(sipAccount: SipAccountEntity, onSuccess: ((SipAccountEntity) -> Unit)? = null, onError: ((SipAccountEntity, Exception) -> Unit)? = null) {

        if (!isValidSipAccount(sipAccount)) {
            Log.d(TAG, "[removeRegistration] Invalid sipAccount: $sipAccount")
            return
        }

        // Success and error both drop the local entry and unsubscribe its re-registration. After
        // either outcome, no calls are routed for this uri.
        sip.removeRegistration(sipAccount, {

            removeCallListener(it)

            Log.d(TAG, "[removeRegistration] ${sipAccount.uri} onSuccess")
            onSuccess?.invoke(it)

        }, { account, e ->

            removeCallListener(account)

            Log.d(TAG, "[removeRegistration] ${sipAccount.uri} onError")
            onError?.invoke(account, e)
        })

    }


    //
    //  P2P
    //

    fun initP2P(sipP2PSettings: SipP2PSettings, callListener: CallListener, onSuccess: ((SipAccountEntity) -> Unit)? = null, onError: ((Exception) -> Unit)? = null) {

        // Invalid settings return silently, with neither callback invoked.
        if (!isValidP2PSettings(sipP2PSettings)) {
            Log.d(TAG, "[initP2P] Invalid sipP2PSettings: $sipP2PSettings")
            return
        }

        sip.initP2P(sipP2PSettings, {

            // All earlier P2P entries are dropped before the new one is stored, so only the latest
            // P2P account gets calls. It is stored with a null subscription, so it is never
            // re-registered.
            removeP2PCallListener()

            addCallListener(it, null, callListener)
            Log.d(TAG, "[initP2P] ${it.uri} onSuccess")
            onSuccess?.invoke(it)

        }, { e ->

            removeP2PCallListener()

            Log.d(TAG, "[initP2P] onError: $e")
            onError?.invoke(e)

        })

    }

    fun removeP2P(onComplete: (() -> Unit)? = null) {

        // P2P entries are removed only once the library reports completion.
        sip.removeP2P {

            removeP2PCallListener()

            Log.d(TAG, "[removeP2P] onComplete")
            onComplete?.invoke()

        }

    }

    //
    //  Additional funcs
    //

    private fun removeP2PCallListener() {
        // Removes entries by the isP2P flag without unsubscribing anything. P2P entries are always
        // added with a null subscription.
        val iterator = callListeners.keys.iterator()
        while (iterator.hasNext()) {
            val account = iterator.next()
            if (account.isP2P) {
                iterator.remove()
            }
        }
    }

    private fun addCallListener(sipAccount: SipAccountEntity, regSubscription: Subscription?, callListener: CallListener) {
        // Removing by uri first keeps a single entry per uri, even when the new entity is a
        // different object from the stored key.
        removeCallListener(sipAccount)
        callListeners[sipAccount] = Pair(regSubscription, callListener)
    }

    private fun removeCallListener(sipAccount: SipAccountEntity) {
        val iterator = callListeners.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            if (item.key.uri == sipAccount.uri) {

                item.value.first?.unsubscribe()
                iterator.remove()
            }
        }

    }

    /**
     * Linear scan by uri that returns the listener half of the pair, or null when nothing matches.
     */
    private fun getCallListener(sipAccount: SipAccountEntity): CallListener? {
        for (account in callListeners.keys) {
            if (account.uri == sipAccount.uri) {
                return callListeners[account]?.second
            }
        }
        return null
    }

    fun getP2PAccount() = sip.getSipAccountP2P()

    fun isValidSipAccount(sipAccount: SipAccountEntity): Boolean{
        // Elvis binds tighter than &&, so a null password makes this false. A password of "  "
        // passes isNullOrEmpty but fails the trim check, and serverPort 0 is rejected. P2P
        // accounts are always rejected, so registrate and removeRegistration ignore them.
        return !sipAccount.isP2P && sipAccount.login.trim().isNotEmpty() && !sipAccount.password.isNullOrEmpty() && sipAccount.password?.trim()?.isNotEmpty() ?: false
                && sipAccount.serverAddress.trim().isNotEmpty() && sipAccount.serverPort > 0
    }

    fun isValidP2PSettings(sipP2PSettings: SipP2PSettings): Boolean{
        // A P2P setup needs only a non-blank login and a positive port.
        return sipP2PSettings.login.trim().isNotEmpty() && sipP2PSettings.p2pPort > 0
    }

}
