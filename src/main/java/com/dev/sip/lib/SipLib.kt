/*
 * Provides one SIP entry point: init builds per-feature managers and request managers from the
 * caller's listeners, and the public operations (registration, P2P stack, invites, messages, DTMF,
 * OPTIONS) queue their work on one background thread and report results through small callback
 * classes. Every callback and listener class extends BaseCallback, so each user lambda runs
 * through ThreadExecutor.run, which uses the thread provider stored by init. Manager state lives
 * in the companion object and is shared by the whole process. The call and OPTIONS managers are
 * lateinit, so init must run before acceptInvite, cancelInvite, sendInvite, getDialog or the
 * OPTIONS methods, while message and DTMF INFO support exist only when init received their
 * listeners.
 */
package com.dev.sip.lib

import android.javax.sip.Dialog

import com.dev.media.ControllerMedia
import com.dev.media.sdp.SdpBuilder
import com.dev.media.utils.log.Logs
import com.dev.sip.Constants
import com.dev.sip.account.AccountManagerImpl
import com.dev.sip.account.ControllerSipAccounts
import com.dev.sip.account.requests.AccountRequestManager
import com.dev.sip.calls.CallManager
import com.dev.sip.calls.requests.CallRequestManager
import com.dev.sip.dtmf.ControllerDtmf
import com.dev.sip.dtmf.sip_info.DtmfSipInfoManager
import com.dev.sip.dtmf.sip_info.requests.DtmfSipInfoRequestManager
import com.dev.sip.entities.SipMessageEntity
import com.dev.sip.entities.SipSubscriberEntity
import com.dev.sip.entities.accounts.SipAccountEntity
import com.dev.sip.entities.accounts.SipP2PSettings
import com.dev.sip.logic.call.base.SipCallBase
import com.dev.sip.logic.call.`in`.SipInCall
import com.dev.sip.logic.call.`in`.SipInCallSettings
import com.dev.sip.logic.call.out.SipOutCallSettings
import com.dev.sip.logic.executor.ThreadExecutor
import com.dev.sip.logic.executor.ThreadProvider
import com.dev.sip.logic.requests.RequestManager
import com.dev.sip.logic.stack.ControllerSipStacks
import com.dev.sip.logic.stack.SipStackCore
import com.dev.sip.messages.MessagesManager
import com.dev.sip.messages.requests.MessagesRequestManager
import com.dev.sip.options.OptionsManager
import com.dev.sip.options.requests.OptionsRequestManager

import java.util.concurrent.Executors

/**
 * Only one instance exists: it is created eagerly in the companion, and the private constructor
 * blocks any other.
 */
class SipLib private constructor() {

    companion object {
        val instance: SipLib = SipLib()

        private lateinit var callManager: CallManager
        /**
         * Created when the companion is initialised, not by init, so registration,
         * removeRegistration and isNeedReg, which use only this manager and the stack controllers,
         * do not depend on init having run.
         */
        private val accountManagerImpl = AccountManagerImpl()
        /**
         * Stays null unless init received a MessageListener; sendMessage checks for this, and
         * RequestManager receives null in its place.
         */
        private var messagesManager: MessagesManager? = null
        private lateinit var optionsManager: OptionsManager
        /**
         * Null unless init received a DtmfSipInfoListener; getSipInfoManager returns it as is.
         */
        private var dtmfSipInfoManager: DtmfSipInfoManager? = null
        private lateinit var callRequestManager: CallRequestManager
        private val accountRequestManager = AccountRequestManager(accountManagerImpl)
        private var messagesRequestManager: MessagesRequestManager? = null
        private lateinit var optionsRequestManager: OptionsRequestManager
        private var dtmfSipInfoRequestManager: DtmfSipInfoRequestManager? = null

        /**
         * Assigned on each init call; because it is lateinit, reading it before init throws
         * UninitializedPropertyAccessException.
         */
        lateinit var requestManager: RequestManager
            private set

        /**
         * Any value at or below zero is replaced by 10, so assigning 0 or -5 stores 10 while 30 is
         * stored unchanged; the initializer writes the default straight to the backing field
         * without passing through this setter.
         */
        var expiration_time: Int = Constants.DEFAULT_EXPIRATION_TIME
            set(value) {
                field = if (value <= 0) {
                    10
                } else {
                    value
                }
            }

        /**
         * Assigns through the setter, so the default is also subject to the non-positive check.
         */
        fun resetExpirationTime() {
            expiration_time = Constants.DEFAULT_EXPIRATION_TIME
        }
    }

