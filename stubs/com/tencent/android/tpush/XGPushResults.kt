// Stand-in for the Tencent push SDK's result classes (com.tencent.android.tpush) handed to XGPushBaseReceiver.
package com.tencent.android.tpush

class XGPushRegisterResult(val token: String?, val account: String?)

class XGPushTextMessage(val title: String?, val content: String?, val customContent: String?)

class XGPushShowedResult(val msgId: Long, val title: String?, val content: String?, val customContent: String?)

class XGPushClickedResult(val msgId: Long, val title: String?, val content: String?, val customContent: String?)
