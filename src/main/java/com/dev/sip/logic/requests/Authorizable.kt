/*
 * Answers a SIP authentication challenge. A subclass first stores the account, then calls
 * authorize when a challenge response arrives. Authorize looks up that account's stack and builds
 * credentials from the stack account's login, server address and password. The stack's
 * authentication helper then creates a new client transaction that carries those credentials. The
 * caller's callback can see that transaction before it is sent.
 */
package com.dev.sip.logic.requests

import android.gov.nist.javax.sip.SipStackExt
import android.javax.sip.ClientTransaction
import android.javax.sip.ResponseEvent
import com.dev.media.utils.log.Logs
import com.dev.sip.account.utils.RegistrationHelper
import com.dev.sip.entities.accounts.SipAccountEntity
import com.dev.sip.logic.stack.ControllerSipStacks
import com.dev.sip.logic.stack.SipStackCore

abstract class Authorizable {
    private var sipAccount: SipAccountEntity? = null

    protected fun prepareSipAccountToAuth(sipAccount: SipAccountEntity) {
        this.sipAccount = sipAccount
    }

    abstract fun onNeedAuthorize(responseEvent: ResponseEvent)

    protected fun authorize(responseEvent: ResponseEvent, onRequestPrepared: ((clientTransaction: ClientTransaction, sipAccount: SipAccountEntity)->Unit)? = null) {
        // If prepareSipAccountToAuth was never called, the challenge is only logged and no retried
        // request is sent.
        if (sipAccount == null) {
            Logs.e(this, "[authorize] the sip account was not configured correctly: $sipAccount")
            return
        }

        val stack = ControllerSipStacks.getStack(sipAccount!!)
        if(stack == null){
            Logs.e(this, "[authorize] the stack was not configured correctly")
            return
        }

        val tx = responseEvent.clientTransaction

        val sipAuthenticationHelper = (stack.sipStack as SipStackExt)
                .getAuthenticationHelper(RegistrationHelper(stack.sipAccount.login, stack.sipAccount.serverAddress, stack.sipAccount.password!!), SipStackCore.headerFactory)

        // The helper builds the authenticated request from the challenge response and the
        // transaction that was challenged.
        val authenticateNidsRequest = sipAuthenticationHelper.handleChallenge(
                responseEvent.response, tx, stack.sipProvider, 5)

        Logs.d(this, "[authorize] prepared request for UNAUTHORIZED response: \r\n" + authenticateNidsRequest.request + "\r\n ")
        // The callback runs before sendRequest, so it can record or change the new transaction
        // before it goes out.
        onRequestPrepared?.invoke(authenticateNidsRequest, sipAccount!!)
        authenticateNidsRequest.sendRequest()
    }
}
