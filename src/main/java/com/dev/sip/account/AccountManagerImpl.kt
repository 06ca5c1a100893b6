/*
 * Runs SIP registration and unregistration for accounts. registrateUser and unregisterUser build a
 * request through AuthRequestFactory and send it on a new client transaction from the account's
 * stack. Each sent request is recorded in ControllerSipAccounts. The response handlers match an
 * incoming message to the recorded register or unregister request by dialog and move the account's
 * RegState. REG_IN_PROCESS and UNREG_IN_PROCESS act as guards against duplicate starts, and
 * releaseReg and releaseUnreg put the account back to UNREGISTERED. The account, stack, URI and
 * callback of the most recent registration live in fields, so one instance follows one
 * registration at a time.
 */
package com.dev.sip.account

import android.gov.nist.javax.sip.header.MinExpires
import android.javax.sip.ResponseEvent
import android.javax.sip.message.Message
import android.javax.sip.message.Request
import android.javax.sip.message.Response

import com.dev.media.utils.NetHelper
import com.dev.media.utils.log.Logs
import com.dev.sip.account.requests.AuthRequestFactory
import com.dev.sip.entities.accounts.SipAccountEntity
import com.dev.sip.exceptions.NetworkConnectionException
import com.dev.sip.lib.SipLib
import com.dev.sip.logic.requests.Authorizable
import com.dev.sip.logic.stack.ControllerSipStacks
import com.dev.sip.logic.stack.SipStackCore
import com.dev.sip.utils.HeadersUtils
import com.evsaria.dev.java.libs.debug.err

import java.util.HashMap

/**
 * Authorizable supplies the authorize call used in onNeedAuthorize. The fields below are mutable
 * state shared between the entry points and the response handlers.
 */
class AccountManagerImpl : Authorizable() {

    /**
     * Each registrateUser or unregisterUser call that passes its guards replaces the stored
     * callback, and responses report to whichever callback was stored last.
     */
    private var registrationCallback: SipLib.RegistrationCallback? = null
    private var unregistrationCallback: SipLib.UnregistrationCallback? = null
    /**
     * The map is keyed by account entity, so SipAccountEntity equality decides whether a new
     * REGISTER replaces an earlier entry.
     */
    private val requests = HashMap<SipAccountEntity, Request>()

    /**
     * registrateUserNow reads these context fields with !!, so registrateUser must have run before
     * it or before a 423 retry.
     */
    private var lastAccountUri: String? = null
    private var lastCallback: SipLib.RegistrationCallback? = null
    private var lastSipAccount: SipAccountEntity? = null
    private var lastStack: SipStackCore? = null

    /**
     * This flag is set when the single 423 retry is attempted, and a later 423 then fails the
     * registration instead of retrying again.
     */
    private var isRetryIntervalTooBrief_423: Boolean = false

    fun registrateUser(sipAccount: SipAccountEntity, callback: SipLib.RegistrationCallback) {
        lastSipAccount = sipAccount
        lastCallback = callback

        // registrationCallback is not set yet at this point, so a failure here passes the caller's
        // callback to releaseReg explicitly.
        lastStack = ControllerSipStacks.getStack(sipAccount)
        if (lastStack == null) {
            releaseReg(sipAccount, Exception("the stack was not configured correctly"), callback)
            return
        }

        lastAccountUri = sipAccount.uri
        // A second call while REG_IN_PROCESS only logs and returns, without reporting to its
        // callback.
        if (ControllerSipAccounts.getRegState(lastAccountUri!!) === SipAccount.RegState.REG_IN_PROCESS) {
            Logs.w(this, "[registrateUser] the registration process was already started for an account: $sipAccount")
            return
        }
        // The state is set before sending because onNeedAuthorize drops challenges for accounts
        // that are REGISTERED or UNREGISTERED.
        ControllerSipAccounts.setRegState(lastAccountUri!!, SipAccount.RegState.REG_IN_PROCESS)
        registrationCallback = callback

        // The first attempt passes 0, and only the 423 path passes a server-supplied expiration.
        registrateUserNow(0)
    }

