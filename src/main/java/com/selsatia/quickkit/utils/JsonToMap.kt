/*
 * Turns JSON text into nested Kotlin collections. parseJson gives the root object, and toMap and
 * toList call each other. Objects become maps and arrays become lists at every depth. Primitives
 * and JSON nulls are stored as their Gson elements.
 */
package com.selsatia.quickkit.utils

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object JsonToMap {

    fun parseJson(json: String): JsonObject {
        // Throws on text that is not JSON, and asJsonObject throws when the root is an array or a
        // primitive.
        return JsonParser().parse(json).asJsonObject
    }

    /*** 将jsonObject转成map  */
    fun toMap(json: JsonObject): Map<String, Any> {
        val map = HashMap<String, Any>()
        for ((key, value) in json.entrySet()) {
            if (value is JsonArray)
                map[key] = toList(value)
            else if (value is JsonObject)
                map[key] = toMap(value)
            else
                map[key] = value
        }
        return map
    }

    /*** 将jsonArray转成list  */
    fun toList(json: JsonArray): List<Any> {
        val list = ArrayList<Any>()
        // Walking by index keeps each element at the same position in the resulting list.
        for (i in 0 until json.size()) {
            var value = json.get(i)
            if (value is JsonArray)
                list.add(toList(value))
            else if (value is JsonObject)
                list.add(toMap(value))
            else list.add(value)
        }
        return list
    }

}

/*** 将jsonObject转成map  */
fun String.toMap(): Map<String, Any> {
    // Carries the same throwing behaviour as parseJson.
    return JsonToMap.toMap(JsonToMap.parseJson(this))
}
