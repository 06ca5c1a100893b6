/*
 * Builds SDP codec descriptors: Codec pairs an encoding name and clock rate string with a payload
 * code and optional fmtp and extra strings. Each factory function fills in defaults that the
 * caller can override.
 */
package com.dev.media

import java.io.Serializable

object Codecs: Serializable {

    /**
     * sdpCode is a var, so a codec's payload code can be reassigned after it is built.
     */
    data class Codec @JvmOverloads constructor(val nameAndClockRate: String, var sdpCode: Int, val fmtpData: String? = null, val extraData: String? = null): Serializable {
        override fun toString(): String {
            return "nameAndClockRate: $nameAndClockRate; sdpCode: $sdpCode; " +
                    "fmtpData: $fmtpData; extraData: $extraData"
        }
    }

    @JvmOverloads
    fun PCMU(sdpCode: Int = 0, extraData: String? = null) =
        Codec("PCMU/8000", sdpCode, extraData = extraData)

    @JvmOverloads
    fun PCMA(sdpCode: Int = 8, extraData: String? = null) =
        Codec("PCMA/8000", sdpCode, extraData = extraData)

    @JvmOverloads
    fun TEL_EVENT(sdpCode: Int = 101, fmtpData: String? = "0-15", extraData: String? = null) =
        Codec("telephone-event/8000", sdpCode, fmtpData, extraData)

    /**
     * Unlike the other factories, this one takes the name and clock rate string as a parameter.
     */
    @JvmOverloads
    fun H264(sdpCode: Int = 99, encodingNameClockRate: String = "H264/90000", fmtpData: String? = null, extraData: String? = null) =
        Codec(encodingNameClockRate, sdpCode, fmtpData, extraData)
}
