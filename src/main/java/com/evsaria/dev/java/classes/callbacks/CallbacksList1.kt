package com.evsaria.dev.java.classes.callbacks

/**
 * Callbacks of one argument, invoked in the order they were added.
 */
class CallbacksList1<A> {

    private val list = ArrayList<(A) -> Unit>()

    fun add(callback: (A) -> Unit) {
        list.add(callback)
    }

    fun invoke(a: A) {
        // Iterates a copy, so a callback may add others while the list is walked. Those added run
        // on the next invoke.
        for (c in ArrayList(list)) c.invoke(a)
    }

}
