package com.selsatia.quickkit.utils

/*** 将jsonObject转成map  */
fun String.toMap(): Map<String, Any> {
    // Throws unless the string parses to a JSON object.
    return JsonToMap.toMap(JsonToMap.parseJson(this))
}
