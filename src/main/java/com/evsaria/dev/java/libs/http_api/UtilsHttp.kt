/*
 * Wraps one HttpURLConnection opened from the given URL, with helpers that write a byte and read
 * the response as raw bytes, text, lines or fixed-size blocks. Each helper reaches the streams
 * through connect() first. readLine and readDate share one lazily built DataInputStream, so they
 * consume the response in order.
 */
package com.evsaria.dev.java.libs.http_api

import java.io.BufferedReader
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

class UtilsHttp(url:String) {

    val connection = URL(url).openConnection() as HttpURLConnection
    var connected = false
    /**
     * Created on first use by readLine or readDate and then reused, so each call continues where
     * the last stopped.
     */
    private var dis : DataInputStream? = null

    fun getInputStream() : InputStream {
        connect()
        return connection.inputStream
    }

    fun getOutputStream() : OutputStream {
        connect()
        return connection.outputStream
    }

    @Throws(IOException::class)
    fun send(b: Byte) {
        val os = DataOutputStream(getOutputStream())
        os.write(byteArrayOf(b))
        os.flush()
    }

    @Throws(IOException::class)
    fun read(): ByteArray {
        val dis = DataInputStream(getInputStream())
        // The length is what available() reports now, which counts only bytes readable without
        // blocking.
        val bytes = ByteArray(dis.available())
        dis.readFully(bytes, 0, dis.available())
        return bytes
    }

    @Throws(IOException::class)
    fun readAsText(): String {
        connection.connect()
        return InputStreamReader(getInputStream()).readText()
    }

    @Throws(IOException::class)
    fun readStream(callback:(String)->Unit) {
        connection.connect()
        val rd = BufferedReader(InputStreamReader(getInputStream()))
        while (true) {
            val line = rd.readLine() ?: break
            callback.invoke(line)
        }
    }

    @Throws(IOException::class)
    fun connect() {
        if (connected) return
        connection.connect()
    }

    // Reads single bytes until a '\n' or '\r' terminator, which is not included in the result
    @Throws(IOException::class)
    fun readLine(): String {
        if (dis == null) dis = DataInputStream(getInputStream())
        // Each byte becomes one char as is. With a "\r\n" ending, the '\n' is left for the next
        // call, which then returns "".
        var c = dis!!.readByte().toChar()
        var s = ""
        while ((c =='\n' || c=='\r').not()) {
            s += c
            c = dis!!.readByte().toChar()
        }
        return s
    }

    @Throws(IOException::class)
    fun readDate(size:Int): ByteArray {
        if (dis == null) dis = DataInputStream(getInputStream())
        val output = ByteArray(size)
        // Blocks until size bytes arrive, and readFully throws EOFException if the stream ends
        // first.
        dis!!.readFully(output, 0, output.size)
        return output
    }

}
