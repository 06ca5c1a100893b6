/*
 * Supplies the image bytes for one SD-card file of a device. Snapshots are fetched on demand
 * through SdCardRequestFile, whose chunks are collected and joined. Any other file returns the
 * videoBytes given at construction. Cache key and equality both depend only on the device id and
 * the file info.
 */
package ru.brinetia.intercom.controllers.api.sdk.sd_card

import com.evsaria.dev.android.libs.image_loader.ImageLink
import com.evsaria.dev.java.classes.items.Item
import com.evsaria.dev.java.libs.debug.err
import com.evsaria.dev.java.tools.ToolsCollections
import com.evsaria.dev.java.tools.ToolsThreads

import ru.brinetia.intercom.models.Device

class ImageLoaderSdk(
        val device: Device,
        val mCardFile: MSdCardFileInfo,
        val videoBytes: ByteArray? = null
) : ImageLink() {

    override fun equalsTo(imageLoader: ImageLink): Boolean {
        // The other link must also be an ImageLoaderSdk, or this cast throws ClassCastException.
        val sdk = imageLoader as ImageLoaderSdk
        return device.id == sdk.device.id && mCardFile == sdk.mCardFile
    }

    override fun getKeyOfImage(): String? {
        return "device_sdk_" + device.id + "_" + mCardFile
    }

    override fun load(): ByteArray? {
        return if (mCardFile.isSnapshot) loadSnapshot() else videoBytes
    }

    /**
     * Blocks the calling thread until the request's success or error callback sets done. Returns
     * null on error or timeout.
     */
    private fun loadSnapshot(): ByteArray? {
        val done = Item(false)
        val result = Item<ByteArray?>(null)
        val buffer = ArrayList<ByteArray>()

        SdCardRequestFile(device, mCardFile).make(
                { data -> buffer.add(data) },
                {
                    // Chunks are joined in the order the data callback received them.
                    result.a = ToolsCollections.combine(buffer)
                    done.a = true
                },
                {
                    err(it)
                    done.a = true

                })

        // Wait up to 5 seconds for the request to finish
        var timeout = 5000
        // The wait polls every 10 ms, so 5000 ms allows about 500 checks. After a timeout the
        // partial result stays null.
        while (!done.a && timeout > 0) {
            ToolsThreads.sleep(10)
            timeout -= 10
        }
        return result.a
    }

    override fun copyLocal(): ImageLoaderSdk {
        return ImageLoaderSdk(device, mCardFile)
    }
}
