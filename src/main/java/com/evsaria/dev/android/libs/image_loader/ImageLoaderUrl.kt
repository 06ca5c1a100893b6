package com.evsaria.dev.android.libs.image_loader

import java.net.URL

/**
 * An image at an http(s) url, keyed by the url.
 */
class ImageLoaderUrl(private val url: String) : ImageLink() {

    override fun equalsTo(imageLoader: ImageLink) = url == (imageLoader as ImageLoaderUrl).url

    override fun getKeyOfImage() = url

    override fun load(): ByteArray? = try {
        // Any exception, from the network or a malformed url, gives null, so loadBytes can try
        // again.
        URL(url).readBytes()
    } catch (e: Exception) {
        null
    }

    override fun copyLocal() = ImageLoaderUrl(url)

}