    /**
     * One worker thread runs every queued operation in submission order, so registration followed
     * by removeRegistration for the same account start in that order, and a slow step delays all
     * later ones.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Leaves message and DTMF INFO support off by passing null for both of those listeners.
     */
    fun init(
        inviteListener: InviteListener,
        optionsListener: OptionsListener,
        threadProvider: ThreadProvider? = null
    ) {
        initManagers(inviteListener, optionsListener, null, null, threadProvider)
    }

    fun init(
        inviteListener: InviteListener,
        optionsListener: OptionsListener,
        messageListener: MessageListener? = null,
        dtmfSipInfoListener: DtmfSipInfoListener? = null,
        threadProvider: ThreadProvider? = null
    ) {
        initManagers(
            inviteListener,
            optionsListener,
            messageListener,
            dtmfSipInfoListener,
            threadProvider
        )
    }

    /**
     * Builds each feature manager before the request manager that wraps it, and builds
     * RequestManager last so it receives the optional message and DTMF request managers, which
     * stay null when their listeners are null. It also resets the SDP session name from Constants
     * on every call.
     */
    private fun initManagers(
        inviteListener: InviteListener,
        optionsListener: OptionsListener,
        messageListener: MessageListener? = null,
        dtmfSipInfoListener: DtmfSipInfoListener? = null,
        threadProvider: ThreadProvider?
    ) {
        callManager = CallManager(inviteListener)
        callRequestManager = CallRequestManager(callManager)
        optionsManager = OptionsManager(optionsListener)
        optionsRequestManager = OptionsRequestManager(optionsManager)
        messageListener?.let {
            messagesManager = MessagesManager(it)
            messagesRequestManager = MessagesRequestManager(messagesManager!!)
        }
        dtmfSipInfoListener?.let {
            dtmfSipInfoManager = DtmfSipInfoManager(it)
            dtmfSipInfoRequestManager = DtmfSipInfoRequestManager(dtmfSipInfoManager!!)
        }
        // Shared with every BaseCallback subclass; a null provider is stored as is, and
        // ThreadExecutor.run decides what that means.
        ThreadExecutor.threadProvider = threadProvider
        requestManager = RequestManager(
            accountRequestManager,
            callRequestManager,
            messagesRequestManager,
            optionsRequestManager,
            dtmfSipInfoRequestManager,
        )
        SdpBuilder.SESSION_NAME = Constants.SESSION_NAME
    }

    /**
     * Method for account registration
     *
     * @param sipAccount
     */
    fun registration(
        sipAccount: SipAccountEntity,
        onSuccess: (sipAccount: SipAccountEntity, expiryTime: Int) -> Unit,
        onError: (sipAccount: SipAccountEntity, e: Exception) -> Unit
    ) {
        // The caller returns immediately; the outcome arrives only through the callbacks, after
        // earlier queued work has finished.
        executor.execute {
            Logs.d(this, "[registration] $sipAccount")
            val callback = RegistrationCallback(onSuccess, onError)

            // An invalid account is rejected before any stack is created; return@execute ends only
            // this queued task, not the worker.
            if (!ControllerSipAccounts.isValidSipAccount(sipAccount)) {
                Logs.w(
                    this,
                    "[registration] the sip account was not configured correctly: $sipAccount"
                )
                callback.onError(
                    sipAccount,
                    Exception("Method: SipLib.registration() - the sipAccount was not configured correctly")
                )
                return@execute
            }
            try {
                // The account's stack is initialised before registering, and an exception from
                // either call is logged and reported through onError instead of escaping the
                // worker thread.
                ControllerSipStacks.initStack(sipAccount)
                accountManagerImpl.registrateUser(sipAccount, callback)
            } catch (e: Exception) {
                Logs.e(this, "[registration] error: $e")
                callback.onError(sipAccount, e)
            }
        }
    }

