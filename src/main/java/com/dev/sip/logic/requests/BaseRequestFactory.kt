/*
 * Builds JAIN SIP addresses, URIs, headers, requests and responses by delegating to the shared
 * factories held on SipStackCore. It also keeps a RequestMetadata map keyed by URI string that
 * every instance shares. The address and URI builders (createFromAddress, createToAddress,
 * createRequestURI) take their user and host data from a SipAccountEntity. The Via and Contact
 * builders take network data from a SipStackCore. createRequest then puts the pieces into one
 * Request. Construction needs SipStackCore.headerFactory to be usable, because the init block
 * builds the two Content-Type headers from it.
 */
package com.dev.sip.logic.requests

import android.gov.nist.javax.sip.Utils
import android.javax.sip.SipProvider
import android.javax.sip.address.Address
import android.javax.sip.address.SipURI
import android.javax.sip.address.URI
import android.javax.sip.header.AllowHeader
import android.javax.sip.header.CSeqHeader
import android.javax.sip.header.CallIdHeader
import android.javax.sip.header.ContactHeader
import android.javax.sip.header.ContentTypeHeader
import android.javax.sip.header.ExpiresHeader
import android.javax.sip.header.FromHeader
import android.javax.sip.header.MaxForwardsHeader
import android.javax.sip.header.ToHeader
import android.javax.sip.header.UserAgentHeader
import android.javax.sip.header.ViaHeader
import android.javax.sip.message.Message
import android.javax.sip.message.Request
import android.javax.sip.message.Response

import com.dev.media.utils.log.Logs
import com.dev.sip.entities.accounts.SipAccountEntity
import com.dev.sip.logic.stack.ControllerSipStacks
import com.dev.sip.logic.stack.SipStackCore
import com.dev.sip.utils.DomainResolver
import com.dev.sip.utils.HeadersUtils

open class BaseRequestFactory {

    companion object {
        /**
         * Lives in the companion object, so every instance and subclass reads and writes the same
         * entries; the shown code only adds entries and never removes them.
         */
        private val metadataMap = HashMap<String, RequestMetadata>()
    }

    /**
     * If building this header fails in init, the error is only logged, and a later read throws
     * UninitializedPropertyAccessException.
     */
    lateinit var contentTypeHeaderSdp: ContentTypeHeader
        private set
    lateinit var contentTypeHeaderTextPlain: ContentTypeHeader
        private set

    init {

        // Each header is built in its own try block, so a failure on the SDP header still lets the
        // text/plain header be created.
        try {
            contentTypeHeaderSdp = createContentTypeHeader("application", "sdp")
        } catch (e: Exception) {
            Logs.e(this, "[init] error while creation contentTypeHeaderSdp: $e")
        }

        try {
            contentTypeHeaderTextPlain = createContentTypeHeader("text", "plain")
        } catch (e: Exception) {
            Logs.e(this, "[init] error while creation contentTypeHeaderTextPlain: $e")
        }
    }

    /**
     * Builds an entry only when none exists for uri, so a later call with a different provider
     * keeps the entry and provider from the first call.
     */
    fun createMetadataIfNeed(uri: String, sipProvider: SipProvider): RequestMetadata {
        if (metadataMap[uri] == null) {
            metadataMap[uri] = RequestMetadata(uri, sipProvider)
        }
        return metadataMap[uri]!!
    }

    fun createResponse(statusCode: Int, request: Request): Response {
        return SipStackCore.messageFactory.createResponse(statusCode, request)
    }

    fun createAddress(address: String): Address {
        return SipStackCore.addressFactory.createAddress(address)
    }

    fun createAddress(uri: URI): Address {
        return SipStackCore.addressFactory.createAddress(uri)
    }

    /**
     * The URI user is the login and the host is resolved through createSipURI. A blank display
     * name such as "  " is skipped, so the address then has no display name.
     */
    fun createFromAddress(sipAccount: SipAccountEntity): Address {
        val address = createAddress(createSipURI(sipAccount.login, sipAccount.serverAddress))

        if (sipAccount.displayName != null && sipAccount.displayName!!.trim()
                .isNotEmpty()) {
            address.displayName = sipAccount.displayName
        }
        return address
    }

    fun createToAddress(sipAccount: SipAccountEntity, toUri: String): Address {
        return createAddress(createRequestURI(sipAccount, toUri))
    }

    fun createCSeqHeader(number: Long, method: String): CSeqHeader {
        return SipStackCore.headerFactory.createCSeqHeader(number, method)
    }

    fun createFromHeader(address: Address, tag: String): FromHeader {
        return SipStackCore.headerFactory.createFromHeader(address, tag)
    }

    fun createToHeader(address: Address, tag: String?): ToHeader {
        return SipStackCore.headerFactory.createToHeader(address, tag)
    }

