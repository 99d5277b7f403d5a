// Stand-in for the Tencent push SDK's XGPushConfig (com.tencent.android.tpush): its debug switch.
package com.tencent.android.tpush

import android.content.Context

object XGPushConfig {
    /** When on, XGPushManager logs each registration change. */
    var isDebug = false
        private set

    fun enableDebug(@Suppress("UNUSED_PARAMETER") context: Context?, debug: Boolean) {
        isDebug = debug
    }
}
