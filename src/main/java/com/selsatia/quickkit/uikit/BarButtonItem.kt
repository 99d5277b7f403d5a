/*
 * Describes a bar button as either a title or an image resource id, plus its tap callback.
 */
package com.selsatia.quickkit.uikit

class BarButtonItem {
    var title : String = ""
    var image : Int = 0
    var callback : () -> Unit

    constructor(title: String, callback : () -> Unit) {
        this.title = title
        this.callback = callback
    }

    constructor(image: Int, callback : () -> Unit) {
        this.image = image
        this.callback = callback
    }
}
