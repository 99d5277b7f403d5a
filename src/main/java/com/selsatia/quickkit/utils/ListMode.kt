/*
 * A generic holder with one nullable property, list, of type T, which starts as null.
 */
package com.selsatia.quickkit.utils

class ListMode<T> {
    var list: T? = null
}