    /**
     * Method for remove account registration
     *
     * @param sipAccount
     */
    fun removeRegistration(
        sipAccount: SipAccountEntity,
        onSuccess: (sipAccount: SipAccountEntity) -> Unit,
        onError: (sipAccount: SipAccountEntity, e: Exception) -> Unit
    ) {
        executor.execute {
            Logs.d(this, "[removeRegistration] $sipAccount")

            val callback = UnregistrationCallback(onSuccess, onError)

            if (!ControllerSipAccounts.isValidSipAccount(sipAccount)) {
                Logs.w(
                    this,
                    "[removeRegistration] the sip account was not configured correctly: $sipAccount"
                )
                callback.onError(
                    sipAccount,
                    Exception("Method: SipLib.removeRegistration() - the sipAccount was not configured correctly")
                )
                return@execute
            }
            try {
                // Sets up the stack as registration does, then unregisters;
                // unregAndStopStackIfNeed stops the stack whether unregistering succeeds or fails.
                ControllerSipStacks.initStack(sipAccount)
                unregAndStopStackIfNeed(sipAccount, callback)
            } catch (e: Exception) {
                Logs.e(this, "[removeRegistration] error: $e")
                callback.onError(sipAccount, e)
            }
        }
    }

    /**
     * Runs on the caller's thread, not the worker, and locks the SipLib instance; the only other
     * method sharing that lock is getSipAccountP2P, so this call is not ordered against queued
     * registration work.
     */
    @Synchronized
    fun isNeedReg(sipAccount: SipAccountEntity): Boolean {
        return accountManagerImpl.isNeedReg(sipAccount)
    }

    /**
     * Wraps the caller's callback in a second UnregistrationCallback so the stack is stopped
     * before the result is forwarded, on success and on error alike. Both stages go through
     * BaseCallback, so stopStack runs inside ThreadExecutor.run and the forwarded result is
     * dispatched through it once more. The success lambda's parameter shadows the outer
     * sipAccount, while the error log prints the outer one.
     */
    private fun unregAndStopStackIfNeed(
        sipAccount: SipAccountEntity,
        callback: UnregistrationCallback
    ) {
        Logs.d(this, "[unregAndStopStackIfNeed] $sipAccount")

        accountManagerImpl.unregisterUser(
            sipAccount, UnregistrationCallback(
                onSuccess = { sipAccount ->
                    ControllerSipStacks.stopStack(sipAccount)
                    callback.onSuccess(sipAccount)
                },
                onError = { s, e ->
                    Logs.e(this, "[unregAndStopStackIfNeed] $sipAccount; error: $e")
                    ControllerSipStacks.stopStack(s)
                    callback.onError(s, e)
                }
            )
        )
    }

    /**
     * Exceptions thrown synchronously by initP2PStack become onError; every other outcome arrives
     * through the callback handed to ControllerSipStacks.
     */
    fun initP2P(
        sipP2PSettings: SipP2PSettings,
        onSuccess: (sipAccount: SipAccountEntity) -> Unit,
        onError: (e: Exception) -> Unit
    ) {
        executor.execute {
            Logs.d(this, "[initP2P] $sipP2PSettings")

            val callback = InitP2PCallback(onSuccess, onError)
            try {
                ControllerSipStacks.initP2PStack(sipP2PSettings, callback)
            } catch (e: Exception) {
                Logs.e(this, "[initP2P] error: $e")
                callback.onError(e)
            }
        }
    }

