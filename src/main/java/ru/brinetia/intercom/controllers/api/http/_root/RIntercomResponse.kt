/*
 * Parses a plain-text device reply into a key/value map as soon as the object is built, and
 * subclasses read typed values from that map. Every typed getter goes through string, which
 * lower-cases the key the same way parsing did, and falls back to a caller-given default.
 * containsInResponse searches the raw text instead.
 */
package ru.brinetia.intercom.controllers.api.http._root

import com.evsaria.dev.java.libs.api.ApiResult
import java.util.Locale

abstract class RIntercomResponse(val result: ApiResult) {

    /**
     * Filled only during init; if a key repeats, the value from its last line wins.
     */
    protected val map: HashMap<String, String> = HashMap()

    init {

        // Each "key=value" line becomes an entry; keys are trimmed and lower-cased
        val arg = result.text.trim().split("\n")

        for (l in arg) if (l.contains("=")) {
            val split = l.split("=")
            var s = ""
            // Rejoins everything after the first "=" so a value may itself contain "="; e.g. "a =
            // b=c" splits to ["a ", " b", "c"] and yields "b=c".
            for (i in 1 until split.size) s += (if (i == 1) "" else "=") + split[i].trim { it <= ' ' }
            if(split.size == 1) s = ""
            map[split[0].trim { it <= ' ' }.lowercase(Locale.getDefault())] = s
        }

    }

    protected open fun containsInResponse(v: String): Boolean {
        return result.text.lowercase(Locale.getDefault()).contains(v.lowercase(Locale.getDefault()))
    }

    @JvmOverloads
    protected open fun string(key: String, def: String? = null): String? {
        return map[key.lowercase(Locale.getDefault())] ?: def
    }

    @JvmOverloads
    protected open fun integer(key: String?, def: Int = -1): Int {
        val value = string(key!!)
        return if (value == null) def else {
            try {
                value.toInt()
            } catch (e: NumberFormatException) {
                def
            }
        }
    }

    @JvmOverloads
    protected open fun bool(key: String?, def: Boolean = false): Boolean {
        val s = string(key!!) ?: return def
        return s == "1" || s.lowercase(Locale.getDefault()) == "true" || s.lowercase(Locale.getDefault()) == "on"
    }

    @JvmOverloads
    protected open fun stringArray(key: String?, def: Array<String>? = null): Array<String>? {
        val s = string(key!!)
        return if (s != null) s.split(",").toTypedArray() else def
    }


}
