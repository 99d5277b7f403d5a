/*
 * Persists the logged-in user as JSON in the "user" SharedPreferences file and handles login,
 * logout, config change and feedback over QHTTP. login attaches the chosen ServiceConfig, saves
 * the reply, stamps loginTime and registers push. checkLoginTime logs out silently once that stamp
 * is missing or older than a day. user() re-parses the stored JSON on every call, so edits to a
 * returned object persist only through save or updateServiceConfig.
 */
package com.lorlavan.elearning.model

import android.content.Context

import com.selsatia.quickkit.application.QApplication
import com.selsatia.quickkit.model.QUser
import com.selsatia.quickkit.net.http.QHTTP
import com.selsatia.quickkit.utils.json2Object
import com.selsatia.quickkit.utils.toJsonString
import com.tencent.android.tpush.XGPushManager

import java.io.Serializable

class User: QUser(), Serializable{

    var user_id = ""
    var user_name = ""
    var user_realname = ""
    var user_avatar: String? = ""
    var user_role_id = ""
    var dept_id = ""
    var dept_name: String? = ""
    var class_id = ""
    var class_name = ""
    var gensee_id = ""

    var serverConfig: ServiceConfig? = null

    companion object {

        fun checkLoginTime() {

            val preference = QApplication.context?.getSharedPreferences("user", Context.MODE_PRIVATE)
            val time = preference?.getLong("loginTime", 0)
            // 24*60*60*1000 = 86,400,000 ms. A missing stamp reads as 0 and also forces
            // logout(false), which skips postLogout.
            if (time == null || time == 0L || System.currentTimeMillis() - time > 24 * 60 * 60 * 1000) {
                user()?.logout(false)
            }
        }

        fun user(): User? {

            val preference = QApplication.context?.getSharedPreferences("user", Context.MODE_PRIVATE)
            // The default is an empty string, not null, so the parse runs even when nothing is
            // stored. Only a missing context yields null here.
            val user = preference?.getString("user", "")
            user?.let {
                return it.json2Object(User::class.java)
            }

            return null
        }

        fun serverName(): String? {

            val preference = QApplication.context?.getSharedPreferences("user", Context.MODE_PRIVATE)
            return preference?.getString("serverName", "")
        }

        fun login(username: String, password: String,
                         serverConfig: ServiceConfig?,
                         success: (User) -> Unit, failure: (code: String, msg: String) -> Unit) {

            val params = HashMap<String, String>()
            params["username"] = username
            params["passwd"] = password

            // serverConfig is set before save so it is written into the stored JSON. save(false)
            // stamps loginTime and skips postUpdate.
            QHTTP.post(User::class.java, url = "login.php", params = params, success = { it ->
                it?.serverConfig = serverConfig
                it?.let {
                    it.save(false)
                    success(it)
                    postLogin()
                }
            }, failure = failure)
        }
    }


    fun logout(isNeedNotice: Boolean = true) {

        val preference = QApplication.context?.getSharedPreferences("user", Context.MODE_PRIVATE)
        val editor = preference?.edit()
        // Only user and loginTime are cleared; serverName stays in preferences.
        editor?.remove("user")
        editor?.remove("loginTime")
        editor?.commit()

        if (isNeedNotice) {
            postLogout()
        }

        // Push is unregistered whether or not a notice is posted.
        XGPushManager.unregisterPush(QApplication.context)
    }

    fun updateServiceConfig(config: ServiceConfig) {

        serverConfig = config
        val serverName = serverConfig?.name
        val preference = QApplication.context?.getSharedPreferences("user", Context.MODE_PRIVATE)
        val editor = preference?.edit()
        // Unlike save, this neither refreshes loginTime, registers push nor posts an update.
        editor?.putString("user", this.toJsonString())
        editor?.putString("serverName", serverName)
        editor?.commit()
    }

    fun save(isUpdate: Boolean = true) {

        val preference = QApplication.context?.getSharedPreferences("user", Context.MODE_PRIVATE)
        val serverName = serverConfig?.name
        val editor = preference?.edit()
        editor?.putString("user", this.toJsonString())
        editor?.putString("serverName", serverName)
        // isUpdate false marks a fresh login, resetting the time checkLoginTime measures from.
        if (!isUpdate) {

            editor?.putLong("loginTime", System.currentTimeMillis())
        }
        editor?.commit()

        // 注册信鸽推送
        XGPushManager.registerPush(QApplication.context, this.user_id)

        // Login calls pass false, so only later profile saves broadcast an update.
        if (isUpdate) {
            QUser.postUpdate()
        }
    }

    fun feedback(content: String, success: () -> Unit, failure: (code: String, msg: String) -> Unit) {

        val params = HashMap<String, String>()
        params["content"] = content
        params["user_realname"] = user_realname
        params["user_id"] = user_id

        QHTTP.post(url = "setFeedback.php", params = params, success = success, failure = failure)
    }
}
