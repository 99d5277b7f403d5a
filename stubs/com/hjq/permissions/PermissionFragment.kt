// Stand-in for XXPermissions' PermissionFragment (com.hjq.permissions): a headless fragment that asks the framework and passes on its answer.
@file:Suppress("DEPRECATION")

package com.hjq.permissions

import android.app.Activity
import android.app.Fragment
import android.content.pm.PackageManager
import android.os.Bundle

class PermissionFragment : Fragment() {
    private var permissions: Array<String> = emptyArray()
    private var call: OnPermission? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Re-created by the system with no request to answer: nothing to ask.
        if (call == null) {
            fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
            return
        }
        requestPermissions(permissions, REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != REQUEST_CODE) return
        val call = this.call ?: return
        this.call = null
        fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()

        // An interrupted request comes back with empty arrays: whatever was asked counts as refused.
        val results = permissions.zip(grantResults.toTypedArray()).toMap()
        val (granted, denied) = this.permissions.partition { results[it] == PackageManager.PERMISSION_GRANTED }
        if (denied.isEmpty()) {
            call.hasPermission(granted.toMutableList(), true)
        } else {
            call.noPermission(denied.toMutableList(), denied.any { !shouldShowRequestPermissionRationale(it) })
            if (granted.isNotEmpty()) {
                call.hasPermission(granted.toMutableList(), false)
            }
        }
    }

    companion object {
        private const val REQUEST_CODE = 0x4850

        fun request(activity: Activity, permissions: Array<String>, call: OnPermission) {
            val fragment = PermissionFragment()
            fragment.permissions = permissions
            fragment.call = call
            activity.fragmentManager.beginTransaction().add(fragment, PermissionFragment::class.java.name).commitAllowingStateLoss()
        }
    }
}
