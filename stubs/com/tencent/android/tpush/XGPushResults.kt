// Stand-in for the Tencent push SDK's result classes (com.tencent.android.tpush) named by XGPushBaseReceiver's callbacks; nothing makes one here.
package com.tencent.android.tpush

class XGPushRegisterResult

class XGPushTextMessage

class XGPushShowedResult

class XGPushClickedResult
