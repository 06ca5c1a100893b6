package com.evsaria.dev.java.classes.animation

/**
 * Something that changes over time: update() advances it while isNeedUpdate() is true.
 */
abstract class Animation {

    abstract fun update()

    abstract fun isNeedUpdate(): Boolean

}
