/*
 * Like Callback, but the method takes one value of type A.
 */
package com.evsaria.dev.java.classes.callbacks

fun interface Callback1<A> {

    fun callback(a: A)

}
