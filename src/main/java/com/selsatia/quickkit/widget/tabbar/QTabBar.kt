/*
 * Builds a horizontal row of QTabBarItem views that split the width equally, and keeps one of them
 * selected. addItem appends a view and wires its click to setCurrentItem, which flips the selected
 * flags and reports the change to a single listener. Selection starts at position 0, so the first
 * item added shows as selected.
 */
package com.selsatia.quickkit.widget.tabbar

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * Bottom tab bar: items share the width equally, and a tap selects its item.
 */
class QTabBar(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    /**
     * These are shared by every bar. An item reads them only when its selection changes, so new
     * values show from the next change on.
     */
    companion object {
        var selectedColor = Color.BLACK
        var normalColor = Color.GRAY
    }

    interface OnTabSelectedListener {
        fun onTabSelected(position: Int, prePosition: Int)
        fun onTabUnselected(position: Int)
        fun onTabReselected(position: Int)
    }

    private val items = ArrayList<QTabBarItem>()
    private var listener: OnTabSelectedListener? = null

    var currentItemPosition = 0
        private set

    init {
        orientation = HORIZONTAL
    }

    fun addItem(item: QTabBarItem) {
        val position = items.size
        items.add(item)
        item.isSelected = position == currentItemPosition
        // The position is captured when the item is added, so items must not be reordered or
        // removed afterwards.
        item.setOnClickListener { setCurrentItem(position) }
        addView(item, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
    }

    fun setOnTabSelectedListener(listener: OnTabSelectedListener) {
        this.listener = listener
    }

    /**
     * Positions out of range are ignored. Tapping the current tab only reports a reselect.
     * Otherwise the old tab is reported unselected before the new one is reported selected.
     */
    fun setCurrentItem(position: Int) {
        if (position < 0 || position >= items.size) return
        val prePosition = currentItemPosition
        if (position == prePosition) {
            listener?.onTabReselected(position)
            return
        }
        currentItemPosition = position
        items[prePosition].isSelected = false
        items[position].isSelected = true
        listener?.onTabUnselected(prePosition)
        listener?.onTabSelected(position, prePosition)
    }
}
