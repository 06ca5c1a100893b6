/*
 * A single-method interface, so a Kotlin lambda can stand for it.
 */
package com.evsaria.dev.java.classes.callbacks

fun interface Callback {

    fun callback()

}
