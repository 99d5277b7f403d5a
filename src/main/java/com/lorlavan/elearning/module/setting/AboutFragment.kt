/*
 * Shows an about page whose title is set on load and whose text view displays the app's version
 * name.
 */
package com.lorlavan.elearning.module.setting

import android.widget.TextView
import com.lorlavan.elearning.R
import com.lorlavan.elearning.module.common.EFragment
import com.selsatia.quickkit.application.QApplication

class AboutFragment : EFragment() {

    override fun viewWillLoad(obj: HashMap<String, Any>?) {
        super.viewWillLoad(obj)

        title = "关于软件"

        val versionTextView = requireView().findViewById<TextView>(R.id.versionTextView)
        // A version name of 2.1 is shown as "V 2.1".
        versionTextView.text = "V " + QApplication.appVersionName
    }

    override fun layoutId(): Int {
        return R.layout.fragment_setting_about
    }
}
