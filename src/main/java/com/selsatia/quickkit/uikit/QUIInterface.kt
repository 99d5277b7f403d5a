/*
 * Contract for screens: a layout resource id plus two load callbacks taking optional maps.
 */
package com.selsatia.quickkit.uikit

import java.util.HashMap

interface QUIInterface {
    fun layoutId() : Int
    fun viewWillLoad(obj: HashMap<String,Any>? = null)
    fun viewDidLoad(obj: HashMap<String,Any>? = null)
}
