/*
 * Picks a cache folder, using external storage first and internal storage when that is null, and
 * writes bytes to a path after creating its parent folders.
 */
package com.evsaria.dev.android.tools

import com.evsaria.dev.android.app.SupAndroid
import java.io.File

object ToolsFilesAndroid {

    fun getDiskCacheDir(): File = SupAndroid.appContext!!.externalCacheDir ?: SupAndroid.appContext!!.cacheDir

    fun writeFile(patch: String, data: ByteArray) {
        val file = File(patch)
        file.parentFile?.mkdirs()
        file.writeBytes(data)
    }

}
