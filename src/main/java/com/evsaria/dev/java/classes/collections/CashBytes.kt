package com.evsaria.dev.java.classes.collections

/**
 * In-memory byte cache limited by the total size of its values; the least recently used entries
 * are dropped first when a new value does not fit.
 */
class CashBytes<K>(private val maxSize: Int) {

    /**
     * accessOrder is true: reads move an entry to the end, so the first key is the least recently
     * used.
     */
    private val map = LinkedHashMap<K, ByteArray>(16, 0.75f, true)
    private var size = 0

    @Synchronized
    operator fun get(key: K): ByteArray? = map[key]

    @Synchronized
    fun add(key: K, bytes: ByteArray) {
        remove(key)
        // A value larger than the whole cache is not stored, and any old value for the key is
        // already removed.
        if (bytes.size > maxSize) return
        while (size + bytes.size > maxSize) remove(map.keys.first())
        map[key] = bytes
        size += bytes.size
    }

    @Synchronized
    fun remove(key: K) {
        val old = map.remove(key) ?: return
        size -= old.size
    }

}
