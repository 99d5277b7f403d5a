// Stand-in for Fragmentation's animators (me.yokeyword.fragmentation.anim): FragmentAnimator and its three defaults.
package me.yokeyword.fragmentation.anim

/**
 * Animation resources for a started fragment: [enter] and [exit] when it is started, [popEnter] and
 * [popExit] when it is popped; 0 means no animation.
 */
open class FragmentAnimator(
    val enter: Int = 0,
    val exit: Int = 0,
    val popEnter: Int = 0,
    val popExit: Int = 0
)

// The library's defaults name its own anim resources, which the stand-in does not have: they animate nothing.
class DefaultVerticalAnimator : FragmentAnimator()

class DefaultHorizontalAnimator : FragmentAnimator()

class DefaultNoAnimator : FragmentAnimator()
