/*
 * Holds the fields of a fixed-layout block and packs them into bytes: three 4-byte integers, then
 * three strings given widths of 17, 17 and 66. userName and password pass through
 * ControllerApiSdk.encriptString as they are assigned, so the stored values are already
 * transformed. serializeData writes these stored values as they are.
 */
package ru.brinetia.intercom.controllers.api.sdk.headers

import java.io.Serializable

import ru.brinetia.intercom.controllers.api.sdk.ControllerApiSdk

class HeaderAccept : Serializable {

    var flag = 0       // 4
    var socketType = 0 // 4
    var misc = 0       // 4
    var userName = ""  // 17
        set(userName) {
            // The getter returns the transformed value, not the text that was assigned.
            field = ControllerApiSdk.encriptString(userName)
        }
    var password = ""  // 17
        set(password) {
            field = ControllerApiSdk.encriptString(password)
        }
    var deviceName = "" // 66

    /**
     * The argument order here fixes the byte layout. Reordering the arguments or changing a width
     * changes every later offset.
     */
    fun serializeData(): ByteArray {
        return ControllerApiSdk.concatArrays(
                ControllerApiSdk.numToByte(flag, 4)
                , ControllerApiSdk.numToByte(socketType, 4)
                , ControllerApiSdk.numToByte(misc, 4)
                , ControllerApiSdk.stringToByte(userName, 17)
                , ControllerApiSdk.stringToByte(password, 17)
                , ControllerApiSdk.stringToByte(deviceName, 66)
        )
    }

    override fun toString(): String {
        return "HeaderAccept(" +
                "flag[$flag] " +
                "socketType[$socketType] " +
                "misc[$misc] " +
                "userName[$userName] " +
                "password[$password] " +
                "deviceName[$deviceName]" +
                ")"
    }
}
