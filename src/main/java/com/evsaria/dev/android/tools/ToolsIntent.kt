/*
 * Builds intents for web, dial, mail and share actions. All of them except startActivityFlag go
 * through start, which adds FLAG_ACTIVITY_NEW_TASK and launches from the application context.
 * startActivityFlag uses the caller's context and has no error callback, so an
 * ActivityNotFoundException there reaches the caller.
 */
package com.evsaria.dev.android.tools

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import com.evsaria.dev.android.app.SupAndroid
import java.io.File

/**
 * Starts activities; onError runs when no app can take the intent. Shared files are passed as
 * file uris (App relaxes the VM policy for that), and copies go to <external cache>/sup_share_cash.
 */
object ToolsIntent {

    /**
     * extras are key, value pairs.
     */
    fun startActivityFlag(context: Context, activityClass: Class<*>, flags: Int, vararg extras: Any?) {
        val intent = Intent(context, activityClass).addFlags(flags)
        var i = 0
        // Walks extras two at a time: the even index holds the key and the next one holds the
        // value. For example ("id", 5L, "open", true) gives two extras. With an odd count, the
        // last item is unused. A non-String key throws ClassCastException. Values of other types,
        // null included, are skipped.
        while (i < extras.size - 1) {
            val key = extras[i] as String
            when (val value = extras[i + 1]) {
                is Long -> intent.putExtra(key, value)
                is Int -> intent.putExtra(key, value)
                is Boolean -> intent.putExtra(key, value)
                is String -> intent.putExtra(key, value)
            }
            i += 2
        }
        context.startActivity(intent)
    }

    fun startWeb(url: String, onError: () -> Unit) = start(Intent(Intent.ACTION_VIEW, Uri.parse(url)), onError)

    fun startPhone(phone: String, onError: () -> Unit) = start(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")), onError)

    fun startMail(email: String, onError: () -> Unit) = start(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email")), onError)

    /**
     * A mail with the bytes attached as fileName; without bytes the mail has no attachment.
     */
    fun startMailLog(email: String, subject: String, text: String, fileName: String, bytes: ByteArray?, onError: () -> Unit) {
        val intent = Intent(Intent.ACTION_SEND)
        // message/rfc822 asks for apps that handle mail.
        intent.type = "message/rfc822"
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        if (bytes != null) {
            // The attachment is written into the share folder under fileName, replacing any
            // earlier file of that name.
            val file = File(shareFolder(), fileName)
            ToolsFilesAndroid.writeFile(file.absolutePath, bytes)
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
        }
        // The chooser makes the user pick an app each time. start still calls onError if nothing
        // can take it.
        start(Intent.createChooser(intent, null), onError)
    }

    fun shareFile(patch: String, onError: () -> Unit) {
        val file = File(patch)
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension) ?: "*/*"
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
        start(Intent.createChooser(intent, null), onError)
    }

    private fun shareFolder() = File(SupAndroid.appContext!!.externalCacheDir ?: SupAndroid.appContext!!.cacheDir, "sup_share_cash")

    private fun start(intent: Intent, onError: () -> Unit) {
        try {
            // The application context is not an activity, so startActivity from it needs this flag
            // or it throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            SupAndroid.appContext!!.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Only ActivityNotFoundException is caught; other failures reach the caller.
            onError()
        }
    }

}
