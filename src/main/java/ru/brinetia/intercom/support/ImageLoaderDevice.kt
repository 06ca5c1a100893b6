/*
 * Adapts a Device to the ImageLink contract. Identity and cache key both come from the device id,
 * and load() fetches the bytes through RImageGet, blocking its caller until a callback fires or
 * about five seconds pass.
 */
package ru.brinetia.intercom.support

import com.evsaria.dev.android.libs.image_loader.ImageLink
import com.evsaria.dev.java.classes.items.Item
import com.evsaria.dev.java.libs.debug.err
import com.evsaria.dev.java.tools.ToolsThreads

import ru.brinetia.intercom.controllers.api.http.images.RImageGet
import ru.brinetia.intercom.models.Device

class ImageLoaderDevice// INIT
(// DEVICE
        private val device: Device) : ImageLink() {


    override fun equalsTo(imageLoader: ImageLink): Boolean {
        // The cast throws ClassCastException if the other link is a different ImageLink subtype.
        return device.id == (imageLoader as ImageLoaderDevice).device.id
    }

    override fun getKeyOfImage(): String {
        return "device_" + device.id
    }

    override fun load(): ByteArray? {
        // Mutable holders let the callback lambdas hand the finished flag and the bytes back to
        // this method.
        val done = Item(false)
        val result = Item<ByteArray?>(null)

        RImageGet(device)
                .onComplete { apiResult ->
                    done.a = true
                    result.a = apiResult.bytes
                }
                .onError { e ->
                    err(e)
                    done.a = true
                }
                .send()

        // wait up to 5 seconds for the request to finish
        var i = 5000
        // The loop polls every 10 ms for at most 500 rounds. On timeout or error, the result stays
        // null.
        while (!done.a && i > 0) {
            ToolsThreads.sleep(10)
            i -= 10
        }

        return result.a
    }

    public override fun copyLocal(): ImageLoaderDevice {
        return ImageLoaderDevice(device)
    }

}
