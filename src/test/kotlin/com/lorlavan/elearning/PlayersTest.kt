/*
 * Checks the live class screen and the recorded-lesson fragment against the local server and the
 * in-process chat rooms of the player SDK classes. Each test logs in through signIn and launches
 * MainActivity first, and hour fetches a lesson hour by name through Course.lately. Participant
 * joins the same room as the app so that messages travel both ways, while teacherSays feeds a
 * presenter's message straight into a chat callback. rows binds every adapter item into a fresh
 * holder, so rows that are off screen are included too.
 */
package com.lorlavan.elearning

import android.app.Activity
import android.app.AlertDialog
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
import com.gensee.view.ChatEditText
import com.lorlavan.elearning.model.*
import com.lorlavan.elearning.module.main.MainActivity
import com.lorlavan.elearning.module.main.MineFragment
import com.lorlavan.elearning.module.player.live.LivePlayerActivity
import com.lorlavan.elearning.module.player.vod.VodPlayerFragment
import com.selsatia.quickkit.uikit.push
import com.selsatia.quickkit.uikit.tab.QTabFragment
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The live class (LivePlayerActivity) and the recorded lesson (VodPlayerFragment). */
@RunWith(RobolectricTestRunner::class)
class PlayersTest {

    /** A classmate in a live room, joined through the Gensee stand-in's own classes. */
    private class Participant(number: String, name: String, id: Long) : RtSimpleImpl() {
        init {
            // The room is picked by the number given, which the tests take from the lesson's
            // course id. The idle lets the join finish before the first message is sent.
            joinWithParam("", LocalRooms.joinParam(InitParam().apply { domain = "d"; this.number = number; nickName = name; userId = id }))
            idle()
        }

        fun say(text: String) {
            // content and richText are set alike, and the idle delivers the message to every
            // listener in the room.
            rtSdk.chatWithPublic(ChatMsg().apply { content = text; richText = text }, null)
            idle()
        }

        /**
         * The SDK needs a context, and the application serves for a participant with no screen.
         */
        override fun onGetContext() = RuntimeEnvironment.getApplication()
        override fun onVideoStart() {}; override fun onVideoEnd() {}
    }

    /** The teacher's message (role 2, presenter) as the SDK hands it to the screen's chat callback. */
    private fun IChatCallBack.teacherSays(text: String, type: Int = ChatMsg.TYPE_PUBLIC) {
        // senderRole 2 marks a presenter, and that decides whether tapping the message opens a
        // private chat, as liveClass checks.
        onChatMessage(ChatMsg().apply { sender = "王老师"; senderId = 501L; senderRole = 2; content = text; richText = text; chatMsgType = type })
        idle()
    }

    private lateinit var main: MainActivity

    /** zhangsan logged in through the app's own calls, MainActivity running. */
    @Before
    fun login() {
        Server.use()
        signIn("zhangsan", "123456", "洛兰网校")
        main = launch(MainActivity::class.java)
    }

    private fun hour(name: String): CourseHour {
        var hours: List<CourseHour>? = null
        // Course.lately answers through callbacks, so any failure fails the test. The first call
        // below throws if no hour has that name.
        Course.lately({ hours = it }, { _, msg -> fail(msg) })
        waitUntil("lesson hours") { hours != null }
        return hours!!.first { it.name == name }
    }

    private fun dialog(text: String): AlertDialog {
        var found: AlertDialog? = null
        waitUntil("dialog $text") {
            found = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
                .lastOrNull { it.isShowing && text in listOf(shadowOf(it).title, shadowOf(it).message) }
            found != null
        }
        return found!!
    }

    /** Every row of a list as its adapter binds it. */
    @Suppress("UNCHECKED_CAST")
    private fun rows(activity: Activity, id: Int): List<View> {
        val list = layout(activity).findViewById<RecyclerView>(id)!!
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Each position gets a new holder of view type 0 and is bound in turn, so every item is
        // covered, not only the laid-out ones.
        return (0 until adapter.itemCount).map { adapter.createViewHolder(list, 0).apply { adapter.bindViewHolder(this, it) }.itemView }
    }

