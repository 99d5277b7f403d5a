/*
 * Fans out login, logout and user-update events to registered listeners through broadcasts limited
 * to the app's own package. A post method sends the action through QApplication.context, and the
 * single shared receiver calls the matching method on every listener in the map, on the main
 * thread. initBroadcastReceiver must have run, as QApplication.onCreate does, and
 * QApplication.context must be set; otherwise posts are dropped or never delivered.
 */
package com.selsatia.quickkit.model

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.selsatia.quickkit.application.QApplication

internal val userLoginActionName = "broadcast.receiver.user.login"
internal val userLogoutActionName = "broadcast.receiver.user.logout"
internal val userUpdateActionName = "broadcast.receiver.user.update"

open class QUser {
    companion object {
        /**
         * Keyed by the registering object's toString(), so two objects with equal strings replace
         * each other, and unregister has to pass the same object or one with the same string.
         */
        private var userStateInterfaces = hashMapOf<String, QUserStateInterface>()

        /**
         * One receiver serves all three actions; intents with any other action are ignored.
         */
        private val userBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val action = intent!!.action
                if (action == userLoginActionName) {
                    for ((_, value) in userStateInterfaces) {
                        value.didLogin()
                    }
                } else if (action == userLogoutActionName) {
                    for ((_, value) in userStateInterfaces) {
                        value.didLogout()
                    }
                } else if (action == userUpdateActionName) {
                    for ((_, value) in userStateInterfaces) {
                        value.didUpdateUserInfo()
                    }
                }
            }
        }

        fun register(any: Any, callback : QUserStateInterface){
            userStateInterfaces[any.toString()] = callback
        }

        fun unregister(any: Any){
            userStateInterfaces.remove(any.toString())
        }

        fun postLogin() {
            sendAppBroadcast(userLoginActionName)
        }

        fun postLogout() {
            sendAppBroadcast(userLogoutActionName)
        }

        fun postUpdate() {
            sendAppBroadcast(userUpdateActionName)
        }

        fun initBroadcastReceiver(context: Context) {
            registerAppReceiver(context, IntentFilter(userLoginActionName))
            registerAppReceiver(context, IntentFilter(userLogoutActionName))
            registerAppReceiver(context, IntentFilter(userUpdateActionName))
        }

        private fun sendAppBroadcast(action: String) {
            QApplication.context?.let {
                it.sendBroadcast(Intent(action).setPackage(it.packageName))
            }
        }

        /**
         * From API 33 a runtime receiver must state whether other apps may send to it; here it is
         * marked not exported.
         */
        private fun registerAppReceiver(context: Context, filter: IntentFilter) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(userBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(userBroadcastReceiver, filter)
            }
        }

    }

}
