/*
 * Recognises GIF, JPEG and PNG data by comparing only the first three bytes with fixed signatures,
 * so null or shorter input is never an image. getExtantion and isImage build on the three
 * single-format checks.
 */
package com.evsaria.dev.java.tools

object ToolsBytes {

    fun isImage(bytes: ByteArray): Boolean {
        return isGif(bytes) || isJpg(bytes) || isPng(bytes)
    }

    fun isGif(bytes: ByteArray?): Boolean {
        return bytes != null
                && bytes.size >= 3
                && (bytes[0] == '/'.toByte() && bytes[1] == '1'.toByte() && bytes[2] == '.'.toByte()
                || bytes[0] == 'G'.toByte() && bytes[1] == 'I'.toByte() && bytes[2] == 'F'.toByte())
    }

    fun isJpg(bytes: ByteArray?): Boolean {
        return bytes != null && bytes.size >= 3 && bytes[0] == 0xff.toByte() && bytes[1] == 0xd8.toByte() && bytes[2] == 0xff.toByte()
    }

    fun isPng(bytes: ByteArray?): Boolean {
        return bytes != null && bytes.size >= 3 && bytes[0] == 0x89.toByte() && bytes[1] == 'P'.toByte() && bytes[2] == 'N'.toByte()
    }

    /**
     * PNG is tested first, then JPEG, then GIF; data matching none of them returns null.
     */
    fun getExtantion(bytes: ByteArray): String? {
        if (isPng(bytes)) return "png"
        if (isJpg(bytes)) return "jpg"
        if (isGif(bytes)) return "gif"
        return null
    }
}