    /**
     * Completion is reported by ControllerSipStacks through RemoveP2PCallback, and no error lambda
     * is offered to the caller.
     */
    fun removeP2P(
        onComplete: () -> Unit
    ) {
        executor.execute {
            Logs.d(this, "[removeP2P]")
            val callback = RemoveP2PCallback(onComplete)
            ControllerSipStacks.stopP2PStack(callback)
        }
    }

    /**
     * method to accept invite
     */
    fun acceptInvite(
        sipInCallEntity: SipInCall,
        onSuccess: () -> Unit,
        onError: (e: Exception) -> Unit
    ) {
        // Requires init to have run, since callManager is lateinit; the result arrives through
        // AcceptInviteCallback.
        executor.execute {
            Logs.d(
                this,
                "[acceptInvite] sipSubscriber name: ${sipInCallEntity.sipSubscriber.name} number: ${sipInCallEntity.sipSubscriber.number}"
            )
            val callback = AcceptInviteCallback(onSuccess, onError)
            callManager.acceptInvite(sipInCallEntity, callback)
        }
    }

    /**
     * method for re-invite; currently it only logs the request
     */
    private fun sendReInvite(sipSubscriber: SipSubscriberEntity, callback: ReinviteListener) {
        executor.execute {
            Logs.d(
                this,
                "[sendReInvite] sipSubscriber name: ${sipSubscriber.name} number: ${sipSubscriber.number}"
            )
        }
    }

    /**
     * method to cancel invite
     */
    fun cancelInvite(sipCallBase: SipCallBase) {
        executor.execute {
            Logs.d(
                this,
                "[cancelInvite] sipSubscriber name: ${sipCallBase.sipSubscriber.name} number: ${sipCallBase.sipSubscriber.number}"
            )
            // Hands the call to callManager; nothing is reported back to the caller.
            callManager.cancelInvite(sipCallBase)
        }
    }

    /**
     * @param sipAccount
     * @param callUri
     * method for send invite
     */
    fun sendInvite(
        sipAccount: SipAccountEntity,
        callUri: String,
        settings: SipOutCallSettings,
        onError: (sipSubscriber: SipSubscriberEntity, e: Exception) -> Unit
    ) {
        // Only failures are reported, tagged with the subscriber; this method has no success
        // callback.
        executor.execute {
            Logs.d(this, "[sendInvite] callUri: $callUri")
            val callback = SendInviteCallback(onError)
            callManager.sendInvite(sipAccount, callUri, settings, callback)
        }
    }

    fun sendMessage(
        sipAccount: SipAccountEntity,
        toUri: String,
        text: String,
        onProcess: (sipMessage: SipMessageEntity) -> Unit,
        onSuccess: (sipMessage: SipMessageEntity) -> Unit,
        onError: (sipMessage: SipMessageEntity, e: Exception) -> Unit
    ) {
        executor.execute {
            Logs.d(
                this,
                "[sendMessage] SipAccountEntity: ${sipAccount.uri}; toUri: $toUri; text: $text"
            )
            val callback = SendMessageCallback(onProcess, onSuccess, onError)

            // When init had no MessageListener, the request is logged and dropped, so none of the
            // three callbacks runs.
            if (messagesManager == null) {
                Logs.e(
                    this,
                    "[sendMessage] error: messagesManager is null, " +
                            "make sure you initialized it by SipLib.init() method"
                )
            }
            messagesManager?.sendMessage(sipAccount, toUri, text, callback)
        }
    }

