package com.evsaria.dev.android.tools

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter

object ToolsBitmap {

    fun decode(bytes: ByteArray): Bitmap? = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

    fun decode(bytes: ByteArray, options: BitmapFactory.Options): Bitmap? = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)

    /**
     * Decodes subsampled by a power of two while the image stays at least w x h.
     */
    fun decode(bytes: ByteArray, w: Int, h: Int, options: BitmapFactory.Options): Bitmap? {
        val bounds = BitmapFactory.Options()
        // This pass reads only the size; no pixels are allocated.
        bounds.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        // For example, 4000x3000 with w = h = 500 gives sample 4 (1000x750), because 8 would give
        // a height of 375. If the bounds cannot be read, the sizes are negative and the sample
        // stays 1.
        while (bounds.outWidth / (sample * 2) >= w && bounds.outHeight / (sample * 2) >= h) sample *= 2
        // This overwrites any inSampleSize the caller set.
        options.inSampleSize = sample
        return decode(bytes, options)
    }

    /**
     * As decode(bytes, w, h, options), then scaled down to fit maxW x maxH; null when the bytes are
     * not an image.
     */
    fun decode(bytes: ByteArray, w: Int, h: Int, options: BitmapFactory.Options, maxW: Int, maxH: Int, filter: Boolean): Bitmap? {
        val bitmap = decode(bytes, w, h, options) ?: return null
        // The smaller ratio fits both sides. For example, 1000x500 into 500x500 gives 0.5, so
        // 500x250.
        val scale = Math.min(maxW.toFloat() / bitmap.width, maxH.toFloat() / bitmap.height)
        // Never scales up; the decoded bitmap itself is returned.
        if (scale >= 1) return bitmap
        return Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), filter)
    }

    /**
     * Scales the bitmap down so that neither side exceeds max.
     */
    fun keepMaxSides(bitmap: Bitmap, max: Int): Bitmap {
        // For example, 3000x1500 with max 1000 gives 1000x500.
        val scale = max.toFloat() / Math.max(bitmap.width, bitmap.height)
        if (scale >= 1) return bitmap
        return Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
    }

    /**
     * Paints the bitmap's shape in the colour.
     */
    fun filter(bitmap: Bitmap, color: Int): Bitmap {
        val result = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val paint = Paint()
        // SRC_IN keeps the source alpha and replaces every colour with this one.
        paint.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        Canvas(result).drawBitmap(bitmap, 0f, 0f, paint)
        return result
    }

    /**
     * A cheap blur: scaled down by the radius and back up with filtering.
     */
    fun filterBlur(bitmap: Bitmap, radius: Float): Bitmap {
        // For example, radius 4 on 400x200 gives 100x50, then back to full size. max(1, ...) keeps
        // each side at least 1.
        val small = Bitmap.createScaledBitmap(bitmap, Math.max(1, (bitmap.width / radius).toInt()), Math.max(1, (bitmap.height / radius).toInt()), true)
        return Bitmap.createScaledBitmap(small, bitmap.width, bitmap.height, true)
    }

    fun getFromResources(res: Int): Bitmap? = ToolsResources.getBitmap(res)

}