    /**
     * This gives one Boolean per id, true when the view is VISIBLE.
     */
    private fun Activity.vis(vararg ids: Int) = ids.map { findViewById<View>(it)!!.visibility == View.VISIBLE }
    private fun Activity.click(id: Int) = findViewById<View>(id)!!.performClick().also { idle() }
    /**
     * Texts containing an ASCII ':' are dropped to leave out times. Labels such as "我说：" end in a
     * full-width colon and are kept.
     */
    private fun chat(live: Activity) = rows(live, R.id.recycleView).flatMap { texts(it) }.filter { ":" !in it } // times left out

    @Test
    fun liveClass() {
        val lesson = hour("第3课 网络请求")
        val room = lesson.gensee_course_id
        // The classmate joins before the screen opens, in the room named by the lesson's course
        // id.
        val classmate = Participant(room, "李四", 10002L)
        LivePlayerActivity.show(main, lesson)
        val live = launchNext(LivePlayerActivity::class.java)
        val edit = live.findViewById<ChatEditText>(R.id.chatEditText)!!
        fun tap(text: String) = rows(live, R.id.recycleView).first { text in texts(it) }.performClick()
        fun send(text: String) { edit.setText(text); live.click(R.id.sendButton) }

        // The screen starts on the document view, and the chat segment button swaps it for the
        // chat layout.
        assertEquals(listOf(true, false), live.vis(R.id.docView, R.id.chatLayout))
        live.click(R.id.chatSegmentButton)
        assertEquals(listOf(false, true), live.vis(R.id.docView, R.id.chatLayout))

        send("大家好")
        live.teacherSays("欢迎同学")
        classmate.say("我是李四") // reaches the screen through the room the app joined
        assertEquals(listOf("我说：", "大家好", "王老师说：", "欢迎同学", "李四说：", "我是李四"), chat(live))
        // The room's own log shows that the app's message went out under the logged-in user's
        // name.
        assertEquals(listOf("张三 大家好", "李四 我是李四"), LocalRooms.chatLog(room).takeLast(2).map { "${it.sender} ${it.content}" })

        // an attendee's message opens nothing; a presenter's opens the private chat
        tap("我是李四")
        assertEquals(listOf(false), live.vis(R.id.privateChatInfoLayout))
        tap("欢迎同学")
        assertEquals(listOf(true), live.vis(R.id.privateChatInfoLayout))
        assertEquals("与王老师私聊中...", live.findViewById<TextView>(R.id.privateNameTextView)!!.text.toString())
        // Entering private chat empties the visible list, which then holds only private messages.
        assertEquals(emptyList<String>(), chat(live))
        send("老师好")
        classmate.say("还有人吗")
        live.teacherSays("请讲", ChatMsg.TYPE_PRIVATE)
        assertEquals(listOf("我对王老师说：", "老师好", "王老师对你说：", "请讲"), chat(live))
        assertEquals("李四 还有人吗", LocalRooms.chatLog(room).last().let { "${it.sender} ${it.content}" }) // 老师好 is private: not in the public log
        live.click(R.id.closePrivateChatButton)
        // After closing, the list again holds the public messages, and it also keeps the private
        // reply.
        assertTrue(chat(live).containsAll(listOf("大家好", "还有人吗", "请讲")))

        live.onChatEnable(false); idle()
        // onChatEnable switches both the edit box and its hint, and the idle lets the change reach
        // the views.
        assertEquals("false 当前禁止聊天", "${edit.isEnabled} ${edit.hint}")
        live.onChatEnable(true); idle()
        assertEquals("true 请输入消息", "${edit.isEnabled} ${edit.hint}")

        live.click(R.id.exitButton)
        assertTrue(live.isFinishing)
        classmate.say("再见") // the app has left the room: it hears nothing more
        assertFalse(chat(live).contains("再见"))
    }