    /**
     * Builds a REGISTER from lastStack, records the transaction's request so later responses can
     * be matched by dialog, and then sends it. Any exception during these steps ends in
     * releaseReg.
     */
    fun registrateUserNow(expiration: Int) {
        try {
            val request = AuthRequestFactory.createRegRequest(lastStack!!, expiration)

            val clTrans = lastStack!!.sipProvider.getNewClientTransaction(request)

            val sentRequest = clTrans.request
            // The stored request must be recorded before sendRequest, so that a fast response
            // already finds it for dialog matching.
            ControllerSipAccounts.setRegRequest(lastAccountUri!!, sentRequest)
            requests[lastSipAccount!!] = sentRequest
            Logs.d(this, "[registrateUser] REGISTER request: \r\n$sentRequest\r\n ")

            clTrans.sendRequest()

        } catch (e: Exception) {
            // A socket EINVAL send failure becomes NetworkConnectionException, so callers can tell
            // a lost network apart from other errors.
            if (e.message?.contains("sendto failed: EINVAL") == true) {
                releaseReg(lastSipAccount!!, NetworkConnectionException())
            } else {
                releaseReg(lastSipAccount!!, e)
            }
        }

    }

    /**
     * Reports a registration failure to [callback] (by default the registration's own) and always
     * leaves the account UNREGISTERED, so a later registrateUser is not blocked by the in-process
     * guard.
     */
    private fun releaseReg(sipAccount: SipAccountEntity, e: Exception, callback: SipLib.RegistrationCallback? = registrationCallback) {
        Logs.e(this, "error while registration for account: $sipAccount; $e")
        // With a null callback only the log line and the state reset happen.
        callback?.onError(sipAccount, e)

        ControllerSipAccounts.setRegState(sipAccount.uri, SipAccount.RegState.UNREGISTERED)
    }

    /**
     * A 423 response retries the REGISTER once, using the server's Min-Expires value; for example,
     * Min-Expires 3600 leads to registrateUserNow(3600).
     */
    fun onIntervalTooBrief_423(responseEvent: ResponseEvent) {
        if (isRetryIntervalTooBrief_423) {
            lastSipAccount?.let { releaseReg(it, Exception("the registration interval is too brief")) }
            return
        }

        try {
            val minExpires = responseEvent.response.getHeader("Min-Expires")

            // The flag is set before the retry, so a 423 answering the retry goes to the branch
            // above. If the header is absent or of another type, the cast throws and only err(e)
            // handles it.
            isRetryIntervalTooBrief_423 = true
            registrateUserNow((minExpires as MinExpires).expires)

        } catch (e: Exception) {
            err(e)
        }

    }

