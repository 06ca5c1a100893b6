package com.evsaria.dev.java.classes

/**
 * A cancel flag shared between the code that schedules work and the code that may cancel it.
 */
class Subscription {

    /**
     * Volatile, so a cancel made on one thread is seen by the other.
     */
    @Volatile
    private var subscribed = true

    fun isSubscribed() = subscribed

    fun unsubscribe() {
        subscribed = false
    }

}
