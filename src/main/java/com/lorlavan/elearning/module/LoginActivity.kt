/*
 * Runs a login screen where the user enters a username and password and picks a school from a
 * server list downloaded when the view loads. The download stores the list in `servers` and
 * restores a school saved earlier by name. Choosing a school, by restore or by selector, sets
 * `serverConfig` and points QHTTP at that school's web_domain. Login checks the three inputs in
 * order, then calls User.login with the chosen config. A progress dialog shows until login
 * succeeds, which finishes the activity, or fails. Back exits the whole application.
 */
package com.lorlavan.elearning.module

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import com.lorlavan.elearning.R
import com.lorlavan.elearning.model.ServiceConfig
import com.lorlavan.elearning.model.User
import com.lorlavan.elearning.module.common.EActivity
import com.selsatia.quickkit.application.QApplication
import com.selsatia.quickkit.net.http.QHTTP
import com.selsatia.quickkit.uikit.present
import kotlinx.android.synthetic.main.activity_login.*
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.selector
import org.jetbrains.anko.textColor
import org.jetbrains.anko.toast

class LoginActivity : EActivity() {

    companion object {

        /**
         * Returns Unit without presenting when activity is null, so callers can pass an activity
         * that may be absent.
         */
        fun show(activity: Activity?) = if (activity != null) activity.present(LoginActivity::class.java) else Unit
    }

    /**
     * Stays empty until the config download succeeds; the school selector checks for this.
     */
    private var servers: List<ServiceConfig> = emptyList<ServiceConfig>()
    /**
     * Stays null until a school is restored or chosen, and login refuses to run while it is null.
     */
    private var serverConfig: ServiceConfig? = null

    override fun viewWillLoad(obj: HashMap<String, Any>?) {
        super.viewWillLoad(obj)

        // Consumes Enter on the password field so the form can be submitted from the keyboard.
        passwordEditText.setOnKeyListener { _, keyCode, _ ->
            when (keyCode) {
                KeyEvent.KEYCODE_ENTER -> {
                    didClickLoginButton();
                    true
                }
                else -> false
            }
        }

        closeButton.visibility = View.GONE
        closeButton.setOnClickListener { }
        loginButton.setOnClickListener { didClickLoginButton() }
        schoolSelectButton.setOnClickListener { didClickSelectSchoolButton() }
    }

    override fun viewDidLoad(obj: HashMap<String, Any>?) {
        super.viewDidLoad(obj)

        downServiceConfigs()
    }

    private
    fun downServiceConfigs() {
        ServiceConfig.API.configs({ servers ->
            this.servers = servers
            // Restore the previously chosen school, if one was saved and is still served
            User.serverName()?.let { name ->
                if (name != "") {
                    // A saved name that is missing from the downloaded list is ignored, and the
                    // button stays unselected.
                    servers.firstOrNull { it.name == name }?.let { updateServerConfig(it) }
                }
            }
        }, { _, msg ->
            toast(msg)
        })
    }


    private fun didClickLoginButton() {
        // Trimming makes whitespace-only input count as empty, so it fails the check below.
        val username = usernameEditText.text.trim().toString()
        val password = passwordEditText.text.trim().toString()
        if (username == "") {
            toast("请输入用户名！");
            return
        }

        if (password == "") {
            toast("请输入密码！");
            return
        }

        // The Elvis-with-run returns early when no school is set, which is what keeps the `!!`
        // below from throwing.
        serverConfig?: kotlin.run {
            toast("请选择学校！");
            return
        }

        val progressDialog = indeterminateProgressDialog("正在登录中...")
        progressDialog.show()
        // Success dismisses the dialog and closes the screen. Failure only dismisses it and shows
        // the message, leaving the form open for another try.
        User.login(username,password, serverConfig!!, {
            toast("登录成功！")
            progressDialog.dismiss()
            finish()

        }, { _, msg ->
            progressDialog.dismiss()
            toast(msg)
        })
    }

    private fun updateServerConfig(server: ServiceConfig) {
        schoolSelectButton.text = server.name
        schoolSelectButton.textColor = resources.getColor(android.R.color.black)
        serverConfig = server
        // Rebuilds QHTTP's base on the school's web_domain plus /openapi/gensee/, so the base
        // follows the latest school chosen.
        QHTTP.setup(QApplication.context, server.web_domain + "/openapi/gensee/", emptyMap(), "0")
    }


    private fun didClickSelectSchoolButton() {
        // An empty list means the download failed or has not finished, so this retries instead of
        // opening an empty selector.
        if (servers.isEmpty()) {
            toast("好像网络不太好，没有获取到可选项！正在尝试再次下载...")
            downServiceConfigs()
            return
        }

        // The labels are mapped from `servers` in order, so the picked index points at the
        // matching config.
        selector(getString(R.string.school_selected_button_hint), servers.map { it.name }) {
            _, index ->
            updateServerConfig(servers[index])
            serverConfig = servers[index]
        }
    }



    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                QApplication.exit()
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }

    }

    override fun layoutId(): Int {
        return R.layout.activity_login
    }

}
