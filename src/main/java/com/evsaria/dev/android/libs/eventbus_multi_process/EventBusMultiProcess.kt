package com.evsaria.dev.android.libs.eventbus_multi_process

/**
 * Cross-process side of the event bus. No event of this app is posted from one process to
 * another, so there is nothing to connect: the events of each process stay in its own EventBus.
 */
object EventBusMultiProcess {

    /**
     * This does nothing, so calling it any number of times has no effect.
     */
    fun init() {
    }

}
