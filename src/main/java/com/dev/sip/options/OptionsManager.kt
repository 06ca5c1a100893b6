/*
 * Sends OPTIONS requests and answers incoming ones for an account, with challenge handling
 * inherited from Authorizable. sendOptionsRequest builds the request through
 * OptionsRequestFactory, stores the caller's callback, prepares the account for authorization and
 * sends it. Incoming OPTIONS are saved by the factory and passed to the listener. The app later
 * answers with sendOptsResponse, which finds the saved request's server transaction, sends 200 OK
 * and tells the factory the response went out. Failures in every path are logged, not thrown. The
 * companion holds method-name constants and AllowBuilder for comma-separated Allow values.
 */
package com.dev.sip.options

import android.javax.sip.RequestEvent
import android.javax.sip.ResponseEvent

import com.dev.media.utils.log.Logs
import com.dev.sip.entities.accounts.SipAccountEntity
import com.dev.sip.lib.SipLib
import com.dev.sip.logic.requests.Authorizable
import com.dev.sip.options.requests.OptionsRequestFactory
import com.dev.sip.utils.TransactionProvider

class OptionsManager(private val optionsListener: SipLib.OptionsListener)
    : Authorizable() {

    /**
     * Only one callback is held: a later sendOptionsRequest replaces it, so onOkResponse reports
     * to the most recent caller. No shown code clears it.
     */
    private var requestOptionsCallback: SipLib.RequestOptionsCallback? = null

    fun sendOptionsRequest(sipAccount: SipAccountEntity,
                           user: String?, host: String, callback: SipLib.RequestOptionsCallback) {
        try {
            val request = OptionsRequestFactory.createOptionsRequest(sipAccount, user, host)
            val transaction = TransactionProvider.getClientTransaction(request)!!
            Logs.d(this, "[sendOptionsRequest] OPTIONS request: \r\n" + transaction.request.toString() + "\r\n ")
            // Set only after the request and transaction are built; if either throws, the previous
            // callback stays in place.
            this.requestOptionsCallback = callback
            prepareSipAccountToAuth(sipAccount)
            transaction.sendRequest()
        } catch (e: Exception) {
            Logs.e(this, "[sendOptionsRequest] error while creation or sending OPTIONS request: $e")
        }

    }

    fun onOkResponse(responseEvent: ResponseEvent) {
        // A response whose account the factory cannot resolve is dropped without calling the
        // callback.
        OptionsRequestFactory.getSipAccount(responseEvent.response)?.let { account ->
            if (requestOptionsCallback != null)
                requestOptionsCallback?.onSuccess(account, responseEvent.response.toString())
        }
    }

    fun onOptionsRequest(requestEvent: RequestEvent) {
        // When saveRequest returns null, the listener is not told about the request.
        val sipAccount = OptionsRequestFactory.saveRequest(requestEvent) ?: return
        optionsListener.onOptionsRequest(sipAccount, requestEvent.request.toString())
    }

    fun sendOptsResponse(sipAccount: SipAccountEntity, allowMethods: String?) {
        try {
            // A null allowMethods falls back to the factory's default Allow value.
            val response = OptionsRequestFactory.create200okResponseForOptions(sipAccount,
                    allowMethods ?: OptionsRequestFactory.getDefaultAllow())
            Logs.d(this, "[sendOptsResponse] OPTIONS response: \r\n" + response.toString() + "\r\n ")
            val transaction = TransactionProvider.getServerTransaction(
                    OptionsRequestFactory.getRequest(sipAccount))!!
            transaction.sendResponse(response)
            // Runs only after sendResponse succeeds; if sending throws, this step is skipped and
            // the error is only logged.
            OptionsRequestFactory.onResponseSent(sipAccount)
        } catch (e: Exception) {
            Logs.e(this, "[sendOptsResponse] error while creation or sending OPTIONS response: $e")
        }
    }

    override fun onNeedAuthorize(responseEvent: ResponseEvent) {
        try {
            // The lambda receives the account being authorized and passes its URI so the factory
            // can adjust its state for the retry.
            authorize(responseEvent) { _, sipAccount ->
                OptionsRequestFactory.onAuthRequestPrepared(sipAccount.uri!!)
            }
        } catch (e: Exception) {
            Logs.e(this, "[onNeedAuthorize] error while creation or sending AUTHORIZATION request: $e")
        }
    }

    companion object {

        val ACK = "ACK"
        val BYE = "BYE"
        val CANCEL = "CANCEL"
        val INVITE = "INVITE"
        val OPTIONS = "OPTIONS"
        val REGISTER = "REGISTER"
        val NOTIFY = "NOTIFY"
        val SUBSCRIBE = "SUBSCRIBE"
        val MESSAGE = "MESSAGE"
        val REFER = "REFER"
        val INFO = "INFO"
        val PRACK = "PRACK"
        val UPDATE = "UPDATE"
        val PUBLISH = "PUBLISH"

        /**
         * Joins method names with ", ". For example, add(INVITE).add(ACK).build() gives "INVITE,
         * ACK", and build() with no adds gives "". Duplicates are not filtered.
         */
        class AllowBuilder {
            private var allow = ""
            private var isNotEmpty = false

            fun add(method: String): AllowBuilder {
                // The first add writes no separator; every later add puts ", " before its name.
                if (!isNotEmpty) {
                    isNotEmpty = true
                } else {
                    allow += ", "
                }
                allow += method
                return this
            }

            fun build(): String {
                return allow
            }

            /**
             * Resets both fields, so the same builder can start a new list.
             */
            fun clear() {
                allow = ""
                isNotEmpty = false
            }
        }
    }
}
