// Stand-in for Fragmentation's SupportFragment (me.yokeyword.fragmentation) on androidx.fragment.
package me.yokeyword.fragmentation

import androidx.fragment.app.Fragment
import me.yokeyword.fragmentation.anim.DefaultVerticalAnimator
import me.yokeyword.fragmentation.anim.FragmentAnimator

/** Every fragment added here is tagged with its class name, which is what the find functions look up. */
open class SupportFragment : Fragment() {

    /**
     * Adds [toFragment] on top of this one, in the same container and manager, and hides this one;
     * both steps go on the back stack, so [pop] or the back key undoes them.
     */
    fun start(toFragment: SupportFragment) {
        val animator = toFragment.onCreateFragmentAnimator()
        parentFragmentManager.beginTransaction()
            .setCustomAnimations(animator.enter, animator.exit, animator.popEnter, animator.popExit)
            .add(id, toFragment, toFragment.javaClass.name)
            .hide(this)
            .addToBackStack(toFragment.javaClass.name)
            .commitAllowingStateLoss()
    }

    /** Undoes the last start in this fragment's manager; does nothing once detached or after the state is saved. */
    fun pop() {
        if (!isAdded || parentFragmentManager.isStateSaved) return
        parentFragmentManager.popBackStack()
    }

    /** Adds all [toFragments] to [containerId] of the child manager and hides all but [showPosition]; they are added when this returns. */
    fun loadMultipleRootFragment(containerId: Int, showPosition: Int, vararg toFragments: SupportFragment) {
        val transaction = childFragmentManager.beginTransaction()
        toFragments.forEachIndexed { index, fragment ->
            transaction.add(containerId, fragment, fragment.javaClass.name)
            if (index != showPosition) {
                transaction.hide(fragment)
            }
        }
        transaction.commitNowAllowingStateLoss()
    }

    /** Shows one child fragment and hides another. */
    fun showHideFragment(showFragment: SupportFragment, hideFragment: SupportFragment) {
        if (showFragment === hideFragment) return
        childFragmentManager.beginTransaction()
            .show(showFragment)
            .hide(hideFragment)
            .commitAllowingStateLoss()
    }

    fun <T : SupportFragment> findChildFragment(fragmentClass: Class<T>): T? =
        childFragmentManager.findFragmentByTag(fragmentClass.name)?.let { fragmentClass.cast(it) }

    /** Animations used when this fragment is started and popped; the activity's by default. */
    open fun onCreateFragmentAnimator(): FragmentAnimator =
        (activity as? SupportActivity)?.onCreateFragmentAnimator() ?: DefaultVerticalAnimator()
}
