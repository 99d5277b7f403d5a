// Stand-in for the Tencent push SDK's XGPushManager (com.tencent.android.tpush): the registration is kept here, with no network.
package com.tencent.android.tpush

import android.content.Context
import java.util.UUID

/** Registering gives this device a token (kept until unregistering) and binds the account given. */
@Suppress("UNUSED_PARAMETER")
object XGPushManager {

    /** Token of the current registration, null while unregistered. */
    var token: String? = null
        private set

    /** Account bound by the last registration, null when none was given or after unregistering. */
    var account: String? = null
        private set

    fun registerPush(context: Context?, account: String) {
        this.account = account
        register()
    }

    /** Keeps the bound account; [callback] gets the token. */
    fun registerPush(context: Context?, callback: XGIOperateCallback) {
        callback.onSuccess(register(), 0)
    }

    fun unregisterPush(context: Context?) {
        token = null
        account = null
    }

    private fun register(): String = token ?: UUID.randomUUID().toString().replace("-", "").also { token = it }
}
