/*
 * Runs the RTP audio and video streams of one call over two MediaChannel instances. STUN or plain
 * channel setup comes first, and the STUN path writes the mapped address back into the local SDP.
 * startAudio and startVideo then each create a single-thread executor and launch one sending
 * thread and one receiving thread. Sending threads pull frames from callbacks, wrap them with
 * RtpPacket and send them to the remote SDP address; receiving threads hand packets to callbacks
 * through the executor. A process-wide session list decides, in SINGLE mode, which instance may
 * work, and the release methods stop the loops and unregister the session.
 */
package com.dev.media

import com.dev.media.entities.MediaSettingsEntity
import com.dev.media.entities.sdp.SdpEntity
import com.dev.media.entities.sdp.SdpInEntity
import com.dev.media.entities.sdp.SdpOutEntity
import com.dev.media.udp.MediaChannel
import com.dev.media.udp.RtpPacket
import com.dev.media.utils.log.Logs
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.random.Random

class ControllerMedia {
    /**
     * Sending threads log the first packet and then every LOG_SEND_PACK_COUNT-th one; receiving
     * threads use LOG_RECV_PACK_COUNT the same way. Both are used as a modulus, so they must be
     * nonzero.
     */
    var LOG_SEND_PACK_COUNT = 500
    var LOG_RECV_PACK_COUNT = 200
    companion object {
        /**
         * Pause in milliseconds that every worker loop takes when this instance may not work or no
         * frame is ready.
         */
        var SLEEP_TIME: Long = 100
        //при режиме Mode.SINGLE в один момент времени может работать только один экземпляр данного класса на весь процесс, остальные ничего не будут делать
        //при режиме Mode.CONFERENCE в один момент времени могут работать сразу несколько экземпляров данного класса на весь процесс
        var mode = Mode.SINGLE

        /**
         * Ids of instances that have started at least one worker and are not fully released, kept
         * in start order. activeSessionId is always its first element, or -1 when it is empty.
         */
        private val sessions = ArrayList<Long>()
        //id сессии, которая может работать в данный момент времени (в случае если mode == Mode.SINGLE)
        @Volatile
        private var activeSessionId: Long = -1

        /**
         * Duplicate ids are ignored, so the up to four start methods register an instance only
         * once. Only an instance added to an empty list becomes active; later ones wait until the
         * earlier ones finish.
         */
        @Synchronized
        private fun onSessionStart(controllerMedia: ControllerMedia) {
            val id = controllerMedia.id
            if (!sessions.contains(id)) {
                sessions.add(id)
                if (sessions.size == 1) {
                    activeSessionId = id
                }
                Logs.d(this, "[onSessionStart] id: $id; activeSessionId: $activeSessionId")
            }
        }

        @Synchronized
        private fun onSessionFinish(controllerMedia: ControllerMedia) {
            val id = controllerMedia.id
            // The session is removed only when all four flags are false. So releaseAudio while
            // video still runs keeps it registered, and the release methods clear their flags
            // before calling this.
            if (sessions.contains(id) && !controllerMedia.audioSending && !controllerMedia.audioReceiving && !controllerMedia.videoSending && !controllerMedia.videoReceiving) {
                sessions.remove(id)
                // Activity passes to the next instance in start order. For example, with sessions
                // [A, B], finishing A makes B active.
                activeSessionId = if (sessions.size > 0) sessions[0] else -1
                Logs.d(this, "[onSessionFinish] id: $id; activeSessionId: $activeSessionId")
            }
        }
    }
    enum class Mode {
        SINGLE,
        CONFERENCE
    }

    /**
     * Session identity is the creation time in milliseconds. Instances created in the same
     * millisecond get equal ids and are treated as one session.
     */
    private val id: Long = System.currentTimeMillis()
    /**
     * Audio is handled first, then video. Each medium the SDP supports gets a STUN-mapped and
     * configured channel; each unsupported medium is released.
     */
    fun initStunChannels(stun: Pair<String, Int>, mediaSettings: MediaSettingsEntity) {
        if (mediaSettings.sdp.canWorkWithAudio()) {
            updateSdpConfigureChannel(stun, mediaSettings, SdpEntity.MediaType.AUDIO)
        } else {
            releaseAudio()
        }
        if (mediaSettings.sdp.canWorkWithVideo()) {
            updateSdpConfigureChannel(stun, mediaSettings, SdpEntity.MediaType.VIDEO)
        } else {
            releaseVideo()
        }
    }

