/*
 * Draws one tab as a 24dp icon above a 10sp title, centred in a vertical layout, and swaps the
 * icon and text colour whenever its selected state changes. The fragment is kept as a property and
 * is not used here.
 */
package com.selsatia.quickkit.widget.tabbar

import android.content.Context
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.selsatia.quickkit.uikit.QFragment

/**
 * One tab of QTabBar: an icon over a title, showing the selected icon and colour while selected.
 */
class QTabBarItem(context: Context, val normalIcon: Int, val selectedIcon: Int, val title: String, val fragment: QFragment) : LinearLayout(context) {
    private val imageView = ImageView(context)
    private val textView = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        // This converts 24dp to pixels, for example 48px at density 2.
        val size = (24 * resources.displayMetrics.density).toInt()
        addView(imageView, LayoutParams(size, size))
        textView.text = title
        textView.textSize = 10f
        addView(textView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        // This runs the override below, which needs the views already created by the property
        // initializers. A new item therefore starts with the normal icon and colour.
        isSelected = false
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        imageView.setImageResource(if (selected) selectedIcon else normalIcon)
        textView.setTextColor(if (selected) QTabBar.selectedColor else QTabBar.normalColor)
    }
}
