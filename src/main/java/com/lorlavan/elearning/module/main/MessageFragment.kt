package com.lorlavan.elearning.module.main

import java.text.SimpleDateFormat
import java.util.Date

/**
 * The receiver is epoch seconds, scaled to milliseconds. Non-numeric text throws.
 */
fun String.dayTime(): String {
    val sdf = SimpleDateFormat("MM月dd日 HH:mm")
    return sdf.format(Date(this.toLong() * 1000))
}

fun String.time(): String {
    val sdf = SimpleDateFormat("HH:mm")
    return sdf.format(Date(this.toLong() * 1000))
}
