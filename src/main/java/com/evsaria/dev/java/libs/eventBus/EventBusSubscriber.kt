package com.evsaria.dev.java.libs.eventBus

import kotlin.reflect.KClass

/**
 * Holds a group of subscriptions; its owner keeps it in a field for as long as the events should
 * come (see EventBus).
 */
class EventBusSubscriber {

    private val handlers = ArrayList<Pair<Class<*>, (Any) -> Unit>>()

    fun <K : Any> subscribe(eventClass: KClass<K>, onEvent: (K) -> Unit): EventBusSubscriber {
        // The cast holds at call time because onEvent only invokes a handler after isInstance on
        // its class.
        @Suppress("UNCHECKED_CAST")
        synchronized(handlers) { handlers.add(Pair(eventClass.java, onEvent as (Any) -> Unit)) }
        EventBus.add(this)
        return this
    }

    fun post(event: Any) = EventBus.post(event)

    fun unsubscribe() {
        synchronized(handlers) { handlers.clear() }
        EventBus.remove(this)
    }

    internal fun onEvent(event: Any) {
        // A copy, so a handler may unsubscribe or add handlers while an event is being delivered.
        val list = synchronized(handlers) { ArrayList(handlers) }
        // isInstance also matches subclasses, so a handler for a supertype gets its subtypes'
        // events.
        for ((c, onEvent) in list) if (c.isInstance(event)) onEvent.invoke(event)
    }

}
