package com.dev.media.udp

class RtpPacket {
    private val VERSION = 2
    private val HEADER_SIZE = 12
    private val header = ByteArray(HEADER_SIZE)


    init {
        setVersion()
    }

    private fun setVersion() {
        // The version is two bits in the top of byte 0, so 2 becomes 0b10 << 6 = 0x80.
        val version = VERSION and 0b11
        header[0] = (header[0].toInt() and 0b0011_1111).toByte()
        header[0] = (header[0].toInt() or (version shl 6)).toByte()
    }

    fun setMarker(marker: Boolean): RtpPacket {
        if(marker) {
            header[1] = (header[1].toInt() or (1 shl 7)).toByte()
        }else {
            header[1] = (header[1].toInt() and 0b0111_1111).toByte()
        }
        return this
    }

    /**
     *   Payload Type (7 bits): Indicates the format of the RTP payload and determines its interpretation by the
     *   application. A profile may specify a default static mapping of payload type codes to payload formats.
     *   Additional payload type codes may be defined dynamically through non-RTP means.
     *
     *   96-127 - Dynamic, defined with SDP (rtpmapvalue)
     */
    fun setPayloadType(payloadType: Int): RtpPacket {
        // Keeps the marker bit (128) and writes the low 7 bits of the type. Precedence is (header
        // and 128) or (type and 127); for example 96 gives 0x60, or 0xE0 with the marker set.
        header[1] = (header[1].toInt() and 128 or (payloadType and 127)).toByte()
        return this
    }

    /**
     *   Sequence Number (16 bits): The sequence number increments by one for each RTP data packet
     *   sent.The initial value of the sequence number should be random (unpredictable) to make known-plaintext
     *   attacks on encryption more difficult,
     */
    fun setSequenceNumber(sequenceNumber: Int): RtpPacket {
        set(sequenceNumber.toLong(), 2, 2)
        return this
    }

    /**
     * Timestamp (32 bits): The timestamp reflects the sampling instant of the first octet in the RTP data packet.
     * The sampling instant must be derived from a clock that increments monotonically and linearly in time
     * to allow synchronization and jitter calculations.
     * The resolution of the clock must be sufficient for the desired synchronization accuracy
     * and for measuring packet arrival jitter (one tick per video frame is typically not sufficient).
     * The clock frequency is dependent on the format of data carried as payload and is specified
     * statically in the profile or payload format or may be specified dynamically for payload formats defined
     * through non-RTP means. If RTP packets are generated periodically, the nominal sampling instant as
     * determined from the sampling clock is to be used, not a reading of the system clock.
     */
    fun setTimestamp(timestamp: Long): RtpPacket {
        set(timestamp, 4, 4)
        return this
    }

    /**
     * Synchronization source identifier (SSRC) - The SSRC field identifies the synchronization source.
     * This identifier should be chosen randomly, with the intent that no two synchronization sources
     * within the same RTP session will have the same SSRC identifier.
     */
    fun setSsrc(ssrc: Long): RtpPacket {
        set(ssrc, 8, 4)
        return this
    }

    // Writes the value big-endian into header[begin until begin + length]
    private fun set(value: Long, begin: Int, length: Int) {
        // Writes big-endian from the last byte backwards; higher bits beyond length are dropped.
        // For example, a sequence number of 70000 (0x11170) is stored as 0x11 0x70.
        var n = value
        var i = begin + length - 1
        while (i >= begin) {
            header[i] = (0xFFL and n).toByte()
            n = n shr  8
            i--
        }
    }

    /**
     * Copies the current header, so later setters do not affect packets already built.
     */
    fun getPacket(data: ByteArray): ByteArray {
        val packet = ByteArray(HEADER_SIZE + data.size)
        System.arraycopy(header, 0, packet, 0, HEADER_SIZE)
        System.arraycopy(data, 0, packet, HEADER_SIZE, data.size)
        return packet
    }

    companion object {
        fun getSequenceNumber(packet: ByteArray): Int {
            // Masks undo sign extension, for example bytes 0xFF 0x01 give 65281, not a negative
            // number.
            return packet[2].toInt() shl 8 and 0xFF00 or (packet[3].toInt() and 0xFF)
        }
    }
}
