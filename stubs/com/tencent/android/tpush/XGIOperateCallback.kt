// Stand-in for the Tencent push SDK's XGIOperateCallback (com.tencent.android.tpush): the answer to a push operation.
package com.tencent.android.tpush

interface XGIOperateCallback {
    /** For a registration, [data] is the device token. */
    fun onSuccess(data: Any?, flag: Int)

    fun onFail(data: Any?, errCode: Int, msg: String?)
}
