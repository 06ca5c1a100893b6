/*
 * Collects a diagnostic log file and hands it to a mail intent. collectReport creates a file in
 * the cache directory named from the app name, version and a timestamp, and starts a logcat dump
 * into it. Five seconds later, on a ToolsThreads thread, it clears logcat, adds the push tokens
 * and the in-memory Debug.log lines, reads the file into bytes for the callback, then deletes it.
 * sendReport chains this with ToolsIntent.startMailLog, using a subject built once from resources
 * and device build fields.
 */
package ru.brinetia.intercom.controllers.bug_report

import android.os.Build
import android.os.Environment
import com.evsaria.dev.android.app.SupAndroid
import com.evsaria.dev.android.tools.ToolsIntent
import com.evsaria.dev.android.tools.ToolsResources
import com.evsaria.dev.android.tools.ToolsToast
import com.evsaria.dev.java.libs.debug.Debug
import com.evsaria.dev.java.tools.ToolsFiles
import com.evsaria.dev.java.tools.ToolsThreads
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import ru.brinetia.intercom.R
import ru.brinetia.intercom.app.ForkJPush
import ru.brinetia.intercom.controllers.push.ControllerPushGoogle

object ControllerBugReport {

    private val format4 = "dd_MM_yyyy_HH_mm"
    internal val email = ToolsResources.s(R.string.about_email)
    private val appName: String = ToolsResources.s(R.string.app_name)
    /**
     * Dots become underscores so the version can sit inside a file name.
     */
    private val appVersion: String = "1.1.8.2.4420".replace(".", "_")
    private  val appNameAndVersion: String = "$appName $appVersion"
    private val jPushEnabled = ""
    internal val subject = ToolsResources.s(R.string.settings_error_report_subject) +
            " $appNameAndVersion Android ${Build.VERSION.RELEASE} ${Build.MANUFACTURER} ${Build.MODEL}"
    internal val text = ToolsResources.s(R.string.settings_error_report_text) + " "

    /**
     * Uses the external cache when external storage is mounted, else the internal cache; both need
     * SupAndroid.appContext to be set.
     */
    fun cash() =
        if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState())
            SupAndroid.appContext!!.externalCacheDir
        else SupAndroid.appContext!!.cacheDir

    fun collectReport(onComplete: (String, ByteArray?) -> Unit) {

        val file = File("${cash()}/${appName}_${appVersion}_${dateToStringFull_FileFormat(System.currentTimeMillis()).replace(".", "_")}")

        // An IOException from createNewFile is not caught here and reaches the caller before any
        // thread is started.
        file.createNewFile()

        try {
            // exec starts logcat as a separate process and does not wait for it; -d dumps the
            // current buffer and exits.
            Runtime.getRuntime().exec("logcat -d -f " + file.absolutePath)
        } catch (e: IOException) {
            Debug.err(e)
        }

        // Give logcat time to dump the log before appending app data
        ToolsThreads.thread(5000) {
            try {
                // Clears the device log buffer once the five-second wait has passed.
                Runtime.getRuntime().exec("logcat -c")
            } catch (e: IOException) {
                Debug.err(e)
            }

            try {
                // Adds both push tokens, every Debug.log entry and four separator lines to the
                // file.
                ToolsFiles.addLines(file.path, 0,
                    "Token FCM [${ControllerPushGoogle.getTokenNow()}]",
                    "Token JPush [${ForkJPush.getTokenNow()}]",

                    *Debug.log.toTypedArray(),

                    "-----------------------------------------------------",
                    "-----------------------------------------------------",
                    "-----------------------------------------------------",
                    "-----------------------------------------------------"
                )
            } catch (e: IOException) {
                Debug.err(e)
            }

            // A missing or empty file gives onComplete an empty name and null bytes, so callers
            // must accept both.
            if (file.exists() && file.length() > 0) {
                onComplete(file.name, ToolsFiles.readFile(file))
            } else {
                onComplete("", null)
            }

            // Runs only after onComplete returns; the callback gets the contents as bytes, not the
            // file.
            ToolsFiles.delete(file)
        }

    }

    fun sendReport(onReportCollected: () -> Unit) {
        collectReport { fileName, bs ->
            onReportCollected()
            // onReportCollected runs first, even when bs is null; the toast appears only through
            // the failure lambda passed to startMailLog.
            ToolsIntent.startMailLog(email, subject, text, fileName, bs) { ToolsToast.show(R.string.app_error_appropriate_app) }
        }
    }

    private fun dateToStringFull_FileFormat(time: Long): String {
        return SimpleDateFormat(format4).format(Date(time))
    }

}
