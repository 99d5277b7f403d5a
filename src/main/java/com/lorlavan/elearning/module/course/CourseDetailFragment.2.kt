package com.lorlavan.elearning.module.course

import java.text.SimpleDateFormat
import java.util.Date

private fun String.time(): String {
    val format = SimpleDateFormat("yyyy-MM-dd HH:mm")
    // Seconds to milliseconds: "90" gives 90000; non-numeric text throws.
    val l = toLong() * 1000
    return format.format(Date(l))
}
