/*
 * Holds stateless helpers for the camera's binary SDK protocol and for local storage of downloaded
 * video. Values are packed into fixed-width little-endian byte fields and joined into packets, and
 * replies are read from a stream at an exact length. Timestamps convert to and from a packed
 * 32-bit form. The temp-file helpers and init all resolve paths through sdCardExternal.
 */
package ru.brinetia.intercom.controllers.api.sdk

import android.os.Build
import android.os.Environment
import com.evsaria.dev.android.app.SupAndroid
import com.evsaria.dev.java.libs.debug.err
import com.evsaria.dev.java.tools.ToolsFiles
import ru.brinetia.intercom.controllers.archive.StorageNotFoundException
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset
import java.util.Calendar.DATE
import java.util.Calendar.HOUR_OF_DAY
import java.util.Calendar.MILLISECOND
import java.util.Calendar.MINUTE
import java.util.Calendar.MONTH
import java.util.Calendar.SECOND
import java.util.Calendar.YEAR
import java.util.GregorianCalendar
import kotlin.experimental.xor

object ControllerApiSdk {

    //
    //  Константы для работы с картой памяти
    //

    const val COMMAND_FILE_OPEN_NEW = 0x33
    const val COMMAND_REC_SEARCH_FILE_NEW = 0x32
    const val COMMAND_TALK_BACK = 3
    const val SOCK_QUERY = 4
    const val SOCK_DATA = 1
    const val SOCK_PIC = 5
    val SD_CARD_IS_ENABLED = true

    //
    //  Константы для SDK камеры
    //

    const val MAGIC_FLAG = 0x4567
    const val SEARCH_SERVER = 0x5
    const val LOGON_SERVER = 0x00
    const val SOCK_FILE = 0x3
    const val ALARM_STATUS = 102

    /**
     * HHNET_NETREPLAY_START has the same value as COMMAND_FILE_OPEN_NEW, so a branch on a command
     * value cannot tell these two apart.
     */
    const val HHNET_NETREPLAY_START = 0x33
    const val HHNET_NETREPLAY_DOWNLOAD = 0x38
    const val HHNET_NETREPLAY_END = 0x39

    const val SOCKET_LOGON = 0
    const val SOCKET_TALK = 2 //Talk Back, two-way audio

    object Code {
        const val SUCCESS = 0
        const val ALARM = 1
        const val ALREADY_EXIST = 2
        const val ERROR_LOGIN = -1
        const val ERROR_CONNECT = -2
    }

    /**
     * Removes the temporary video file and mp6 directory. Unmounted storage makes sdCardExternal
     * throw StorageNotFoundException, and that exception, like any other failure here, is only
     * logged.
     */
    fun init() {
        try {
            sdCardVideoTempFile().delete()
            ToolsFiles.delete(sdCardVideoTempMp6Dir())
            File(SupAndroid.appContext!!.externalCacheDir!!.absolutePath + "/sd_card/" + System.currentTimeMillis() + ".mp6")

        } catch (e: Exception) {
            err(e)
        }

    }

    /**
     * A first pass sizes the destination and a second pass copies the arrays in argument order.
     * With no arguments the result is empty.
     */
    fun concatArrays(vararg bytes: ByteArray): ByteArray {
        var finalLength = 0
        for (el in bytes)
            finalLength += el.size
        val dest = ByteArray(finalLength)
        var destPos = 0
        for (el in bytes) {
            System.arraycopy(el, 0, dest, destPos, el.size)
            destPos += el.size
        }
        return dest
    }

    /**
     * Produces a fixed-width UTF-8 field. Shorter text is padded with zero bytes and longer text
     * is cut at maxLength bytes, so "ab" with maxLength 4 gives 61 62 00 00.
     */
    fun stringToByte(s: String, maxLength: Int): ByteArray {
        val bytes = s.toByteArray(Charset.forName("UTF-8"))
        val result = ByteArray(maxLength)
        for (ai in 0 until maxLength) {
            result[ai] = if (ai < bytes.size) bytes[ai] else 0
        }
        return result
    }

    fun numToByte(l: Byte, size: Int = 1): ByteArray {
        return numToByte(l.toLong(), size)
    }

    fun numToByte(l: Int, size: Int = 4): ByteArray {
        return numToByte(l.toLong(), size)
    }

