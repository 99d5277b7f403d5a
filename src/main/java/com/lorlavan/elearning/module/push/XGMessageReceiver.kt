/*
 * Receives callbacks from the Tencent XG push service for registration, unregistration, tag
 * setting and deleting, text messages, and notification display and clicks. Every override here
 * has an empty body, so each event is accepted and no action is taken in response.
 */
package com.lorlavan.elearning.module.push

import android.content.Context
import com.tencent.android.tpush.XGPushBaseReceiver
import com.tencent.android.tpush.XGPushClickedResult
import com.tencent.android.tpush.XGPushRegisterResult
import com.tencent.android.tpush.XGPushShowedResult
import com.tencent.android.tpush.XGPushTextMessage

class XGMessageReceiver : XGPushBaseReceiver() {

    override fun onRegisterResult(p0: Context?, p1: Int, p2: XGPushRegisterResult?) {
    }

    override fun onSetTagResult(p0: Context?, p1: Int, p2: String?) {

    }

    override fun onNotifactionShowedResult(p0: Context?, p1: XGPushShowedResult?) {
    }

    override fun onTextMessage(p0: Context?, p1: XGPushTextMessage?) {

    }

    override fun onUnregisterResult(p0: Context?, p1: Int) {
    }

    override fun onDeleteTagResult(p0: Context?, p1: Int, p2: String?) {

    }

    override fun onNotifactionClickedResult(p0: Context?, p1: XGPushClickedResult?) {
    }

}