    /**
     * The account is resolved from the response itself, not from the last* fields, so one handler
     * serves challenges to both REGISTER and unregister requests.
     */
    override fun onNeedAuthorize(responseEvent: ResponseEvent) {
        val response = responseEvent.response

        Logs.d(this, "[onNeedAuthorize] UNAUTHORIZED response: \r\n$response\r\n ")

        val sipAccountUri = ControllerSipAccounts.getSipAccountByMessage(response) ?: ""
        val sipAccount = ControllerSipStacks.getStack(sipAccountUri)?.sipAccount

        // Responses that cannot be tied to a valid configured account are ignored.
        if (!ControllerSipAccounts.isValidSipAccount(sipAccount)) {
            Logs.w(this, "[onNeedAuthorize] the sip account was not configured correctly: $sipAccount")
            return
        }

        val regState = ControllerSipAccounts.getRegState(sipAccountUri)
        // Challenges for REGISTERED or UNREGISTERED accounts are dropped. Any other state,
        // including REG_IN_PROCESS, UNREG_IN_PROCESS and null, goes on to authorize.
        if (regState === SipAccount.RegState.REGISTERED || regState === SipAccount.RegState.UNREGISTERED) {
            Logs.w(this, "[onNeedAuthorize] the sip account was already registered or unregistered: $sipAccount; state: $regState")
            return
        }

        try {
            prepareSipAccountToAuth(sipAccount!!)

            // The challenged response is compared with both stored requests, and the matching one
            // is replaced by the resent authorized request. This way the final 200 OK matches by
            // dialog in onOkResponse.
            authorize(responseEvent) { clTrans, accountEntity ->
                if (HeadersUtils.isFromSameDialog(ControllerSipAccounts.getRegRequest(sipAccountUri), response)) {
                    val sentRequest = clTrans.request
                    ControllerSipAccounts.setRegRequest(sipAccountUri, sentRequest)
                }
                if (HeadersUtils.isFromSameDialog(ControllerSipAccounts.getUnregRequest(sipAccountUri), response)) {
                    val sentRequest = clTrans.request
                    ControllerSipAccounts.setUnRegRequest(sipAccountUri, sentRequest)
                }

                AuthRequestFactory.onAuthRequestPrepared(accountEntity.uri)
            }

        } catch (e: Exception) {
            Logs.e(this, "[onNeedAuthorize] error while preparing or sending a request for an UNAUTHORIZED response: $e")
            // The failure is routed by the state read before the attempt. Register failures go to
            // releaseReg and unregister failures to releaseUnreg, and any other state is only
            // logged.
            if (regState === SipAccount.RegState.REG_IN_PROCESS) {
                releaseReg(sipAccount!!, e)
            } else if (regState == SipAccount.RegState.UNREG_IN_PROCESS) {
                releaseUnreg(sipAccount!!, e)
            }
        }

    }

    /**
     * Checks the unregister match first and then the register match; the two checks are
     * independent, so one response may pass both.
     */
    fun onOkResponse(response: Response) {
        Logs.d(this, "[onOkResponse] response server for the registration or unregistration request: \r\n$response\r\n ")

        val sipAccountUri = ControllerSipAccounts.getSipAccountByMessage(response) ?: ""
        val sipAccount = ControllerSipStacks.getStack(sipAccountUri)?.sipAccount

        if (!ControllerSipAccounts.isValidSipAccount(sipAccount)) {
            Logs.w(this, "[onOkResponse] the sip account was not configured correctly: $sipAccount")
            return
        }

        val sipStack = ControllerSipStacks.getStack(sipAccount!!)
        if (sipStack == null) {
            Logs.w(this, "[onOkResponse] the stack was not configured correctly")
            return
        }

        if (HeadersUtils.isFromSameDialog(ControllerSipAccounts.getUnregRequest(sipAccountUri), response)) {
            ControllerSipAccounts.setRegState(sipAccountUri, SipAccount.RegState.UNREGISTERED)

            Logs.d(this, "[onOkResponse] the account was successfully unregistrated: $sipAccount\r\n ")

            // Keep-alive stops on a confirmed unregister and starts on a confirmed register below.
            sipStack.stopKeepAlive()

            if (unregistrationCallback != null) {
                unregistrationCallback!!.onSuccess(sipAccount)
            }
        }

        val request = ControllerSipAccounts.getRegRequest(sipAccountUri)
        if (HeadersUtils.isFromSameDialog(request, response)) {
            ControllerSipAccounts.setRegState(sipAccountUri, SipAccount.RegState.REGISTERED)

            Logs.d(this, "[onOkResponse] the account was successfully registrated: $sipAccount\r\n ")

            // A non-positive expiry falls back to SipLib.expiration_time; for example, getExpires
            // returning 0 reports SipLib.expiration_time to onSuccess.
            var timeRefresh = HeadersUtils.getExpires(request, response)
            if (timeRefresh <= 0) {
                timeRefresh = SipLib.expiration_time
            }

            sipStack.keepAlive()

            if (registrationCallback != null) {
                registrationCallback!!.onSuccess(sipAccount, timeRefresh)
            }
        }
    }

