/*
 * Supplies a fragment that shows the q_tabbar_none_fragment layout.
 */
package com.selsatia.quickkit.uikit.tab.widget

import com.selsatia.quickkit.R
import com.selsatia.quickkit.uikit.QFragment

class QNoneFragment: QFragment() {
    override fun layoutId(): Int = R.layout.q_tabbar_none_fragment
}