    /**
     * The channel binds to the SDP port and returns the externally mapped address; a null result
     * is turned into an exception. The shared sdp.ip and the medium's port are overwritten, so
     * when both media run, video's mapped ip replaces audio's.
     */
    private fun updateSdpConfigureChannel(stun: Pair<String, Int>, mediaSettings: MediaSettingsEntity, mediaType: SdpEntity.MediaType) {
        val mappedInfo = when (mediaType) {
            SdpEntity.MediaType.AUDIO -> {
                mediaChannelAudio.initChannelStun(mediaSettings.sdp.audioPort, stun.first, stun.second)
            }
            SdpEntity.MediaType.VIDEO -> {
                mediaChannelVideo.initChannelStun(mediaSettings.sdp.videoPort, stun.first, stun.second)
            }
        }
        mappedInfo ?: throw NullPointerException("[prepareStunIfNeed] mappedInfo is null")
        mediaSettings.sdp.ip = mappedInfo.ip
        if (mediaType == SdpEntity.MediaType.AUDIO) {
            mediaSettings.sdp.audioPort = mappedInfo.port
        } else {
            mediaSettings.sdp.videoPort = mappedInfo.port
        }
        // Called after the port was replaced, so configuration receives the mapped port rather
        // than the original local one.
        configureChannelStun(mediaSettings, mediaType)
    }

    private fun configureChannelStun(mediaSettings: MediaSettingsEntity, mediaType: SdpEntity.MediaType) {
        when (mediaType) {
            SdpEntity.MediaType.AUDIO -> {
                if (mediaSettings.sdp.canWorkWithAudio()) {
                    mediaChannelAudio.configureChannelStun(mediaSettings.sdp.audioPort, mediaSettings.recv_audio_timeout, mediaSettings.send_audio_sock_buf_size, mediaSettings.recv_audio_sock_buf_size)
                } else {
                    releaseAudio()
                }
            }
            SdpEntity.MediaType.VIDEO -> {
                if (mediaSettings.sdp.canWorkWithVideo()) {
                    mediaChannelVideo.configureChannelStun(mediaSettings.sdp.videoPort, mediaSettings.recv_video_timeout, mediaSettings.send_video_sock_buf_size, mediaSettings.recv_video_sock_buf_size)
                } else {
                    releaseVideo()
                }
            }
        }
    }

    /**
     * Plain counterpart of initStunChannels for one medium. It creates the channel at the local
     * SDP port if needed and applies the receive timeout and socket buffer sizes, or releases the
     * medium if the SDP does not support it.
     */
    fun initIfNeedAndConfigureChannel(mediaSettings: MediaSettingsEntity, mediaType: SdpEntity.MediaType) {
        when (mediaType) {
            SdpEntity.MediaType.AUDIO -> {
                if (mediaSettings.sdp.canWorkWithAudio()) {
                    mediaChannelAudio.initChannelIfNeedAndConfigure(mediaSettings.sdp.audioPort, mediaSettings.recv_audio_timeout, mediaSettings.send_audio_sock_buf_size, mediaSettings.recv_audio_sock_buf_size)
                } else {
                    releaseAudio()
                }
            }
            SdpEntity.MediaType.VIDEO -> {
                if (mediaSettings.sdp.canWorkWithVideo()) {
                    mediaChannelVideo.initChannelIfNeedAndConfigure(mediaSettings.sdp.videoPort, mediaSettings.recv_video_timeout, mediaSettings.send_video_sock_buf_size, mediaSettings.recv_video_sock_buf_size)
                } else {
                    releaseVideo()
                }
            }
        }
    }

    //region Audio
    internal val mediaChannelAudio: MediaChannel = MediaChannel()
    /**
     * A new executor is created by each startAudio. The audio threads capture it and leave their
     * loops once the field points to another one, and its single thread runs onAudioFrame
     * callbacks in arrival order.
     */
    internal var executorAudio: ExecutorService? = null
    @Synchronized
    fun startAudio(mediaSettings: MediaSettingsEntity, remoteSdp: SdpInEntity) {
        executorAudio = Executors.newSingleThreadExecutor()
        // Audio starts receiving before sending; startVideo uses the opposite order.
        startReceiveAudio(mediaSettings)
        startSendAudio(mediaSettings, remoteSdp)
    }

    //дополнительные данные для передачи первыми
    private var audioExtraData: java.util.ArrayList<ExtraData>? = null
    fun setAudioExtraData(data: java.util.ArrayList<ExtraData>) {
        audioExtraData = data
    }

