/*
 * Builds REGISTER requests for the stack's current account, either to register with an expiry or
 * to unregister with zero. Both paths go through createAuth, which takes the Call-ID, the From tag
 * and an incremented CSeq from the metadata kept for the account's URI. From and To both carry
 * login@server, and the Request-URI is the server address with its port. onAuthRequestPrepared
 * also advances that CSeq when it is called for a URI.
 */
package com.dev.sip.account.requests

import android.javax.sip.message.Request

import com.dev.sip.Constants
import com.dev.sip.lib.SipLib
import com.dev.sip.logic.requests.BaseRequestFactory
import com.dev.sip.logic.stack.SipStackCore

object AuthRequestFactory : BaseRequestFactory() {

    /**
     * Used as the Expires value for unregistration, and as the fallback when no positive
     * expiration is given and the request is not a registration.
     */
    private const val TIME_ZERO = 0

    @Synchronized
    @Throws(Exception::class)
    fun createRegRequest(stack: SipStackCore, expiration: Int): Request {
        return createAuth(stack, true, expiration)
    }

    @Synchronized
    @Throws(Exception::class)
    fun createUnregRequest(stack: SipStackCore): Request {
        return createAuth(stack, false, TIME_ZERO)
    }

    @Synchronized
    @Throws(Exception::class)
    private fun createAuth(
        stack: SipStackCore,
        registration: Boolean, expiration: Int
    ): Request {
        val sipAccount = stack.sipAccount
        val metadata = createMetadataIfNeed(sipAccount.uri, stack.sipProvider)

        val fromNameAddress = createAddress(
            createSipURI(
                sipAccount.login, sipAccount.serverAddress
            )
        )
        val displayName = sipAccount.displayName
        // A null, empty or whitespace-only display name is left out, so the From header carries
        // only the address.
        if (displayName != null
            && displayName.trim().isNotEmpty()
        ) {
            fromNameAddress.displayName = displayName
        }
        val toAddress = createAddress(
            createSipURI(
                sipAccount.login, sipAccount.serverAddress
            )
        )
        // The Request-URI names only the registrar host and port, with no user part.
        val slas = createSipURI(sipAccount.serverAddress)
        slas.port = sipAccount.serverPort
        val requestURI = createAddress(slas).uri

        val callIdHeader = metadata.getAuthCallIdHeader()
        val cSeqHeader = createCSeqHeader(metadata.incrementAuthCseq(), "REGISTER")
        val fromTag = metadata.getAuthFromTag()

        val request = createRequest(
            requestURI,
            "REGISTER",
            callIdHeader, cSeqHeader, createFromHeader(fromNameAddress, fromTag),
            createToHeader(toAddress, null),
            createViaHeader(stack), createMaxForwardsHeader(70)
        )
        request.setHeader(createUserAgentHeader(Constants.SIP_USER_AGENT))
        request.addHeader(createContactHeader(stack))

        if (registration) {
            // Only registration resets the library expiration, and it does so before the value is
            // read below.
            SipLib.resetExpirationTime()
        }
        // An explicit positive expiration wins; otherwise registration uses the library default and unregistration zero
        val expires = expiration
            .takeIf { it > 0 }
            ?: if (registration) SipLib.expiration_time else TIME_ZERO

        request.addHeader(createExpiresHeader(expires))

        return request
    }

    /**
     * Uses a safe call, so a URI with no metadata is left unchanged.
     */
    override fun onAuthRequestPrepared(uri: String) {
        getMetadata(uri)?.incrementAuthCseq()
    }
}
