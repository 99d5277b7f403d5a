/*
 * Sets up app-wide services at startup: crash reporting, then the HTTP client's response keys and
 * base URL. The base URL comes from the saved user's server config when there is one, and from a
 * fixed default address otherwise.
 */
package com.lorlavan.elearning

import com.lorlavan.elearning.model.User
import com.selsatia.quickkit.application.QApplication
import com.selsatia.quickkit.net.http.QHTTP
import com.tencent.bugly.crashreport.CrashReport

class EApplication : QApplication() {
	override fun onCreate() {
		super.onCreate()

		//bugly init
		CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false)

		//http init
		QHTTP.apply {
			codeKey = "code"
			messageKey = "message"
			datakey = "data"
		}
		val user = User.user()
		val serverConfig = user?.serverConfig
		// No saved user, or a user without a server config, falls back to the default domain.
		if (null != serverConfig) {
			QHTTP.setup(QApplication.context, serverConfig.web_domain + "/openapi/gensee/", mapOf(), "0")
		} else {
			QHTTP.setup(QApplication.context, "http://www.school.example/openapi/gensee/", mapOf(), "0")
		}

	}
}