    /**
     * Removes and returns the head part when it may be sent. A null or empty head returns null
     * without removal, so it stays at the front and later parts wait behind it. A head flagged
     * sendOnlyAfterReceive waits until the first audio packet arrives. Example: with two items,
     * the first pop leaves one; the second sees itemsCount 1 and sets the list to null.
     */
    private fun popAudioExtraDataPart(): ExtraData? {
        val items = audioExtraData
        val itemsCount = items?.size ?: 0
        if (itemsCount > 0) {
            val part = audioExtraData?.get(0)
            if (part == null || part.data.isEmpty()) {
                return null
            } else if (part.sendOnlyAfterReceive && !audioReceived) {
                return null
            } else {
                audioExtraData?.removeAt(0)
                if (itemsCount - 1 <= 0) {
                    audioExtraData = null
                }
                return part
            }
        } else {
            return null
        }
    }

    /**
     * Set only after isReadyForSend passes and cleared by releaseAudio; the send loop runs while
     * it stays true.
     */
    private var audioSending = false
    private fun startSendAudio(mediaSettings: MediaSettingsEntity, remoteSdp: SdpInEntity) {
        if (!isReadyForSend(mediaSettings.sdp, remoteSdp, SdpEntity.MediaType.AUDIO, "startSendAudio", mediaSettings.callbacks.onErrorSendAudio)) {
            return
        }
        audioSending = true

        // isReadyForSend has already rejected an empty codec list, so this is always the first
        // codec's payload type.
        val payloadType = if (mediaSettings.sdp.audioCodecs.isEmpty()) -1 else mediaSettings.sdp.audioCodecs[0].sdpCode
        // Random start in 0..1000. The SSRC mixes nanoTime with a random offset below 1000000,
        // truncated to Int.
        var sequenceNumber = abs(Random.nextInt(1001))
        val ssrc = abs((System.nanoTime() + Random.nextInt(1000000)).toInt())
        // Starts at 160 and grows by 160 per successfully sent packet, so the third packet carries
        // 480.
        var timeStamp: Long = 160 //счетчик, прибавляется с каждым отправленным пакетом
        // Timestamp shared by a run of consecutive extra parts; 0 means no run is active.
        var timeStampForExtra: Long = 0

        // Payload type, sequence number and timestamp are set again for every packet, because
        // extra parts override the payload type and the timestamp.
        val rtpPacket = RtpPacket()
                .setSsrc(ssrc.toLong())

        var packetsCount = 0
        onSessionStart(this)

        // Captured so the loop can tell when startAudio has installed a newer executor.
        val executor = executorAudio
        Thread {
            Logs.d(this, "[start] send_audio_thread")
            var extra: ExtraData?
            var data: ByteArray?
            var packet: ByteArray
            while (audioSending && executorAudio === executor) {
                // While another session holds SINGLE mode, the thread pulls no frames and only
                // sleeps.
                if (!canWork()) {
                    sleep(SLEEP_TIME)
                    continue
                }
                extra = popAudioExtraDataPart()
                // The first extra part of a run, or of a new event (marker), fixes its timestamp.
                // Every following extra part reuses it until a normal frame resets it to 0. For
                // example, extras popped at timestamps 480 and 640 are both sent with 480.
                if (extra != null && (timeStampForExtra == 0L || extra.marker)) {
                    timeStampForExtra = timeStamp
                }
                if (extra == null) {
                    timeStampForExtra = 0
                }
                // A queued extra part takes precedence over the callback frame. A null from the
                // callback means no frame is ready, and the loop sleeps before asking again.
                data = extra?.data ?: mediaSettings.callbacks.onNeedAudioFrame.invoke()
                if (data == null) {
                    sleep(SLEEP_TIME)
                    continue
                }
                try {
                    rtpPacket.setSequenceNumber(sequenceNumber).setPayloadType(payloadType).setTimestamp(timeStamp)
                    // timeStamp starts at 160 and only grows, so timeStampForExtra is positive
                    // whenever an extra part was popped.
                    if (extra != null && timeStampForExtra > 0) {
                        rtpPacket.setPayloadType(extra.payloadNumber)
                        rtpPacket.setTimestamp(timeStampForExtra)
                        rtpPacket.setMarker(extra.marker)
                    }
                    packet = rtpPacket.getPacket(data)
                    // Sent to the remote SDP ip and audio port.
                    mediaChannelAudio.send(packet, remoteSdp.ip, remoteSdp.audioPort)
                    packetsCount++
                    if (packetsCount == 1 || packetsCount % LOG_SEND_PACK_COUNT == 0) {
                        Logs.d(this, "[send_audio_thread]: packets count: $packetsCount; last packet size: ${data.size}")
                    }
                    // Advanced only after a successful send. After an exception, the next packet
                    // reuses the same sequence number and timestamp.
                    sequenceNumber++
                    timeStamp += 160
                } catch (e: Exception) {
                    // Errors are reported only while this instance may work, so errors of a
                    // session that another session holds back are dropped.
                    if (canWork()) {
                        mediaSettings.callbacks.onErrorSendAudio.invoke(e)
                    }
                }
            }
        }.apply {
            name = "send_audio_thread"
        }.start()
    }

