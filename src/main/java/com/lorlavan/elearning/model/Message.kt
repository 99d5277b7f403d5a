/*
 * Models push messages from the server and maps a message onto a CourseHour. The three companion
 * functions post to the same getPushMessage.php endpoint and differ only in the type code they
 * send: 3 for courses, 2 for school and 1 for news. Only the course request also sends the user's
 * id. Results reach the caller as a List<Message> through success, or as two strings through
 * failure. The courseHour extension copies the shared fields and replaces nulls with empty
 * strings.
 */
package com.lorlavan.elearning.model

import com.selsatia.quickkit.net.http.QHTTP
import java.io.Serializable
import java.util.HashMap

class Message : Serializable {
    var id: String = ""
    var title: String = ""
    var content: String = ""

    var start_time: String? = null
    var end_time: String? = null
    var publish_time: String? = null
    var name: String? = null

    var duration: String? = null
    var sdk_id: String? = null
    var gensee_course_id: String? = null
    var ass_passwd: String? = null
    var tea_passwd: String? = null
    var stu_passwd: String? = null
    var teacher_id: String? = null
    var teachername: String? = null
    var course_id: String? = null
    var course_name: String? = null
    var dept_name: String? = null
    var title_page: String? = null

    /**
     * Builds the course reminder text from course_name and name, and a null value is interpolated
     * as the text null.
     */
    fun courseTitle() : String {
        return "您报名的《${course_name}》$name 将于20分钟后开始直播，可提前30分钟进入课堂，点击开始学习吧"
    }

    companion object {
        fun courses(success: (List<Message>) -> Unit, failure: (String, String) -> Unit) {
            val user = User.user()
            val hashMap = HashMap<String, Any>()
            hashMap["type"] = 3
            // When User.user() returns null, the request is sent without user_id.
            user?.let {
                hashMap["user_id"] = it.user_id
            }
            QHTTP.posts(Message::class.java, "", "getPushMessage.php", hashMap, false, success, failure)
        }

        fun school(success: (List<Message>) -> Unit, failure: (String, String) -> Unit) {
            val hashMap = HashMap<String, Any>()
            hashMap["type"] = 2
            QHTTP.posts(Message::class.java, "", "getPushMessage.php", hashMap, false, success, failure)
        }

        fun news(success: (List<Message>) -> Unit, failure: (String, String) -> Unit) {
            val hashMap = HashMap<String, Any>()
            hashMap["type"] = 1
            QHTTP.posts(Message::class.java, "", "getPushMessage.php", hashMap, false, success, failure)
        }
    }
}

/**
 * Declared nullable but always returns a CourseHour, with id copied unchanged and publish_time,
 * title and content not carried over.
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
