/*
 * Hosts one QTabFragment in fl_container and forwards tab setup calls to it. The fragment reports
 * selections back through didSelectTab, which subclasses override. This activity is given to the
 * fragment as its tabActivity before loading, and page changes use no animation.
 */
package com.selsatia.quickkit.uikit.tab

import android.os.Handler

import com.selsatia.quickkit.R
import com.selsatia.quickkit.uikit.QActivity
import com.selsatia.quickkit.widget.tabbar.QTabBarItem

import java.util.HashMap

import me.yokeyword.fragmentation.anim.DefaultNoAnimator
import me.yokeyword.fragmentation.anim.FragmentAnimator

open class QTabActivity: QActivity() {
    // The one the system restored with a recreated activity, else a new one.
    private val mTabFragment by lazy { findFragment(QTabFragment::class.java) ?: QTabFragment.newInstance() }

    var tabSelectedIndex: Int = 0
        set(value) {
            // The stored value is what the getter returns, even before the fragment's bar has
            // applied it.
            field = value
            // selection is applied to the tab fragment after a short delay
            Handler().postDelayed({
                mTabFragment.selectedIndex = value
            }, 10)
        }

    override fun layoutId(): Int = R.layout.q_tabbar_acitivity

    override fun viewWillLoad(obj: HashMap<String, Any>?) {
        super.viewWillLoad(obj)
        mTabFragment.tabActivity = this
        // A restored fragment is already attached, so loading it again would add a second copy.
        if (findFragment(QTabFragment::class.java) == null) {
            loadRootFragment(R.id.fl_container, mTabFragment)
        }
    }

    override fun onCreateFragmentAnimator(): FragmentAnimator {
        return DefaultNoAnimator()
    }

    fun setTabs(vararg tabBarItems: QTabBarItem) {
        mTabFragment.setTabs(tabBarItems)
    }

    fun setCenterTab(normal: Int, selected: Int, text: String = "") {
        mTabFragment.setCenterTab(normal, selected, text)
    }

    fun setTabBackgroundColor(color: Int) {
        mTabFragment.setTabBackgroundColor(color)
    }

    open fun didSelectTab(position: Int) {

    }
}
