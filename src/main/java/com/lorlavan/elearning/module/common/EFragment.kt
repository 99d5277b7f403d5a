/*
 * Common base fragment over QFragment that paints its content view with the shared fragment
 * background during viewWillLoad; other overrides only delegate upward.
 */
package com.lorlavan.elearning.module.common

import com.lorlavan.elearning.R
import com.selsatia.quickkit.uikit.QFragment
import org.jetbrains.anko.backgroundColor

open class EFragment: QFragment() {

    override fun viewWillLoad(obj: HashMap<String, Any>?) {
        super.viewWillLoad(obj)
        // The `?.` skips coloring when contentView is null.
        contentView?.backgroundColor = resources.getColor(R.color.fragment_background)
    }

    override fun viewDidLoad(obj: HashMap<String, Any>?) {
        super.viewDidLoad(obj)
    }

    override fun onDetach() {
        super.onDetach()
    }
}
