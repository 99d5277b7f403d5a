package com.selsatia.quickkit.utils

import android.util.Log

private val LOG_MAXLENGTH = 2000
/**
 * 分段打印过长的日志，每段最多LOG_MAXLENGTH个字符
 * @param TAG is use for find the level Log
 * @param msg is need print log string
 */
fun Log(TAG: String, msg: String) {
    var i = 0
    val strLength = msg.length
    var start = 0
    var end = LOG_MAXLENGTH
    run {
        i = 0
        // At most 100 chunks print, so text past 200,000 characters is not logged.
        while (i <= 99) {
            //剩下的文本还是大于规定长度
            if (strLength > end) {
                // For 4500 characters, TAG0 gets 0–2000, TAG1 gets 2000–4000, then TAG alone gets
                // 4000–4500.
                Log.e(TAG+i, msg.substring(start, end))
                start = end
                end = end + LOG_MAXLENGTH
            } else{
                Log.e(TAG, msg.substring(start, strLength))
                break
            }
            i++
        }
    }
}
