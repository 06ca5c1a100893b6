package com.evsaria.dev.java.libs.json

import org.json.JSONArray

/**
 * Values go through Json.toJsonValue, so Json and JsonArray values nest as their inner org.json
 * objects.
 */
class JsonArray(internal val array: JSONArray) {

    constructor() : this(JSONArray())

    constructor(text: String) : this(JSONArray(text))

    /**
     * Adds each value; a collection or an array given as a value adds its elements one by one.
     */
    fun put(vararg values: Any?): JsonArray {
        // Only one level is flattened: a collection inside a collection goes in as a single value.
        for (v in values) when (v) {
            is Collection<*> -> for (o in v) array.put(Json.toJsonValue(o))
            is Array<*> -> for (o in v) array.put(Json.toJsonValue(o))
            else -> array.put(Json.toJsonValue(v))
        }
        return this
    }

    /**
     * The elements as strings; null elements stay null.
     */
    val strings: Array<String?>
        get() = Array(array.length()) { if (array.isNull(it)) null else array.get(it).toString() }

    override fun toString() = array.toString()

}
