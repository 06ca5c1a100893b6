/*
 * Describes one door button: its index, name, icon position, enabled flag and DTMF code. It
 * converts to and from Json through a single json method that both the Json constructor and
 * callers use.
 */
package com.dev.support.settings

import com.evsaria.dev.java.libs.json.Json
import com.evsaria.dev.java.libs.json.JsonParsable

class SipDoor : JsonParsable {

    companion object {
        /**
         * These key strings are stored in saved data, so renaming one stops older entries from
         * being read.
         */
        private const val J_INDEX = "J_INDEX"
        private const val J_NAME = "J_NAME"
        private const val J_ICON = "J_ICON"
        private const val J_ENABLED = "J_ENABLED"
        private const val J_DTMF = "J_DTMF"
    }

    var index = 0
    var name = ""
    var iconPosition = 0
    var enabled = false
    var dtmf:String = ""

    constructor()

    /**
     * Fills the fields by passing false to json.
     */
    constructor(json:Json): this() {
        json(false, json)
    }

    constructor(index:Int, name: String, iconPosition:Int, enabled:Boolean, dtmf:String):this(){
        this.index = index
        this.name = name
        this.iconPosition = iconPosition
        this.enabled = enabled
        this.dtmf = dtmf
    }

    override fun json(inp: Boolean, json: Json): Json {

        // Each field goes through json.m with its key and current value and takes the result back,
        // so one sequence of calls serves both directions. The DTMF field falls back to a Long
        // read with default 0 when the stored value is not a string, so a stored 12 becomes "12".
        index = json.m(inp, J_INDEX, index)
        name = json.m(inp, J_NAME, name)
        iconPosition = json.m(inp, J_ICON, iconPosition)
        enabled = json.m(inp, J_ENABLED, enabled)
        // older data may store the DTMF code as a number
        dtmf = try{ json.m(inp, J_DTMF, dtmf) }catch (e:ClassCastException){ json.getLong(J_DTMF, 0L).toString() }

        return json
    }

}
