// Stand-in for Fragmentation's SupportActivity (me.yokeyword.fragmentation) on androidx.fragment.
package me.yokeyword.fragmentation

import androidx.fragment.app.FragmentActivity
import me.yokeyword.fragmentation.anim.DefaultVerticalAnimator
import me.yokeyword.fragmentation.anim.FragmentAnimator

/**
 * The back key is FragmentActivity's: it pops the fragments started on top (they are on the back
 * stack) and finishes the activity once none is left.
 */
open class SupportActivity : FragmentActivity() {

    /** Adds the bottom fragment of [containerId], tagged with its class name; it is added when this returns. */
    fun loadRootFragment(containerId: Int, toFragment: SupportFragment) {
        supportFragmentManager.beginTransaction()
            .add(containerId, toFragment, toFragment.javaClass.name)
            .commitNowAllowingStateLoss()
    }

    fun <T : SupportFragment> findFragment(fragmentClass: Class<T>): T? =
        supportFragmentManager.findFragmentByTag(fragmentClass.name)?.let { fragmentClass.cast(it) }

    /** Animator of the fragments in this activity that do not choose their own. */
    open fun onCreateFragmentAnimator(): FragmentAnimator = DefaultVerticalAnimator()
}
