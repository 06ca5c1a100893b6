/*
 * Offers random strings, MD5 hex digests and a repeating-key XOR. encode and decode use the same
 * XOR, so decode with the same key gives back the encoded bytes.
 */
package com.evsaria.dev.java.tools

import com.evsaria.dev.java.libs.debug.err

import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import kotlin.experimental.xor

object ToolsCryptography {

    fun generateString(length: Int): String {
        val t = CharArray(length)
        val r = SecureRandom()
        for (i in t.indices)
            t[i] = r.nextInt(1114111).toChar()
        return String(t)
    }

    fun md5(st: String): String {
        var md5 = byteArrayOf()
        try {
            val digest = MessageDigest.getInstance("MD5")
            digest.reset()
            digest.update(ToolsText.toBytes(st))
            md5 = digest.digest()
        } catch (e: NoSuchAlgorithmException) {
            err(e)
        }
        // BigInteger drops leading zeros, so a digest starting with 0x0a gives 31 hex digits, and
        // the loop adds the zero back to reach 32. If MD5 is unavailable, err is called and the
        // digest stays empty.
        var string = BigInteger(1, md5).toString(16)
        while (string.length < 32)
            string = "0" + string
        return string
    }

    fun encode(pText: String, pKey: String): ByteArray {
        val text = ToolsText.toBytes(pText)
        val key = ToolsText.toBytes(pKey)
        val res = ByteArray(text.size)
        for (a in text.indices)
            // The key repeats cyclically, for example 0x41 xor 0x20 gives 0x61. An empty key makes
            // a % key.size throw ArithmeticException.
            res[a] = (text[a] xor key[a % key.size])
        return res
    }

    fun decode(pText: ByteArray, pKey: String): String {
        val res = ByteArray(pText.size)
        val key = ToolsText.toBytes(pKey)
        for (a in pText.indices)
            res[a] = (pText[a] xor key[a % key.size])
        return ToolsText.toString(res)!!
    }

}
