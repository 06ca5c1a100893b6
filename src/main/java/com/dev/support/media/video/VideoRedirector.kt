/*
 * Forwards a SIP call's incoming video frames over local UDP to a chosen port, and builds an SDP
 * that offers only video on that port. prepare sets up the socket on a worker thread and then
 * returns the rewritten SDP on the main thread. start installs the call's frame callbacks, and
 * stop ends video and releases the socket. While too few frames have arrived, outgoing video
 * requests are answered with filler bytes.
 */
package com.dev.support.media.video

import com.dev.media.utils.NetHelper
import com.dev.sip.logic.call.`in`.SipInCall
import com.evsaria.dev.java.libs.debug.Debug
import com.evsaria.dev.java.tools.ToolsThreads
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

class VideoRedirector(private val sipInCall:SipInCall){

    private val TAG = "VideoRedirector"
    /**
     * Milliseconds the frame-request callback sleeps before each answer, so filler frames go out
     * at most about three times a second.
     */
    private val FAKE_DATA_DELAY = 300L
    /**
     * Filler payload of 160 zero bytes, and also the first buffer of redirectPacket.
     */
    private val fakeData = ByteArray(160)

    private var receivedPacketsCount = 0
    private var sentPacketsCount = 0
    private var needSendFakeVideo = false

    private var redirectPort = -1
    /**
     * One packet object reused for every forwarded frame; initSocket sets its address and port.
     */
    private val redirectPacket = DatagramPacket(fakeData, fakeData.size)
    private var redirectSocket: DatagramSocket? = null


    /**
     * Calls back with null at once, on the caller's thread, if the call allows video in neither
     * direction.
     */
    fun prepare(onPrepare:(String?)->Unit){
        if (!sipInCall.canHaveInVideo() && !sipInCall.canHaveOutVideo()) {
            onPrepare(null)
            return
        }
        ToolsThreads.thread {
            initSocket {
                val videoSdp = createOnlyVideoSDP()
                ToolsThreads.main {
                    onPrepare(videoSdp)
                }
            }
        }
    }

    /**
     * onInit runs in finally, so prepare still gets its callback when socket setup throws.
     */
    @Synchronized
    internal fun initSocket(onInit:()->Unit){
        try {
            releaseSocketAndVars();

            // set up redirect port for read video packets from SIP socket
            redirectPort = NetHelper.getFreePort()
            // The sending socket is bound to its own free port, which is separate from
            // redirectPort; frames go from it to redirectPort on the local host.
            redirectSocket = DatagramSocket(NetHelper.getFreePort())
            redirectPacket.address = InetAddress.getLocalHost()
            redirectPacket.port = redirectPort

            Debug.info(TAG, "[initSocket] video packets will redirected to address: " + redirectPacket.address + " port: " + redirectPacket.port)
        } catch (e: Exception) {
            Debug.err(TAG, "[initSocket] error: $e")
        } finally {
            onInit.invoke()
        }
    }

    /**
     * The frame-request callback answers fakeData until five frames have been received, then null;
     * for example, it stops on the first request after the fifth received frame.
     */
    fun start(){
        sipInCall.mediaCallbacks.onNeedVideoFrame = {
            if (needSendFakeVideo && receivedPacketsCount >= 5) {
                Debug.info(TAG, "[onNeedVideoFrame] stop send video by condition, sentPacketsCount: $sentPacketsCount; receivedPacketsCount: $receivedPacketsCount")
                needSendFakeVideo = false
            }
            ToolsThreads.sleep(FAKE_DATA_DELAY)
            if (needSendFakeVideo) {
                sentPacketsCount++
                fakeData
            } else {
                null
            }

        }

        sipInCall.mediaCallbacks.onVideoFrame = { packet->
            onReceivePacket(packet)
        }

        needSendFakeVideo = true
    }

    /**
     * Drops the frame with a log line unless initSocket has set a positive port and a socket.
     */
    private fun onReceivePacket(packet: ByteArray) {

        if (redirectPort <= 0) {
            Debug.err(TAG, "[onReceivePacket] error: redirectPort is incorrect: " + redirectPort)
            return
        }

        if (redirectPacket.port <= 0) {
            Debug.err(TAG, "[onReceivePacket] error: redirectPacket.port is incorrect: " + redirectPacket.port)
            return
        }

        if (redirectSocket == null) {
            Debug.err(TAG, "[onReceivePacket] error: redirectSocket is null")
            return
        }

        try {
            receivedPacketsCount++
            redirectPacket.data = packet
            redirectSocket!!.send(redirectPacket)
            // Logs only the first forwarded frame, to keep the log small.
            if (receivedPacketsCount == 1)Debug.info(TAG, "redirectPacket sent to host: " + redirectPacket.address.hostAddress + ":" + redirectPacket.port + "; size: " + packet.size)
        } catch (e: IOException) {
            Debug.err(TAG, "[onReceivePacket] error: $e")
        }
    }

    fun stop() {
        sipInCall.stopVideo()
        releaseSocketAndVars()
        Debug.info(TAG, "[stopSendReceiveVideo]")
    }

    /**
     * Also resets counters and the filler flag, so the next start begins from zero.
     */
    private fun releaseSocketAndVars(){
        if (redirectSocket != null) {
            redirectSocket!!.close()
            redirectSocket = null
        }
        redirectPort = -1
        receivedPacketsCount = 0
        sentPacketsCount = 0
        needSendFakeVideo = false
    }

    /**
     * Returns null when the SDP has no video line. Otherwise the video port is replaced with
     * redirectPort, so "m=video 5000 " becomes "m=video 40000 " if redirectPort is 40000.
     */
    internal fun createOnlyVideoSDP(): String? {

        val source:CharSequence = sipInCall.sdp
        val mExp = "(m=video \\d+ )".toRegex()
        val token1 = mExp.replace(source, "m=video $redirectPort ");

        val str = token1.split("\r\n").toTypedArray()
        val smdp = StringBuilder()
        var videoTypeIndex = -1
        var audioTypeIndex = -1
        for (i in str.indices) {
            if (str[i].contains("m=video")) {
                videoTypeIndex = i
                break
            }
        }

        if (videoTypeIndex == -1) {
            return null
        }

        for (i in str.indices) {
            if (str[i].contains("m=audio")) {
                audioTypeIndex = i
                break
            }
        }

        if (audioTypeIndex == -1) {
            return token1
        }

        // Blanks every line from the first m=audio line up to the next m=video line. With audio
        // before video, this removes the audio section; with audio after video, it removes
        // everything from audio to the end.
        for (i in audioTypeIndex until str.size) {
            if (!str[i].contains("m=video")) {
                str[i] = ""
            } else {
                break
            }
        }

        // Joins the remaining lines with CRLF and skips the blanked ones.
        for (i in str.indices) {
            if (str[i] != "") {
                smdp.append(str[i])
                if (i != str.size - 1) smdp.append("\r\n")
            }
        }

        return smdp.toString()
    }
}
