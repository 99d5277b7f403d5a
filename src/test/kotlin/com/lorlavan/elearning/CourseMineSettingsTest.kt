/*
 * Drives MainActivity under Robolectric against the server set up by Server.use(), logging in
 * through the app's real login screen. It then exercises the course grid, the course detail lists,
 * the recording web page, the Mine tab, settings, feedback and push registration. Small helpers
 * tap bottom tabs by title, find the single live fragment of a class, lay out RecyclerViews so
 * their rows exist, and wait for pictures to replace placeholders. Each test starts MainActivity
 * through start, and finishMain closes it afterwards.
 */
package com.lorlavan.elearning

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TabHost
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.lorlavan.elearning.model.User
import com.lorlavan.elearning.module.LoginActivity
import com.lorlavan.elearning.module.common.WebActivity
import com.lorlavan.elearning.module.course.CourseDetailFragment
import com.lorlavan.elearning.module.main.CourseFragment
import com.lorlavan.elearning.module.main.MainActivity
import com.lorlavan.elearning.module.main.MineFragment
import com.lorlavan.elearning.module.push.XGMessageReceiver
import com.lorlavan.elearning.module.setting.AboutFragment
import com.lorlavan.elearning.module.setting.FeedbackFragment
import com.lorlavan.elearning.module.setting.SettingFragment
import com.tencent.android.tpush.XGPushManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Courses, course detail, the web page, the Mine tab, settings and push, after logging in on the app's login screen. */
@RunWith(RobolectricTestRunner::class)
class CourseMineSettingsTest {
    /**
     * This is read on each access, so every test sees its own application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * This takes the next started-activity intent off Robolectric's queue. Each read therefore
     * returns a newer intent, or null once none is left.
     */
    private val started get() = shadowOf(app).nextStartedActivity

    private var launched: MainActivity? = null

    /** MainActivity as the launcher presents it, with nobody logged in. */
    private fun start(): MainActivity {
        Server.use()
        return launch(MainActivity::class.java).also { launched = it }
    }

    /** Its user-state callbacks (QUser keeps them app-wide) must not reach the next test. */
    @After
    fun finishMain() {
        launched?.finish()
    }

    /** Logs in as zhangsan of 洛兰网校 on the login screen MainActivity presented, choosing the school in its selector. */
    private fun logIn() {
        // This picks up the LoginActivity that MainActivity started while nobody was logged in, so
        // start must have run first.
        val login = launchNext(LoginActivity::class.java)
        waitUntil("schools") { schools(login).isNotEmpty() }
        login.findViewById<View>(R.id.schoolSelectButton)!!.performClick()
        // The selector is the latest AlertDialog. Clicking at the index of its label keeps the
        // test independent of the order of the server's schools.
        val selector = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        selector.clickOnItem(selector.items.indexOf("洛兰网校"))
        login.findViewById<EditText>(R.id.usernameEditText)!!.setText("zhangsan")
        login.findViewById<EditText>(R.id.passwordEditText)!!.setText("123456")
        login.findViewById<View>(R.id.loginButton)!!.performClick()
        // The login screen finishes only on success, so waiting for isFinishing waits for the
        // server's reply.
        waitUntil("login") { login.isFinishing }
        assertEquals("登录成功！", ShadowToast.getTextOfLatestToast())
        idle()
    }

    private fun loggedIn(): MainActivity = start().also { logIn() }

    private fun MainActivity.tab(title: String) {
        val bar = findViewById<ViewGroup>(R.id.bottomBar)!!
        (0 until bar.childCount).map { bar.getChildAt(it) }.first { texts(it).contains(title) }.performClick()
        idle()
    }

    private fun <T : Fragment> MainActivity.fragment(cls: Class<T>): T {
        val manager = supportFragmentManager
        // This searches the activity's fragments and one level of their children. single throws
        // unless exactly one instance is added and not being removed, so a fragment that is being
        // popped is ignored.
        return (manager.fragments + manager.fragments.flatMap { it.childFragmentManager.fragments })
            .filterIsInstance(cls).single { it.isAdded && !it.isRemoving }
    }

    private fun Fragment.list(id: Int = R.id.recycleView): RecyclerView = requireView().findViewById(id)!!