    fun createMaxForwardsHeader(count: Int): MaxForwardsHeader {
        return SipStackCore.headerFactory.createMaxForwardsHeader(count)
    }

    fun createUserAgentHeader(name: String): UserAgentHeader {
        return SipStackCore.headerFactory.createUserAgentHeader(listOf(name))
    }

    fun createExpiresHeader(time: Int): ExpiresHeader {
        return SipStackCore.headerFactory.createExpiresHeader(time)
    }

    fun createContentTypeHeader(type: String, subType: String)
            : ContentTypeHeader {
        return SipStackCore.headerFactory.createContentTypeHeader(type, subType)
    }

    fun createSipURI(user: String, host: String): SipURI {
        // The host is passed through DomainResolver.getName before the URI is built.
        return SipStackCore.addressFactory.createSipURI(user, DomainResolver.getName(host))
    }

    fun createSipURI(host: String): SipURI {
        // A null user gives a URI that holds only the host.
        return SipStackCore.addressFactory.createSipURI(null, DomainResolver.getName(host))
    }

    /**
     * Without P2P and with serverAddress "srv": "alice" gives alice@srv, "alice@pbx" gives
     * alice@pbx, and "alice@ " falls back to alice@srv. With P2P, the host defaults to the whole
     * toUri, or to the part after "@", and the URI has no user. Only the first two "@"-separated
     * parts are read, so "a@b@c" gives host "b".
     */
    fun createRequestURI(sipAccount: SipAccountEntity, toUri: String): SipURI {
        val isP2P = sipAccount.isP2P

        var host = if (isP2P) toUri else sipAccount.serverAddress

        // "user@host" overrides the default host when the host part is not blank
        var user = toUri
        if (toUri.contains("@")) {
            val split = toUri.split("@".toRegex()).toTypedArray()
            user = split[0]
            if (split[1].trim().isNotEmpty()) {
                host = split[1]
            }
        }

        if (isP2P) {
            return createSipURI(host)
        }

        return createSipURI(user, host)
    }

    fun createAllowHeader(allow: String): AllowHeader {
        return SipStackCore.headerFactory.createAllowHeader(allow)
    }

    fun createContactHeader(stack: SipStackCore): ContactHeader {
        // The "sip:" scheme is added here, so stack.contactUri is expected to hold no scheme.
        val contactAddress = SipStackCore.addressFactory.createAddress("sip:" + stack.contactUri)
        return SipStackCore.headerFactory.createContactHeader(contactAddress)
    }

    fun createViaHeader(stack: SipStackCore): ArrayList<ViaHeader> {
        val viaHeaders = ArrayList<ViaHeader>()
        // Builds a single Via from the stack's ip, port and transport, with a null branch
        // argument.
        val viaHeader = SipStackCore.headerFactory.createViaHeader(
                stack.ip,
                stack.port, stack.transport, null
        )
        // Adds the rport parameter (RFC 3581), which asks the receiver to send responses back to
        // the source port it saw.
        viaHeader.setRPort()
        viaHeaders.add(viaHeader)
        return viaHeaders
    }


    fun createRequest(
            requestUri: URI, method: String, callIdHeader: CallIdHeader,
            cSeqHeader: CSeqHeader, fromHeader: FromHeader, toHeader: ToHeader,
            viaHeader: ArrayList<ViaHeader>, maxForwardsHeader: MaxForwardsHeader
    ): Request {
        return SipStackCore.messageFactory.createRequest(
                requestUri,
                method, callIdHeader, cSeqHeader,
                fromHeader, toHeader, viaHeader, maxForwardsHeader
        )
    }

    /**
     * A fresh tag is written into the message's own To header object, which is then returned; the
     * cast throws if the message has no To header.
     */
    fun generateToHeaderTag(message: Message): ToHeader {
        val utilsInstance = Utils.getInstance()
        val tag = utilsInstance.generateTag()
        val toHeader = message.getHeader(ToHeader.NAME) as ToHeader
        toHeader.tag = tag
        return toHeader
    }

    /**
     * Hook with an empty body, left for subclasses to override.
     */
    open fun onAuthRequestPrepared(uri: String) {
    }

    fun getMetadata(uri: String): RequestMetadata? {
        return metadataMap[uri]
    }

    fun getSipAccount(request: Request): SipAccountEntity {
        // Finds the stack that matches the To and From URIs with their prefix removed; the !!
        // throws NullPointerException when no stack matches.
        return ControllerSipStacks.getStack(
                HeadersUtils.getAddressUriWithoutPrefix(request.getHeader(ToHeader.NAME) as ToHeader),
                HeadersUtils.getAddressUriWithoutPrefix(request.getHeader(FromHeader.NAME) as FromHeader)
        )!!.sipAccount
    }
}
