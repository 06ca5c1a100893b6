/*
 * Decodes a 140-byte device block at fixed offsets into strings and numbers. Text fields are
 * decoded as UTF-8 from fixed-width slices, and integers are read little-endian. The local IP
 * address is rebuilt as a dotted string from reversed bytes, and the six MAC bytes become
 * dash-separated hex. Bytes 34–35 are skipped.
 */
package ru.brinetia.intercom.controllers.api.sdk.headers

import android.annotation.SuppressLint

import java.net.InetAddress
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset

@SuppressLint("DefaultLocale")
class HeaderInfo(src: ByteArray) {

    var userName: String                // 17
    var userPassword: String            // 17
    var deviceType: Int                 // 4
    var deviceName: String              // 64
    var ipLocal: String? = null         // 4 -----------------------------------
    var macAddr: String                 // 6
    var webPort: Int                    // 2
    var listenPort: Int                 // 2
    var ipSubMask: Int                  // 4
    var ipGateway: Int                  // 4
    var ipMultiAddr: Int                // 4
    var ipDnsAddr: Int                  // 4
    var multiPort: Int                  // 2
    var channelNum: Int                 // 4
// 140

    companion object {
        const val LENGTH = 140
    }

    init {
        // src must hold at least 140 bytes, or a copyOfRange call throws. Padding bytes stay in
        // the string: a 5-byte name keeps 12 trailing bytes.
        userName = String(src.copyOfRange(0, 17), Charset.forName("UTF-8"))
        userPassword = String(src.copyOfRange(17, 34), Charset.forName("UTF-8"))
        // Starts at 36, after the two skipped bytes.
        deviceType = ByteBuffer.wrap(src.copyOfRange(36, 40)).order(ByteOrder.LITTLE_ENDIAN).int
        deviceName = String(src.copyOfRange(40, 104), Charset.forName("UTF-8"))

        // The four bytes are reversed below. For example, 01 02 A8 C0 yields 192.168.2.1.
        val tmp = ByteBuffer.wrap(src.copyOfRange(104, 108)).order(ByteOrder.BIG_ENDIAN).array()
        try {
            // If this throws, ipLocal stays null.
            ipLocal = InetAddress.getByAddress(byteArrayOf(tmp[3], tmp[2], tmp[1], tmp[0])).hostAddress
        } catch (e: UnknownHostException) {
            e.printStackTrace()
        }

        // Gives lowercase hex, e.g. 00-1a-2b-3c-4d-5e.
        macAddr = getMacAddress(src.copyOfRange(108, 114))
        // Ports are unsigned 16-bit values.
        webPort = ByteBuffer.wrap(src.copyOfRange(114, 116)).order(ByteOrder.LITTLE_ENDIAN).short.toInt() and 0xFFFF
        // For example, bytes 50 C3 read as short -15536, and the mask makes that 50000.
        listenPort = ByteBuffer.wrap(src.copyOfRange(116, 118)).order(ByteOrder.LITTLE_ENDIAN).short.toInt() and 0xFFFF
        // These four address fields stay raw little-endian ints, unlike ipLocal.
        ipSubMask = ByteBuffer.wrap(src.copyOfRange(118, 122)).order(ByteOrder.LITTLE_ENDIAN).int
        ipGateway = ByteBuffer.wrap(src.copyOfRange(122, 126)).order(ByteOrder.LITTLE_ENDIAN).int
        ipMultiAddr = ByteBuffer.wrap(src.copyOfRange(126, 130)).order(ByteOrder.LITTLE_ENDIAN).int
        ipDnsAddr = ByteBuffer.wrap(src.copyOfRange(130, 134)).order(ByteOrder.LITTLE_ENDIAN).int
        // No mask is applied here, so bytes 50 C3 give -15536.
        multiPort = ByteBuffer.wrap(src.copyOfRange(134, 136)).order(ByteOrder.LITTLE_ENDIAN).short.toInt()
        channelNum = ByteBuffer.wrap(src.copyOfRange(136, 140)).order(ByteOrder.LITTLE_ENDIAN).int
    }

    // Get MacAddress with dashes
    private fun getMacAddress(macByte: ByteArray): String {
        // Six bytes need 12 hex digits plus 5 dashes, which is 17 characters.
        val macAddr = StringBuilder(18)
        for (i in macByte.indices) {
            if (macAddr.isNotEmpty()) {
                macAddr.append('-')
            }
            // A negative byte still prints as two digits, e.g. -1 becomes "ff".
            macAddr.append(String.format("%02x", macByte[i]))
        }
        return macAddr.toString()
    }
}
