/*
 * Extension functions that move from a QFragment to another fragment or activity, or style its
 * navigation bar. Push and present both give the target a map under the "obj" key that
 * QFragment.onViewCreated reads; they differ in whether the target shows a back item. The styling
 * functions find views of the base layout by id through requireView, so they work only while the
 * view exists. setLeftBarButtonItem and setRightBarButtonItem also store the item that the bar's
 * click listeners invoke.
 */
@file:JvmName("QFragmentKt")

package com.selsatia.quickkit.uikit

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.selsatia.quickkit.R
import com.selsatia.quickkit.uikit.tab.QTabFragment

fun QFragment.present(targetFragment: QFragment, obj: HashMap<String, Any>? = null) {
    // The key is written even when obj is null; onViewCreated then reads null, just as when push
    // leaves the key out.
    val bundle = Bundle().apply {
        putSerializable("obj", obj)
    }
    targetFragment.arguments = bundle
    // False means the target adds no back item in onViewCreated; push sets true.
    targetFragment.mShowLeftBackNavigationBarItem = false
    val parentFragment = this.parentFragment
    // Inside a QTabFragment the start goes through that parent; otherwise it starts from this
    // fragment.
    if (parentFragment is QTabFragment) {
        parentFragment.start(targetFragment)
    } else {
        this.start(targetFragment)
    }
}

fun QFragment.push(targetFragment: QFragment, obj: HashMap<String, Any>? = null) {
    val bundle = Bundle()
    obj?.let {
        bundle.putSerializable("obj", obj)
    }
    targetFragment.arguments = bundle
    targetFragment.mShowLeftBackNavigationBarItem = true
    val parentFragment = this.parentFragment
    if (parentFragment is QTabFragment) {
        parentFragment.start(targetFragment)
    } else {
        this.start(targetFragment)
    }
}

fun QFragment.presentActivity(cls: Class<*>, obj: HashMap<String, Any>? = null) {
    // Does nothing while the fragment is not attached to an activity.
    activity?.let {
        it.present(cls, obj)
    }
}

fun QFragment.pushActivity(cls: Class<*>, obj: HashMap<String, Any>? = null) {
    activity?.let {
        it.push(cls, obj)
    }
}

fun QFragment.setBackgroundColor(color: Int) {
    requireView().findViewById<LinearLayout>(R.id.layout)!!.setBackgroundColor(color)
}

fun QFragment.setNavigationBarTextColor(color: Int) {
    requireView().findViewById<TextView>(R.id.titleLabel)!!.setTextColor(color)
    requireView().findViewById<TextView>(R.id.navigationLeftTextView)!!.setTextColor(color)
    requireView().findViewById<TextView>(R.id.navigationRightTextView)!!.setTextColor(color)
}

fun QFragment.setNavigationBarBackgroundColor(color: Int) {
    requireView().findViewById<RelativeLayout>(R.id.navigationBarLayout)!!.setBackgroundColor(color)
}

fun QFragment.hideNavigationBar() {
    requireView().findViewById<RelativeLayout>(R.id.navigationBarLayout)!!.visibility = View.GONE
}

fun QFragment.hideNavigationBarLine() {
    // The line is looked up inside the navigation bar layout.
    requireView().findViewById<RelativeLayout>(R.id.navigationBarLayout)!!.findViewById<View>(R.id.titleLine)!!.visibility = View.GONE
}

fun QFragment.hideNavigationBarBackgroundColor() {
    // Makes the bar transparent and also hides the titleLine view.
    requireView().findViewById<RelativeLayout>(R.id.navigationBarLayout)!!.setBackgroundColor(Color.TRANSPARENT)
    hideNavigationBarLine()
}

fun QFragment.setLeftBarButtonItem(item: BarButtonItem) {
    leftBarButtonItem = item
    // Title and image are handled on their own, so an item with both shows the text and the image
    // button. Each non-empty part also makes the bar visible, and an empty part hides only its own
    // view.
    if (item.title != "") {
        requireView().findViewById<TextView>(R.id.navigationLeftTextView)!!.visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.navigationLeftTextView)!!.text = item.title
        requireView().findViewById<RelativeLayout>(R.id.navigationBarLayout)!!.visibility = View.VISIBLE
    } else {
        requireView().findViewById<TextView>(R.id.navigationLeftTextView)!!.visibility = View.GONE
    }
    if (item.image != 0) {
        requireView().findViewById<ImageButton>(R.id.navigationLeftButton)!!.visibility = View.VISIBLE
        requireView().findViewById<ImageButton>(R.id.navigationLeftButton)!!.setImageResource(item.image)
        requireView().findViewById<RelativeLayout>(R.id.navigationBarLayout)!!.visibility = View.VISIBLE
    } else {
        requireView().findViewById<ImageButton>(R.id.navigationLeftButton)!!.visibility = View.GONE
    }
}

fun QFragment.setRightBarButtonItem(item: BarButtonItem) {
    rightBarButtonItem = item
    // Unlike the left side, the text view is hidden only when the item has an image; an item with
    // neither a title nor an image leaves the text view as it was.
    if (item.title != "") {
        requireView().findViewById<TextView>(R.id.navigationRightTextView)!!.visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.navigationRightTextView)!!.text = item.title
        requireView().findViewById<RelativeLayout>(R.id.navigationBarLayout)!!.visibility = View.VISIBLE
    } else if (item.image != 0) {
        requireView().findViewById<TextView>(R.id.navigationRightTextView)!!.visibility = View.GONE
    }
    if (item.image != 0) {
        requireView().findViewById<ImageButton>(R.id.navigationRightButton)!!.visibility = View.VISIBLE
        requireView().findViewById<ImageButton>(R.id.navigationRightButton)!!.setImageResource(item.image)
        requireView().findViewById<RelativeLayout>(R.id.navigationBarLayout)!!.visibility = View.VISIBLE
    } else {
        requireView().findViewById<ImageButton>(R.id.navigationRightButton)!!.visibility = View.GONE
    }
}
