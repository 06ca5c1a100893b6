/*
 * Holds a fixed username, SIP domain and password and returns each one unchanged through the
 * UserCredentials getters.
 */
package com.dev.sip.account.utils

import android.gov.nist.javax.sip.clientauthutils.UserCredentials

class UserCredentialsImpl(
    private val username: String,
    private val domain: String,
    private val password: String
) : UserCredentials {
    override fun getUserName(): String {
        return username
    }

    override fun getPassword(): String {
        return password
    }

    override fun getSipDomain(): String {
        return domain
    }
}
