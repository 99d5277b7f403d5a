/*
 * Builds a bottom tab bar whose items each carry a QFragment page, loads every page into
 * fl_tab_container and shows one at a time. setTabs stores items and pages, and updateTabs builds
 * the bar either at once, if the content view exists, or later from onActivityCreated. Selecting a
 * tab hides the previous page, shows the new one, refreshes the optional center button and reports
 * the position to the owning QTabActivity. The current index lives only in the QTabBar, so
 * selectedIndex reads 0 and ignores writes until the bar has been found.
 */
package com.selsatia.quickkit.uikit.tab

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.selsatia.quickkit.R
import com.selsatia.quickkit.uikit.QFragment
import com.selsatia.quickkit.widget.tabbar.QTabBar
import com.selsatia.quickkit.widget.tabbar.QTabBarItem

import java.util.HashMap

import me.yokeyword.fragmentation.anim.DefaultNoAnimator
import me.yokeyword.fragmentation.anim.FragmentAnimator

class QTabFragment: QFragment() {
    private var mFragments = ArrayList<QFragment>()
    private var mCenterNormalImage = 0
    private var mCenterSelectedImage = 0
    private var mTabs = listOf<QTabBarItem>()
    private var mCenterText = ""
    private var mTabBackgroundColor = Color.WHITE

    private var mTabBar: QTabBar? = null
    var tabActivity: QTabActivity? = null

    override fun layoutId(): Int = R.layout.q_tabbar_fragment

    override fun viewWillLoad(obj: HashMap<String, Any>?) {
        super.viewWillLoad(obj)
        contentView?.apply {
            this.findViewById<RelativeLayout>(R.id.navigationBarLayout)?.visibility = View.VISIBLE
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        contentView ?: return
        // Tabs set before the view existed are applied now.
        if (mFragments.isNotEmpty()) updateTabs()
    }

    private fun updateTabs() {
        mTabBar = contentView?.findViewById(R.id.bottomBar)
        // Restoration is judged by the first page's class alone.
        if (findChildFragment(mFragments.first()::class.java) == null) {
            // Index 0 makes the first page the one shown at start, with the rest loaded hidden.
            loadMultipleRootFragment(R.id.fl_tab_container, 0, * mFragments.toTypedArray())
        } else {
            // Restored with a recreated activity: the tabs switch the pages the system brought back.
            mFragments = ArrayList(childFragmentManager.fragments.filterIsInstance<QFragment>())
        }

        mTabs.forEach {
            mTabBar?.addItem(it)
        }

        mTabBar?.setOnTabSelectedListener(object : QTabBar.OnTabSelectedListener  {
            override fun onTabSelected(position: Int, prePosition: Int) {
                // Both positions must be valid indexes into mFragments, which holds one page per
                // tab.
                showHideFragment(mFragments[position],mFragments[prePosition])
                updateCenterTab(position)
                didSelectTab(position)
            }

            override fun onTabUnselected(position: Int) {

            }

            override fun onTabReselected(position: Int) {

            }
        })
        // selectedIndex reads the bar itself, so this reapplies the bar's own position (0 on a
        // fresh bar).
        mTabBar?.setCurrentItem(selectedIndex)
        updateCenterTab()
    }

    /**
     * -1 means "use the bar's current selection".
     */
    private fun updateCenterTab(position: Int = -1) {
        // The image appears only when both drawables are set and the bar exists; text and
        // background below are applied in every case.
        if (mCenterNormalImage != 0 && mCenterSelectedImage != 0 && mTabBar != null) {
            val selectedPosition = if (position == -1) selectedIndex else position
            // index of the tab in the middle of the bar
            val middlePosition = (mTabs.size + 1) / 2 - 1

            contentView?.apply {
                findViewById<ImageView>(R.id.tab_center_button)?.visibility = View.VISIBLE
                findViewById<ImageView>(R.id.tab_center_button)?.setImageResource(if (selectedPosition == middlePosition) mCenterSelectedImage else mCenterNormalImage)
            }

        }

        contentView?.findViewById<TextView>(R.id.tab_center_textview)?.text = mCenterText
        // TextView.setTextSize(float) takes sp, so the label is fixed at 10sp.
        contentView?.findViewById<TextView>(R.id.tab_center_textview)?.textSize = 10f

        mTabBar?.setBackgroundColor(mTabBackgroundColor)
    }

    fun setTabs(tabBarItems: Array<out QTabBarItem>) {
        mTabs = tabBarItems.asList()
        mFragments.clear()
        mFragments.addAll(tabBarItems.map { it.fragment })
        // Without a content view the items are only stored, and the bar is built once it exists.
        contentView?. apply {
            updateTabs()
        }
    }

    fun setCenterTab(normal: Int, selected: Int, text: String = "") {
        mCenterNormalImage = normal
        mCenterSelectedImage = selected
        mCenterText = text
        // If the bar is not built yet, the image stays hidden until updateTabs calls
        // updateCenterTab again.
        updateCenterTab()
    }

    fun setTabBackgroundColor(color: Int) {
        mTabBackgroundColor = color
        // With no bar yet, the stored color is applied later by updateCenterTab.
        mTabBar?.setBackgroundColor(color)
    }

    var selectedIndex: Int
        get()  {
            // Falls back to 0 while the bar is absent.
            return mTabBar?.currentItemPosition ?: 0
        }
        set(value) {
            // A value set before updateTabs has found the bar is lost.
            mTabBar?.setCurrentItem(value)
        }

    fun didSelectTab(position: Int) {
        // Does nothing until tabActivity is set, which QTabActivity does in viewWillLoad.
        tabActivity?.didSelectTab(position)
    }

    override fun onCreateFragmentAnimator(): FragmentAnimator {
        return DefaultNoAnimator()
    }

    companion object {
        fun newInstance(): QTabFragment {
            val fragment = QTabFragment()
            val args = Bundle()
            // An empty arguments bundle; no values are passed in.
            fragment.arguments = args
            return fragment
        }
    }

}
