/*
 * Runs one STUN binding exchange over UDP to learn the public IP and port that a NAT maps a local
 * socket to. Every public entry point ends in the synchronized sendRequestSync, either directly or
 * through a single-thread executor that hands the result to a callback. Each exchange runs in
 * order: pick or open the socket, send the request built by OpenInternetChecker, wait for one
 * reply, parse it, check its transaction ID, then read the mapped address. The socket sits in one
 * shared field, and the lock keeps exchanges from overlapping on it.
 */
package com.dev.media.stun

import com.dev.media.stun.natTools.OpenInternetChecker
import com.dev.media.utils.log.Logs
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Arrays
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object StunManager {

    /**
     * Receive timeout in milliseconds, applied only to sockets this object opens itself; a
     * caller-provided socket keeps whatever timeout it already has.
     */
    private const val RECEIVE_TIMEOUT = 3000
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Socket of the current exchange, overwritten at the start of each request; on success it is
     * left open and handed back in MappedInfo.
     */
    private var socket: DatagramSocket? = null


    fun prepareSocketAsync(localPort: Int, stunIP: String, stunPort: Int = 3478, callback: (MappedInfo?) -> Unit) {
        sendRequestAsync(null, localPort, stunIP, stunPort, callback)
    }

    fun prepareSocketSync(localPort: Int, stunIP: String, stunPort: Int = 3478): MappedInfo? {
        return sendRequestSync(null, localPort, stunIP, stunPort)
    }

    fun sendRequestAsync(socket: DatagramSocket, stunIP: String, stunPort: Int = 3478, callback: (MappedInfo?) -> Unit) {
        sendRequestAsync(socket, -1, stunIP, stunPort, callback)
    }

    fun sendRequestSync(socket: DatagramSocket, stunIP: String, stunPort: Int = 3478): MappedInfo? {
        return sendRequestSync(socket, -1, stunIP, stunPort)
    }

    private fun sendRequestAsync(providedSocket: DatagramSocket?, localPort: Int,
                                        stunIP: String, stunPort: Int,
                                        callback: (MappedInfo?) -> Unit) {
        // Queued requests run one at a time in submission order, and the callback is invoked on
        // this worker thread, with null on any failure.
        executor.execute {
            val info = sendRequestSync(providedSocket, localPort, stunIP, stunPort)
            callback.invoke(info)
        }
    }

    @Synchronized
    internal fun sendRequestSync(providedSocket: DatagramSocket?, localPort: Int,
                                        stunIP: String, stunPort: Int): MappedInfo? {
        if (providedSocket != null) {
            socket = providedSocket
        } else {
            try {
                // If binding to localPort fails, the exception is logged and the field is reset to
                // null, so the check below returns null.
                socket = DatagramSocket(localPort)
                socket!!.soTimeout = RECEIVE_TIMEOUT
            } catch (e: Exception) {
                Logs.e(this, "[sendRequest] "
                        + "failed to create a socket on port: "
                        + localPort
                        + "; error: "
                        + e
                        + "; stun address: "
                        + stunIP
                        + ":"
                        + stunPort)
                socket?.close()
                socket = null
            }
        }

        if (socket == null) {
            return null
        }

        val checker = OpenInternetChecker()

        // A send error is only logged and closes the socket, so the receive that follows fails too
        // and the request yields null.
        sendPacketToStun(checker.createNATDetectRequest(), stunIP, stunPort)

        val responsePacket = receiveResponse() ?: return null

        // A reply whose ID differs from the one just sent is discarded, giving null rather than
        // another exchange's mapping.
        if (areTransactionsIDEquals(
                        checker.sentTransactionID, responsePacket.transactionID)) {

            val mappedAddress = responsePacket.mappedAddress
            val mappedIP = mappedAddress?.ip
            val mappedPort = mappedAddress?.port ?: -1

            Logs.d(this, "[sendRequest] result mapped ip: "
                    + mappedIP
                    + "; mapped port: "
                    + mappedPort)

            // A missing attribute leaves the IP null or the port at -1, and either case gives
            // null.
            if (mappedIP != null && mappedPort != -1 && socket != null) {
                return MappedInfo(mappedIP, mappedPort, socket!!)
            } else {
                return null
            }
        } else {
            return null
        }
    }

    private fun sendPacketToStun(data: ByteArray, stunIP: String, stunPort: Int) {
        // Send UDP packet
        try {
            val requestDatagramPacket = DatagramPacket(
                    data, data.size, InetAddress.getByName(stunIP), stunPort)

            socket!!.send(requestDatagramPacket)

        } catch (e: Exception) {
            Logs.e(this, "[sendPacketToStun] "
                    + "error while sending a packet local port: "
                    + socket?.localPort
                    + "; error: "
                    + e)

            socket?.close()
        }

    }

    private fun receiveResponse(): StunPacketParser.ParsedPacket? {
        try {
            val receiveBuffer = ByteArray(1024)
            val responseDatagramPacket = DatagramPacket(
                    receiveBuffer, receiveBuffer.size)

            socket!!.receive(responseDatagramPacket)

            // A datagram that fills all 1024 bytes may have been cut short, so it is dropped and
            // null is returned instead.
            if (responseDatagramPacket.length != receiveBuffer.size) {
                return handleResponse(
                        responseDatagramPacket.data, responseDatagramPacket.length)
            }

        } catch (e: Exception) {
            Logs.e(this, "[receiveResponse] local port: "
                    + socket?.localPort
                    + "; error: "
                    + e
            )

            socket?.close()
        }

        return null
    }

    private fun handleResponse(data: ByteArray, length: Int): StunPacketParser.ParsedPacket? {

        // Only the received bytes are copied, because the parser bases its 20-byte minimum and
        // length clamp on the array size.
        val packetBytes = ByteArray(length)
        System.arraycopy(data, 0, packetBytes, 0, length)

        val stunPacketParser = StunPacketParser()
        return stunPacketParser.parseBytes(packetBytes)
    }

    private fun areTransactionsIDEquals(sentID: ByteArray, receivedID: ByteArray): Boolean {
        val areEquals = Arrays.equals(sentID, receivedID)

        if (!areEquals) {
            Logs.e(this, "[areTransactionsIDEquals]"
                    + " are equals: "
                    + areEquals)
        }

        return areEquals
    }


    class MappedInfo(val ip: String, val port: Int, val socket: DatagramSocket)

}
