/*
 * Holds the connection settings for one SIP account, either a registration against a server or a
 * peer-to-peer setup built from SipP2PSettings plus a server address. Both public constructors
 * hand everything to the private constructor, which fixes isP2P and builds uri once. The STUN
 * address, STUN port and DTMF type stay writable after construction, and hasStun reads the current
 * STUN pair. equals compares the settings field by field, and toString gives a one-line summary.
 */
package com.dev.sip.entities.accounts

import com.dev.sip.Constants
import java.io.Serializable

class SipAccountEntity : Serializable {
    val displayName: String?
    val login: String
    val password: String?
    val serverAddress: String
    val serverPort: Int
    val transport: Constants.Transport
    val proxyServerAddress: String?
    val proxyServerPort: Int
    var stunServerAddress: String?
    var stunServerPort: Int
    var dtmfType: DTMFType
    val isP2P: Boolean
    /**
     * Set only in the constructor as login + "@" + serverAddress, so login "user" with server
     * "host" gives "user@host"; both inputs are val, so it cannot drift from them.
     */
    val uri: String

    private constructor(
        displayName: String?,
        login: String,
        password: String?,
        serverAddress: String,
        serverPort: Int,
        transport: Constants.Transport,
        proxyServerAddress: String?,
        proxyServerPort: Int = -1,
        stunServerAddress: String? = null,
        stunServerPort: Int = -1,
        dtmfType: DTMFType,
        isP2P: Boolean
    ) {
        this.displayName = displayName
        this.login = login
        this.password = password
        this.serverAddress = serverAddress
        this.serverPort = serverPort
        this.transport = transport
        this.proxyServerAddress = proxyServerAddress
        this.proxyServerPort = proxyServerPort
        this.stunServerAddress = stunServerAddress
        this.stunServerPort = stunServerPort
        this.dtmfType = dtmfType
        this.isP2P = isP2P
        uri = login + "@" + serverAddress
    }

    @JvmOverloads
    constructor(
        displayName: String? = null,
        login: String,
        password: String,
        serverAddress: String,
        serverPort: Int,
        transport: Constants.Transport,
        proxyServerAddress: String? = null,
        proxyServerPort: Int = -1,
        stunServerAddress: String? = null,
        stunServerPort: Int = -1,
        dtmfType: DTMFType = DTMFType.RFC_2833
    ) : this(
        displayName,
        login,
        password,
        serverAddress,
        serverPort,
        transport,
        proxyServerAddress,
        proxyServerPort,
        stunServerAddress,
        stunServerPort,
        dtmfType,
        false
    )

    /**
     * Peer-to-peer path: password and proxy are null, proxy port is -1, the port comes from
     * p2pPort, and isP2P is true.
     */
    constructor(sipP2PSettings: SipP2PSettings, serverAddress: String) : this(
        sipP2PSettings.displayName,
        sipP2PSettings.login,
        null,
        serverAddress,
        sipP2PSettings.p2pPort,
        sipP2PSettings.transport,
        null,
        -1,
        sipP2PSettings.stunServer,
        sipP2PSettings.stunPort,
        sipP2PSettings.dtmfType,
        true
    ) {
    }

    fun hasStun(): Boolean {
        // True only when the address has text left after trimming and the port is positive, so " "
        // with 3478 gives false, as does any address with the default port -1.
        return stunServerAddress != null && stunServerAddress!!.trim().length > 0 && stunServerPort > 0
    }

    override fun equals(other: Any?): Boolean {
        if (other is SipAccountEntity) {
            // Covers every stored setting except isP2P and uri. Enum values are singletons, so ===
            // on transport and dtmfType matches ==.
            return equals(login, other.login)
                    && equals(password, other.password) && equals(serverAddress, other.serverAddress)
                    && equals(displayName, other.displayName) && serverPort == other.serverPort
                    && equals(proxyServerAddress, other.proxyServerAddress)
                    && proxyServerPort == other.proxyServerPort && equals(stunServerAddress, other.stunServerAddress)
                    && (stunServerPort == other.stunServerPort) && transport === other.transport
                    && dtmfType === other.dtmfType
        }
        return false
    }

    /**
     * Two-argument helper for nullable strings; its different signature keeps it apart from
     * equals(Any?).
     */
    private fun equals(a: String?, b: String?): Boolean {
        return if (a == null) b == null else a == b
    }

    override fun toString(): String {
        // Leaves out password, display name and the proxy fields.
        return String.format(
            "SipAccountEntity: login: %s; serverAddress: %s:%s; stunServerAddress: %s:%s; dtmfType: %s; transport: %s; isP2P: %s;\n",
            login,
            serverAddress,
            serverPort,
            stunServerAddress,
            stunServerPort,
            dtmfType,
            transport,
            isP2P
        )
    }

    enum class DTMFType {
        IN_BAND,
        SIP_INFO,
        RFC_2833
    }
}
