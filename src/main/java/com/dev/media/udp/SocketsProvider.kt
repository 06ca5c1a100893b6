/*
 * Keeps process-wide registries of UDP sockets: plain sockets keyed by source port, and
 * STUN-prepared sockets held as MappedInfo keyed by their port field. An init method must run
 * before the matching configure or get call; otherwise those log an error, and the getters throw
 * NullPointerException. closeSocket finds a socket by its local port in both registries, removes
 * it and closes it.
 */
package com.dev.media.udp

import com.dev.media.stun.StunManager
import com.dev.media.stun.StunManager.MappedInfo
import com.dev.media.utils.log.Logs
import java.net.DatagramSocket
import java.net.SocketException
import java.util.HashMap

object SocketsProvider {

    private val sockets: HashMap<Int, DatagramSocket> = HashMap()
    /**
     * Keyed by MappedInfo.port, the value that configureSocketStun and getSocketStun take as
     * mappedPort.
     */
    private val socketsStun: HashMap<Int, MappedInfo> = HashMap()

    /**
     * It will init new UDP @DatagramSocket if needed.
     * Thanks to Stun
     */
    fun initSocketStun(srcPort: Int, stunIp: String, stunPort: Int): MappedInfo? {
        // The STUN exchange runs only when no registered STUN socket is bound locally to srcPort.
        var mappedInfo: MappedInfo? = findSocketStun(srcPort)
        if(mappedInfo == null) {
            // On null nothing is stored, so a later call with this srcPort tries again.
            mappedInfo =  StunManager.prepareSocketSync(srcPort, stunIp, stunPort)
            if(mappedInfo != null) {
                Logs.i(this, "[initSocketStun] created a new socket on port: $srcPort")
                socketsStun[mappedInfo.port] = mappedInfo
            } else {
                Logs.e(this,
                    "[initSocketStun] error while creation a socket on port: $srcPort, failed to get a response from stun server")
            }
        }
        return if(mappedInfo != null) socketsStun[mappedInfo.port] else null
    }

    @Throws(SocketException::class)
    fun configureSocketStun(mappedPort: Int, timeout: Int, sendBufferSize: Int, recvBufferSize: Int ) {
        val mappedInfo = socketsStun[mappedPort]
        if(mappedInfo != null) {
            // A timeout of 0 means receive waits without limit, as DatagramSocket defines; -1 for
            // a buffer size keeps the current size.
            mappedInfo.socket!!.soTimeout = timeout
            if(sendBufferSize != -1){
                mappedInfo.socket!!.sendBufferSize = sendBufferSize
            }
            if(recvBufferSize != -1) {
               mappedInfo.socket!!.receiveBufferSize = recvBufferSize
            }
            socketsStun[mappedInfo.port] = mappedInfo
            Logs.i(this,
                "[configureSocketStun] stun socket on port: $mappedPort successfully configured")
        } else {
            Logs.e(this,
                "[configureSocketStun] error: stun socket on port $mappedPort is null, make sure you initialized it by SocketsProvider.initChannelStun()")
        }
    }

    @Throws(SocketException::class)
    fun initSocketIfNeedAndConfigure(srcPort: Int, timeout: Int, sendBufferSize: Int, recvBufferSize: Int) {
        // An existing socket for srcPort is reused and just reconfigured; a new one binds srcPort
        // and throws SocketException if the port is taken.
        val socket: DatagramSocket = sockets[srcPort] ?: DatagramSocket(srcPort).also {
            Logs.i(this, "[initSocketIfNeedAndConfigure] created a new socket on port: $srcPort")
        }
        socket.soTimeout = timeout
        if(sendBufferSize != -1){
            socket.sendBufferSize = sendBufferSize
        }
        if(recvBufferSize != -1) {
            socket.receiveBufferSize = recvBufferSize
        }
        sockets[srcPort] = socket
        Logs.i(this, "[initSocketIfNeedAndConfigure] socket on port: $srcPort successfully configured")
    }

    fun closeSocket(socket: DatagramSocket) {
        // Read before closing: a closed socket reports -1 as its local port
        val localPort = socket.localPort
        val mappedInfo = findSocketStun(localPort, true)
        if (mappedInfo != null) {
            // Close failures are swallowed so that the plain registry is still checked.
            try{
                mappedInfo.socket!!.close()
            }catch (ignored: Exception) {}
            Logs.i(this, "[closeSocket] a stun socket on port: " + localPort + " successfully closed")
        }
        val registeredSocket = sockets.remove(localPort)
        if(registeredSocket != null) {
            try{
                registeredSocket.close()
            }catch (ignored: Exception) {}
            Logs.i(this, "[closeSocket] a socket on port: " + localPort + " successfully closed")
        }
    }

    @Throws(NullPointerException::class)
    fun getSocket(srcPort: Int): DatagramSocket {
        val socket = sockets[srcPort]
        return if(socket != null) socket else {
            Logs.e(this,
                "[getSocket] error: socket on port: $srcPort is null make sure initialized it by SocketsProvider.initSocketIfNeedAndConfigure()")
            // socket is null here, so this throws NullPointerException after the error is logged.
            socket!!
        }
    }

    @Throws(NullPointerException::class)
    fun getSocketStun(mappedPort: Int): DatagramSocket {
        val mappedInfo = socketsStun[mappedPort]
        // An entry whose socket field is null also throws NullPointerException.
        return if(mappedInfo != null) mappedInfo.socket!! else {
            Logs.e(this,
                "[getSocketStun] error: socket on mapped port: $mappedPort is null make sure initialized it by SocketsProvider.initSocketStun()")
            mappedInfo?.socket!!
        }
    }

    private fun findSocketStun(srcPort: Int, remove: Boolean = false): MappedInfo? {
        // Matches the socket's local port rather than the map key, since the keys hold
        // MappedInfo.port.
        for(sourcePort in socketsStun.keys) {
            val mappedInfo = socketsStun[sourcePort]
            if(mappedInfo != null) {
                val socket = mappedInfo.socket
                if(socket != null && socket.localPort == srcPort) {
                    if(remove) {
                        // The return right after removal means the key iterator is never advanced
                        // once the map changes.
                        socketsStun.remove(sourcePort)
                    }
                    return mappedInfo
                }
            }
        }
        return null
    }

}
