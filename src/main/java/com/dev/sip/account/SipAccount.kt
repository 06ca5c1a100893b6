/*
 * Pairs an account URI with a mutable registration state that stays null until assigned.
 */
package com.dev.sip.account

class SipAccount(private val uri: String) {

    enum class RegState { REGISTERED, UNREGISTERED, REG_IN_PROCESS, UNREG_IN_PROCESS }

    var regState: RegState? = null

    override fun toString(): String {
        return String.format("Uri: %s\nRegState: %s\n", uri, regState)
    }
}
