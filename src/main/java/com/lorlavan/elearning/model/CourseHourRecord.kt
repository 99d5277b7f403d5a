/*
 * Serializable record of one course hour's schedule, teacher and study fields.
 */
package com.lorlavan.elearning.model

import java.io.Serializable

class CourseHourRecord : Serializable {
    var alltime = 0
    var study_flag = 0

    var name = ""
    var duration = ""
    var teacher_id = ""
    var start_time = ""
    var end_time = ""
    var date = ""

    var fmt_time = ""
    var online_time = ""
    var point = ""
    var defeng = ""

    /**
     * Reads end_time as epoch seconds, so an hour whose end equals the current second already
     * counts as finished.
     */
    fun isFinished() : Boolean {
        return end_time.toInt() <= System.currentTimeMillis() / 1000
    }
}
