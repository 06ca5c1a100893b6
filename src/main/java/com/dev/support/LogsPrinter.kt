/*
 * Sends Logs output to Android Log at the matching level with tag and text unchanged; output goes
 * here only after init installs this object as Logs.logsWriter.
 */
package com.dev.support

import android.util.Log
import com.dev.media.utils.log.Logs
import com.dev.media.utils.log.LogsWriter

object LogsPrinter : LogsWriter {

    fun init() {
        Logs.logsWriter = LogsPrinter
    }

    override fun d(tag: String, text: String) {
        Log.d(tag, text)
    }

    override fun i(tag: String, text: String) {
        Log.i(tag, text)
    }

    override fun w(tag: String, text: String) {
        Log.w(tag, text)
    }

    override fun e(tag: String, text: String) {
        Log.e(tag, text)
    }

}
