/*
 * Holds one door's settings and moves them between its fields and a Json object through a single
 * json method, which the Json constructor calls with inp false.
 */
package ru.brinetia.intercom.controllers.sip

import com.evsaria.dev.java.libs.json.Json
import com.evsaria.dev.java.libs.json.JsonParsable

class SipDoor : JsonParsable {

    var name = ""
    var dtmf = ""
    var index = 0
    var iconPosition = 0
    var enabled = false

    constructor(index: Int, name: String, iconPosition: Int, enabled: Boolean, dtmf: String) {
        this.index = index
        this.name = name
        this.iconPosition = iconPosition
        this.enabled = enabled
        this.dtmf = dtmf
    }

    constructor(json: Json) {
        json(false, json)
    }

    /**
     * Each field gets back what json.m returns for its current value, so inp alone picks the
     * direction.
     */
    override fun json(inp: Boolean, json: Json): Json {

        index = json.m(inp, J_INDEX, index)
        name = json.m(inp, J_NAME, name)
        iconPosition = json.m(inp, J_ICON, iconPosition)
        enabled = json.m(inp, J_ENABLED, enabled)

        try {
            // On ClassCastException the value is read with getLong, default 0, and stored as text,
            // e.g. 12 becomes "12".
            dtmf = json.m(inp, J_DTMF, dtmf)
        } catch (ignore: ClassCastException) {
            // DTMF may be stored as a number rather than a string
            dtmf = "" + json.getLong(J_DTMF, 0)
        }

        return json
    }

    companion object {
        private const val J_INDEX = "J_INDEX"
        private const val J_NAME = "J_NAME"
        private const val J_ICON = "J_ICON"
        private const val J_ENABLED = "J_ENABLED"
        private const val J_DTMF = "J_DTMF"
    }
}