    /**
     * method to send DMTF
     */
    fun sendDtmf(
        command: String,
        sipAccount: SipAccountEntity,
        sipSubscriber: SipSubscriberEntity,
        controllerMedia: ControllerMedia,
        onSuccess: (command: String) -> Unit,
        onError: (command: String, e: Exception) -> Unit
    ) {
        executor.execute {
            Logs.d(
                this,
                "[sendDtmf] command: $command; $sipSubscriber; sipAccount: ${sipAccount.uri}"
            )
            val callback = SendDtmfCallback(onSuccess, onError)
            // ControllerDtmf picks how to send the command from the account's dtmfType, and
            // receives the subscriber and media controller along with it.
            ControllerDtmf.sendDtmf(
                command,
                sipAccount.dtmfType,
                sipSubscriber,
                controllerMedia,
                callback
            )
        }
    }

    /**
     * method to send options response
     */
    fun sendOptionsResponse(sipAccount: SipAccountEntity, allowMethods: String? = null) {
        executor.execute {
            Logs.d(this, "[sendOptionsResponse]")
            // A null allowMethods is passed unchanged to the OPTIONS manager.
            optionsManager.sendOptsResponse(sipAccount, allowMethods)
        }
    }

    /**
     * method to send options request with sipAccount
     */
    fun sendOptionsRequest(
        sipAccount: SipAccountEntity,
        user: String? = null,
        host: String,
        onSuccess: (sipAccount: SipAccountEntity, response: String) -> Unit,
        onError: (sipAccount: SipAccountEntity, e: Exception) -> Unit
    ) {
        executor.execute {
            Logs.d(this, "[sendOptionsRequest]")
            val callback = RequestOptionsCallback(onSuccess, onError)
            // user may be null while host is required; the reply text reaches onSuccess as a
            // String.
            optionsManager.sendOptionsRequest(sipAccount, user, host, callback)
        }
    }

    /**
     * method to set response timeout in seconds
     */
    fun setResponseTimeout(seconds: Int) {
        // Writes straight to a SipStackCore static on the caller's thread rather than through the
        // worker, so it is not ordered with queued operations.
        SipStackCore.RESPONSE_TIMEOUT = seconds
    }

    /**
     * method to set keep alive interval
     */
    fun setKeepAliveInterval(interval: Long) {
        // Direct static write on the caller's thread, as in setResponseTimeout.
        SipStackCore.KEEP_ALIVE_INTERVAL = interval
    }

    /**
     * method to set KEEP_ALIVE_ERRORS_LIMIT
     */
    fun setKeepAliveErrorsLimit(limit: Int) {
        // Direct static write on the caller's thread, as in setResponseTimeout.
        SipStackCore.KEEP_ALIVE_ERRORS_LIMIT = limit
    }

    /**
     * method to get dialog for specific sip subscriber
     * @param sipSubscriber
     */
    @Throws(Exception::class)
    fun getDialog(sipSubscriber: SipSubscriberEntity): Dialog {
        // The !! turns a missing dialog into a NullPointerException, matching the declared
        // @Throws; an uninitialised callManager throws as well.
        return callManager.getDialog(sipSubscriber)!!
    }

    /**
     * method to get the manager for DTMF SIP INFO messages
     */
    fun getSipInfoManager(): DtmfSipInfoManager? {
        // Null when init received no DtmfSipInfoListener.
        return dtmfSipInfoManager
    }

    fun setReceiveEarlyMedia(enable: Boolean) {
        // Sets a flag on CallManager's companion, so the setting is shared rather than per call,
        // and it is written immediately on the caller's thread.
        CallManager.RECEIVE_EARLY_MEDIA = enable
    }

    /**
     * methode to get P2P account
     */
    @Synchronized
    fun getSipAccountP2P(): SipAccountEntity? {
        // Shares the instance lock with isNeedReg; the result is nullable, so callers must handle
        // the case of no P2P account.
        return ControllerSipStacks.getSipAccountP2P()
    }

    /**
     * Base of every callback and listener here: the protected invoke operator lets subclasses
     * write invoke { ... } so the user lambda is run through ThreadExecutor.run.
     */
    abstract class BaseCallback {
        protected operator fun invoke(command: () -> Unit) {
            ThreadExecutor.run {
                command()
            }
        }
    }

