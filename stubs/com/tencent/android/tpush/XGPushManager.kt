// Stand-in for the Tencent push SDK's XGPushManager (com.tencent.android.tpush): the registration is kept here, with no network.
package com.tencent.android.tpush

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.util.Log
import java.util.UUID

/**
 * Registering gives this device a token (kept until unregistering) and binds the account given;
 * each result also goes, as a broadcast, to the app's XGPushBaseReceiver subclasses.
 */
object XGPushManager {
    const val ERROR_NO_CONTEXT = -1

    /** Token of the current registration, null while unregistered. */
    var token: String? = null
        private set

    /** Account bound by the last registration, null when none was given or after unregistering. */
    var account: String? = null
        private set

    fun registerPush(context: Context?, account: String) {
        register(context, account, null)
    }

    /** Keeps the bound account; [callback] gets the token. */
    fun registerPush(context: Context?, callback: XGIOperateCallback) {
        register(context, account, callback)
    }

    fun unregisterPush(context: Context?) {
        context ?: return
        token = null
        account = null
        if (XGPushConfig.isDebug) Log.d("XGPushManager", "unregistered")
        feedback(context, XGPushBaseReceiver.TYPE_UNREGISTER)
    }

    private fun register(context: Context?, account: String?, callback: XGIOperateCallback?) {
        if (context == null) {
            callback?.onFail(null, ERROR_NO_CONTEXT, "context is null")
            return
        }
        val token = this.token ?: UUID.randomUUID().toString().replace("-", "")
        this.token = token
        this.account = account
        if (XGPushConfig.isDebug) Log.d("XGPushManager", "registered token=$token account=$account")
        callback?.onSuccess(token, 0)
        feedback(context, XGPushBaseReceiver.TYPE_REGISTER)
    }

    /** The receivers are the ones the app's manifest declares; the broadcast names each one. */
    private fun feedback(context: Context, type: Int) {
        val receivers: Array<ActivityInfo> = try {
            context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_RECEIVERS).receivers
        } catch (e: PackageManager.NameNotFoundException) {
            null
        } ?: return
        for (receiver in receivers) {
            val receiverClass = try {
                Class.forName(receiver.name, false, context.classLoader)
            } catch (e: ClassNotFoundException) {
                continue
            }
            if (!XGPushBaseReceiver::class.java.isAssignableFrom(receiverClass)) continue
            val intent = Intent(XGPushBaseReceiver.ACTION_FEEDBACK)
                .setClassName(context, receiver.name)
                .putExtra(XGPushBaseReceiver.EXTRA_TYPE, type)
                .putExtra(XGPushBaseReceiver.EXTRA_ERROR_CODE, XGPushBaseReceiver.SUCCESS)
                .putExtra(XGPushBaseReceiver.EXTRA_TOKEN, token)
                .putExtra(XGPushBaseReceiver.EXTRA_ACCOUNT, account)
            context.sendBroadcast(intent)
        }
    }
}
