/*
 * Level-filtered logging that forwards messages to a pluggable LogsWriter, with each tag built
 * from PREFIX, a level marker and a name taken from the caller. Messages are dropped when ENABLE
 * is false or logsWriter is null.
 */
package com.dev.media.utils.log

object Logs {
    const val D = "<DEBUG> / "
    const val I = "<INFO > / "
    const val W = "<WARN > / "
    const val E = "<ERROR> / "


    enum class LEVELS {
        VERBOSE, WARN, INFO
    }

    var logsWriter: LogsWriter? = null

    var ENABLE = true
    var LEVEL = LEVELS.VERBOSE
    var PREFIX: String = "SIP_LOG / "
    private val tagBuilder = StringBuilder()

    fun d(tag: Any, message: String) {
        // Debug output passes only at VERBOSE.
        if (ENABLE &&  LEVEL == LEVELS.VERBOSE) {
            logsWriter?.d(getTag(tag, D), message)
        }
    }

    fun i(tag: Any, message: String) {
        // Info passes at VERBOSE and INFO.
        if (ENABLE && (LEVEL != LEVELS.WARN)) {
            logsWriter?.i(getTag(tag, I), message)
        }
    }

    fun w(tag: Any, message: String) {
        // Warnings and errors pass at VERBOSE and WARN.
        if (ENABLE && (LEVEL != LEVELS.INFO)) {
            logsWriter?.w(getTag(tag, W), message)
        }
    }

    fun e(tag: Any, message: String) {
        if (ENABLE && (LEVEL != LEVELS.INFO)) {
            logsWriter?.e(getTag(tag, E), message)
        }
    }

    /**
     * Synchronized because every call shares and reuses tagBuilder.
     */
    @Synchronized
    private fun getTag(tag: Any, level: String): String {
        var name: String
        if (tag is String) {
            name = tag
        } else {
            name = tag.javaClass.simpleName
            if (name.contains("Companion")) {
                // Companion objects are named after their enclosing class
                val traces  = tag.javaClass.canonicalName!!.split(".")
                // For example, the canonical name a.b.Foo.Companion gives Foo.
                name = traces[traces.size - 2]
            }
        }

        tagBuilder.append(PREFIX)
        tagBuilder.append(level)
        tagBuilder.append(name)
        tag.javaClass.canonicalName

        val cTag = tagBuilder.toString()
        // Clearing empties the shared builder so the next tag starts fresh.
        tagBuilder.clear()

        return cTag
    }
}
