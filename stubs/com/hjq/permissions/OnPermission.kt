// Stand-in for XXPermissions' OnPermission (com.hjq.permissions): the answer to a permission request.
package com.hjq.permissions

interface OnPermission {
    /** [granted] holds the permissions given; [isAll] is true when that is every one asked for. */
    fun hasPermission(granted: MutableList<String>?, isAll: Boolean)

    /** [denied] holds the permissions refused; [quick] is true when one of them was refused for good (no rationale to show). */
    fun noPermission(denied: MutableList<String>?, quick: Boolean)
}
