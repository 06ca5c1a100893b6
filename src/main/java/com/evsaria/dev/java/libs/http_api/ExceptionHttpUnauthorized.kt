package com.evsaria.dev.java.libs.http_api

import java.net.HttpURLConnection

/**
 * A 401 answer. The connection keeps the request method, URL and response headers
 * (WWW-Authenticate) needed to answer the challenge.
 */
class ExceptionHttpUnauthorized(val connection: HttpURLConnection, body: String) : ExceptionHttpNotOk(HttpURLConnection.HTTP_UNAUTHORIZED, body)
