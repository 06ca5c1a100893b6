/*
 * Wraps an org.json JSONObject. put() converts Json, JsonArray and null before storing them. The m
 * overloads let one method of a JsonParsable both write and read its fields, depending on the inp
 * flag. The array overloads store a JSONArray and rebuild a new array on read.
 */
package com.evsaria.dev.java.libs.json

import org.json.JSONArray
import org.json.JSONObject

/**
 * A JSON object. The m(inp, key, value) methods write the value under the key when inp is true and
 * read it when inp is false, giving back the value passed in when the key is absent.
 */
class Json(internal val obj: JSONObject) {

    constructor() : this(JSONObject())

    constructor(text: String) : this(JSONObject(text))

    fun put(key: String, value: Any?): Json {
        // null is stored as JSONObject.NULL, so the key is kept with a null value; JSONObject.put
        // with null would remove it.
        obj.put(key, toJsonValue(value))
        return this
    }

    fun getLong(key: String, def: Long): Long = obj.optLong(key, def)

    fun m(inp: Boolean, key: String, v: Long): Long {
        if (inp) obj.put(key, v)
        // A present key whose value cannot be read as this type throws JSONException rather than
        // returning v.
        return if (!inp && obj.has(key)) obj.getLong(key) else v
    }

    fun m(inp: Boolean, key: String, v: Int): Int {
        if (inp) obj.put(key, v)
        return if (!inp && obj.has(key)) obj.getInt(key) else v
    }

    fun m(inp: Boolean, key: String, v: Boolean): Boolean {
        if (inp) obj.put(key, v)
        return if (!inp && obj.has(key)) obj.getBoolean(key) else v
    }

    /**
     * Reading a key that holds a number throws ClassCastException.
     */
    fun m(inp: Boolean, key: String, v: String): String {
        if (inp) obj.put(key, v)
        return if (!inp && obj.has(key)) obj.get(key) as String else v
    }

    @JvmName("mBooleans")
    fun m(inp: Boolean, key: String, v: Array<Boolean>): Array<Boolean> {
        if (inp) obj.put(key, JSONArray().apply { for (b in v) put(b) })
        // When writing, or when the key is absent, the array passed in is returned itself.
        if (inp || !obj.has(key)) return v
        val a = obj.getJSONArray(key)
        return Array(a.length()) { a.getBoolean(it) }
    }

    @JvmName("mStrings")
    fun m(inp: Boolean, key: String, v: Array<String>): Array<String> {
        if (inp) obj.put(key, JSONArray().apply { for (s in v) put(s) })
        if (inp || !obj.has(key)) return v
        val a = obj.getJSONArray(key)
        return Array(a.length()) { a.getString(it) }
    }

    @JvmName("mParsables")
    fun <K : JsonParsable> m(inp: Boolean, key: String, v: Array<K>): Array<K> {
        // Each element is written as a nested object through its own json(true, ...).
        if (inp) obj.put(key, JSONArray().apply { for (p in v) put(p.json(true, Json()).obj) })
        if (inp || !obj.has(key)) return v
        val a = obj.getJSONArray(key)
        // The element class comes from the runtime type of v, so a read needs a typed array of the
        // concrete class, even an empty one.
        val type = v.javaClass.componentType
        @Suppress("UNCHECKED_CAST")
        val result = java.lang.reflect.Array.newInstance(type, a.length()) as Array<K>
        // The class needs a public constructor taking a Json; without one, NoSuchMethodException
        // is thrown.
        val constructor = type.getConstructor(Json::class.java)
        @Suppress("UNCHECKED_CAST")
        for (i in result.indices) result[i] = constructor.newInstance(Json(a.getJSONObject(i))) as K
        return result
    }

    override fun toString() = obj.toString()

    companion object {

        internal fun toJsonValue(value: Any?): Any? = when (value) {
            null -> JSONObject.NULL
            is Json -> value.obj
            is JsonArray -> value.array
            else -> value
        }

    }

}
