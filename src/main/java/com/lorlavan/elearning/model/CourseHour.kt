/*
 * Models one scheduled live lesson whose start and end times are Unix seconds kept as text, and
 * turns it into a way to join the lesson. The time checks compare those fields with the current
 * clock. vods fetches a courseware list through QHTTP. glive builds a room page URL, downloads its
 * HTML on a background thread via getHtml and readInputStream, and pulls out an app launch link.
 * The enter extension runs the time checks, then either opens the lesson's own app URL or calls
 * glive with the user's gensee_domain and opens the link it returns.
 */
package com.lorlavan.elearning.model

import android.content.Context
import android.util.Log
import com.selsatia.quickkit.application.QApplication
import com.selsatia.quickkit.net.http.QHTTP
import com.selsatia.quickkit.utils.json2List
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.Serializable
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import android.app.Activity
import android.content.Intent
import android.net.Uri
import org.jetbrains.anko.alert
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.toast

class CourseHour : Serializable{
    var id = ""
    var name = ""
    var title_page = ""
    var duration = ""
    /**
     * start_time and end_time are parsed with Integer.parseInt, so a blank or non-numeric value
     * makes isFinished, isWait and isCountDown throw NumberFormatException.
     */
    var start_time = ""
    var end_time = ""
    var course_id = ""
    var course_name = ""
    var teacher_id = ""
    var teachername = ""
    var dept_name = ""
    var gensee_course_id = ""
    var tea_passwd = ""
    var ass_passwd = ""
    var stu_passwd = ""
    var sdk_id = ""
    var look_back: String? = ""
    var vod_url: String? = ""
    var extend_vod_url: String? = ""
    var extend_vod_type: Int? = 0
    var baijiayun_app_url: String? = ""

    fun isFinished(): Boolean {
        // The lesson counts as finished from the end second on: with end 1000 and now 1000 this
        // returns true.
        return Integer.parseInt(end_time) <= System.currentTimeMillis() / 1000
    }
    fun isWait(): Boolean {
        // Wait means more than 40 minutes (2400 s) before start: with start 10000, the limit is
        // 7600, so now 7500 gives true.
        return Integer.parseInt(start_time) - 40 * 60 > System.currentTimeMillis() / 1000
    }
    fun isCountDown(): Boolean {
        // The countdown window is strictly between 40 and 30 minutes before start: with start
        // 10000 it spans 7600 to 8200 exclusive, so now 8000 gives true while now 8500 makes both
        // checks false.
        return Integer.parseInt(start_time) - 30 * 60 > System.currentTimeMillis() / 1000 && Integer.parseInt(start_time) - 40 * 60 < System.currentTimeMillis() / 1000
    }
    fun isOver(): Boolean {
        // This compares decimal text, not numbers, so it matches numeric order only when both
        // strings have the same number of digits.
        return "${System.currentTimeMillis() / 1000}".compareTo(end_time) > 0
    }

    fun vods(url: String, success: (List<Vod>) -> Unit, failure: (String, String) -> Unit) {
        val serverConfig = User.user()?.serverConfig
        if(serverConfig == null){
            failure("-1", "serverConfig is null")
            return
        }

        val params = HashMap<String, Any>()
        // The room is identified by sdk_id, and the login comes from the current user's server
        // config.
        params["roomId"] = sdk_id
        params["loginName"] = serverConfig.gensee_account
        params["password"] = serverConfig.gensee_passwd

        QHTTP.get("http://$url/integration/site", "training/courseware/list", params, null, {}, failure, { json ->
            try {
                val coursewares = JSONObject(json).getJSONArray("coursewares").toString()
                val vods = coursewares.json2List(Vod::class.java)
                success(vods)
            } catch (e: Exception) {
                failure("-1", e.localizedMessage)
            }
        })
    }

