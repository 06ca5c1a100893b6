package com.evsaria.dev.java.classes.loaders

/**
 * Loads a value once and keeps it. Callbacks asked for while the load runs are called when it ends.
 */
abstract class Loader<T> {

    private var loaded = false
    private var loading = false
    private var value: T? = null
    private val callbacks = ArrayList<(T?) -> Unit>()

    protected abstract fun load(callback: (t: T?) -> Unit)

    fun get(callback: (T?) -> Unit) {
        if (loaded) {
            callback.invoke(value)
            return
        }
        callbacks.add(callback)
        // Later callers during a load only queue, so load() starts once.
        if (loading) return
        loading = true
        load { t ->
            value = t
            loaded = true
            loading = false
            // Copied and cleared first, so callbacks that call get() do not change the list being
            // walked.
            val list = ArrayList(callbacks)
            callbacks.clear()
            for (c in list) c.invoke(t)
        }
    }

    /**
     * The value if already loaded; otherwise starts the load and returns what it gave at once
     * (null if the load ends later).
     */
    fun getNow(): T? {
        if (!loaded) get {}
        return value
    }

}