    /**
     * Bytes are written lowest first, so numToByte(0x1234, 2) gives 34 12. For sizes 1, 2 and 4,
     * only the low bytes of a wider value are kept.
     */
    fun numToByte(l: Long, size: Int = 8): ByteArray {
        val buff = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
        when (size) {
            1 -> buff.put(l.toByte())
            2 -> buff.putShort(l.toShort())
            4 -> buff.putInt(l.toInt())
            else -> buff.putInt(l.toInt())
        }
        return buff.array()
    }

    /**
     * XORs each UTF-8 byte with a key that repeats cyclically, wrapping key_index to 0 at the
     * key's length. A result byte that is zero or negative as a signed byte is replaced by the
     * original input byte. The output therefore holds a zero byte only where the input did.
     */
    fun encriptString(inString: String): String {
        val inBytes = inString.toByteArray()
        val outBytes = ByteArray(inBytes.size)

        val sdk_key = "*(!@#\$%^nanshanshenzhenchina20060704!@#\$%^)*".toByteArray()

        var key_index = 0

        for (i in inBytes.indices) {
            if (key_index == sdk_key.size) {
                key_index = 0
            }
            outBytes[i] = inBytes[i] xor sdk_key[key_index++]
            if (outBytes[i] <= 0) {
                outBytes[i] = inBytes[i]
            }
        }

        return String(outBytes, Charset.forName("UTF-8"))
    }

    /**
     * read may return fewer bytes than asked for, so the loop keeps filling from recvSize until
     * exactly size bytes are in. If the stream ends first, IllegalArgumentException is thrown.
     */
    fun readArray(inputStream: InputStream, size: Int): ByteArray {
        val buffer = ByteArray(size)
        var recvSize = 0
        while (recvSize != size) {
            val len = inputStream.read(buffer, recvSize, size - recvSize)
            if (len == -1) throw IllegalArgumentException("Bad input Size")
            recvSize += len
        }
        return buffer
    }

    /**
     * Packs a timestamp, read in the default time zone, into one Int. Bits 26 and up hold the year
     * minus 2000, followed by 4 bits of month (1–12), 5 bits of day, 5 of hour, 6 of minute and 6
     * of second. For example, hour 14 adds 14 shl 12 = 57344, and milliseconds are dropped.
     */
    fun parseDateToSdkDate(date: Long): Int {
        val format = GregorianCalendar.getInstance()
        format.timeInMillis = date

        val y = format.get(YEAR)
        val m = format.get(MONTH) + 1
        val d = format.get(DATE)
        val h = format.get(HOUR_OF_DAY)
        val mi = format.get(MINUTE)
        val s = format.get(SECOND)

        val m1 = y - 2000 shl 26
        val m2 = m shl 22
        val m3 = d shl 17
        val m4 = h shl 12
        val m5 = mi shl 6

        return m1 or m2 or m3 or m4 or m5 or s
    }

    fun parseSdkDateToDate(date: Int): Long {
        val format = GregorianCalendar.getInstance()
        format.set(YEAR, ((0xfc000000.toInt() and date) shr 26) + 2000)
        // Calendar months count from 0, so the stored month of 1–12 is reduced by one.
        format.set(MONTH, ((0x3c00000 and date) shr 22) - 1)
        format.set(DATE, (0x3e0000 and date) shr 17)
        format.set(HOUR_OF_DAY, (0x1f000 and date) shr 12)
        format.set(MINUTE, (date and 0xfc0) shr 6)
        format.set(SECOND, date and 0x3f)
        // The packed form holds whole seconds only, so the milliseconds that getInstance took from
        // the current time are zeroed.
        format.set(MILLISECOND, 0)

        return format.timeInMillis
    }

    fun sdCardVideoTempMp6Dir(): File {
        return File(sdCardExternal(), "/sd_card_mp6/")
    }

    fun sdCardVideoTempFile(): File {
        return File(sdCardExternal(), "sd_card_video.mp4")
    }

    /**
     * When storage is mounted, this returns the app's external files directory. Below KitKat it
     * instead builds a directory under Android/data named for the package and creates it if it is
     * missing. Unmounted storage throws StorageNotFoundException.
     */
    fun sdCardExternal(): File {
        if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
            return if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                SupAndroid.appContext!!.getExternalFilesDir(null)
            } else {
                val sdCard = Environment.getExternalStorageDirectory()
                val res = File(sdCard, "/Android/data/" + SupAndroid.appContext!!.packageName + "/sd")
                if (!res.exists()) res.mkdirs()
                return res
            }
        } else {
            throw StorageNotFoundException()
        }

    }

}
