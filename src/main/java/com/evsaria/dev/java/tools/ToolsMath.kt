package com.evsaria.dev.java.tools

import java.util.Random

object ToolsMath {

    private val random = Random()

    fun min(a: Int, b: Int) = Math.min(a, b)

    fun min(a: Float, b: Float) = Math.min(a, b)

    fun max(vararg values: Int): Int {
        // Empty input throws ArrayIndexOutOfBoundsException.
        var m = values[0]
        for (v in values) if (v > m) m = v
        return m
    }

    /**
     * A random number from min to max, both included.
     */
    fun randomInt(min: Int, max: Int) = min + random.nextInt(max - min + 1)

}
