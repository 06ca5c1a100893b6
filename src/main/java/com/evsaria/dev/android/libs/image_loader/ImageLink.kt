package com.evsaria.dev.android.libs.image_loader

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import com.evsaria.dev.android.tools.ToolsBitmap
import com.evsaria.dev.android.tools.ToolsView
import com.evsaria.dev.java.tools.ToolsThreads

/**
 * One image source: load() gives its bytes (called off the main thread); the options set how
 * ImageLoader caches and shows them.
 */
abstract class ImageLink {

    internal var noCash = false
    internal var noLoadFromCash = false
    internal var onlyFromCash = false
    internal var noFade = false
    internal var holder = 0
    internal var cropW = 0
    internal var cropH = 0
    /**
     * Number of load() calls in loadBytes. At 0 or less, load() is never called and the result is
     * null.
     */
    internal var tryCount = 1
    /**
     * When set, this replaces getKeyOfImage as the cache key.
     */
    internal var key: String? = null
    internal var onError: (() -> Unit)? = null
    internal var onLoadedBytes: ((ByteArray) -> Unit)? = null

    abstract fun equalsTo(imageLoader: ImageLink): Boolean

    abstract fun getKeyOfImage(): String?

    abstract fun load(): ByteArray?

    protected abstract fun copyLocal(): ImageLink

    // The result is not put in the cache.
    fun noCash(): ImageLink { noCash = true; return this }

    // The cache is not read.
    fun noLoadFromCash(): ImageLink { noLoadFromCash = true; return this }

    // Only the cache is read; load() is not called.
    fun fromCash(): ImageLink { onlyFromCash = true; return this }

    fun noFade(): ImageLink { noFade = true; return this }

    // Drawable shown until the image is there; 0 for none.
    fun holder(res: Int): ImageLink { holder = res; return this }

    // The bitmap is centre-cropped to w x h.
    fun crop(w: Int, h: Int): ImageLink { cropW = w; cropH = h; return this }

    fun crop(size: Int) = crop(size, size)

    fun setTryCount(count: Int): ImageLink { tryCount = count; return this }

    fun setKey(key: String): ImageLink { this.key = key; return this }

    fun setOnError(onError: () -> Unit): ImageLink { this.onError = onError; return this }

    fun setOnLoadedBytes(onLoadedBytes: (ByteArray) -> Unit): ImageLink { this.onLoadedBytes = onLoadedBytes; return this }

    fun key() = key ?: getKeyOfImage()

    /**
     * The bytes from the cache or from load(), per the options; null when there are none.
     * Blocks: call it off the main thread.
     */
    fun loadBytes(): ByteArray? {
        val key = key()
        // A cache hit returns at once, so tryCount and onlyFromCash do not apply to it.
        if (!noLoadFromCash && key != null) ImageLoader.cash[key]?.let { return it }
        if (onlyFromCash) return null
        var bytes: ByteArray? = null
        // The attempts run back to back with no pause; the first non-null result wins.
        for (i in 0 until tryCount) {
            bytes = load()
            if (bytes != null) break
        }
        // Without a key the bytes are never cached.
        if (bytes != null && !noCash && key != null) ImageLoader.cash.put(key, bytes)
        return bytes
    }

    /**
     * Loads the bytes now, on this thread, into the cache.
     */
    fun intoCash() {
        // Without a key there is nothing to store under, so load() is not called.
        val key = key() ?: return
        // This always calls load() once, ignoring noCash, tryCount and what is already cached.
        load()?.let { ImageLoader.cash.put(key, it) }
    }

    /**
     * Loads off the main thread; onLoaded gets the bytes on the main thread, or setOnError's
     * callback runs.
     */
    fun intoBytes(onLoaded: (ByteArray?) -> Unit) {
        ToolsThreads.thread {
            val bytes = loadBytes()
            ToolsThreads.main {
                // onError runs before onLoaded, and onLoaded still gets the null.
                if (bytes == null) onError?.invoke()
                bytes?.let { onLoadedBytes?.invoke(it) }
                onLoaded(bytes)
            }
        }
    }

    fun into(vImage: ImageView) = into(vImage, null)

    fun into(vImage: ImageView, vProgress: View?) = ImageLoader.load(this, vImage, vProgress) {}

    internal fun toBitmap(bytes: ByteArray): Bitmap? {
        val bitmap = ToolsBitmap.decode(bytes) ?: return null
        // The crop needs both sides. If either is 0, the decoded bitmap is returned unscaled.
        if (cropW == 0 || cropH == 0) return bitmap
        // The scale covers both sides. A 400x200 bitmap cropped to 100x100 scales by 0.5 to
        // 200x100, then the centre 100x100 is cut at x 50.
        val scale = Math.max(cropW.toFloat() / bitmap.width, cropH.toFloat() / bitmap.height)
        // The max keeps a side from rounding one pixel below the crop size, where createBitmap
        // would throw.
        val scaled = Bitmap.createScaledBitmap(bitmap, Math.max(cropW, (bitmap.width * scale).toInt()), Math.max(cropH, (bitmap.height * scale).toInt()), true)
        return Bitmap.createBitmap(scaled, (scaled.width - cropW) / 2, (scaled.height - cropH) / 2, cropW, cropH)
    }

    internal fun show(vImage: ImageView, bitmap: Bitmap) {
        vImage.setImageBitmap(bitmap)
        if (!noFade) {
            vImage.alpha = 0f
            ToolsView.fromAlpha(vImage)
        }
    }

}
