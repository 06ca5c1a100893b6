package com.evsaria.dev.java.libs.json

/**
 * An object that writes itself to Json (inp = true) or reads itself from it (inp = false).
 * Classes read from a Json array need a constructor taking a Json.
 */
interface JsonParsable {

    /**
     * Json.m stores the returned Json for array elements, so a write must return the filled Json.
     */
    fun json(inp: Boolean, json: Json): Json

}