    class RegistrationCallback(
        private val onSuccess: (sipAccount: SipAccountEntity, expiryTime: Int) -> Unit,
        private val onError: (sipAccount: SipAccountEntity, e: Exception) -> Unit
    ) : BaseCallback() {
        fun onSuccess(sipAccount: SipAccountEntity, expires: Int) {
            // The bare invoke is BaseCallback's operator, while onSuccess.invoke inside it calls
            // the stored lambda, because onSuccess followed by invoke resolves to the
            // function-typed property rather than this method.
            invoke {
                onSuccess.invoke(sipAccount, expires)
            }
        }

        fun onError(sipAccount: SipAccountEntity, e: Exception) {
            invoke {
                onError.invoke(sipAccount, e)
            }
        }
    }

    /**
     * Used twice per removeRegistration: once around the caller's lambdas and once internally, so
     * the stack can be stopped before the result is forwarded.
     */
    class UnregistrationCallback(
        private val onSuccess: (sipAccount: SipAccountEntity) -> Unit,
        private val onError: (sipAccount: SipAccountEntity, e: Exception) -> Unit
    ) : BaseCallback() {
        fun onSuccess(sipAccount: SipAccountEntity) {
            invoke {
                onSuccess.invoke(sipAccount)
            }
        }

        fun onError(sipAccount: SipAccountEntity, e: Exception) {
            invoke {
                onError.invoke(sipAccount, e)
            }
        }
    }

    /**
     * Result of initP2P; onSuccess carries the account that initP2PStack reports.
     */
    class InitP2PCallback(
        private val onSuccess: (sipAccount: SipAccountEntity) -> Unit,
        private val onError: (e: Exception) -> Unit
    ) : BaseCallback() {
        fun onSuccess(sipAccount: SipAccountEntity) {
            invoke {
                onSuccess.invoke(sipAccount)
            }
        }

        fun onError(e: Exception) {
            invoke {
                onError.invoke(e)
            }
        }
    }

    class RemoveP2PCallback(
        private val onComplete: () -> Unit
    ) : BaseCallback() {
        fun onComplete() {
            invoke {
                onComplete.invoke()
            }
        }
    }

    /**
     * Given to CallManager at init for incoming calls. onCallInit hands the app a function to call
     * back with SipInCallSettings; that function is forwarded unchanged, so the app's call to it
     * does not go through ThreadExecutor.
     */
    class InviteListener(
        private val onCallInit: ((inCallSettings: SipInCallSettings) -> Unit) -> Unit,
        private val onInvite: (sipInCall: SipInCall) -> Unit
    ) : BaseCallback() {
        fun onCallInit(callback: (inCallSettings: SipInCallSettings) -> Unit) {
            invoke {
                onCallInit.invoke(callback)
            }
        }

        fun onInvite(sipInCall: SipInCall) {
            invoke {
                onInvite.invoke(sipInCall)
            }
        }
    }

    class AcceptInviteCallback(
        private val onSuccess: () -> Unit,
        private val onError: (e: Exception) -> Unit
    ) : BaseCallback() {
        fun onSuccess() {
            invoke {
                onSuccess.invoke()
            }
        }

        fun onError(e: Exception) {
            invoke {
                onError.invoke(e)
            }
        }
    }

    /**
     * Carries only an error path, matching sendInvite.
     */
    class SendInviteCallback(
        private val onError: (sipSubscriber: SipSubscriberEntity, e: Exception) -> Unit
    ) : BaseCallback() {

        fun onError(sipSubscriber: SipSubscriberEntity, e: Exception) {
            invoke {
                onError.invoke(sipSubscriber, e)
            }
        }
    }

    /**
     * A plain interface, not a BaseCallback, so its calls are not routed through ThreadExecutor;
     * sendReInvite is its only user here.
     */
    interface ReinviteListener {
        fun onSuccess(sipSubscriber: SipSubscriberEntity)
        fun onError(e: Exception)
    }

