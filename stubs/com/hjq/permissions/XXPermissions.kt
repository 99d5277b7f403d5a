// Stand-in for XXPermissions (com.hjq.permissions): checks with the framework and asks it through a headless fragment.
package com.hjq.permissions

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

class XXPermissions private constructor(private val activity: Activity) {
    private val permissions = ArrayList<String>()

    fun permission(permissions: Array<String>): XXPermissions {
        this.permissions.addAll(permissions)
        return this
    }

    /** Answers at once when everything is granted already, otherwise after the system's request. */
    fun request(call: OnPermission) {
        if (isHasPermission(activity, permissions.toTypedArray())) {
            call.hasPermission(ArrayList(permissions), true)
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Before runtime permissions a missing one is not in the manifest and cannot be asked for.
            call.noPermission(permissions.filterNot { isHasPermission(activity, arrayOf(it)) }.toMutableList(), true)
        } else {
            PermissionFragment.request(activity, permissions.toTypedArray(), call)
        }
    }

    companion object {
        fun with(activity: Activity): XXPermissions = XXPermissions(activity)

        fun isHasPermission(context: Context, permissions: Array<String>): Boolean =
            permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    }
}