    /**
     * Gates extra parts flagged sendOnlyAfterReceive; releaseAudio resets it.
     */
    internal var audioReceived = false //выставляется после получения первого аудио пакета
    internal var audioReceiving = false
    private fun startReceiveAudio(mediaSettings: MediaSettingsEntity) {
        if (!isReadyForReceive(mediaSettings.sdp, SdpEntity.MediaType.AUDIO, "startReceiveAudio", mediaSettings.callbacks.onErrorRecvAudio)) {
            return
        }
        audioReceiving = true
        var packetsCount = 0
        onSessionStart(this)
        val executor = executorAudio
        Thread {
            Logs.d(this, "[start] receive_audio_thread")
            while (audioReceiving && executorAudio === executor) {
                if (!canWork()) {
                    sleep(SLEEP_TIME)
                    continue
                }
                try {
                    // Any exception from receive is reported through onErrorRecvAudio, and the
                    // loop keeps running.
                    val data = mediaChannelAudio.receive(mediaSettings.recv_audio_pack_buf_size)
                    audioReceived = true
                    packetsCount++
                    if (packetsCount == 1 || packetsCount % LOG_RECV_PACK_COUNT == 0) {
                        Logs.d(this, "[receive_audio_thread]: packets count: $packetsCount; last packet size: ${data.size}")
                    }
                    // The callback runs on the executor thread so that slow handling does not
                    // delay the next receive. After shutdownNow, execute throws
                    // RejectedExecutionException, which the catch below reports if this instance
                    // may work.
                    executorAudio!!.execute { mediaSettings.callbacks.onAudioFrame(data) }
                } catch (e: Exception) {
                    if (canWork()) {
                        mediaSettings.callbacks.onErrorRecvAudio(e)
                    }
                }
            }
        }.apply {
            name = "receive_audio_thread"
        }.start()
    }

    /**
     * The flags are cleared first so the loops end. Then the executor is stopped, with its
     * exceptions ignored, the channel is closed, and the session is unregistered, which requires
     * those flags to be false.
     */
    @Synchronized
    fun releaseAudio() {
        Logs.d(this, "[releaseAudio]")
        audioSending = false
        audioReceiving = false
        audioReceived = false
        try {
            executorAudio?.shutdownNow()
        } catch (e: Exception) {
        }
        mediaChannelAudio.closeChannel()
        onSessionFinish(this)
    }
    //endregion

    //region Video
    internal val mediaChannelVideo: MediaChannel = MediaChannel()
    internal var executorVideo: ExecutorService? = null
    @Synchronized
    fun startVideo(mediaSettings: MediaSettingsEntity, remoteSdp: SdpInEntity) {
        // As in startAudio, replacing the executor makes any video threads from an earlier start
        // leave their loops.
        executorVideo = Executors.newSingleThreadExecutor()
        startSendVideo(mediaSettings, remoteSdp)
        startReceiveVideo(mediaSettings)
    }

