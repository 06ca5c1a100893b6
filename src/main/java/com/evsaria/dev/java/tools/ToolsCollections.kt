/*
 * Provides array, ArrayList and byte-array helpers that mostly build and return new arrays rather
 * than changing their input. The ArrayList overloads of sort and removeIf are the exceptions and
 * change the given list in place. The inline reified functions need the element type at run time
 * so that arrayOfNulls can create the result. Index arguments are not checked, so a range past the
 * end throws.
 */
package com.evsaria.dev.java.tools

object ToolsCollections {

    fun <K> sort(list: ArrayList<K>, comparator: (K, K) -> Number) {
        // The comparator's Number is cut to Int, so 0.7 becomes 0 and the two elements count as
        // equal.
        list.sortWith(Comparator { o1, o2 -> comparator(o1, o2).toInt() })
    }

    /**
     * Elements are copied in argument order and nulls are kept.
     */
    inline fun <reified K> merge(vararg arrays: Array<K?>): Array<K?> {
        val list = ArrayList<K?>()
        for (os in arrays)
            for (o in os) list.add(o)
        return list.toTypedArray()
    }

    /**
     * Copies array[start] to array[start + size - 1], which throws if that range runs past the
     * end.
     */
    fun subarray(array: ByteArray, start: Int, size: Int): ByteArray {
        val bs = ByteArray(size)
        for (i in 0 until size)
            bs[i] = array[i + start]
        return bs
    }

    inline fun <reified K> subarray(array: Array<K>, start: Int, size: Int): Array<K?> {
        val os = arrayOfNulls<K>(size)
        for (i in 0 until size)
            os[i] = array[i + start]
        return os
    }

    /**
     * Returns the index of the first element the predicate accepts, or -1.
     */
    fun <K> indexOf(list: ArrayList<K>, comparator: (K) -> Boolean): Int {
        val size = list.size
        var i = 0
        while (i < size) {
            if (comparator(list[i]))
                return i
            i++
        }
        return -1
    }

    inline fun <reified K> removeIf(list: Array<K>, comparator: (K) -> Boolean): Array<K> {
        var list = list
        var i = 0
        while (i < list.size) {
            if (comparator(list[i])) {
                // After a removal, i-- followed by i++ keeps i on the same slot, so the element
                // shifted into it is also tested; removing 2 from [1,2,2] gives [1].
                val ii = i--
                val rr = arrayOfNulls<K>(list.size - 1)
                var drop = 0
                for (a in rr.indices) {
                    if (a == ii) drop++
                    rr[a] = list[a + drop]
                }
                @Suppress("UNCHECKED_CAST")
                list = rr as Array<K>
            }
            i++
        }
        return list
    }

    fun <K> removeIf(list: ArrayList<K>, comparator: (K) -> Boolean) {
        var i = 0
        while (i < list.size) {
            if (comparator(list[i])) {
                // Decrementing i makes up for the shift left caused by removeAt.
                list.removeAt(i)
                i--
            }
            i++
        }
    }

    fun combine(list: List<ByteArray>): ByteArray {
        return combine(*list.toTypedArray())
    }

    @JvmName("combineArray")
    fun combine(list: Array<ByteArray>): ByteArray {
        return combine(*list)
    }

    /**
     * The total length is summed first so the result is allocated once, then each array is copied
     * in order.
     */
    fun combine(vararg list: ByteArray): ByteArray {
        var length = 0
        for (b in list)
            length += b.size
        val bytes = ByteArray(length)
        var index = 0
        for (b in list)
            for (i in b.indices)
                bytes[index++] = b[i]
        return bytes
    }

    fun cut(array: ByteArray, offset: Int, size: Int): ByteArray {
        val bytes = ByteArray(size)
        for (i in offset until offset + size)
            bytes[i - offset] = array[i]
        return bytes
    }

    fun <K> random(array: ArrayList<K>): K? {
        return array[ToolsMath.randomInt(0, array.size - 1)]
    }

    fun <K> random(array: Array<K?>): K? {
        return array[ToolsMath.randomInt(0, array.size - 1)]
    }

    /**
     * A smaller size truncates the array, and a larger one pads it with filler; for example, [a,b]
     * with size 4 becomes [a,b,f,f].
     */
    inline fun <reified K> expand(array: Array<K?>, size: Int, filler: K?): Array<K?> {
        val arr = arrayOfNulls<K>(size)
        for (i in arr.indices)
            arr[i] = if (array.size > i) array[i] else filler
        return arr
    }

    inline fun <reified K> copy(array: Array<K?>): Array<K?> {
        val arr = arrayOfNulls<K>(array.size)
        for (i in arr.indices)
            arr[i] = array[i]
        return arr
    }

    fun <K> copy(array: ArrayList<K>): ArrayList<K> {
        val list = ArrayList<K>()
        for (o in array) list.add(o)
        return list
    }

    inline fun <reified K> remove(index: Int, array: Array<K?>): Array<K?> {
        val rr = arrayOfNulls<K>(array.size - 1)
        var drop = 0
        for (a in rr.indices) {
            // Once the loop reaches index, every later element is read one slot further on, which
            // leaves out array[index].
            if (a == index) drop++
            rr[a] = array[a + drop]
        }
        return rr
    }

    inline fun <reified K> removeItem(item: K, array: Array<K?>): Array<K?> {
        var len = 0
        for (o in array) if (o == item) len++
        val rr = arrayOfNulls<K>(array.size - len)
        var drop = 0
        for (a in rr.indices) {
            // skip every matching element, including consecutive ones
            while (array[a + drop] == item) drop++
            rr[a] = array[a + drop]
        }
        return rr
    }

    inline fun <reified K> Array<K>.allWithNew(value: K): Array<K> {
        val rr = arrayOfNulls<K>(size + 1)
        for (a in rr.indices)
            // The new value goes into the last slot, array.size, after all existing elements.
            rr[a] = if (a == size) value else this[a]
        @Suppress("UNCHECKED_CAST")
        return rr as Array<K>
    }

    inline fun <reified K> add(value: K?, array: Array<K?>): Array<K?> {
        val rr = arrayOfNulls<K>(array.size + 1)
        for (a in rr.indices)
            rr[a] = if (a == array.size) value else array[a]
        return rr
    }
}
