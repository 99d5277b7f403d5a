/*
 * Joins a live training room for one course hour and shows its video, its document view and a chat
 * panel. The start-up order is fixed: viewWillLoad reads the course, builds the RtSimpleImpl and
 * wires the views. viewDidLoad then starts RtComp with the signed-in user's server settings, and
 * onInited joins the room with the parameter that init returns. Failures from init, join or
 * release open a blocking alert whose button calls exitLive again, which leaves the room and
 * finishes. Chat keeps every message in chatMessages and a filtered copy in showChatMessages,
 * which the list adapter reads directly. A non-zero privateChatUserID switches both sending and
 * display to private mode.
 */
package com.lorlavan.elearning.module.player.live

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.os.Handler
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView

import com.lorlavan.elearning.R
import com.lorlavan.elearning.model.CourseHour
import com.lorlavan.elearning.model.User
import com.lorlavan.elearning.module.common.EActivity
import com.gensee.callback.IChatCallBack
import com.gensee.common.ServiceType
import com.gensee.entity.ChatMsg
import com.gensee.entity.InitParam
import com.gensee.net.RtComp
import com.gensee.room.RtSdk
import com.gensee.room.RtSimpleImpl
import com.gensee.routine.State
import com.gensee.routine.UserInfo
import com.gensee.taskret.OnTaskRet
import com.gensee.view.MyTextViewEx
import com.selsatia.quickkit.uikit.present

import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

import kotlinx.android.synthetic.main.activity_liveplayer.*
import org.jetbrains.anko.toast

/**
 * Acts as its own RtComp init callback and room chat callback, so the SDK reports init results,
 * chat state and incoming messages straight to this activity.
 */
class LivePlayerActivity : EActivity(), RtComp.Callback, IChatCallBack {

    companion object {

        /**
         * The course is passed under the key "course". viewWillLoad reads that key with a non-null
         * cast, so any other way of starting this activity must supply it.
         */
        fun show(activity: Activity?, courseHour: CourseHour) {

            activity?.present(LivePlayerActivity::class.java, hashMapOf("course" to courseHour))
        }
    }

    override fun layoutId() = R.layout.activity_liveplayer

    /**
     * Set once in viewWillLoad. viewDidLoad only starts the room when it is present.
     */
    private var mCourseHour: CourseHour? = null

    /**
     * Created in viewDidLoad. exitLive clears its callback and sets it to null, so later init
     * callbacks are no longer delivered here.
     */
    private var mRtComp: RtComp? = null
    private var mRtSdk: RtSdk? = null
    /**
     * Built by initSimpleImpl before any view wiring. exitLive sets it to null so onDestroy does
     * not leave the room a second time.
     */
    private var mSimpleImpl: RtSimpleImpl? = null

    /**
     * A non-zero value means private mode: sendMessage sends to this ID, and receviceMessage shows
     * only this user's private messages.
     */
    private var privateChatUserID = 0L // 私聊的用户ID,默认为0
    private var chatMessages = ArrayList<ListAdapter.ChatMessage>() // 存储所有聊天记录
    /**
     * This exact list instance is held by ListAdapter. It must be changed in place with clear,
     * addAll and add, never replaced, or the list on screen stops following it.
     */
    private var showChatMessages = ArrayList<ListAdapter.ChatMessage>() // 显示的聊天记录列表
    private var privateChatUserName = "" // 私聊的用户名

