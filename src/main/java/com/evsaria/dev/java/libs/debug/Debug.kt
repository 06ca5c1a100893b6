package com.evsaria.dev.java.libs.debug

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Writes to the Android log and keeps the lines in [log] for bug reports. With two or more
 * arguments the first one is the log tag.
 */
object Debug {

    const val TAG = "Debug"

    /**
     * Grows until lowMemClearLog is called. Every read or write goes through synchronized(log).
     */
    val log = ArrayList<String>()

    fun info(vararg o: Any?) {
        write(Log.INFO, o)
    }

    fun err(vararg o: Any?) {
        write(Log.ERROR, o)
    }

    fun logPrint(e: Throwable) {
        write(Log.ERROR, arrayOf(e))
    }

    private fun write(priority: Int, o: Array<out Any?>) {
        // A single argument is logged under TAG, even when it is a string.
        val tag = if (o.size > 1) o[0].toString() else TAG
        val parts = if (o.size > 1) o.copyOfRange(1, o.size) else o
        val text = parts.joinToString(" ") { if (it is Throwable) Log.getStackTraceString(it) else it.toString() }
        Log.println(priority, tag, text)
        // A new formatter on each call, since SimpleDateFormat is not thread-safe and write may
        // run on any thread.
        val time = SimpleDateFormat("dd.MM HH:mm:ss.SSS", Locale.US).format(Date())
        synchronized(log) {
            log.add("$time ${if (priority == Log.ERROR) "E" else "I"}/$tag: $text")
        }
    }

}

fun info(vararg o: Any?) = Debug.info(*o)

fun err(vararg o: Any?) = Debug.err(*o)

/**
 * Frees the in-app log when the system is low on memory.
 */
fun lowMemClearLog() = synchronized(Debug.log) { Debug.log.clear() }
