/*
 * Wraps one UDP socket taken from SocketsProvider and sends and receives byte arrays on it. One of
 * the init or configure methods must run first; until then send does nothing and receive reads
 * nothing. closeChannel hands the socket to SocketsProvider, which unregisters and closes it.
 */
package com.dev.media.udp

import com.dev.media.stun.StunManager.MappedInfo
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketException
import java.net.UnknownHostException

class MediaChannel {

    private var socket: DatagramSocket? = null
    /**
     * Both packets are reused; each call replaces their buffer, and send also replaces their
     * address and port.
     */
    private val packetForSend: DatagramPacket = DatagramPacket(ByteArray(1), 1)
    private val packetForReceive: DatagramPacket = DatagramPacket(ByteArray(1),1)

    /**
     * Create UDP socket
     * with the help of Stun server
     */
    fun initChannelStun(srcPort: Int, stunIp: String, stunPort: Int): MappedInfo? {
        val mappedInfo = SocketsProvider.initSocketStun(srcPort, stunIp, stunPort)
        // A null result also clears any socket set earlier.
        socket = mappedInfo?.socket
        return mappedInfo
    }

    @Throws(NullPointerException::class, SocketException::class)
    fun configureChannelStun(mappedPort: Int, timeout: Int, sendBufferSize: Int, recvBufferSize: Int ) {
        SocketsProvider.configureSocketStun(mappedPort, timeout, sendBufferSize, recvBufferSize)
        socket = SocketsProvider.getSocketStun(mappedPort)
    }

    @Throws(NullPointerException::class, SocketException::class)
    fun initChannelIfNeedAndConfigure(srcPort: Int, timeout: Int, sendBufferSize: Int, recvBufferSize: Int) {
        SocketsProvider.initSocketIfNeedAndConfigure(srcPort, timeout, sendBufferSize, recvBufferSize)
        socket = SocketsProvider.getSocket(srcPort)
    }

    @Throws(Exception::class)
    fun send(data: ByteArray, host: String, port: Int) {
        preparePacket(data, host, port)
        if(socket != null) {
            socket!!.send(packetForSend)
        }
    }


    @Throws(Exception::class)
    fun receive(bufferSize: Int): ByteArray {
        // setData resets the length to bufferSize, which is the largest datagram that is read
        // whole; with no socket, bufferSize zero bytes come back.
        packetForReceive.data = ByteArray(bufferSize)
        if(socket != null) {
            socket!!.receive(packetForReceive)
        }
        // After receive the length is the datagram's size, so a 172-byte datagram in a 1500-byte
        // buffer yields 172 bytes.
        val result = ByteArray(packetForReceive.length)
        System.arraycopy(packetForReceive.data, 0, result, 0, packetForReceive.length)
        return result
    }

    @Throws(UnknownHostException::class)
    private fun preparePacket(data: ByteArray, host: String, port: Int) {
        // The host is resolved again on every send.
        packetForSend.address = InetAddress.getByName(host)
        packetForSend.port = port
        packetForSend.data = data
    }

    fun closeChannel() {
        if(socket != null) {
            SocketsProvider.closeSocket(socket!!)
        }
    }



}
