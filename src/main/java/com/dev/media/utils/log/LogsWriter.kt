/*
 * Output sink that Logs calls with a finished tag, one method per level.
 */
package com.dev.media.utils.log

interface LogsWriter {
    fun d(tag: String, text: String)

    fun i(tag: String, text: String)

    fun w(tag: String, text: String)

    fun e(tag: String, text: String)
}
