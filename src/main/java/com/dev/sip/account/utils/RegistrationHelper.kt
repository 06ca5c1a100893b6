/*
 * Supplies SIP authentication credentials through the NIST stack's AccountManager callback,
 * answering each challenge with the stored username and password.
 */
package com.dev.sip.account.utils

import android.gov.nist.javax.sip.clientauthutils.AccountManager
import android.gov.nist.javax.sip.clientauthutils.UserCredentials
import android.javax.sip.ClientTransaction

import com.dev.sip.utils.DomainResolver

class RegistrationHelper(
    private val username: String,
    private val domain: String,
    private val password: String
) : AccountManager {

    override fun getCredentials(
        clientTransaction: ClientTransaction,
        realm: String
    ): UserCredentials {
        // The realm and transaction are ignored, so every challenge gets the same credentials,
        // with the domain taken from DomainResolver.getName.
        return UserCredentialsImpl(
            username,
            DomainResolver.getName(domain),
            password
        )
    }
}
