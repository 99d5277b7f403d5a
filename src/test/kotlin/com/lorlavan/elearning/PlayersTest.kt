package com.lorlavan.elearning

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.gensee.callback.IChatCallBack
import com.gensee.entity.ChatMsg
import com.gensee.entity.InitParam
import com.gensee.room.LocalRooms
import com.gensee.room.RtSimpleImpl
import com.gensee.routine.UserInfo
import com.gensee.view.ChatEditText
import com.lorlavan.elearning.model.Course
import com.lorlavan.elearning.model.CourseHour
import com.lorlavan.elearning.model.ServiceConfig
import com.lorlavan.elearning.model.User
import com.lorlavan.elearning.module.main.MainActivity
import com.lorlavan.elearning.module.main.MineFragment
import com.lorlavan.elearning.module.player.live.LivePlayerActivity
import com.lorlavan.elearning.module.player.vod.VodPlayerFragment
import com.selsatia.quickkit.application.QApplication
import com.selsatia.quickkit.net.http.QHTTP
import com.selsatia.quickkit.uikit.push
import com.selsatia.quickkit.uikit.tab.QTabFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** J15 the live class (LivePlayerActivity) and J16 the recorded lesson (VodPlayerFragment). */
@RunWith(RobolectricTestRunner::class)
class PlayersTest {

    /** Another participant of a live room, joined through the Gensee stand-in's own classes. */
    private class Participant(number: String, name: String, id: Long, role: Int) : RtSimpleImpl(), IChatCallBack {
        val received = ArrayList<ChatMsg>()

        init {
            setRole(role)
            rtSdk.setChatCallback(this)
            joinWithParam("", LocalRooms.joinParam(InitParam().apply { domain = "d"; this.number = number; nickName = name; userId = id }))
            idle()
        }

        fun say(text: String, to: Long = 0L) {
            val msg = ChatMsg().apply { content = text; richText = text; receiverId = to }
            if (to == 0L) rtSdk.chatWithPublic(msg, null) else rtSdk.chatWithPersion(msg, null)
            idle()
        }

        override fun onGetContext(): Context = RuntimeEnvironment.getApplication()
        override fun onVideoStart() {}
        override fun onVideoEnd() {}
        override fun onChatJoinConfirm(ok: Boolean) {}
        override fun onChatCensor(userId: Long, msgId: String?) {}
        override fun onChatEnable(enable: Boolean) {}
        override fun onChatMessage(msg: ChatMsg?) { received.add(msg!!) }
    }

    private lateinit var main: MainActivity

    @Before
    fun login() {
        Server.use()
        LocalRooms.reset()
        var configs: List<ServiceConfig>? = null
        ServiceConfig.API.configs({ configs = it }, { _, msg -> fail(msg) })
        waitUntil("configs") { configs != null }
        val config = configs!!.first { it.name == "洛兰网校" }
        QHTTP.setup(QApplication.context, config.web_domain + "/openapi/gensee/", emptyMap(), "0")
        var user: User? = null
        User.login("zhangsan", "123456", config, { user = it }, { _, msg -> fail(msg) })
        waitUntil("login") { user != null }
        main = launch(MainActivity::class.java)
    }

    private fun hour(name: String): CourseHour {
        var hours: List<CourseHour>? = null
        Course.lately({ hours = it }, { _, msg -> fail(msg) })
        waitUntil("lesson hours") { hours != null }
        return hours!!.first { it.name == name }
    }

    private fun dialog(text: String): AlertDialog {
        var found: AlertDialog? = null
        waitUntil("dialog $text") {
            found = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
                .lastOrNull { it.isShowing && (shadowOf(it).title == text || shadowOf(it).message == text) }
            found != null
        }
        return found!!
    }

    /** Every row of a list as its adapter binds it, scrolled into view or not. */
    @Suppress("UNCHECKED_CAST")
    private fun rows(activity: Activity, id: Int): List<View> {
        val list = layout(activity).findViewById<RecyclerView>(id)!!
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return (0 until adapter.itemCount).map { adapter.createViewHolder(list, 0).apply { adapter.bindViewHolder(this, it) }.itemView }
    }