    /** Pushed from the Mine tab as the app's fragments push. */
    private fun pushRecording(lesson: CourseHour) = VodPlayerFragment().also {
        // The fragment is pushed as a child of MineFragment inside the tab fragment, with the
        // lesson under "coursehour". The pause lets the push settle.
        main.findFragment(QTabFragment::class.java)!!.findChildFragment(MineFragment::class.java)!!.push(it, hashMapOf("coursehour" to lesson))
        idle(400)
    }

    @Test
    fun recordedLesson() {
        val lesson = hour("第1课 开发环境")
        val teacher = Participant(lesson.gensee_course_id, "王老师", 501L)
        teacher.say("第一课开始了")
        repeat(20) { teacher.say("$it") } // a second page of history
        val vod = pushRecording(lesson)
        // This lesson has two recordings, listed as 上 and 下.
        waitUntil("recordings") { rows(main, R.id.videoListView).size == 2 }
        val videos = rows(main, R.id.videoListView).map { it.findViewById<TextView>(R.id.nameTextView)!! }
        assertEquals(listOf("第1课 开发环境（上）", "第1课 开发环境（下）"), videos.map { it.text.toString() })
        // The first recording starts selected in the selected colour, and the other is shown in
        // white.
        assertEquals(listOf(ContextCompat.getColor(main, R.color.vod_video_selecte_textcolor), Color.WHITE), videos.map { it.currentTextColor })

        assertEquals(listOf(true, false, false), main.vis(R.id.videoListView, R.id.docView, R.id.chatListView))
        main.click(R.id.docSegmentButton)
        assertEquals(listOf(false, true, false), main.vis(R.id.videoListView, R.id.docView, R.id.chatListView))
        main.click(R.id.chatSegmentButton)
        assertEquals(listOf(false, false, true), main.vis(R.id.videoListView, R.id.docView, R.id.chatListView))
        // There are 21 rows, the first message plus the 20 numbered ones, so a second page of
        // history must have been loaded.
        waitUntil("chat history") { rows(main, R.id.chatListView).size == 21 }
        assertEquals(listOf("王老师", "第一课开始了"), texts(rows(main, R.id.chatListView)[0]).filter { ":" !in it })

        main.click(R.id.closeButton)
        // The close button removes the fragment.
        assertFalse(vod.isAdded)
    }

    @Test
    fun playerErrorsAndBackKey() {
        // live: parameters refused, a message dialog whose button exits
        LivePlayerActivity.show(main, hour("第3课 网络请求").apply { gensee_course_id = "" })
        val refused = launchNext(LivePlayerActivity::class.java)
        // The screen stays open until the dialog's negative button is pressed.
        val alert = dialog("参数不正确")
        assertFalse(refused.isFinishing)
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(refused.isFinishing)
        // live: the back key leaves the room
        val lesson = hour("第3课 网络请求")
        val classmate = Participant(lesson.gensee_course_id, "李四", 10002L)
        LivePlayerActivity.show(main, lesson)
        val live = launchNext(LivePlayerActivity::class.java)
        classmate.say("在吗")
        // The back key is consumed, returning true, and it finishes the screen.
        assertTrue(live.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertTrue(live.isFinishing)
        classmate.say("走了吗")
        // Only the message sent before leaving appears.
        assertEquals(listOf("李四说：", "在吗"), chat(live))
        // live: destroyed by the system without exitLive, it leaves the room too
        LivePlayerActivity.show(main, lesson)
        // Building the activity through Robolectric's controller lets the lifecycle be driven to
        // destroy without the exit button.
        val closed = Robolectric.buildActivity(LivePlayerActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup()
        idle(400)
        closed.pause().stop().destroy()
        classmate.say("还在吗")
        // No message sent after destroy reaches this screen's list.
        assertEquals(emptyList<String>(), chat(closed.get()))
        // recording: the site refuses the school's account, an alert whose button pops
        val user = User.user()!!
        // A wrong password in the stored service config makes the recording site refuse the
        // account.
        user.updateServiceConfig(user.serverConfig!!.apply { gensee_passwd = "wrong" })
        val vod = pushRecording(hour("第1课 开发环境"))
        dialog("未获取到回看信息").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Pressing the alert's positive button pops the fragment.
        assertFalse(vod.isAdded)
    }
}