    private var videoSending = false
    private fun startSendVideo(mediaSettings: MediaSettingsEntity, remoteSdp: SdpInEntity) {
        if (!isReadyForSend(mediaSettings.sdp, remoteSdp, SdpEntity.MediaType.VIDEO, "startSendVideo", mediaSettings.callbacks.onErrorSendVideo)) {
            return
        }
        videoSending = true

        val payloadType = if (mediaSettings.sdp.videoCodecs.isEmpty()) -1 else mediaSettings.sdp.videoCodecs[0].sdpCode
        // Random start in 0..5000.
        var sequenceNumber = abs(Random.nextInt(5001))
        val ssrc = abs((System.nanoTime() + Random.nextInt(1000000)).toInt())
        var timeStamp: Long = 160 //счетчик, прибавляется с каждым отправленным пакетом

        // Video has no extra parts, so the payload type is set once here instead of per packet.
        val rtpPacket = RtpPacket().setPayloadType(payloadType).setSsrc(ssrc.toLong())

        var packetsCount = 0
        onSessionStart(this)
        val executor = executorVideo
        Thread {
            Logs.d(this, "[start] send_video_thread")
            var data: ByteArray?
            var packet: ByteArray
            // The loop ends when releaseVideo clears the flag or startVideo installs a newer
            // executor.
            while (videoSending && executorVideo === executor) {
                if (!canWork()) {
                    sleep(SLEEP_TIME)
                    continue
                }
                // A null frame means nothing is ready, and the thread sleeps SLEEP_TIME before
                // asking again.
                data = mediaSettings.callbacks.onNeedVideoFrame.invoke()
                if (data == null) {
                    sleep(SLEEP_TIME)
                    continue
                }
                try {
                    rtpPacket.setSequenceNumber(sequenceNumber).setTimestamp(timeStamp)
                    packet = rtpPacket.getPacket(data)
                    mediaChannelVideo.send(packet, remoteSdp.ip, remoteSdp.videoPort)
                    packetsCount++
                    if (packetsCount == 1 || packetsCount % LOG_SEND_PACK_COUNT == 0) {
                        Logs.d(this, "[send_video_thread]: packets count: $packetsCount; last packet size: ${data.size}")
                    }
                    // As for audio, sequence number and timestamp advance only after a successful
                    // send; the step is 160 per packet.
                    sequenceNumber++
                    timeStamp += 160
                } catch (e: Exception) {
                    if (canWork()) {
                        mediaSettings.callbacks.onErrorSendVideo(e)
                    }
                }
            }
        }.apply {
            name = "send_video_thread"
        }.start()
    }

    private var videoReceiving = false
    private fun startReceiveVideo(mediaSettings: MediaSettingsEntity) {
        if (!isReadyForReceive(mediaSettings.sdp, SdpEntity.MediaType.VIDEO, "startReceiveVideo", mediaSettings.callbacks.onErrorRecvVideo)) {
            return
        }
        videoReceiving = true
        var packetsCount = 0
        onSessionStart(this)
        val executor = executorVideo
        Thread {
            Logs.d(this, "[start] receive_video_thread")
            while (videoReceiving && executorVideo === executor) {
                if (!canWork()) {
                    sleep(SLEEP_TIME)
                    continue
                }
                try {
                    // Any exception here is reported through onErrorRecvVideo, and the loop keeps
                    // running.
                    val data = mediaChannelVideo.receive(mediaSettings.recv_video_pack_buf_size)
                    packetsCount++
                    if (packetsCount == 1 || packetsCount % LOG_RECV_PACK_COUNT == 0) {
                        Logs.d(this, "[receive_video_thread]: packets count: $packetsCount; last packet size: ${data.size}")
                    }
                    // Decoding work runs on the single executor thread, in arrival order, off the
                    // receive loop.
                    executorVideo!!.execute { mediaSettings.callbacks.onVideoFrame(data) }
                } catch (e: Exception) {
                    if (canWork()) {
                        mediaSettings.callbacks.onErrorRecvVideo(e)
                    }
                }
            }
        }.apply {
            name = "receive_video_thread"
        }.start()
    }

    /**
     * Video keeps no received flag, so only the two activity flags are cleared before the executor
     * and channel are closed.
     */
    @Synchronized
    fun releaseVideo() {
        Logs.d(this, "[releaseVideo]")
        videoSending = false
        videoReceiving = false
        try {
            executorVideo?.shutdownNow()
        } catch (e: Exception) {
        }
        mediaChannelVideo.closeChannel()
        onSessionFinish(this)
    }
    //endregion

