/*
 * Stand-in for the jsondsl library (not served): json { "key" to value } builds an org.json JSONObject;
 * a nested json { } is an object, a null value is written as JSON null.
 */
package com.hitanshudhawan.jsondsl

import org.json.JSONObject

class JsonObjectBuilder {
    val json = JSONObject()

    @JvmName("put")
    infix fun String.to(value: Any?) {
        json.put(this, value ?: JSONObject.NULL)
    }

    fun to(key: String, value: Any?) {
        json.put(key, value ?: JSONObject.NULL)
    }
}

fun json(build: JsonObjectBuilder.() -> Unit): JSONObject = JsonObjectBuilder().apply(build).json
