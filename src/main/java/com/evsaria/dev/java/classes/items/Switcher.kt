package com.evsaria.dev.java.classes.items

/**
 * Returns its values one after another on each call, starting again from the first after the last.
 */
class Switcher(vararg val values: Any?) {

    private var index = 0

    fun switcher(): Any? {
        val v = values[index]
        // Wraps to 0 after the last value. Needs at least one value.
        index = (index + 1) % values.size
        return v
    }

}