    fun glive(url: String, success: (String) -> Unit, failure: (String, String) -> Unit) {
        val user = User.user()
        if(user == null){
            failure("-1", "serverConfig is null")
            return
        }

        val params = HashMap<String, Any?>()
        // URLEncoder produces form encoding, so "+" is replaced to send spaces as "%20", e.g. "A
        // B" becomes "A%20B".
        params["nickname"] = URLEncoder.encode(user.user_realname, "utf-8").replace("+", "%20")
        params["token"] = stu_passwd
        params["sec"] = "plain"
        params["uid"] = user.gensee_id

        var url2 = ""
        // The query is joined by hand in HashMap key order, with "&" between pairs and none after
        // the last; only nickname is encoded.
        val keys = params.keys.toList()
        keys.forEachIndexed { index, key ->
            url2 += "$key=${params[key]}${if (index < keys.size - 1) "&" else ""}"
        }
        url2 = "http://$url/training/site/s/$gensee_course_id?$url2"
        Log.e("-->", "http://$url/training/site/s/$gensee_course_id")
        val context = QApplication.context
        context.doAsync {
            // A failed fetch is reported, as doAsync would drop the exception.
            val html = try { getHtml(url2) } catch (e: Exception) {
                context?.runOnUiThread { failure("-1", e.localizedMessage ?: "") }
                return@doAsync
            }

            // The launch link is taken from the page; a "genseet://" link wins over a "gensee://" one
            var gensee = ""
            if (html.contains("gensee://")) {
                val parts = html.split("gensee://")
                gensee = parts.last().split("\"").first()
                gensee = gensee.trim()
            }

            if (html.contains("genseet://")) {
                val parts = html.split("genseet://")
                gensee = parts.last().split("\"").first()
                gensee = gensee.trim()
            }

            context?.runOnUiThread {
                if (gensee != "") {
                    success("genseet://$gensee")
                    Log.e("-->", "genseet://$gensee")
                } else {
                    failure("-1", "gensee解析失败！")
                }
            }
        }
    }

    @Throws(Exception::class)
    internal fun getHtml(path: String): String {
        val url = URL(path)
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        // Each timeout is five seconds; an expired one throws, and glive reports it through
        // failure.
        conn.connectTimeout = 5 * 1000
        conn.readTimeout = 5 * 1000
        try {
            val inStream = conn.inputStream
            val data = readInputStream(inStream)
            // The bytes are decoded with the platform default charset.
            return String(data)
        } finally {
            // Closes the stream too when the read fails or the status is an error.
            conn.disconnect()
        }
    }

    @Throws(Exception::class)
    private fun readInputStream(inStream: InputStream): ByteArray {
        val outStream = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        // The stream is read in 1024-byte chunks until read returns -1 at end of stream.
        var len = inStream.read(buffer)
        while (len != -1) {
            outStream.write(buffer, 0, len)
            len = inStream.read(buffer)
        }
        inStream.close()
        return outStream.toByteArray()
    }
}


/**
 * Checks run in order: an ended lesson is rejected before a not-yet-started one, so only a live
 * lesson reaches either launch path.
 */
fun CourseHour.enter(activity: Activity?) {
    if (isOver()) {
        activity?.toast("直播已结束！")
        return
    }

    // A lesson more than 30 minutes from its start is turned away here, whether in the countdown
    // window or earlier.
    if (isWait() || isCountDown()) {
        activity?.toast("直播暂未开始！")
        return
    }

    // A null or empty app URL falls through to the gensee path instead of being launched.
    if (baijiayun_app_url != null && baijiayun_app_url != "") {
        // startActivity throws when no installed app handles the URL, and the catch then offers
        // the client's download page.
        try {
            // When the URL is non-empty, the lesson is opened through it, and the gensee request
            // is never made.
            activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(baijiayun_app_url)))
        } catch (e: Exception) {
            activity?.alert {
                title = "提醒"
                message = "云端课堂未安装，是否需要安装云端课堂客户端"

                negativeButton("取消") {}
                positiveButton("安装") {
                    val intent = Intent()
                    intent.action = Intent.ACTION_VIEW
                    intent.data = Uri.parse("http://www.baijiacloud.com/mDownload/")
                    // Inside the dialog, activity is non-null, since alert is reached only through
                    // activity?.
                    activity.startActivity(intent)
                }
            }?.show()
        }
    } else {
        val user = User.user()
        // With no user, server config or gensee_domain, nothing happens and no message is shown.
        user?.serverConfig?.gensee_domain?.let {
            val progress = activity?.indeterminateProgressDialog(message = "正在获取数据...")
            progress?.show()
            // The progress dialog is dismissed in both callbacks, on success before the returned url
            // is opened.
            glive(it, { url ->
                progress?.dismiss()

                try {
                    activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: Exception) {
                    activity?.alert {
                        title = "提醒"
                        message = "G直播未安装，是否需要安装G直播客户端"

                        negativeButton("取消") {}
                        positiveButton("安装") {
                            val intent = Intent()
                            intent.action = Intent.ACTION_VIEW
                            intent.data = Uri.parse("http://www.gensee.com/APP.html#G_TV_Down")
                            activity.startActivity(intent)
                        }
                    }?.show()
                }
            }, { _, message ->
                progress?.dismiss()
                // The toast shows the message glive passed to failure, such as an exception's
                // message or a parse failure.
                activity?.toast(message)
            })
        }
    }
}