    @Test
    fun liveClass() {
        val lesson = hour("第3课 网络请求")
        val room = lesson.gensee_course_id
        val teacher = Participant(room, "王老师", 501L, UserInfo.ROLE_PRESENTOR)
        val classmate = Participant(room, "李四", 10002L, UserInfo.ROLE_ATTENDEE)
        LivePlayerActivity.show(main, lesson)
        val live = launchNext(LivePlayerActivity::class.java)
        assertEquals(3, LocalRooms.participantCount(room))
        val edit = live.findViewById<ChatEditText>(R.id.chatEditText)!!
        fun chat() = rows(live, R.id.recycleView).flatMap { texts(it) }
        fun tap(text: String) = rows(live, R.id.recycleView).first { texts(it).contains(text) }.performClick()
        fun send(text: String) { edit.setText(text); live.findViewById<View>(R.id.sendButton)!!.performClick(); idle() }

        // the document tab first, then the chat tab
        assertEquals(View.VISIBLE, live.findViewById<View>(R.id.docView)!!.visibility)
        assertEquals(View.GONE, live.findViewById<View>(R.id.chatLayout)!!.visibility)
        live.findViewById<View>(R.id.chatSegmentButton)!!.performClick()
        assertEquals(View.GONE, live.findViewById<View>(R.id.docView)!!.visibility)
        assertEquals(View.VISIBLE, live.findViewById<View>(R.id.chatLayout)!!.visibility)

        // public chat both ways
        send("大家好")
        assertEquals(listOf("大家好"), teacher.received.map { it.content })
        assertEquals(listOf("大家好"), classmate.received.map { it.content })
        teacher.say("欢迎同学")
        classmate.say("我是李四")
        assertEquals(listOf("我说：", "大家好", "王老师说：", "欢迎同学", "李四说：", "我是李四"),
            chat().filter { !it.contains(":") })

        // an attendee's message opens nothing; a presenter's opens the private chat
        tap("我是李四")
        assertEquals(View.GONE, live.findViewById<View>(R.id.privateChatInfoLayout)!!.visibility)
        tap("欢迎同学")
        assertEquals(View.VISIBLE, live.findViewById<View>(R.id.privateChatInfoLayout)!!.visibility)
        assertEquals("与王老师私聊中...", live.findViewById<TextView>(R.id.privateNameTextView)!!.text.toString())
        assertEquals(emptyList<String>(), chat())
        send("老师好")
        assertEquals(2, teacher.received.last().chatMsgType)
        assertEquals("老师好", teacher.received.last().content)
        assertEquals(listOf("大家好", "欢迎同学"), classmate.received.map { it.content })
        // in private mode only that user's private messages come in
        classmate.say("还有人吗")
        teacher.say("请讲", to = 10001L)
        assertEquals(listOf("我对王老师说：", "老师好", "王老师对你说：", "请讲"), chat().filter { !it.contains(":") })
        live.findViewById<View>(R.id.closePrivateChatButton)!!.performClick()
        assertTrue(chat().containsAll(listOf("大家好", "还有人吗", "请讲")))

        // chat switched off and on by the room
        live.onChatEnable(false)
        idle()
        assertFalse(edit.isEnabled)
        assertEquals("当前禁止聊天", edit.hint.toString())
        live.onChatEnable(true)
        idle()
        assertTrue(edit.isEnabled)
        assertEquals("请输入消息", edit.hint.toString())

        // the exit button leaves the room
        live.findViewById<View>(R.id.exitButton)!!.performClick()
        idle()
        assertEquals(2, LocalRooms.participantCount(room))
        assertTrue(live.isFinishing)
    }

    @Test
    fun liveClassErrorAndBackKey() {
        val lesson = hour("第3课 网络请求")
        // the room refuses the parameters: message dialog, its button exits
        LivePlayerActivity.show(main, hour("第3课 网络请求").apply { gensee_course_id = "" })
        val refused = launchNext(LivePlayerActivity::class.java)
        val alert = dialog("参数不正确")
        assertFalse(refused.isFinishing)
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(refused.isFinishing)

        // the back key leaves the room
        LivePlayerActivity.show(main, lesson)
        val live = launchNext(LivePlayerActivity::class.java)
        assertEquals(1, LocalRooms.participantCount(lesson.gensee_course_id))
        assertTrue(live.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        idle()
        assertEquals(0, LocalRooms.participantCount(lesson.gensee_course_id))
        assertTrue(live.isFinishing)
    }

    private fun pushRecording(lesson: CourseHour): VodPlayerFragment {
        val mine = main.findFragment(QTabFragment::class.java)!!.findChildFragment(MineFragment::class.java)!!
        val vod = VodPlayerFragment()
        mine.push(vod, hashMapOf("coursehour" to lesson))
        idle(400)
        return vod
    }

    @Test
    fun recordedLesson() {
        val lesson = hour("第1课 开发环境")
        Participant(lesson.gensee_course_id, "王老师", 501L, UserInfo.ROLE_HOST).say("第一课开始了")
        val vod = pushRecording(lesson)
        val view = vod.requireView()
        fun videos() = rows(main, R.id.videoListView).map { it.findViewById<TextView>(R.id.nameTextView)!! }
        waitUntil("recordings") { videos().size == 2 }
        assertEquals(listOf("第1课 开发环境（上）", "第1课 开发环境（下）"), videos().map { it.text.toString() })
        val selected = ContextCompat.getColor(main, R.color.vod_video_selecte_textcolor)
        assertEquals(listOf(selected, Color.WHITE), videos().map { it.currentTextColor })

        // tabs: video list first, then documents, then the room's chat history
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.videoListView)!!.visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.chatListView)!!.visibility)
        view.findViewById<View>(R.id.docSegmentButton)!!.performClick()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.docView)!!.visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.videoListView)!!.visibility)
        view.findViewById<View>(R.id.chatSegmentButton)!!.performClick()
        assertEquals(View.GONE, view.findViewById<View>(R.id.docView)!!.visibility)
        waitUntil("chat history") { rows(main, R.id.chatListView).isNotEmpty() }
        val chat = rows(main, R.id.chatListView).flatMap { texts(it) }
        assertEquals("王老师", chat[0])
        assertEquals("第一课开始了", chat[2])

        // another recording plays when tapped
        view.findViewById<View>(R.id.videoSegmentButton)!!.performClick()
        rows(main, R.id.videoListView)[1].performClick()
        idle()
        assertEquals(listOf(Color.WHITE, selected), videos().map { it.currentTextColor })

        view.findViewById<View>(R.id.closeButton)!!.performClick()
        idle()
        assertFalse(vod.isAdded)
    }

    @Test
    fun recordedLessonNotFetched() {
        val user = User.user()!!
        user.updateServiceConfig(user.serverConfig!!.apply { gensee_passwd = "wrong" })
        val vod = pushRecording(hour("第1课 开发环境"))
        dialog("未获取到回看信息").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(vod.isAdded)
    }
}
