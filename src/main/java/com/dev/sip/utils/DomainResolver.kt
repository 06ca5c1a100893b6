/*
 * Converts an internationalized host to its ASCII form with IDN.toASCII, keeping any ":port"
 * suffix intact.
 */
package com.dev.sip.utils

import java.net.IDN

object DomainResolver {

    /**
     * Converts the host to its ASCII (punycode) form, keeping a single ":port" suffix.
     */
    @Synchronized
    fun getName(domain: String): String {
        var host: String
        var port: String? = null
        host = if (domain.contains(":")) {
            // Only a single colon is read as host:port; a value with several colons, such as an
            // IPv6 literal, goes to IDN.toASCII whole.
            if (domain.toCharArray().count { it == ':' } == 1) {
                val splitByColon = domain.split(":")
                port = splitByColon[1]
                splitByColon[0]
            } else domain
        } else domain

        var resolvedHost = IDN.toASCII(host)
        port?.let { resolvedHost += ":$port" }
        // For example, "bücher.de:5060" becomes "xn--bcher-kva.de:5060"; an already-ASCII input
        // returns the original string.
        return if (resolvedHost != domain) resolvedHost else domain
    }
}
