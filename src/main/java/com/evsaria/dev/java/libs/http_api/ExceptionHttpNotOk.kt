package com.evsaria.dev.java.libs.http_api

/**
 * The server answered with a status outside 2xx; the message holds the code and the body text.
 */
open class ExceptionHttpNotOk(code: Int, body: String) : Exception("HTTP $code: $body")
