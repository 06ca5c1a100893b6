/*
 * Collects a request through chained setters that each return the same instance: URL, method,
 * query parameters, headers, an optional body and two timeouts. send() then builds the full URL,
 * applies everything to the connection from UtilsHttp, writes the body if one was set, and reads
 * the response. A 2xx status returns the body bytes; any other status throws, with the error body
 * as text.
 */
package com.evsaria.dev.java.libs.http_api

import com.evsaria.dev.java.libs.json.Json
import java.net.HttpURLConnection
import java.net.URLEncoder

/**
 * One HTTP request over HttpURLConnection. Query parameters are appended to the URL in the order
 * they were added.
 */
class HttpRequest {

    private var url = ""
    private var method = "GET"
    /**
     * Parameters are kept as a list, so a repeated key is sent twice; headers are kept in a map,
     * so a repeated key replaces the earlier value.
     */
    private val params = ArrayList<Pair<String, String>>()
    private val headers = LinkedHashMap<String, String>()
    private var body: ByteArray? = null
    /**
     * 0 is the HttpURLConnection value for no timeout, so both waits are unbounded unless set.
     */
    private var connectionTimeout = 0
    private var readTimeout = 0

    fun setUrl(url: String): HttpRequest {
        this.url = url
        return this
    }

    fun param(key: String, value: Any): HttpRequest {
        params.add(Pair(key, value.toString()))
        return this
    }

    fun header(key: String, value: String): HttpRequest {
        headers[key] = value
        return this
    }

    fun setUserAgent(userAgent: String) = header("User-Agent", userAgent)

    fun setConnectionTimeout(ms: Int): HttpRequest {
        connectionTimeout = ms
        return this
    }

    fun setReadTimeout(ms: Int): HttpRequest {
        readTimeout = ms
        return this
    }

    fun setGET() = setMethod("GET")

    fun setPOST() = setMethod("POST")

    fun setPUT() = setMethod("PUT")

    private fun setMethod(method: String): HttpRequest {
        this.method = method
        return this
    }

    fun setJson(json: Json): HttpRequest {
        body = json.toString().toByteArray(Charsets.UTF_8)
        return header("Content-Type", "application/json; charset=utf-8")
    }

    private fun getFullUrl(): String {
        if (params.isEmpty()) return url
        // Keys and values are form-encoded one by one, so param("q", "a b") becomes "q=a+b".
        val query = params.joinToString("&") { URLEncoder.encode(it.first, "UTF-8") + "=" + URLEncoder.encode(it.second, "UTF-8") }
        return url + (if (url.contains("?")) "&" else "?") + query
    }

    /**
     * Sends the request and returns the response body. A 401 throws ExceptionHttpUnauthorized,
     * any other status outside 2xx throws ExceptionHttpNotOk with the body text.
     */
    fun send(): ByteArray {
        val http = UtilsHttp(getFullUrl())
        val connection = http.connection
        connection.requestMethod = method
        connection.connectTimeout = connectionTimeout
        connection.readTimeout = readTimeout
        for ((k, v) in headers) connection.setRequestProperty(k, v)
        // A local copy, so the null check holds for the mutable property.
        val body = body
        if (body != null) {
            connection.doOutput = true
            http.getOutputStream().use { it.write(body) }
        }
        // Reading the response code waits for the server's answer.
        val code = connection.responseCode
        if (code in 200..299) return http.getInputStream().use { it.readBytes() }
        // There may be no error stream, and then the text is empty.
        val errorText = connection.errorStream?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED) throw ExceptionHttpUnauthorized(connection, errorText)
        throw ExceptionHttpNotOk(code, errorText)
    }

}
