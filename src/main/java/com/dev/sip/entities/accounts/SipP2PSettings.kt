/*
 * Carries the values for a peer-to-peer SIP setup, which SipAccountEntity's peer-to-peer
 * constructor combines with a server address to build an account. Every field is set once at
 * construction, and a stunPort of -1 means no STUN port.
 */
package com.dev.sip.entities.accounts

import com.dev.sip.Constants

class SipP2PSettings @JvmOverloads constructor(
    val displayName: String? = null,
    val login: String,
    val stunServer: String? = null,
    val stunPort: Int = -1,
    val p2pPort: Int,
    val dtmfType: SipAccountEntity.DTMFType,
    val transport: Constants.Transport
) {

    override fun toString(): String {
        return String.format(
            "SipAccountEntity: displayName: %s; login: %s; stunServer: %s:%s; p2pPort: %s; dtmfMode: %s\n",
            displayName,
            login,
            stunServer,
            stunPort,
            p2pPort,
            dtmfType
        )
    }

    override fun equals(other: Any?): Boolean {
        // Compares display name, login, STUN pair, p2pPort and DTMF type; transport is not part of
        // the comparison.
        return if (other is SipP2PSettings) {
            (displayName == other.displayName
                    && login == other.login && stunServer == other.stunServer
                    && stunPort == other.stunPort && p2pPort == other.p2pPort
                    && dtmfType === other.dtmfType)
        } else false
    }
}
