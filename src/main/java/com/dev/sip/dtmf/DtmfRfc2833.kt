package com.dev.sip.dtmf

import com.dev.media.ExtraData

/**
 * DTMF RFC 2833 utility class
 */
object DtmfRfc2833 {

    const val PAYLOAD_NUMBER = 101

    /**
     * Shared state across calls, reset to zero after each symbol; concurrent calls from different
     * threads would share it.
     */
    private var duration = 0

    /**
     * Creates a list of [ExtraData] objects for sending them via controllerMedia module for a specified DTMF [command].
     * @see [ExtraData]
     */
    fun create(command: String): ArrayList<ExtraData> {
        val commandLength = command.length
        val dataList = arrayListOf<ExtraData>()
        for (i in 0 until commandLength) {
            for (j in 0..3) {
                val dtmfData = ByteArray(4)
                // Duration grows by 160 per packet: 160, 320, 480, 640 for the four start packets.
                duration += 160
                dtmfData[0] = DtmfSymbolsUtils.convertSymbolToInt(command[i]).toByte()
                // volume 10, end bit not set
                dtmfData[1] = 10
                dtmfData[2] = (duration shr 8 and 0xff).toByte()
                dtmfData[3] = (duration and 0xff).toByte()
                // Only the first packet of each symbol carries the marker flag.
                dataList.add(ExtraData(dtmfData, PAYLOAD_NUMBER, j == 0, true))
            }
            for (k in 0..2) {
                val dtmfData = ByteArray(4)
                // The three end packets repeat one duration, 800 after four starts, instead of
                // increasing.
                if (k == 0) duration += 160
                dtmfData[0] = DtmfSymbolsUtils.convertSymbolToInt(command[i]).toByte()
                // volume 10, end bit set
                dtmfData[1] = 138.toByte()
                dtmfData[2] = (duration shr 8 and 0xff).toByte()
                dtmfData[3] = (duration and 0xff).toByte()
                dataList.add(ExtraData(dtmfData, PAYLOAD_NUMBER, false, true))
            }
            duration = 0
        }
        return dataList
    }

}