    private fun RecyclerView.row(i: Int): View {
        // Laying out the activity first makes the RecyclerView bind its rows.
        // findViewHolderForAdapterPosition is null for a row that is not laid out, and the !! then
        // throws.
        layout(context as Activity)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * The click goes to the row's R.id.layout child rather than to the row itself.
     */
    private fun RecyclerView.tap(i: Int) = row(i).findViewById<View>(R.id.layout)!!.performClick()

    /** Glide has put the server's picture in place of the placeholder. */
    private fun ImageView.loaded(placeholder: Int) {
        // The placeholder's intrinsic width is the reference. The wait ends once a drawable of any
        // other width is shown.
        val size = app.getDrawable(placeholder)!!.intrinsicWidth
        waitUntil("image") { drawable != null && drawable.intrinsicWidth != size }
    }

    private fun Fragment.text(id: Int) = requireView().findViewById<TextView>(id)!!.text.toString()

    /** The detail screen of the user's course in grid cell [i], its lists downloaded. */
    private fun openCourse(main: MainActivity, i: Int): CourseDetailFragment {
        main.tab("课程")
        val grid = main.fragment(CourseFragment::class.java).list()
        // The grid fills asynchronously, so the tap waits for at least one item.
        waitUntil("courses") { grid.adapter!!.itemCount > 0 }
        grid.tap(i)
        // The pause gives the pushed detail fragment time to attach before fragment() looks for
        // it.
        idle(400)
        val detail = main.fragment(CourseDetailFragment::class.java)
        // Both the lesson-hour list and the record list must hold items before the detail is
        // returned.
        waitUntil("lesson hours") { detail.list().adapter!!.itemCount > 0 && detail.list(R.id.recordRecycleView).adapter!!.itemCount > 0 }
        return detail
    }

    /** 设置, the first cell of the Mine tab. */
    private fun MainActivity.openSettings(): SettingFragment {
        tab("我的")
        // Cell 0 of the Mine list is 设置, as the Mine tab test asserts.
        fragment(MineFragment::class.java).list().tap(0)
        idle(400)
        return fragment(SettingFragment::class.java)
    }

    private fun MainActivity.logOutOnMineTab() {
        tab("我的")
        fragment(MineFragment::class.java).requireView().findViewById<View>(R.id.logoutButton)!!.performClick()
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        // The confirmation must carry this message before its positive button is pressed.
        assertEquals("是否退出登录?", shadowOf(confirm).message)
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun coursesTabShowsTheUsersCoursesAndOpensOne() {
        val main = loggedIn()
        assertEquals("Kotlin 进阶", openCourse(main, 1).title)
        val grid = main.fragment(CourseFragment::class.java).list()
        // Each grid row holds exactly one text, so single() fails if a row shows more.
        assertEquals(listOf("Android 开发基础", "Kotlin 进阶"), (0 until grid.adapter!!.itemCount).map { texts(grid.row(it)).single() })
        grid.row(1).findViewById<ImageView>(R.id.imageView)!!.loaded(R.drawable.image_placeholder)
    }

    @Test
    fun courseDetailListsLessonHoursAndRecords() {
        val detail = openCourse(loggedIn(), 0)
        detail.requireView().findViewById<ImageView>(R.id.imageView)!!.loaded(R.drawable.image_placeholder)
        val hours = detail.list()
        // 回看 only on the finished lessons with look_back "1"
        assertEquals(listOf("回看", "第1课 开发环境", "上课老师: 王老师"), texts(hours.row(0)))
        assertEquals(listOf("回看", "第2课 界面布局", "上课老师: 王老师"), texts(hours.row(1)))
        assertEquals(listOf("第3课 网络请求", "上课老师: 王老师"), texts(hours.row(2)))

        val tabs = detail.requireView().findViewById<TabHost>(R.id.tabhost)!!
        assertEquals("课程回看", tabs.currentTabTag)
        tabs.setCurrentTabByTag("上课记录") // Robolectric's TabHost keeps tabs without views to tap
        assertEquals("上课记录", tabs.currentTabTag)
        val records = detail.list(R.id.recordRecycleView)
        // drop(2) skips the row's first two texts. That leaves the status, the duration and two
        // counts, and the lesson name at index 0 is checked separately.
        assertEquals(listOf("● 正常", "55分钟/60分钟", "2", "95"), texts(records.row(0)).drop(2))
        assertEquals(listOf("● 缺勤", "0分钟/60分钟", "0", "0"), texts(records.row(1)).drop(2))
        assertEquals(listOf("未开始", "0分钟/60分钟", "0", "0"), texts(records.row(2)).drop(2))
        assertEquals("第1课 开发环境", texts(records.row(0))[0])
    }

    @Test
    fun onlyFinishedLookBackRowsOpenTheRecordingWithTheUsersParameters() {
        val main = loggedIn()
        var hours = openCourse(main, 0).list()
        // This taps a row and reads the next started intent, where null means the tap started
        // nothing. The intent carries a HashMap under "obj" holding the title and the url.
        fun opened(row: Int): Pair<String, Uri>? {
            hours.tap(row)
            val intent = started ?: return null
            assertEquals(WebActivity::class.java.name, intent.component!!.className)
            @Suppress("UNCHECKED_CAST") val obj = intent.getSerializableExtra("obj") as HashMap<String, Any>
            return obj["title"] as String to Uri.parse(obj["url"] as String)
        }
        val (title1, url1) = opened(0)!!
        assertEquals("第1课 开发环境", title1)
        assertEquals("/s1/vod/play", url1.path)
        // Row 0's url names its parameters id, nickname and uid, while row 1 below uses id,
        // user_name and user_number.
        assertEquals(listOf("h101", "张三", "10001"), listOf("id", "nickname", "uid").map { url1.getQueryParameter(it) })
        val (_, url2) = opened(1)!!
        // The name must appear UTF-8 percent-encoded in the raw query, not only after decoding.
        assertTrue(url2.toString(), url2.encodedQuery!!.contains("user_name=%E5%BC%A0%E4%B8%89"))
        assertEquals(listOf("h102", "张三", "10001"), listOf("id", "user_name", "user_number").map { url2.getQueryParameter(it) })
        assertNull(opened(2)) // not finished: no 回看, nothing opens
        // The current detail is popped so that fragment() finds only the next course's detail.
        main.fragment(CourseDetailFragment::class.java).pop()
        idle()
        hours = openCourse(main, 1).list()
        assertEquals(listOf("第1课 扩展函数", "上课老师: 赵老师"), texts(hours.row(0))) // finished, look_back "0"
        assertNull(opened(0))
    }

    @Test
    fun webActivityLoadsThePageAndShowsFullScreenVideo() {
        openCourse(loggedIn(), 0).list().tap(0)
        val intent = started
        // The intent from tapping row 0 launches WebActivity directly.
        val web = launch(WebActivity::class.java, intent)
        assertEquals("第1课 开发环境", web.actionBar!!.title)
        val webView = web.findViewById<WebView>(R.id.webview)!!
        @Suppress("UNCHECKED_CAST")
        assertEquals((intent.getSerializableExtra("obj") as HashMap<String, Any>)["url"], shadowOf(webView).lastLoadedUrl)

        var hidden = 0
        // This counts callback calls, which tells apart a refused view from a hidden one.
        val callback = WebChromeClient.CustomViewCallback { hidden++ }
        val chrome = shadowOf(webView).webChromeClient
        val video = web.findViewById<FrameLayout>(R.id.fl_video)!!
        val player = View(web)
        chrome.onShowCustomView(player, callback)
        assertEquals(View.VISIBLE, video.visibility)
        assertEquals(player, video.getChildAt(0))
        assertTrue(web.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        chrome.onShowCustomView(View(web), callback) // a second view while one shows is refused
        assertEquals(1, video.childCount)
        // The refused second view's callback has already fired, which gives 1.
        assertEquals(1, hidden)
        chrome.onHideCustomView()
        assertEquals(0, video.childCount)
        assertEquals(View.GONE, video.visibility)
        // Hiding fires the callback for the view that was shown, empties the frame and clears
        // fullscreen.
        assertEquals(2, hidden)
        assertEquals(0, web.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN)

        web.findViewById<View>(R.id.closeButton)!!.performClick()
        assertTrue(web.isFinishing)
    }

    @Test
    fun mineTabShowsTheUserAndOpensSettingsAndCustomerService() {
        val main = loggedIn()
        main.tab("我的")
        val mine = main.fragment(MineFragment::class.java)
        assertEquals("张三", mine.text(R.id.nameTextView))
        assertEquals("软件学院 移动开发1班", mine.text(R.id.schoolNameTextView))
        mine.requireView().findViewById<ImageView>(R.id.avatarImageView)!!.loaded(R.drawable.default_user_avatar)
        val cells = mine.list()
        assertEquals(listOf("设置", "找客服"), (0..1).map { texts(cells.row(it)).single() })

        cells.tap(1)
        val qq = started
        assertEquals(Intent.ACTION_VIEW, qq.action)
        assertEquals("mqq://im/chat?chat_type=wpa&uin=100000001&version=1&src_type=web", qq.dataString)
        // With checkActivities(true), Robolectric throws when no activity resolves the intent. The
        // second tap therefore hits the app's error path and its toast.
        shadowOf(app).checkActivities(true)
        cells.tap(1)
        assertEquals("QQ启动异常！请检查是否安装了QQ！", ShadowToast.getTextOfLatestToast())

        cells.tap(0)
        idle(400)
        assertEquals("设置", main.fragment(SettingFragment::class.java).title)
    }

    @Test
    fun logoutOnMineTabShowsTheLoginScreenAndLoggedOutTab() {
        val main = loggedIn()
        main.logOutOnMineTab()
        assertNull(User.user())
        // Logout both clears the stored user and starts LoginActivity.
        assertEquals(LoginActivity::class.java.name, started.component!!.className)
        val mine = main.fragment(MineFragment::class.java)
        assertEquals("点击登录", mine.text(R.id.nameTextView))
        assertEquals("", mine.text(R.id.schoolNameTextView))
        // While logged out, tapping the name opens the login screen again.
        mine.requireView().findViewById<View>(R.id.nameTextView)!!.performClick()
        assertEquals(LoginActivity::class.java.name, started.component!!.className)
    }

    @Test
    fun settingsSendFeedbackAndShowTheVersion() {
        val main = loggedIn()
        val settings = main.openSettings()
        assertEquals(listOf("意见反馈", "关于软件"), (0..1).map { texts(settings.list().row(it)).single() })

        settings.list().tap(1)
        idle(400)
        val about = main.fragment(AboutFragment::class.java)
        assertEquals("V 1.0", about.text(R.id.versionTextView))
        // The pop returns to settings before the feedback row is tapped.
        about.pop()
        idle()

        settings.list().tap(0)
        idle(400)
        val feedback = main.fragment(FeedbackFragment::class.java)
        feedback.requireView().findViewById<EditText>(R.id.editText)!!.setText("希望回看可以倍速播放")
        feedback.requireView().findViewById<View>(R.id.sendButton)!!.performClick()
        waitUntil("sent") { ShadowToast.getTextOfLatestToast() == "发送成功" }
        idle()
        // Either flag is accepted, because the removal may still be in progress after sending.
        assertTrue(feedback.isRemoving || !feedback.isAdded)
        val stored = Server.server.feedbacks().last()
        // The server's last stored feedback must record the school, user id, real name and content
        // sent.
        assertEquals(listOf("s1", "1001", "张三", "希望回看可以倍速播放"), listOf("school", "user_id", "user_realname", "content").map { stored[it] })
    }

    @Test
    fun feedbackRefusalsKeepTheScreenUsable() {
        val main = loggedIn()
        main.openSettings().list().tap(0)
        idle(400)
        val feedback = main.fragment(FeedbackFragment::class.java)
        val send = feedback.requireView().findViewById<View>(R.id.sendButton)!!
        val edit = feedback.requireView().findViewById<EditText>(R.id.editText)!!
        val count = Server.server.feedbacks().size
        edit.setText("   ")
        // Blank text is refused in the app itself: a toast is shown, the button stays enabled and
        // nothing is sent.
        send.performClick()
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast())
        assertTrue(send.isEnabled)

        User.user()!!.apply { user_id = "9999" }.save() // a stored user the server does not know
        edit.setText("反馈")
        send.performClick()
        // The button is disabled while the request runs and is enabled again after the server
        // refuses it, which is what the wait watches for.
        assertFalse(send.isEnabled)
        waitUntil("refused") { send.isEnabled }
        assertEquals("用户不存在", ShadowToast.getTextOfLatestToast())
        assertEquals(count, Server.server.feedbacks().size)
        // After the refusal nothing is stored, and the fragment stays on screen.
        assertTrue(feedback.isAdded)
    }

    @Test
    fun pushRegistersOnStartAndLoginAndUnregistersOnLogout() {
        XGPushManager.unregisterPush(app) // the stand-in keeps its state between tests
        val main = start()
        // A token right after start shows that registration happens on launch, before any login.
        assertNotNull(XGPushManager.token)
        logIn()
        // Login binds the logged-in user's id as the push account, and logout clears both the
        // token and the account.
        assertEquals("1001", XGPushManager.account)
        main.logOutOnMineTab()
        assertNull(XGPushManager.token)
        assertNull(XGPushManager.account)

        assertTrue(shadowOf(app).registeredReceivers.any { it.broadcastReceiver is XGMessageReceiver }) // from the manifest
    }
}
