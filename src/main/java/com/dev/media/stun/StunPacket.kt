/*
 * Builds an outgoing STUN message: a 20-byte header plus attributes appended one by one, with the
 * message length written when the bytes are read. createBindingRequest must come before the first
 * addAttribute, because attributes are copied into a separate array that later header edits no
 * longer reach.
 */
package com.dev.media.stun

import com.dev.media.utils.BytesUtils

class StunPacket {

    private val header = ByteArray(20)
    private var resultBytes: ByteArray? = null

    val bytes: ByteArray
        get() {
            if (resultBytes != null) {
                // The length counts attribute bytes only; with one 8-byte attribute the array is
                // 28 bytes and bytes 2-3 get 8.
                setMessageLength(resultBytes!!.size - 20)
                return resultBytes!!
            } else {
                return header
            }
        }

    fun createBindingRequest() {
        header[1] = 1
    }

    private fun setMessageLength(length: Int) {
        val lengthArray = BytesUtils.intToTwoByteArray(length)
        System.arraycopy(lengthArray, 0, resultBytes, 2, 2)
    }

    fun generateTransactionID(): ByteArray {
        // i from 2 to 9 writes eight 2-byte values at offsets 4 through 19, each below 100*i, and
        // those 16 bytes are returned as the transaction ID.
        for (i in 2..9) {
            val randomNumbers = BytesUtils.intToTwoByteArray((100 * i * Math.random()).toInt())

            if (resultBytes == null) {
                System.arraycopy(randomNumbers, 0, header, i * 2, 2)
            } else {
                System.arraycopy(randomNumbers, 0, resultBytes, i * 2, 2)
            }
        }

        val tid = ByteArray(16)
        if (resultBytes == null) {
            System.arraycopy(header, 4, tid, 0, 16)
        } else {
            System.arraycopy(resultBytes, 4, tid, 0, 16)
        }

        return tid
    }

    fun addAttribute(attributeBytes: ByteArray) {
        if (resultBytes == null) {
            resultBytes = ByteArray(header.size + attributeBytes.size)
            System.arraycopy(header, 0, resultBytes, 0, header.size)

            System.arraycopy(
                    attributeBytes, 0, resultBytes, header.size, attributeBytes.size
            )
        } else {
            val newResultSize = ByteArray(resultBytes!!.size + attributeBytes.size)

            System.arraycopy(resultBytes, 0, newResultSize, 0, resultBytes!!.size)
            resultBytes = newResultSize

            System.arraycopy(
                    attributeBytes,
                    0,
                    resultBytes,
                    resultBytes!!.size - attributeBytes.size,
                    attributeBytes.size
            )
        }
    }

}
