/*
 * Shows one network search result as a card: the device type icon, its IP and, for door stations
 * only, a snapshot image. bindView fills the device's user, password and id from the devices
 * content provider. loadScreenshot then tags the image view with the device's MAC and starts or
 * reuses a ScreenLoader. Loaders live in a shared map keyed by MAC, so a card that is bound again
 * reuses a request already running or finished. Each loader fetches the image bytes once and
 * writes them into whichever views it holds, but only while those views are still tagged with its
 * device's MAC.
 */
package ru.brinetia.intercom.ui.search

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.provider.BaseColumns
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.evsaria.dev.android.app.SupAndroid
import com.evsaria.dev.android.libs.image_loader.ImageLoaderUrl
import com.evsaria.dev.android.tools.ToolsBitmap
import com.evsaria.dev.android.tools.ToolsResources
import com.evsaria.dev.android.views.cards.Card
import com.evsaria.dev.java.libs.debug.Debug
import com.evsaria.dev.java.libs.debug.info

import java.io.IOException
import java.util.HashMap

import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.archive.ControllerArchive
import ru.brinetia.intercom.controllers.database.Contract
import ru.brinetia.intercom.controllers.devices.ControllerDevices
import ru.brinetia.intercom.models.Device

class CardSearchDevice(val screen: ScreenSearch, val device: Device) :
    Card(R.layout.screen_search_item) {

    companion object {

        /**
         * Shared by every card. ScreenSearch clears it when it is created, so loaders last for one
         * search screen.
         */
        val snapshotRequests =
            HashMap<String, ScreenLoader>()
    }


    /**
     * Keeps one device's snapshot result apart from any view, so the result survives views being
     * recycled.
     */
    class ScreenLoader(
        private val device: Device,
        private var vImage: ImageView,
        private var text: TextView
    ) {
        /**
         * Loading is still running while bytes is null and error is false, and updateHolder does
         * nothing in that state.
         */
        private var bytes: ByteArray? = null
        private var error: Boolean = false

        /**
         * Takes the views of a newly bound card and applies any result already received, so a
         * snapshot that arrived earlier appears at once.
         */
        fun setHolder(image: ImageView, text: TextView) {
            vImage = image
            this.text = text
            updateHolder()
        }

        private fun updateHolder() {
            // The view may have been rebound to another device meanwhile
            if (vImage.tag != device.mac) return
            if (bytes != null) {
                var options = BitmapFactory.Options()
                // RGB_565 uses two bytes per pixel and no alpha, which is enough for a preview.
                options.inPreferredConfig = Bitmap.Config.RGB_565
                var bitmap = ToolsBitmap.decode(bytes!!, options)
                if (bitmap == null) {
                    // A body that does not decode as an image is shown like a failed snapshot.
                    bytes = null
                    error = true
                    // bytes is now null and error is true, so this call takes the error branch and
                    // shows the text.
                    updateHolder()
                    return
                }
                bitmap = ToolsBitmap.keepMaxSides(bitmap, 300)
                vImage.setImageBitmap(bitmap)
                text.visibility = View.GONE
                vImage.visibility = View.VISIBLE
            } else if (error) {
                text.visibility = View.VISIBLE
                vImage.visibility = View.GONE
                // A failed snapshot also clears the credentials held on this device object.
                device.user = ""
                device.password = ""
            }
        }

        /**
         * Copies id, user and password from any saved device whose MAC matches, ignoring case. If
         * several match, the last one wins.
         */
        fun load() {
            val devices = ControllerDevices.getAllDevices(true)
            for (d in devices) {
                if (d.mac.lowercase() == device.mac.lowercase()) {
                    device.id = d.id
                    device.user = d.user
                    device.password = d.password
                }
            }

            // An id of 0 means no saved device matched. Its snapshot URL is then fetched directly
            // with one try and no cache, while saved devices go through ControllerArchive.
            if (device.id == 0) {
                ImageLoaderUrl(device.getSnapshotUrl()).setTryCount(1).noCash().noLoadFromCash()
                    .setOnError { onSnashotError(IOException()) }
                    .intoBytes { bytes ->
                        info("XRequest", "HTTPDevicesServiceImpl getSnapshot [${bytes?.size ?: "null"}]")

                        // A null body counts as an error.
                        if (bytes == null) onSnashotError(IOException()) else onSnapshotCapture(
                            bytes
                        )
                    }
            } else {
                ControllerArchive.captureSnapshotFromCashOrDevice(
                    device,
                    false,
                    { onSnapshotCapture(it) },
                    { onSnashotError(it) })
            }
        }

        /**
         * A null argument leaves both bytes and error unset, so the views stay unchanged.
         */
        private fun onSnapshotCapture(bytes: ByteArray?) {
            this.bytes = bytes
            updateHolder()
        }

        private fun onSnashotError(e: Exception) {
            Debug.err(e)
            error = true
            updateHolder()
        }

    }

    override fun bindView(view: View) {
        super.bindView(view)


        val vType = view.findViewById<ImageView>(R.id.type)
        val vText = view.findViewById<TextView>(R.id.vText)
        val vIp = view.findViewById<TextView>(R.id.ip)

        if (device.deviceType == Device.DeviceType.CAMERA) {
            vType.setImageResource(R.drawable.ic_camera_36dp)
            vText.visibility = View.GONE
        } else {
            vType.setImageResource(R.drawable.ic_door_station_36dp)
        }

        vIp.text = device.ip


        // Tapping a card hands the device to the screen's add-device flow.
        view.setOnClickListener { screen.toDevice(device = device) }

        val ss = arrayOf(
            Contract.Devices.USER,
            Contract.Devices.PASS,
            BaseColumns._ID
        )
        // Looks up saved credentials and row id by MAC.
        val cursor = SupAndroid.appContext!!.contentResolver.query(
            Contract.Devices.CONTENT_URI,
            ss,
            "mac=?",
            arrayOf(device.mac.toString()),
            null
        )!!

        if (cursor.count > 0) {
            // If several rows match, the last row's values remain.
            while (cursor.moveToNext()) {
                device.user =
                    cursor.getString(cursor.getColumnIndex(Contract.Devices.USER))
                device.password = cursor.getString(cursor.getColumnIndex(Contract.Devices.PASS))
                device.id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID))
            }
        } else {
            // With no saved row, default credentials are set on the device.
            device.user = "admin"
            device.password = "admin"
        }

        // Credentials are set first because the loader is built on this same device object.
        loadScreenshot()

        cursor.close()
    }

    private fun loadScreenshot() {
        // Returns without doing anything while the card has no bound view.
        val view = view ?: return
        val vImage = view.findViewById<ImageView>(R.id.vImage)
        val vText = view.findViewById<TextView>(R.id.vText)

        vText.visibility = View.GONE
        // Clears the image left over from a recycled view before anything new loads.
        vImage.setImageDrawable(ColorDrawable())
        // updateHolder compares this tag against the loader's MAC before it writes anything.
        vImage.tag = device.mac

        // Device types other than door stations get a placeholder image and no network request.
        if (device.deviceType != Device.DeviceType.DOOR_STATION) {
            vImage.setImageDrawable(ToolsResources.getDrawable(R.drawable.img_empty_photo))
            vImage.visibility = View.VISIBLE
            return
        }

        // A loader that already exists only receives the new views, so no second request is made.
        val loader = snapshotRequests[device.mac]
        if (loader == null) {

            val newLoader =
                ScreenLoader(
                    device,
                    vImage,
                    vText
                )
            snapshotRequests[device.mac!!] = newLoader
            newLoader.load()

        } else {
            loader.setHolder(vImage, vText)
        }


    }
}
