/*
 * init must run before any other call; otherwise reading the lateinit preferences throws
 * UninitializedPropertyAccessException. put writes through an editor committed with apply, so the
 * getters see the value at once while the disk write happens later. Json values are stored as text
 * and come back through getJson, getJsonArray or getJsonParsable, which parse that text again.
 */
package com.evsaria.dev.android.tools

import android.content.Context
import android.content.SharedPreferences
import com.evsaria.dev.android.app.SupAndroid
import com.evsaria.dev.java.libs.json.Json
import com.evsaria.dev.java.libs.json.JsonArray
import com.evsaria.dev.java.libs.json.JsonParsable
import java.io.File
import kotlin.reflect.KClass

/**
 * Typed values in the SharedPreferences named by init. Json, JsonArray and JsonParsable values
 * are kept as their JSON text; null removes the key.
 */
object ToolsStorage {

    private lateinit var preferences: SharedPreferences

    fun init(name: String) {
        preferences = SupAndroid.appContext!!.getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    fun <K> put(key: String, value: K?) {
        val editor = preferences.edit()
        // Each value matches one branch. For example, 5 is stored with putInt and must be read
        // with getInt, since getLong on that key throws ClassCastException. A Double or a List
        // reaches else and throws before anything is written.
        when (value) {
            null -> editor.remove(key)
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            is String -> editor.putString(key, value)
            is Json, is JsonArray -> editor.putString(key, value.toString())
            is JsonParsable -> editor.putString(key, value.json(true, Json()).toString())
            else -> throw IllegalArgumentException("Can't store ${value!!::class}")
        }
        editor.apply()
    }

    fun contains(key: String) = preferences.contains(key)

    fun clear(key: String) = preferences.edit().remove(key).apply()

    fun getBoolean(key: String, def: Boolean) = preferences.getBoolean(key, def)

    fun getInt(key: String, def: Int) = preferences.getInt(key, def)

    fun getLong(key: String, def: Long) = preferences.getLong(key, def)

    fun getFloat(key: String, def: Float) = preferences.getFloat(key, def)

    @JvmName("getStringNotNull")
    fun getString(key: String, def: String): String = preferences.getString(key, def) ?: def

    fun getString(key: String, def: String?): String? = preferences.getString(key, def)

    /**
     * A key stored as another type throws ClassCastException here.
     */
    fun getJson(key: String): Json? = preferences.getString(key, null)?.let { Json(it) }

    fun getJsonArray(key: String): JsonArray? = preferences.getString(key, null)?.let { JsonArray(it) }

    /**
     * Reads the value through the class's constructor that takes a Json.
     */
    fun <K : JsonParsable> getJsonParsable(key: String, c: KClass<K>): K? {
        // K needs a public constructor taking one Json, or getConstructor throws
        // NoSuchMethodException.
        val json = getJson(key) ?: return null
        return c.java.getConstructor(Json::class.java).newInstance(json)
    }

    fun saveFile(patch: String, bytes: ByteArray, onComplete: (File) -> Unit, onError: () -> Unit) {
        val file = File(patch)
        // Any exception while creating folders or writing goes to onError. onComplete runs only
        // after the whole write, on the calling thread.
        try {
            file.parentFile?.mkdirs()
            file.writeBytes(bytes)
        } catch (e: Exception) {
            onError()
            return
        }
        onComplete(file)
    }

}
