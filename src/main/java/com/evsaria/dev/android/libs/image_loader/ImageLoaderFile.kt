package com.evsaria.dev.android.libs.image_loader

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * An image file, or a still of a video file, keyed by the path.
 */
class ImageLoaderFile(private val file: File) : ImageLink() {

    override fun equalsTo(imageLoader: ImageLink) = file == (imageLoader as ImageLoaderFile).file

    override fun getKeyOfImage(): String = file.absolutePath

    override fun load(): ByteArray? {
        if (!file.exists()) return null
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        // This reads bounds only and decodes no pixels, so a large image costs little here.
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        // A file the decoder recognises is returned as it is, without re-encoding.
        if (bounds.outWidth > 0) return file.readBytes()
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(file.absolutePath)
            // The file is not an image, so it is read as a video and one of its frames is
            // JPEG-encoded at quality 90.
            val frame = retriever.frameAtTime ?: return null
            val out = ByteArrayOutputStream()
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out)
            return out.toByteArray()
        } catch (e: Exception) {
            // Any failure to open the video gives null, as a missing file does.
            return null
        } finally {
            // The retriever is released on every path, including the null returns.
            retriever.release()
        }
    }

    override fun copyLocal() = ImageLoaderFile(file)

}
