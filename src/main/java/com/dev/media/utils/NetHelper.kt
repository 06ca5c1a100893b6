/*
 * Finds this host's IPv4 address and probes local ports by briefly binding and closing sockets.
 * getLocalIpAddressBytes builds on getLocalIpAddress, and isPortAvailable picks the TCP or UDP
 * probe from a transport name. A successful probe only shows that the port was free at the moment
 * it was checked.
 */
package com.dev.media.utils

import java.io.IOException
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.SocketException
import java.net.UnknownHostException
import java.util.Enumeration
import java.util.Random

object NetHelper {

    /**
     * Get local IP address
     */
    fun getLocalIpAddress(): String? {
        // When the system property "intercom.sip.address" is set, it is returned as is and no
        // interface is scanned.
        System.getProperty("intercom.sip.address")?.let { return it }
        try {
            val en: Enumeration<NetworkInterface> = NetworkInterface.getNetworkInterfaces()
            while (en.hasMoreElements()) {
                val ni: NetworkInterface = en.nextElement()
                val enIf: Enumeration<InetAddress> = ni.inetAddresses
                while (enIf.hasMoreElements()) {
                    val addr: InetAddress = enIf.nextElement()
                    // The first non-loopback IPv4 address in enumeration order wins, and IPv6
                    // addresses are skipped.
                    if (!addr.isLoopbackAddress && addr is Inet4Address) {
                        return addr.hostAddress
                    }
                }
            }
        } catch (e: SocketException) {
            e.printStackTrace()
        }
        // Reached when no interface has such an address or the enumeration throws SocketException.
        return null
    }

    fun getLocalIpAddressBytes(): ByteArray? {
        return try {
            val inetAddress = InetAddress.getByName(getLocalIpAddress())
            // These are the raw address bytes of whatever getLocalIpAddress returned, so there are
            // 4 bytes for an IPv4 literal.
            inetAddress.address
        } catch (e: UnknownHostException) {
            e.printStackTrace()
            null
        }
    }

    fun getFreePort(): Int {
        while (true) {
            // nextInt(16383) yields 0..16382, so candidate ports range from 16383 to 32765.
            val port = Random().nextInt(16383) + 16383
            try {
                ServerSocket(port).close()
                DatagramSocket(port).close()
                // Only even ports are returned: for example, 20001 binds fine on both TCP and UDP
                // but is discarded, and a new port is drawn.
                if(port % 2 == 0)
                    return port
            } catch (e: IOException) {
                // If either bind fails, the error is logged and another port is tried, and the
                // loop has no attempt limit.
                e.printStackTrace()
            }
        }
    }

    fun isPortAvailableTcp(port: Int): Boolean {
        return try {
            ServerSocket(port).close()
            true
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }

    fun isPortAvailableUdp(port: Int): Boolean {
        return try {
            DatagramSocket(port).close()
            true
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }

    fun isPortAvailable(port: Int, transport: String): Boolean {
        // The transport must be "UDP" or "TCP" in any letter case, and anything else throws
        // IllegalArgumentException.
        require(transport.equals("UDP", ignoreCase = true) || transport.equals("TCP", ignoreCase = true))
        return if (transport.equals("UDP", ignoreCase = true)) isPortAvailableUdp(port) else isPortAvailableTcp(port)
    }
}
