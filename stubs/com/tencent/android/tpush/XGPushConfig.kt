// Stand-in for the Tencent push SDK's XGPushConfig (com.tencent.android.tpush): its debug switch, which changes nothing here.
package com.tencent.android.tpush

import android.content.Context

object XGPushConfig {
    @Suppress("UNUSED_PARAMETER")
    fun enableDebug(context: Context?, debug: Boolean) {
    }
}
