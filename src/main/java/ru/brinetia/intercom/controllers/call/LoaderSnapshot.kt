/*
 * Loads a call's snapshot as a Bitmap. SIP calls decode the archive's cached bytes, and other
 * calls capture a fresh image from the device. A missing cache or a capture error is logged where
 * applicable and reported as callback(null).
 */
package ru.brinetia.intercom.controllers.call

import android.graphics.Bitmap
import com.evsaria.dev.android.tools.ToolsBitmap
import com.evsaria.dev.java.classes.loaders.Loader
import com.evsaria.dev.java.libs.debug.err
import ru.brinetia.intercom.controllers.archive.ControllerArchive

class LoaderSnapshot(private val call: Call) : Loader<Bitmap>() {

    override fun load(callback: (t: Bitmap?) -> Unit) {
        if (call is CallSip) {
            val bs = ControllerArchive.captureSnapshotFromCash(call.device)
            if (bs != null) callback(ToolsBitmap.decode(bs))
            else callback(null)
        } else ControllerArchive.captureSnapshotFromDevice(call.device, false, { callback(ToolsBitmap.decode(it.data)) }, { err(it); callback(null) })
    }

}
