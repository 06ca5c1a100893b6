/*
 * Shared mutable defaults for session name, user agent, expiration time and transport kinds.
 */
package com.dev.sip

object Constants {

    var SESSION_NAME = "EasySip"
    var SIP_USER_AGENT = "EasySip"
    var DEFAULT_EXPIRATION_TIME = 120

    enum class Transport {
        UDP, TCP
    }
}