    /**
     * Given to MessagesManager at init for incoming messages; onErrorConfirm takes the exception
     * first, unlike the other error callbacks here, which take it last.
     */
    class MessageListener(
        private val onMessage: (sipMessage: SipMessageEntity, sipAccount: SipAccountEntity) -> Unit,
        private val onErrorConfirm: (
            e: Exception,
            sipMessage: SipMessageEntity,
            sipAccount: SipAccountEntity,
        ) -> Unit
    ) : BaseCallback() {
        fun onMessage(sipMessage: SipMessageEntity, sipAccount: SipAccountEntity) {
            invoke {
                onMessage.invoke(sipMessage, sipAccount)
            }
        }

        fun onErrorConfirm(
            e: Exception,
            sipMessage: SipMessageEntity,
            sipAccount: SipAccountEntity,
        ) {
            invoke {
                onErrorConfirm.invoke(e, sipMessage, sipAccount)
            }
        }
    }

    /**
     * Result of sendMessage, with three stages that all carry the message entity; MessagesManager
     * decides which of them it calls.
     */
    class SendMessageCallback(
        private val onProcess: (sipMessage: SipMessageEntity) -> Unit,
        private val onSuccess: (sipMessage: SipMessageEntity) -> Unit,
        private val onError: (sipMessage: SipMessageEntity, e: Exception) -> Unit
    ) : BaseCallback() {
        fun onProcess(sipMessage: SipMessageEntity) {
            invoke {
                onProcess.invoke(sipMessage)
            }
        }

        fun onSuccess(sipMessage: SipMessageEntity) {
            invoke {
                onSuccess.invoke(sipMessage)
            }
        }

        fun onError(sipMessage: SipMessageEntity, e: Exception) {
            invoke {
                onError.invoke(sipMessage, e)
            }
        }
    }

    /**
     * Given to OptionsManager at init; each incoming request arrives as text together with the
     * receiving account.
     */
    class OptionsListener(
        private val onOptionsRequest: (sipAccount: SipAccountEntity, request: String) -> Unit
    ) : BaseCallback() {
        fun onOptionsRequest(sipAccount: SipAccountEntity, request: String) {
            invoke {
                onOptionsRequest.invoke(sipAccount, request)
            }
        }
    }

    /**
     * Result of sendOptionsRequest; both outcomes carry the account that sent the request.
     */
    class RequestOptionsCallback(
        private val onSuccess: (sipAccount: SipAccountEntity, response: String) -> Unit,
        private val onError: (sipAccount: SipAccountEntity, e: Exception) -> Unit
    ) : BaseCallback() {
        fun onSuccess(sipAccount: SipAccountEntity, response: String) {
            invoke {
                onSuccess.invoke(sipAccount, response)
            }
        }

        fun onError(sipAccount: SipAccountEntity, e: Exception) {
            invoke {
                onError.invoke(sipAccount, e)
            }
        }
    }

    /**
     * Result of sendDtmf; both outcomes carry the command string that was passed in.
     */
    class SendDtmfCallback(
        private val onSuccess: (command: String) -> Unit,
        private val onError: (command: String, e: Exception) -> Unit
    ) : BaseCallback() {
        fun onSuccess(command: String) {
            invoke {
                onSuccess.invoke(command)
            }
        }

        fun onError(command: String, e: Exception) {
            invoke {
                onError.invoke(command, e)
            }
        }
    }

    /**
     * Given to DtmfSipInfoManager at init; each incoming info string arrives together with the
     * receiving account.
     */
    class DtmfSipInfoListener(
        private val onSipInfoRequest: (info: String, sipAccount: SipAccountEntity) -> Unit
    ) : BaseCallback() {
        fun onSipInfoRequest(info: String, sipAccount: SipAccountEntity) {
            invoke { onSipInfoRequest.invoke(info, sipAccount) }
        }
    }
}
