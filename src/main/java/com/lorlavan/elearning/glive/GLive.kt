/*
 * Checks whether the package com.gensee.webcast is installed. If it is not, shows a dialog whose
 * install button fires a view intent for a web download page. checkGLive relies on isInstalled and
 * does nothing when the package is found.
 */
package com.lorlavan.elearning.glive

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.selsatia.quickkit.application.QApplication
import org.jetbrains.anko.alert

class GLive {

	companion object {
		fun isInstalled(): Boolean {
			try {
				// An unknown package makes getApplicationInfo throw, which becomes false. A null
				// context skips the call and yields true.
				QApplication.context?.packageManager?.getApplicationInfo("com.gensee.webcast", PackageManager.GET_UNINSTALLED_PACKAGES)
				return true
			} catch (e: Exception) {
				return false
			}
		}


		fun checkGLive(activity: Activity) {
			if(!isInstalled()) {
				activity.alert {
					title = "提醒"
					message = "未检测到直播插件，请先下载安装"
					negativeButton("取消"){}
					positiveButton("安装"){
						var intent = Intent()
						intent.action = Intent.ACTION_VIEW
						var url = Uri.parse("http://www.gensee.com/APP.html#G_TV_Down")
						intent.data = url
						activity.startActivity(intent)
					}
				}.show()
			}
		}

	}
}
