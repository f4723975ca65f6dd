/*
 * Thin wrappers that create a new Gson for each call: serialize turns any object into JSON text,
 * and the parsers return untyped maps and arrays.
 */
package com.pelritro.wrapper

import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap

object jsonHelper {
    fun serialize(obj: Any):String {
        val gson = Gson()
        return gson.toJson(obj)
    }

    // careful: leading zeros are lost in Numbers
    fun parseMap(s: String): Map<*, *> {
        val gson = Gson()
        return gson.fromJson(s, LinkedTreeMap::class.java)
    }

    fun parseArray(s: String) : Array<Any> {
        return Gson().fromJson(s, Array<Any>::class.java)
    }
}