    override fun viewWillLoad(obj: HashMap<String, Any>?) {
        super.viewWillLoad(obj)
        // Throws if the map is null or has no "course" entry, so the screen cannot open without a
        // course.
        mCourseHour = obj!!["course"] as CourseHour
        // Must run before the setVideoView and setGSDocViewGx calls below. Until then mSimpleImpl
        // is null, and the safe calls would skip the binding without any error.
        initSimpleImpl(this)

        titleTextView.text = mCourseHour?.name

        exitButton?.setOnClickListener { exitLive() }
        // Only the keyboard's send action sends. Returning false for every other action leaves it
        // to the default handling.
        chatEditText?.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendMessage()
                return@setOnEditorActionListener true
            } else {
                return@setOnEditorActionListener false
            }
        }

        sendButton?.setOnClickListener { sendMessage() }
        closePrivateChatButton.setOnClickListener { closePrivateChatMode() }

        docSegmentButton?.setOnClickListener(this::didSelectSegmentButton)
        chatSegmentButton?.setOnClickListener(this::didSelectSegmentButton)

        // Selects the document tab at start-up through the same handler a tap would use.
        docSegmentButton?.callOnClick()

        val layoutManager = GridLayoutManager(this, 1)
        recycleView.layoutManager = layoutManager
        // A tap on a message row goes to openPrivateChatMode, which decides whether the sender may
        // be chatted with privately.
        recycleView.adapter = ListAdapter(showChatMessages) {
            openPrivateChatMode(it)
        }

        // 文档模式
        mSimpleImpl?.setVideoView(videoView)
        mSimpleImpl?.setGSDocViewGx(docView)

        // The private-chat bar stays hidden until openPrivateChatMode shows it.
        privateChatInfoLayout?.visibility = View.GONE
    }

    /**
     * Room init only starts when a course, a signed-in user and that user's server config all
     * exist. Otherwise nothing is initialised and no error is shown.
     */
    override fun viewDidLoad(obj: HashMap<String, Any>?) {
        super.viewDidLoad(obj)

        mCourseHour?.let {

            val user = User.user()
            val serverConfig = user?.serverConfig

            if (user != null && serverConfig != null) {

                val initParam = InitParam()
                initParam.domain = serverConfig.gensee_domain
                initParam.serviceType = ServiceType.TRAINING //点播使用VOD
                initParam.number = it.gensee_course_id  // gensee_room_number
                initParam.nickName = user.user_realname // gensee_nickname
                initParam.joinPwd = it.stu_passwd // gensee_stupasswd
                initParam.userId = user.gensee_id.toLong() // gensee_id

                // Init runs asynchronously and ends in onInited on success or onErr on failure.
                mRtComp = RtComp(this, this)
                mRtComp?.initWithGensee(initParam) // 初始化, 并执行回调
            }
        }
    }

    // RtComp.Callback
    override fun onInited(joinParam: String?) {
        // 成功后, 加入直播间
        mSimpleImpl?.joinWithParam("", joinParam)
    }


    // RtComp.Callback
    override fun onErr(errCode: Int) {

        // Maps the init error code to a text. A code not listed, such as 1 or 9, leaves the text
        // empty, so the activity stays open without any notice.
        var errorMessage: String = ""
        //登录失败
        when (errCode) {
            -100 -> {//房间不正确
                errorMessage = "房间不正确"
            } //房间不正确
            -107 -> {
                errorMessage = "参数不正确"
            } //参数不正确
            -106 -> {
                errorMessage = "参数不正确"
            } //参数不正确
            -108 -> {
                errorMessage = "第三方认证失败"
            } //第三方认证失败
            -103 -> {
                errorMessage = "站点不可用"
            } //站点不可用
            -101 -> {
                errorMessage = "超时"
            } //超时
            -104 -> {
                errorMessage = "无网络"
            } //无网络
            -105 -> {
                errorMessage = "数据过期"
            } //数据过期
            6 -> {
                errorMessage = "直播未开始"
            } //直播未开始
            0 -> {
                errorMessage = "直播间不存在"
            } //直播间不存在
            10 -> {
                errorMessage = "无效地址"
            } //无效地址
            4 -> {
                errorMessage = "口令错误"
            } //口令错误
            5 -> {
                errorMessage = "用户名或密码错误"
            } //用户名或密码错误
            7 -> {
                errorMessage = "只支持web"
            } //只支持web
            8 -> {
                errorMessage = "直播间不可用"
            } //直播间不可用
            11 -> {
                errorMessage = "过期"
            } //过期
            12 -> {
                errorMessage = "授权不够"
            } //授权不够
            -102 -> {
                errorMessage = "未知错误"
            } //未知错误
        }

        // Only a recognised code closes the room. The dialog is built on the UI thread.
        if (errorMessage != "") {
            runOnUiThread {
                this.exitLive(errorMessage)
            }
        }

    }

    /**
     * Shows the line and content of whichever segment button was tapped and hides the other.
     * Buttons are compared by identity, so any other view would hide both tabs.
     */
    private fun didSelectSegmentButton(view: View) {

        docSegmentLine.visibility = if (view == docSegmentButton) View.VISIBLE else View.GONE
        docView.visibility = if (view == docSegmentButton) View.VISIBLE else View.GONE

        chatSegmentLine.visibility = if (view == chatSegmentButton) View.VISIBLE else View.GONE
        chatLayout.visibility = if (view == chatSegmentButton) View.VISIBLE else View.GONE
    }

    // 初始化SimpleImpl回调
    private fun initSimpleImpl(context: Context) {

        // Room events arrive in this anonymous subclass. The join and release handlers can end the
        // session through exitLive.
        mSimpleImpl = object : RtSimpleImpl() {

            override fun onGetContext(): Context {
                return context
            }

            override fun onVideoStart() {
            }

            override fun onVideoEnd() {
            }

            override fun onRoomJoin(result: Int, self: UserInfo?, isVideoOpen: Boolean) {
                super.onRoomJoin(result, self, isVideoOpen)
                var message = ""
                // A result of 0 keeps the empty text, so the user stays in the room. Any unlisted
                // code, e.g. 9, gives the generic text with that code and closes the room.
                when (result) {
                    0 -> {//成功
                        message = ""
                    }
                    1 -> {//加入失败，重试或联系管理员
                        message = "加入失败，重试或联系管理员"
                    }
                    2 -> {//直播间已被锁定
                        message = "直播间已被锁定"

                    }
                    3 -> {// 同名的老师加入
                        message = "老师已经加入，请以其他身份加入"

                    }
                    6 -> {//已经超过直播结束时间
                        message = "已经超过直播结束时间"

                    }
                    4 -> {//并发已满
                        message = "人数已满，联系管理员"

                    }
                    5 -> {//编码不匹配
                        message = "编码不匹配"
                    }
                    else -> {
                        message = "其他错误码${result}, 请联系管理员"
                    }
                }

                if (message != "") {
                    runOnUiThread {
                        this@LivePlayerActivity.exitLive(message)
                    }
                }
            }

            override fun onJoin(p0: Boolean) {

            }

            override fun onRoomPublish(p0: State?) {
                super.onRoomPublish(p0)
            }


            override fun onRoomUserJoin(p0: UserInfo?) {
                super.onRoomUserJoin(p0)
            }

            override fun onRelease(reason: Int) {

                var message = ""
                // Only reasons 1 and 3 close the screen. Any other reason is ignored here.
                when (reason) {
                    1 -> {
                        message = "您已被踢出！"
                    }
                    3 -> {
                        message = "直播结束，感觉观看！"
                    }
                }

                if (message != "") {
                    runOnUiThread {
                        this@LivePlayerActivity.exitLive(message)
                    }
                }
            }

        }

        // The SDK instance comes from the impl just built. Registering this activity as its chat
        // callback is what routes chat events to onChatEnable and onChatMessage.
        mRtSdk = mSimpleImpl?.rtSdk
        mRtSdk?.setChatCallback(this) // 设置直播间的聊天回调
    }

    //////////////////////////////////////////////////////////////////////////////////////////////  聊天相关
    private fun openChat() {
        // Called from onChatEnable, which runs on the UI thread. The field is only re-enabled when
        // the room allows chat.
        chatEditText.isEnabled = true
        chatEditText.hint = "请输入消息"
    }

    private fun closeChat() {
        chatEditText.isEnabled = false
        chatEditText.hint = "当前禁止聊天"
    }

    /**
     * Returns to public mode. ID 0 is the marker that sendMessage and receviceMessage check, and
     * the full history is copied back into the shown list.
     */
    private fun closePrivateChatMode() {
        privateChatInfoLayout.visibility = View.GONE

        privateChatUserID = 0L
        privateChatUserName = ""


        showChatMessages.clear()
        showChatMessages.addAll(chatMessages)
        recycleView.adapter?.notifyDataSetChanged()
        recycleView.scrollToPosition(showChatMessages.size - 1)
    }

    /**
     * Only staff senders can be chatted with privately. Messages this activity created itself have
     * no chatMsg, so they skip the role check; plain sent messages are then rejected by the fromme
     * test.
     */
    private fun openPrivateChatMode(message: ListAdapter.ChatMessage) {
        // 如果是老师，则跳转到私聊。其他人消息不做跳转
        val role = message.chatMsg?.senderRole
        if (role != null) {
            // senderRole is treated as bit flags. For example, role 5 sets the host bit and the
            // assistant bit and passes, while role 0 sets none and returns.
            val isHost = (role and 1) == 1
            val isPresent = (role and 2) == 2
            val isAssista = (role and 4) == 4

            if (isHost || isPresent || isAssista) {

            } else {
                return
            }
        }

        //点击自己的消息，不做处理
        if (message.messageType == ListAdapter.ChatMessage.MessageType.fromme) {
            return
        }

        privateChatUserName = message.privateUserName
        privateChatUserID = message.privateUserID

        privateChatInfoLayout.visibility = View.VISIBLE
        privateNameTextView.text = '与' + (message.chatMsg?.sender ?: "") + "私聊中..."

        showChatMessages.clear()

        //筛选出与当前用户的私聊消息
        var filterPrivateMessages = ArrayList<ListAdapter.ChatMessage>()

        // Incoming private messages from this user and this user's own private messages to them
        // share the same privateUserID. Public messages from the same user are left out by the
        // type test.
        for (item in chatMessages) {
            if (item.privateUserID == privateChatUserID) {//是和此用户的私聊消息
                if (item.messageType == ListAdapter.ChatMessage.MessageType.private_ ||
                        item.messageType == ListAdapter.ChatMessage.MessageType.fromme_private
                ) {
                    filterPrivateMessages.add(item)
                }

            }
        }
        showChatMessages.addAll(filterPrivateMessages)
        recycleView.adapter?.notifyDataSetChanged()
        recycleView.scrollToPosition(showChatMessages.size - 1)
    }

    /**
     * Local wall-clock time, e.g. "14:05:09". Only received messages are stamped; sent messages
     * keep an empty time.
     */
    private fun currentTime(): String {
        val formatter = SimpleDateFormat("HH:mm:ss")
        val date = Date(System.currentTimeMillis())
        return formatter.format(date)
    }

    /**
     * Puts the message in the list right away, before the SDK confirms it. If the send then fails,
     * unsend removes it again.
     */
    private fun sendMessage() {

        var richText = chatEditText.richText
        val chatText = chatEditText.chatText

        // An empty rich text is rejected before the keyboard is closed or the field is cleared, so
        // the input stays as it was.
        if (richText == "") {
            toast("请输入消息内容！")
            return
        }
        //收起键盘
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(chatEditText.windowToken, 0)
        // 键盘上的发送按钮点击后，清除文本聊天框的内容
        chatEditText?.setText("")

        var message = ListAdapter.ChatMessage()
        message.time = ""
        message.content = richText


        // Each outgoing ChatMsg gets a fresh random ID.
        val msgId = UUID.randomUUID().toString()
        val chatMsg = ChatMsg()

        chatMsg.richText = richText
        chatMsg.content = chatText
        chatMsg.id = msgId


        // Private mode sends to the chosen user only. The local copy keeps that user's ID so the
        // private-mode filter shows it.
        if (privateChatUserID != 0L) { // 是私聊消息

            chatMsg.receiverId = privateChatUserID

            message.messageType = ListAdapter.ChatMessage.MessageType.fromme_private
            message.senderName = "我对" + privateChatUserName + "说："
            message.privateUserName = privateChatUserName
            message.privateUserID = privateChatUserID

            mRtSdk?.chatWithPersion(chatMsg, object : OnTaskRet {
                override fun onTaskRet(ok: Boolean, code: Int, msg: String?) {
                    // 回调
                    Log.e("--", "123123")
                    // The captured local message is removed on the UI thread if the SDK reports
                    // failure.
                    if (!ok) runOnUiThread { unsend(message) }
                }
            })
        } else {
            //不是私聊，是普通聊天
            message.messageType = ListAdapter.ChatMessage.MessageType.fromme
            message.senderName = "我说："

            mRtSdk?.chatWithPublic(chatMsg, object : OnTaskRet {
                override fun onTaskRet(ok: Boolean, code: Int, msg: String?) {
                    // 回调
                    Log.e("--", "123123")
                    if (!ok) runOnUiThread { unsend(message) }
                }
            })
        }

        // Added to both lists. In private mode it belongs to the current conversation, and in
        // public mode the shown list mirrors the full list.
        chatMessages.add(message)
        showChatMessages.add(message)

        recycleView.adapter?.notifyDataSetChanged()

        val handler = Handler()
        // The scroll is delayed by 100 ms so it happens after the adapter has laid out the new
        // row.
        handler.postDelayed({ recycleView.scrollToPosition(showChatMessages.size - 1) }, 100)
    }

    // A message the SDK failed to send is taken off the list again.
    private fun unsend(message: ListAdapter.ChatMessage) {
        // ChatMessage does not override equals, so remove drops this exact object even if another
        // message has the same text.
        chatMessages.remove(message)
        showChatMessages.remove(message)
        recycleView.adapter?.notifyDataSetChanged()
        toast("消息发送失败！")
    }

    /**
     * Wraps an incoming SDK message for the list and keeps the original so openPrivateChatMode can
     * check the sender's role.
     */
    private fun receviceMessage(chatMsg: ChatMsg) {

        val chatType = chatMsg.chatMsgType
        val richText = chatMsg.richText
        val senderName = chatMsg.sender

        var message = ListAdapter.ChatMessage().apply {
            this.chatMsg = chatMsg
            content = richText
            time = currentTime()
            privateUserName = senderName
            // The sender's ID is stored as the chat partner, so tapping the message opens a
            // private chat with that sender.
            privateUserID = chatMsg.senderId
        }

        // Type 0 is public and type 2 is private. Any other type keeps the default public_ type
        // and an empty sender label.
        when (chatType) {
            0 -> {
                message.senderName = senderName + "说："
                message.messageType = ListAdapter.ChatMessage.MessageType.public_
            }

            2 -> {
                message.senderName = senderName + "对你说："
                message.messageType = ListAdapter.ChatMessage.MessageType.private_
            }
        }

        // Every message is stored even if it is not shown now, so closePrivateChatMode can restore
        // it later.
        chatMessages.add(message)
        // 私聊模式下只显示该用户发来的私聊，否则全部显示
        if (privateChatUserID != 0L && message.privateUserID == privateChatUserID && message.messageType == ListAdapter.ChatMessage.MessageType.private_) {
            showChatMessages.add(message)
            recycleView.adapter?.notifyDataSetChanged()
            recycleView.scrollToPosition(showChatMessages.size - 1)
        } else if (privateChatUserID == 0L) {
            showChatMessages.add(message)
            recycleView.adapter?.notifyDataSetChanged()
            recycleView.scrollToPosition(showChatMessages.size - 1)
        }
    }

    /////////////////////////////// IChatCallBack
    override fun onChatJoinConfirm(p0: Boolean) {

    }

    override fun onChatCensor(p0: Long, p1: String?) {

    }

    /**
     * The room can turn chat on or off at any time. The input field is updated on the UI thread.
     */
    override fun onChatEnable(enable: Boolean) {
        runOnUiThread {
            if (enable) {
                openChat()
            } else {
                closeChat()
            }
        }
    }

    /**
     * Null messages are dropped. Others are handled on the UI thread because receviceMessage
     * changes the adapter's list.
     */
    override fun onChatMessage(msg: ChatMsg?) {
        runOnUiThread {
            if (msg != null) {
                receviceMessage(msg)
            }
        }
    }

    ///退出
    fun exitLive(errorMessage: String? = null) {

        // With a message, only the non-cancelable alert is shown. Its button calls exitLive() with
        // no argument, which does the real teardown, so an error never closes the screen until the
        // user confirms it.
        if (errorMessage != null) {
            val alert = AlertDialog.Builder(this)
            alert.setTitle(errorMessage)
            alert.setNegativeButton("确定") { _, _ -> this.exitLive() }
            alert.setCancelable(false)
            alert.show()
        } else {
            // 销毁
            mRtComp?.setCallback(null)
            // The callback is cleared before the reference is dropped, so no further init
            // callbacks come back into this activity.
            mRtComp = null
            // 离开房间
            mSimpleImpl?.leave(false) //false为退出，true为停止
            // Setting this to null makes the leave call in onDestroy a no-op after a normal exit.
            mSimpleImpl = null
            finish()
        }
    }

    /**
     * After exitLive both fields are null, so these calls only take effect when the activity is
     * destroyed without going through exitLive.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Destroyed without exitLive (recreated or closed by the system): the room is left too.
        mRtComp?.setCallback(null)
        mSimpleImpl?.leave(false)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

        // Back on its first press leaves at once, without a dialog. Held-key repeats fall through
        // and return false.
        if (keyCode == KeyEvent.KEYCODE_BACK && event?.repeatCount == 0) {
            this.exitLive()
            return true
        }
        return false
    }

    /**
     * Reads the list it was given by reference. The item count always follows showChatMessages,
     * but the activity must call notifyDataSetChanged after each change.
     */
    private class ListAdapter(val messages: List<ChatMessage>, val clickListener: (ChatMessage) -> Unit) : RecyclerView.Adapter<ListAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = View.inflate(parent.context, R.layout.layout_live_chat_message_item, null)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(messages[position], clickListener)
        }

        override fun getItemCount(): Int = messages.size

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * Holders are recycled, so every bind resets the click target, all texts and the name
             * colour for the current message.
             */
            fun bind(message: ChatMessage, clickListener: (ChatMessage) -> Unit) {
                itemView.findViewById<LinearLayout>(R.id.layout)
                        .setOnClickListener { clickListener(message) }
                itemView.findViewById<TextView>(R.id.nameTextView).text = message.senderName
                itemView.findViewById<TextView>(R.id.timeTextView).text = message.time
                itemView.findViewById<MyTextViewEx>(R.id.contentTextView).setRichText(message.content)
                val isPrivate = message.messageType == ChatMessage.MessageType.private_ || message.messageType == ChatMessage.MessageType.fromme_private
                // Private and own private messages are shown in red, all others in white.
                itemView.findViewById<TextView>(R.id.nameTextView).setTextColor(if (isPrivate) Color.RED else Color.WHITE)
            }
        }

        /**
         * A plain class without equals, so list removal matches by identity. A new instance
         * defaults to public_ with empty texts.
         */
        class ChatMessage {
            enum class MessageType {
                private_,
                public_,
                system,
                fromme, fromme_private
            }

            var senderName = ""
            var messageType = MessageType.public_
            var time = ""
            var content = ""
            var privateUserName = "" // 与之私聊的用户名，消息接收是发送者
            /**
             * Stays 0 for public messages the user sends, so they never match a private-mode
             * filter.
             */
            var privateUserID = 0L // 与之私聊的用户ID，消息接收是发送者ID

            var chatMsg: ChatMsg? = null
        }
    }
}
