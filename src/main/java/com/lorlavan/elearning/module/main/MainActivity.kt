/*
 * Hosts the app's four-tab home screen and runs its start-up work once the view loads: it fills
 * the tab bar, sends an absent user to login, registers for push, checks for a newer app version
 * and refreshes the user's service configuration. The version check and the configuration fetch
 * report back through callbacks, and both ignore failures.
 */
package com.lorlavan.elearning.module.main

import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.content.ContextCompat
import com.lorlavan.elearning.R
import com.lorlavan.elearning.model.App
import com.lorlavan.elearning.model.ServiceConfig
import com.lorlavan.elearning.model.User
import com.lorlavan.elearning.module.LoginActivity
import com.selsatia.quickkit.uikit.tab.QTabActivity
import com.selsatia.quickkit.widget.tabbar.QTabBar
import com.selsatia.quickkit.widget.tabbar.QTabBarItem
import com.tencent.android.tpush.XGIOperateCallback
import com.tencent.android.tpush.XGPushConfig
import com.tencent.android.tpush.XGPushManager
import org.jetbrains.anko.alert

class MainActivity : QTabActivity() {

    override fun viewDidLoad(obj: HashMap<String, Any>?) {
        super.viewDidLoad(obj)

        QTabBar.selectedColor = ContextCompat.getColor(this, R.color.tab_selected_textcolor)
        QTabBar.normalColor = ContextCompat.getColor(this, R.color.tab_normal_textcolor)

        setTabs(
                QTabBarItem(this, R.drawable.tab_message, R.drawable.tab_message_fill, "消息", MessageFragment()),
                QTabBarItem(this, R.drawable.tab_live, R.drawable.tab_live_fill, "直播", LiveListFragment()),
                QTabBarItem(this, R.drawable.tab_course, R.drawable.tab_course_fill, "课程", CourseFragment()),
                QTabBarItem(this, R.drawable.tab_mine, R.drawable.tab_mine_fill, "我的", MineFragment())
        )

        User.checkLoginTime()
        // Opening the login screen does not stop this method, so the tab selection, push
        // registration and network checks below still run.
        if (User.user() == null) {
            LoginActivity.show(this)
        }
        // This is set after setTabs, so index 1 points into the four items just added, in their
        // listed order.
        tabSelectedIndex = 1

        initXGSDK()

        // The dialog appears only for a non-null result that reports a newer version, and the
        // failure callback is left empty.
        App.getVersion({ app: App? ->
            if (app != null && app.hasNewVersion()) {
                alert {
                    title = "检测到新版本 ${app.version}"
                    positiveButton("安装") {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(app.updateurl)))
                    }
                    negativeButton("取消") {

                    }
                }.show()
            }
        }, { _, _ -> })

        ServiceConfig.API.configs({
            configs ->
            configs.forEach {
                // With no logged-in user, the null-aware calls leave nothing to update; otherwise
                // each config whose name matches is passed on in list order.
                if (it.name == User.user()?.serverConfig?.name) {
                    User.user()?.updateServiceConfig(it)
                }
            }
        }, { _, _ ->
        })
    }

    override fun didLogout() {
        LoginActivity.show(this)
    }

    /**
     * Registration results are only logged under the TPush tag, and nothing else reacts to success
     * or failure.
     */
    private fun initXGSDK() {
        XGPushConfig.enableDebug(this, true)
        XGPushManager.registerPush(this, object : XGIOperateCallback {
            override fun onFail(data: Any?, errCode: Int, msg: String?) {
                Log.d("TPush", "注册失败，错误码： $errCode ,错误信息： $msg")
            }

            override fun onSuccess(data: Any?, flag: Int) {
                Log.d("TPush", "注册成功，设备token为：$data")
            }
        })
    }

    override fun didUpdateUserInfo() {
    }
}
