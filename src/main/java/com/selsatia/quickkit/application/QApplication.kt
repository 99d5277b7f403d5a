/*
 * Keeps the application context in a static field once onCreate runs, so the version, package and
 * exit helpers can reach it; before that they return empty or null values or do nothing.
 */
package com.selsatia.quickkit.application

import android.app.Application
import android.content.Context
import android.content.Intent
import com.selsatia.quickkit.model.QUser

open class QApplication : Application() {
    companion object {
        var context : Context? = null

        /**
         * The getter never reads the backing field, so assigned values are not returned; it yields
         * "" when context is null, the version name is null or empty, or the lookup throws.
         */
        var appVersionName: String? = null
            get() {
                var versionName: String? = ""
                try {
                    if (context != null) {
                        versionName = context!!.packageManager
                                .getPackageInfo(context!!.packageName, 0).versionName
                        if (versionName == null || versionName.isEmpty()) {
                            return ""
                        }
                    }
                } catch (ex: Exception) {
                }

                return versionName
            }

        var packageName: String? = null
            get() = context?.packageName

        fun exit(){
            context?.let {
                // The intent is limited to this app's package; each QActivity that has registered
                // its "app.exit" receiver finishes itself on it.
                it.sendBroadcast(Intent("app.exit").setPackage(it.packageName))
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        QApplication.context = this
        QUser.initBroadcastReceiver(this)
    }

}
