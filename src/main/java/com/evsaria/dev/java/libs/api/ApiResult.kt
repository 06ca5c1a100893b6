package com.evsaria.dev.java.libs.api

/**
 * The body of a response, as bytes and as UTF-8 text.
 */
class ApiResult(val bytes: ByteArray) {

    /**
     * Decoded once, on first use. Malformed UTF-8 bytes become replacement characters rather than
     * throwing.
     */
    val text: String by lazy { String(bytes, Charsets.UTF_8) }

}
