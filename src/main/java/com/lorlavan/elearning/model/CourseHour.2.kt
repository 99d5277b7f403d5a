package com.lorlavan.elearning.model

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import org.jetbrains.anko.alert
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.toast

/**
 * Checks run in order: an ended lesson is rejected before a not-yet-started one, so only a live
 * lesson reaches either launch path.
 */
fun CourseHour.enter(activity: Activity?) {
    if (isOver()) {
        activity?.toast("直播已结束！")
        return
    }

    if (isWait() || isCountDown()) {
        activity?.toast("直播暂未开始！")
        return
    }

    // A null or empty app URL falls through to the gensee path instead of being launched.
    if (baijiayun_app_url != null && baijiayun_app_url != "") {
        // startActivity throws when no installed app handles the URL, and the catch then offers
        // the client's download page.
        try {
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
                    activity.startActivity(intent)
                }
            }?.show()
        }
    } else {
        val user = User.user()
        var progress: ProgressDialog? = null

        // With no user, server config or gensee_domain, nothing happens and no message is shown.
        user?.serverConfig?.gensee_domain?.let {
            progress = activity?.indeterminateProgressDialog(message = "正在获取数据...")
            progress?.show()
            // The progress dialog is dismissed in the success callback before the returned url is
            // opened.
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
                activity?.toast(message)
            })
        }
    }
}
