/*
 * Adds setImage extensions that load a URL into an ImageView or ImageButton through Glide, with an
 * optional placeholder resource.
 */
package com.selsatia.quickkit.utils

import android.util.Log
import android.widget.ImageButton
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.selsatia.quickkit.application.QApplication

fun ImageView.setImage(url: String?, placeholder: Int = 0) {
    // A null URL is loaded as an empty string.
    var path = url ?: ""
    Log.e("--", path)
    var options = RequestOptions()
    // A placeholder of 0 means no placeholder is set.
    if (placeholder != 0) {
        options = options.placeholder(placeholder)
    }
    options.centerCrop()
    // Loading with the application context ties the request to the application lifecycle rather
    // than to the view's activity.
    Glide.with(QApplication.context!!)
        .load(path)
        .apply(options)
        .into(this)
}

fun ImageButton.setImage(url: String?, placeholder: Int = 0) {
    var path = url ?: ""
    Log.e("--", path)
    var options = RequestOptions()
    if (placeholder != 0) {
        options = options.placeholder(placeholder)
    }
    // Unlike the ImageView variant, which crops, this scales the image to fit entirely inside the
    // button.
    options.centerInside()
    Glide.with(QApplication.context!!)
        .load(path)
        .apply(options)
        .into(this)
}
