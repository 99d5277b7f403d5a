/*
 * Extension helpers for strings and objects. dateTZ2Normal reformats a UTC timestamp for display.
 * isJson guards json2Object and json2List before Gson binds elements to the given class.
 * toJsonString serializes any value with Gson.
 */
package com.selsatia.quickkit.utils

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

/**
 * 转成默认格式时间
 */
fun String.dateTZ2Normal(): String {
    try {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        // The input is read as GMT to match its trailing Z. The output formatter uses the default
        // time zone, so the shown time can differ from the UTC text.
        sdf.timeZone = TimeZone.getTimeZone("GMT")
        val date: Date = sdf.parse(this)
        val toSdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        return toSdf.format(date)
    } catch (e: Exception) {
        e.printStackTrace()
    }
    // Any parse failure returns an empty string instead of throwing.
    return ""
}
/**
 * json转对象
 */
fun <T> String.json2Object(cls: Class<T>): T? {
    if (!this.isJson()) {
        return null
    }
    val obj: T
    val jsonElement = JsonParser().parse(this)
    val mJsonObject: JsonObject
    // Only an object root is bound to cls; array and primitive roots fall through to null.
    if (jsonElement.isJsonObject) { // 验证是否是json对象

        mJsonObject = JsonParser().parse(this).asJsonObject
        val gson = Gson()
        obj = gson.fromJson(mJsonObject, cls);

        return obj
    } else if (jsonElement.isJsonArray) {
    }
    return null
}/**
 * json转对象,前提数组
 */
fun <T> String.json2List(cls: Class<T>): ArrayList<T> {
    if (!this.isJson()) {
        return ArrayList<T>()
    }
    val parser = JsonParser()
    // isJson also passes objects and primitives, which give an empty list.
    val array = parser.parse(this).takeIf { it.isJsonArray }?.asJsonArray ?: return ArrayList<T>()
    var list = ArrayList<T>();
    val gson = Gson()
    for (mJsonObject: JsonElement in array) {
        val model = gson.fromJson(mJsonObject, cls)
        // Elements that Gson turns into null, such as JSON null, are left out of the list.
        if (null != model) {
            list.add(model)
        }
    }
    return list
}

/**
 * 检测字符串是否json
 */
fun String.isJson(): Boolean {
    try {
        val jsonElement = JsonParser().parse(this)
        // Primitives count as JSON too, so a bare number is accepted.
        return jsonElement.isJsonArray || jsonElement.isJsonObject || jsonElement.isJsonPrimitive
    } catch (e: JsonParseException) {
        return false
    }
}
fun Any.toJsonString() : String{
    // Creates a new Gson with default settings on each call.
    return Gson().toJson(this)
}
