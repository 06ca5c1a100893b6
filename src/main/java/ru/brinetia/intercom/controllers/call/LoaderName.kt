/*
 * Supplies a call's display name through the callback: sipName for SIP calls, name otherwise.
 */
package ru.brinetia.intercom.controllers.call

import com.evsaria.dev.java.classes.loaders.Loader

class LoaderName(private val call: Call) : Loader<String>() {

    override fun load(callback: (t: String?) -> Unit) {
        if (call is CallSip) callback(call.device.sipName)
        else callback(call.device.name)
    }

}
