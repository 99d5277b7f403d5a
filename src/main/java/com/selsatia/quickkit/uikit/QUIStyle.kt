/*
 * Holds a mutable, app-wide drawable resource id for the navigation back image.
 */
package com.selsatia.quickkit.uikit

import com.selsatia.quickkit.R

class QUIStyle {
    companion object {
        var navigationBackImage = R.drawable.q_navigation_back
    }
}
