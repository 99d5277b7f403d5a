// Stand-in for XXPermissions' Permission (com.hjq.permissions): the permission names and groups the app asks for.
package com.hjq.permissions

import android.Manifest

object Permission {
    const val CAMERA = Manifest.permission.CAMERA

    object Group {
        @JvmField
        val CAMERA = arrayOf(Permission.CAMERA)
    }
}
