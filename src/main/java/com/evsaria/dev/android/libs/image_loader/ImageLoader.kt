package com.evsaria.dev.android.libs.image_loader

import android.util.LruCache
import android.view.View
import android.widget.ImageView
import com.evsaria.dev.java.tools.ToolsThreads
import java.util.WeakHashMap

/**
 * Loads ImageLinks into ImageViews off the main thread, keeping the bytes in a memory cache keyed
 * by the link's key. A view shows only the last link loaded into it.
 */
object ImageLoader {

    /**
     * The limit counts bytes, not entries: sizeOf makes 16 MB the total of the array sizes.
     */
    internal val cash = object : LruCache<String, ByteArray>(16 * 1024 * 1024) {
        override fun sizeOf(key: String, value: ByteArray) = value.size
    }

    // The last link loaded into each view.
    private val links = WeakHashMap<ImageView, ImageLink>()

    fun load(link: ImageLink, vImage: ImageView) = load(link, vImage, null) {}

    /**
     * onLoaded gets the bytes once the image is shown.
     */
    fun load(link: ImageLink, vImage: ImageView, vProgress: View?, onLoaded: (ByteArray) -> Unit) {
        // The link is recorded before loading, so an older request that finishes later finds it is
        // no longer the view's link.
        links[vImage] = link
        if (link.holder != 0) vImage.setImageResource(link.holder) else vImage.setImageDrawable(null)
        vProgress?.visibility = View.VISIBLE
        // Loading and decoding both stay off the main thread; only the view update is posted back.
        ToolsThreads.thread {
            val bytes = link.loadBytes()
            val bitmap = bytes?.let { link.toBitmap(it) }
            ToolsThreads.main {
                // A stale result is dropped whole: no progress change, no onError and no
                // callbacks.
                if (links[vImage] !== link) return@main
                vProgress?.visibility = View.GONE
                // Bytes that fail to decode also count as an error, though loadBytes has already
                // cached them.
                if (bytes == null || bitmap == null) {
                    link.onError?.invoke()
                    return@main
                }
                link.show(vImage, bitmap)
                link.onLoadedBytes?.invoke(bytes)
                onLoaded(bytes)
            }
        }
    }

}