    //region Other
    private fun isReadyForSend(localSdp: SdpOutEntity, remoteSdp: SdpInEntity, mediaType: SdpEntity.MediaType, methodName: String, onError: (e: Exception) -> Unit): Boolean {
        // Returns true only when both ports are positive, a codec exists, sending has not started
        // and the local mode is neither INACTIVE nor RECV_ONLY. Otherwise it lists every failed
        // check, passes the exception to onError and returns false. Example: remote audio port 0
        // yields "Remote audio port out of range: 0; " in an IllegalArgumentException.
        var isSending = false
        var payloadType = -1
        var localPort = -1
        var remotePort = -1
        var sdpMode = SdpEntity.INACTIVE
        var mediaTypeStr = ""
        when (mediaType) {
            SdpEntity.MediaType.AUDIO -> {
                isSending = audioSending
                payloadType = if (localSdp.audioCodecs.isEmpty()) -1 else localSdp.audioCodecs[0].sdpCode
                localPort = localSdp.audioPort
                remotePort = remoteSdp.audioPort
                sdpMode = localSdp.audioMode
                mediaTypeStr = "audio"
            }
            SdpEntity.MediaType.VIDEO -> {
                isSending = videoSending
                payloadType = if (localSdp.videoCodecs.isEmpty()) -1 else localSdp.videoCodecs[0].sdpCode
                localPort = localSdp.videoPort
                remotePort = remoteSdp.videoPort
                sdpMode = localSdp.videoMode
                mediaTypeStr = "video"
            }
        }

        if (localPort > 0 && remotePort > 0 && payloadType != -1 && !isSending && sdpMode != SdpEntity.INACTIVE && sdpMode != SdpEntity.RECV_ONLY) {
            return true
        } else {
            var errorText = ""
            if (localPort <= 0) {
                errorText += "Local $mediaTypeStr port out of range: $localPort; "
            }
            if (remotePort <= 0) {
                errorText += "Remote $mediaTypeStr port out of range: $remotePort; "
            }
            if (payloadType == -1) {
                errorText += "Sdp has no $mediaTypeStr codecs; "
            }
            if (sdpMode == SdpEntity.INACTIVE || sdpMode == SdpEntity.RECV_ONLY) {
                errorText += "Sdp $mediaTypeStr mode is incompatible: $sdpMode; "
            }
            if (isSending) {
                errorText += "${mediaTypeStr.capitalize()} send already started"
            }
            // An already running sender gives IllegalStateException even when other checks failed
            // as well; every other failure gives IllegalArgumentException.
            val error: Exception = if (isSending) IllegalStateException(errorText) else IllegalArgumentException(errorText)
            Logs.e(this, "[$methodName] error: $error")
            onError.invoke(error)
            return false
        }
    }

    private fun isReadyForReceive(localSdp: SdpOutEntity, mediaType: SdpEntity.MediaType, methodName: String, onError: (e: Exception) -> Unit): Boolean {
        // Receiving needs a positive local port, a mode that is neither INACTIVE nor SEND_ONLY,
        // and no receive already running.
        var isReceiving = false
        var localPort = -1
        var sdpMode = SdpEntity.INACTIVE
        var mediaTypeStr = ""
        when (mediaType) {
            SdpEntity.MediaType.AUDIO -> {
                isReceiving = audioReceiving
                localPort = localSdp.audioPort
                sdpMode = localSdp.audioMode
                mediaTypeStr = "audio"
            }
            SdpEntity.MediaType.VIDEO -> {
                isReceiving = videoReceiving
                localPort = localSdp.videoPort
                sdpMode = localSdp.videoMode
                mediaTypeStr = "video"
            }
        }

        var error: Exception? = null
        var errorText = ""
        if (localPort <= 0) {
            errorText += "Local $mediaTypeStr port out of range: $localPort; "
        }
        if (sdpMode == SdpEntity.INACTIVE || sdpMode == SdpEntity.SEND_ONLY) {
            errorText += "Sdp $mediaTypeStr mode is incompatible: $sdpMode"
        }
        if (isReceiving) {
            errorText += "${mediaTypeStr.capitalize()} receive already started"
        }

        // Configuration problems take precedence: they give IllegalArgumentException even when
        // receiving has also started. IllegalStateException is used only when the setup is valid
        // but the receiver is already running.
        if (!(localPort > 0 && sdpMode != SdpEntity.INACTIVE && sdpMode != SdpEntity.SEND_ONLY)) {
            error = IllegalArgumentException(errorText)
        } else if (isReceiving) {
            error = IllegalStateException(errorText)
        }

        return if (error != null) {
            Logs.e(this, "[$methodName] error: $error")
            onError.invoke(error)
            false
        } else {
            true
        }
    }
    
    //проверка на активность данного экземпляра класса 
    internal fun canWork(): Boolean {
        // Always true in CONFERENCE mode. In SINGLE mode it is true only for the instance at the
        // head of the session list, so an instance that never registered cannot work.
        return mode != Mode.SINGLE || activeSessionId == id
    }
    
    /**
     * Interruption is swallowed, so interrupting a worker does not end its loop; only the flags
     * and the executor check do.
     */
    internal fun sleep(ms: Long) {
        try {
            Thread.sleep(ms)
        } catch (e: Exception) {
        }
    }
    //endregion
}