    /**
     * Fails whichever exchange the message belongs to, and a message matching both stored requests
     * releases both.
     */
    fun onError(message: Message, e: Exception) {
        Logs.e(this, "[onError] error: $e; message: \r\n$message\r\n ")

        val sipAccountUri = ControllerSipAccounts.getSipAccountByMessage(message) ?: ""
        val sipAccount = ControllerSipStacks.getStack(sipAccountUri)?.sipAccount

        if (!ControllerSipAccounts.isValidSipAccount(sipAccount)) {
            Logs.w(this, "[onError] the sip account was not configured correctly: $sipAccount")
            return
        }

        if (HeadersUtils.isFromSameDialog(ControllerSipAccounts.getRegRequest(sipAccountUri), message)) {
            releaseReg(sipAccount!!, e)
        }
        if (HeadersUtils.isFromSameDialog(ControllerSipAccounts.getUnregRequest(sipAccountUri), message)) {
            releaseUnreg(sipAccount!!, e)
        }

    }

    /**
     * An invalid account is reported to the callback without any state change. A missing stack
     * forces UNREGISTERED before reporting.
     */
    fun unregisterUser(sipAccount: SipAccountEntity, callback: SipLib.UnregistrationCallback) {
        Logs.d(this, "[unregisterUser] $sipAccount")

        val sipAccountUri = sipAccount.uri
        if (!ControllerSipAccounts.isValidSipAccount(sipAccount)) {
            Logs.w(this, "[unregisterUser] the sip account was not configured correctly: $sipAccount")
            callback.onError(sipAccount, Exception("the sip account was not configured correctly"))
            return
        }

        val sipStack = ControllerSipStacks.getStack(sipAccount)
        if (sipStack == null) {
            Logs.w(this, "[unregisterUser] the stack was not configured correctly")
            ControllerSipAccounts.setRegState(sipAccountUri, SipAccount.RegState.UNREGISTERED)
            callback.onError(sipAccount, Exception("the stack was not configured correctly"))
            return
        }

        // Only UNREG_IN_PROCESS blocks here, so an unregister may start while a registration is
        // still REG_IN_PROCESS.
        if (ControllerSipAccounts.getRegState(sipAccountUri) === SipAccount.RegState.UNREG_IN_PROCESS) {
            Logs.w(this, "[unregisterUser] the remove registration process was already started for an account: $sipAccount")
            return
        }

        try {
            // The callback is stored before anything can throw, so releaseUnreg in the catch
            // reports to this caller.
            unregistrationCallback = callback
            ControllerSipAccounts.setRegState(sipAccountUri, SipAccount.RegState.UNREG_IN_PROCESS)

            val unregRequest = AuthRequestFactory.createUnregRequest(sipStack)

            val clTrans = sipStack.sipProvider.getNewClientTransaction(unregRequest)

            val sentRequest = clTrans.request

            // The request is recorded before sending so onOkResponse and onError can match the
            // reply to it.
            ControllerSipAccounts.setUnRegRequest(sipAccountUri, sentRequest)

            Logs.d(this, "[unregisterUser] prepared request for remove registration: \r\n$sentRequest\r\n ")

            clTrans.sendRequest()

        } catch (e: Exception) {
            releaseUnreg(sipAccount, e)
        }

    }

    private fun releaseUnreg(sipAccount: SipAccountEntity, e: Exception) {
        Logs.e(this, "error while remove registration for account: $sipAccount; $e")
        // The state is reset before the callback runs, so a callback that starts a new unregister
        // is not stopped by the UNREG_IN_PROCESS guard.
        ControllerSipAccounts.setRegState(sipAccount.uri, SipAccount.RegState.UNREGISTERED)

        if (unregistrationCallback != null)
            unregistrationCallback!!.onError(sipAccount, e)
    }

    fun isNeedReg(sipAccount: SipAccountEntity): Boolean {
        // registration is needed when the account is not registered, has no stack, or the local IP has changed
        val regState = ControllerSipAccounts.getRegState(sipAccount.uri)
        val sipStack = ControllerSipStacks.getStack(sipAccount)
        // A null state counts as needing registration. REG_IN_PROCESS or UNREG_IN_PROCESS with a
        // stack on the current IP returns false, so no second REGISTER is started.
        return regState == null
                || regState === SipAccount.RegState.UNREGISTERED
                || sipStack == null
                || sipStack.ip != NetHelper.getLocalIpAddress()
    }
}
