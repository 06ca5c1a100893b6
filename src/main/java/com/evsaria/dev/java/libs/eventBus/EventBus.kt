package com.evsaria.dev.java.libs.eventBus

import android.os.Looper
import com.evsaria.dev.java.tools.ToolsThreads
import java.lang.ref.WeakReference
import kotlin.reflect.KClass

/**
 * Delivers posted events, by class, to subscribers on the main thread. The bus holds subscribers
 * weakly: a subscription lives as long as its owner keeps the returned EventBusSubscriber, except
 * those made with subscribeHard.
 */
object EventBus {

    private val subscribers = ArrayList<WeakReference<EventBusSubscriber>>()
    /**
     * Strong references that keep subscribeHard subscribers alive; only remove drops them.
     */
    private val hardSubscribers = ArrayList<EventBusSubscriber>()

    fun <K : Any> subscribe(eventClass: KClass<K>, onEvent: (K) -> Unit): EventBusSubscriber {
        return EventBusSubscriber().subscribe(eventClass, onEvent)
    }

    fun <K : Any> subscribeHard(eventClass: KClass<K>, onEvent: (K) -> Unit): EventBusSubscriber {
        val subscriber = subscribe(eventClass, onEvent)
        // Guarded by the subscribers lock, the same lock remove uses on this list.
        synchronized(subscribers) { hardSubscribers.add(subscriber) }
        return subscriber
    }

    /**
     * On the main thread the subscribers are called at once; from another thread the event is
     * posted to the main thread.
     */
    fun post(event: Any) {
        if (Looper.getMainLooper()?.thread == Thread.currentThread()) deliver(event)
        else ToolsThreads.main { deliver(event) }
    }

    private fun deliver(event: Any) {
        val list = ArrayList<EventBusSubscriber>()
        synchronized(subscribers) {
            // Dead references are cleared on every delivery.
            subscribers.removeAll { it.get() == null }
            for (r in subscribers) r.get()?.let { list.add(it) }
        }
        // Handlers run outside the lock, so a handler may subscribe or unsubscribe without
        // deadlock or a concurrent modification of the list.
        for (s in list) s.onEvent(event)
    }

    internal fun add(subscriber: EventBusSubscriber) {
        synchronized(subscribers) {
            // A subscriber with several subscriptions is listed once, so each event reaches it
            // once.
            if (subscribers.none { it.get() === subscriber }) subscribers.add(WeakReference(subscriber))
        }
    }

    internal fun remove(subscriber: EventBusSubscriber) {
        synchronized(subscribers) {
            subscribers.removeAll { it.get() == null || it.get() === subscriber }
            hardSubscribers.remove(subscriber)
        }
    }

}
