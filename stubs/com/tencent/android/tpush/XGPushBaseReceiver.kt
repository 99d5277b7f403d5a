// Stand-in for the Tencent push SDK's XGPushBaseReceiver (com.tencent.android.tpush): turns the SDK's broadcasts into callbacks.
package com.tencent.android.tpush

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * The app's subclass is declared in its manifest. With no push server behind the stand-in, the
 * only broadcasts are XGPushManager's register and unregister results; p1 of those is the error
 * code, [SUCCESS] when it worked.
 */
abstract class XGPushBaseReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null || intent.action != ACTION_FEEDBACK) return
        val errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, SUCCESS)
        when (intent.getIntExtra(EXTRA_TYPE, 0)) {
            TYPE_REGISTER -> onRegisterResult(context, errorCode,
                XGPushRegisterResult(intent.getStringExtra(EXTRA_TOKEN), intent.getStringExtra(EXTRA_ACCOUNT)))
            TYPE_UNREGISTER -> onUnregisterResult(context, errorCode)
        }
    }

    abstract fun onRegisterResult(p0: Context?, p1: Int, p2: XGPushRegisterResult?)

    abstract fun onUnregisterResult(p0: Context?, p1: Int)

    abstract fun onSetTagResult(p0: Context?, p1: Int, p2: String?)

    abstract fun onDeleteTagResult(p0: Context?, p1: Int, p2: String?)

    abstract fun onTextMessage(p0: Context?, p1: XGPushTextMessage?)

    abstract fun onNotifactionClickedResult(p0: Context?, p1: XGPushClickedResult?)

    abstract fun onNotifactionShowedResult(p0: Context?, p1: XGPushShowedResult?)

    companion object {
        const val SUCCESS = 0
        const val ACTION_FEEDBACK = "com.tencent.android.xg.vip.action.FEEDBACK"

        internal const val EXTRA_TYPE = "type"
        internal const val EXTRA_ERROR_CODE = "errorCode"
        internal const val EXTRA_TOKEN = "token"
        internal const val EXTRA_ACCOUNT = "account"
        internal const val TYPE_REGISTER = 1
        internal const val TYPE_UNREGISTER = 2
    }
}
