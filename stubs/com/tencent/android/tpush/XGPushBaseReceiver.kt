// Stand-in for the Tencent push SDK's XGPushBaseReceiver (com.tencent.android.tpush): the callbacks the app's receiver implements.
package com.tencent.android.tpush

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The app's subclass is declared in its manifest. With no push server behind the stand-in, nothing calls it. */
abstract class XGPushBaseReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
    }

    abstract fun onRegisterResult(p0: Context?, p1: Int, p2: XGPushRegisterResult?)

    abstract fun onUnregisterResult(p0: Context?, p1: Int)

    abstract fun onSetTagResult(p0: Context?, p1: Int, p2: String?)

    abstract fun onDeleteTagResult(p0: Context?, p1: Int, p2: String?)

    abstract fun onTextMessage(p0: Context?, p1: XGPushTextMessage?)

    abstract fun onNotifactionClickedResult(p0: Context?, p1: XGPushClickedResult?)

    abstract fun onNotifactionShowedResult(p0: Context?, p1: XGPushShowedResult?)
}
