package com.lorlavan.elearning.model

import com.selsatia.quickkit.application.QApplication
import com.selsatia.quickkit.net.http.QHTTP
import java.util.regex.Pattern

class App {
	var name: String = ""
	var version: String = ""
	var updateurl: String = ""

	fun hasNewVersion(): Boolean {
		val pPackageVersion = QApplication.appVersionName
		val pServerVersion = version
		if (null == pPackageVersion || pPackageVersion.isEmpty() || pServerVersion.isEmpty()) return false

		// Keep only digits, each part padded to three, so "1.2.10" becomes "001002010" and
		// "1.10.0" stays above "1.9.0".
		var pPackNewVerion = pPackageVersion.split(".").joinToString("") { Pattern.compile("[^0-9]").matcher(it).replaceAll("").padStart(3, '0') }
		var pServerNewVerion = pServerVersion.split(".").joinToString("") { Pattern.compile("[^0-9]").matcher(it).replaceAll("").padStart(3, '0') }

		// Pad the shorter string with trailing zeros. App "1.2" and server "1.2.1" give
		// "001002000" versus "001002001", which reports a new version.
		var n = pPackNewVerion.length - pServerNewVerion.length
		var t = StringBuffer()
		for (i in 0 until Math.abs(n)) {
			t.append("0")
		}
		if (n > 0) {
			t.insert(0, pServerNewVerion)
			pServerNewVerion = t.toString()
		} else if (n < 0) {
			t.insert(0, pPackNewVerion)
			pPackNewVerion = t.toString()
		} else {
			//相等
		}
		// Throws NumberFormatException if a version exceeds the Long range.
		return pPackNewVerion.toLong() < pServerNewVerion.toLong()
	}

	companion object {
		fun getVersion(success: (App) -> Unit, failure: (code: String, message: String) -> Unit) {
			QHTTP.post(App::class.java, url = "getVersion.php", success = success, failure = failure)
		}
	}
}
