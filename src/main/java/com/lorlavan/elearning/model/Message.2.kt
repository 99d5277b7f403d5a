package com.lorlavan.elearning.model

/**
 * Always returns a CourseHour, never null; every null text field becomes an empty string and id is
 * copied as is.
 */
fun Message.courseHour(): CourseHour? {
    val courseHour = CourseHour()
    courseHour.id = this.id
    courseHour.name = this.name ?: ""
    courseHour.title_page = this.title_page ?: ""
    courseHour.duration = this.duration ?: ""
    courseHour.start_time = this.start_time ?: ""
    courseHour.end_time = this.end_time ?: ""
    courseHour.course_id = this.course_id ?: ""
    courseHour.course_name = this.course_name ?: ""
    courseHour.teacher_id = this.teacher_id ?: ""
    courseHour.teachername = this.teachername ?: ""
    courseHour.dept_name = this.dept_name ?: ""
    courseHour.gensee_course_id = this.gensee_course_id ?: ""
    courseHour.tea_passwd = this.tea_passwd ?: ""
    courseHour.ass_passwd = this.ass_passwd ?: ""
    courseHour.stu_passwd = this.stu_passwd ?: ""
    courseHour.sdk_id = this.sdk_id ?: ""
    return courseHour
}
