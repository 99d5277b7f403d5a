/*
 * Holds one course as the server returns it and wraps the requests for course lists and per-course
 * data. The companion calls read the logged-in user from User.user() and fail with code "-1" when
 * there is none. The instance calls send this course's id as cid. Every result reaches the caller
 * only through the success or failure callback given to QHTTP.posts.
 */
package com.lorlavan.elearning.model

import com.selsatia.quickkit.net.http.QHTTP
import java.io.Serializable

class Course : Serializable {

	var id:String = ""//课程id
	var name :String = ""// 课程名称
	var duration:String = ""//,//时长
	var title_page:String = ""//课程图标链接 ,
	var start_time:String = ""//,//开始时间 ,
	var end_time:String = ""//,//结束时间 ,
	var fmt_information:String = ""//课程简介 ,
	var fmts_date:String = ""//,//格式化后的开始时间 ,
	var fmte_date:String = ""//,//格式化后的结束时间

	/**
	 * Divides current millis by 1000 to compare with end_time in seconds, so a course ending this
	 * second counts as finished. toInt throws if end_time is empty or not numeric.
	 */
	fun isFinished(): Boolean {
		val nowTime = System.currentTimeMillis()/1000
		return end_time.toInt() <= nowTime
	}

	companion object API {

		fun all(success: (List<Course>) -> Unit, failure: (code: String, message: String) -> Unit) {
			val user = User.user()
			if(null == user) {
				failure("-1", "user is not login")
				return
			}
			val params= hashMapOf<String, String>()
			params.put("user_id", user.user_id)
			QHTTP.posts(Course::class.java, "", "getAllCourse.php", params, false, success, failure)
		}

		/**
		 * Unlike all, this calls getCourse.php and parses the items as CourseHour.
		 */
		fun lately(success: (List<CourseHour>) -> Unit, failure: (code: String, message: String) -> Unit) {
			val user = User.user()
			if(null == user) {
				failure("-1", "user is not login")
				return
			}
			val params= hashMapOf<String, String>()
			params.put("user_id", user.user_id)
			QHTTP.posts(CourseHour::class.java, "", "getCourse.php", params, false, success, failure)
		}

	}


	/**
	 * Sends only cid and does no login check.
	 */
	fun courseHours(success: (List<CourseHour>) -> Unit, failure: (code: String, message: String) -> Unit) {
		if(id == "") {}
		val params= hashMapOf<String, String>()
		params.put("cid", id)
		QHTTP.posts(CourseHour::class.java, "", "getAllCourseHour.php", params, false, success, failure)
	}

	/**
	 * Sends both cid and user_id. Without a logged-in user no request is made.
	 */
	fun courseHourRecords(success: (List<CourseHourRecord>) -> Unit, failure: (code: String, message: String) -> Unit) {
		val user = User.user()
		if(null == user) {
			failure("-1", "user is not login")
		} else {
			if(id == "") {}
			val params= hashMapOf<String, String>()
			params.put("cid", id)
			params.put("user_id", user.user_id)
			QHTTP.posts(CourseHourRecord::class.java, "", "getCourseHourRecord.php", params, false, success, failure)
		}
	}

}
