/*
 * Common base activity over QActivity whose overrides only delegate to the superclass.
 */
package com.lorlavan.elearning.module.common

import com.selsatia.quickkit.uikit.QActivity

open class EActivity: QActivity() {

    override fun viewDidLoad(obj: HashMap<String, Any>?) {
        super.viewDidLoad(obj)
    }

    override fun finish() {
        super.finish()
    }

}
