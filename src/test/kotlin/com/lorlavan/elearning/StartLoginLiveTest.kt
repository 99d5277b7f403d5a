/*
 * Robolectric tests drive the app against a school server started fresh for each test: the app's
 * start, the login screen, the 消息 and 直播 tabs, and entering a lesson. In `@Before`, QHTTP's auth
 * interceptor is pointed at that server, so every request the app makes is answered there. Most
 * tests first sign in through the app's own calls, then launch LaunchActivity, or MainActivity
 * from the intent it starts, using `launch`/`launchNext`. They then poll with `waitUntil` while
 * the main looper is idled. The private helpers find tab fragments inside the QTabFragment's child
 * manager and pushed fragments in the activity's own manager. They reach RecyclerView rows only
 * after forcing a layout. Order matters: the interceptor must be set before any screen starts, and
 * signing in must come before `start()`, or MainActivity presents the login screen.
 */
package com.lorlavan.elearning

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.lorlavan.elearning.glive.GLive
import com.lorlavan.elearning.model.ServiceConfig
import com.lorlavan.elearning.model.User
import com.lorlavan.elearning.module.LoginActivity
import com.lorlavan.elearning.module.launch.LaunchActivity
import com.lorlavan.elearning.module.main.CourseFragment
import com.lorlavan.elearning.module.main.LiveListFragment
import com.lorlavan.elearning.module.main.MainActivity
import com.lorlavan.elearning.module.main.MessageFragment
import com.lorlavan.elearning.module.message.CourseMessageListFragment
import com.lorlavan.elearning.module.message.MessageDetailFragment
import com.lorlavan.elearning.module.message.MessageListFragment
import com.selsatia.quickkit.net.http.QHTTP
import com.selsatia.quickkit.uikit.tab.QTabFragment
import com.selsatia.quickkit.widget.tabbar.QTabBar
import okhttp3.Interceptor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import schoolserver.SchoolServer
import java.io.File
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

/** The app's start, the login screen, the message and live tabs, entering a lesson. */
@RunWith(RobolectricTestRunner::class)
class StartLoginLiveTest {
    /**
     * Each getter reads anew on every use. `started` is the shadow application whose queue of
     * started intents `launchNext` consumes and the tests peek at.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val started get() = shadowOf(app)
    /**
     * The text of the most recent toast, or null before any. It is not cleared between actions, so
     * an assertion can still see an older toast with the same text.
     */
    private val toast get() = ShadowToast.getTextOfLatestToast()
    private lateinit var server: SchoolServer

    // A server of its own per test: the lesson times count from the server's start, and the
    // countdown window lasts only five minutes.
    @Before
    fun serve() {
        // Expected URLs are built from `server.address()`, so no assertion depends on a fixed
        // port.
        server = SchoolServer.start(File("stubs/schoolserver/data.json"), 0)
        // This must run before any activity starts, because LaunchActivity and MainActivity send
        // requests as soon as they load.
        QHTTP.setAuthInterceptor(server.interceptor())
    }

    /**
     * Stops this test's server, so the next test's server and its lesson clock start from zero.
     */
    @After
    fun stop() = server.stop()

    /** LaunchActivity, then MainActivity from its intent, with the tabs' fragments loaded. */
    private fun start(): MainActivity {
        // `launch` already idles 400 ms, and the extra 2000 ms covers LaunchActivity's delay
        // before it starts MainActivity. The last 400 ms lets the tab fragments load.
        launch(LaunchActivity::class.java)
        idle(2000)
        return launchNext(MainActivity::class.java).also { idle(400) }
    }

    /**
     * The bar has one child per tab, in the order 消息, 直播, 课程, 我的, so child 0 is the messages tab.
     */
    private fun bar(main: MainActivity) = main.findViewById<QTabBar>(R.id.bottomBar)!!
    /** zhangsan's MainActivity on the 消息 tab. */
    private fun messagesTab(): MainActivity {
        // Signing in first stores a user, so MainActivity stays on its tabs instead of presenting
        // LoginActivity.
        signIn("zhangsan", "123456", "洛兰网校")
        val main = start()
        bar(main).getChildAt(0).performClick()
        idle()
        return main
    }
    /** The title bars on screen, each as what it shows ("" for a blank bar). */
    private fun shownBars(v: View): List<String> = when {
        // Invisible subtrees are skipped, so a hidden tab's title bar is not counted. A bar with
        // no visible text yields "" because joinToString on an empty list is empty, and the search
        // does not look inside a bar once it has found one.
        v.visibility != View.VISIBLE -> emptyList()
        v.id == R.id.navigationBarLayout -> listOf(texts(v).joinToString())
        v is ViewGroup -> (0 until v.childCount).flatMap { shownBars(v.getChildAt(it)) }
        else -> emptyList()
    }
    /**
     * Tab fragments are tagged by class name in the QTabFragment's child manager, while pushed
     * fragments are in the activity's manager. The `!!` and the cast both fail the test if the
     * fragment is absent.
     */
    private inline fun <reified T : Fragment> MainActivity.tab() =
        supportFragmentManager.findFragmentByTag(QTabFragment::class.java.name)!!
            .childFragmentManager.findFragmentByTag(T::class.java.name) as T
    private inline fun <reified T : Fragment> MainActivity.pushed() =
        supportFragmentManager.findFragmentByTag(T::class.java.name) as T
    /**
     * `requireView` throws if the fragment has no view.
     */
    private fun Fragment.list() = requireView().findViewById<RecyclerView>(R.id.recycleView)!!
    /** Row i, scrolled to only when it is not laid out (a scroll may bind it anew). */
    private fun row(activity: Activity, list: RecyclerView, i: Int): View {
        // A RecyclerView binds holders only during layout, so the window is laid out before
        // looking. A scroll happens only when the row is missing, because scrolling can rebind a
        // row already on screen.
        layout(activity)
        list.findViewHolderForAdapterPosition(i)?.let { return it.itemView }
        list.scrollToPosition(i)
        layout(activity)
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }
    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    /**
     * The click goes to the row's `R.id.layout` child, not to the row itself. The 400 ms lets a
     * pushed fragment or a started activity appear.
     */
    private fun View.tap() {
        findViewById<View>(R.id.layout)!!.performClick()
        idle(400)
    }
    /**
     * Two digits each for month, day, hour and minute, with the Chinese month and day markers.
     */
    private val dayTime = Regex("\\d\\d月\\d\\d日 \\d\\d:\\d\\d")

    @Test
    fun startUsesTheStoredSchoolAndOpensMainAfterTwoSeconds() {
        // Signing in stores 星海学院 as the user's school, so the stored school differs from the
        // default server set on the next line.
        signIn("wangwu", "111111", "星海学院")
        // The next start of the app: a new process knows only the default server.
        QHTTP.setup(app, "http://www.school.example/openapi/gensee/", mapOf(), "0")
        app.onCreate()
        val launch = launch(LaunchActivity::class.java)
        // Counting `launch`'s own 400 ms, nothing has started at 1.9 s and MainActivity has
        // started by 2.4 s, which brackets the two-second delay.
        idle(1500)
        assertNull(started.peekNextStartedActivity())
        idle(500)
        val main = launchNext(MainActivity::class.java)
        assertTrue(launch.isFinishing)
        idle(400)
        val live = main.tab<LiveListFragment>()
        // Lessons arrive asynchronously from the server, so the test polls rather than asserting
        // at once.
        waitUntil("星海学院's lessons") { live.mCourseHours.any { it.name == "第2课 排版" } }
    }

    @Test
    fun mainShowsTabsChecksVersionAndRefreshesTheSchool() {
        // A stored user whose school has an outdated web_domain, so the refresh checked at the end
        // of the test can be seen.
        User().apply {
            user_id = "1001"
            serverConfig = ServiceConfig().apply { name = "洛兰网校"; web_domain = "http://old.example" }
        }.save(false)
        val main = start()
        // `peek` leaves the queue as it is, and null means MainActivity started nothing after
        // loading.
        assertNull(started.peekNextStartedActivity()) // a user is stored: no login screen

        val bar = bar(main)
        assertEquals(listOf("消息", "直播", "课程", "我的"), texts(bar))
        // The default tab is index 1, 直播.
        assertEquals(1, bar.currentItemPosition)
        // Child 1 of a tab item is its title TextView, and child 0 is its icon.
        val label = { i: Int -> ((bar.getChildAt(i) as ViewGroup).getChildAt(1) as TextView).currentTextColor }
        assertEquals(main.getColor(R.color.tab_selected_textcolor), label(1))
        assertEquals(main.getColor(R.color.tab_normal_textcolor), label(0))
        assertFalse(main.tab<LiveListFragment>().isHidden)
        assertTrue(main.tab<CourseFragment>().isHidden)
        // Only the visible tab's title bar counts, so exactly one bar with exactly one title
        // shows.
        assertEquals(listOf("直播"), shownBars(main.window.decorView))
        bar.getChildAt(2).performClick()
        idle()
        assertFalse(main.tab<CourseFragment>().isHidden)
        assertTrue(main.tab<LiveListFragment>().isHidden)
        assertEquals(listOf("课程"), shownBars(main.window.decorView))
        bar.getChildAt(3).performClick()
        idle()
        assertEquals(emptyList<String>(), shownBars(main.window.decorView)) // 我的 sets no title

        // The version check is answered asynchronously, so its dialog can appear after the tab
        // assertions above.
        waitUntil("version dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("检测到新版本 1.2.0", shadowOf(dialog).title)
        // The positive button opens the download URL of this server's s1 site in a viewer
        // activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("http://${server.address()}/s1/download", started.nextStartedActivity.dataString)

        waitUntil("server config refreshed") { User.user()!!.serverConfig!!.web_domain == "http://${server.address()}/s1" }
    }

    @Test
    fun loginChecksTheFormShowsRefusalsAndBackExits() {
        // Only a school name is stored and no user, so MainActivity presents LoginActivity.
        app.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("serverName", "星海学院").commit()
        // Every request throws, so the school list download fails and the exception's message is
        // shown as the toast. The real interceptor is restored right after, so later downloads
        // succeed.
        QHTTP.setAuthInterceptor(Interceptor { throw IOException("offline") })
        val main = start()
        val login = launchNext(LoginActivity::class.java) // no user: MainActivity presents it
        waitUntil("download failure") { toast == "offline" }
        QHTTP.setAuthInterceptor(server.interceptor())

        val loginButton = login.findViewById<Button>(R.id.loginButton)!!
        val username = login.findViewById<EditText>(R.id.usernameEditText)!!
        val password = login.findViewById<EditText>(R.id.passwordEditText)!!
        // The form is checked in a fixed order: username, then password, then school. Each failure
        // gives a toast without sending a request.
        loginButton.performClick()
        assertEquals("请输入用户名！", toast)
        username.setText("wangwu")
        loginButton.performClick()
        assertEquals("请输入密码！", toast)
        password.setText("111111")
        loginButton.performClick()
        assertEquals("请选择学校！", toast)

        val school = login.findViewById<Button>(R.id.schoolSelectButton)!!
        // With no school list yet, tapping the button retries the download. Once it arrives, the
        // stored name is put back on the button.
        school.performClick() // nothing downloaded yet: downloads again
        assertEquals("好像网络不太好，没有获取到可选项！正在尝试再次下载...", toast)
        waitUntil("last school restored") { school.text == "星海学院" }
        school.performClick()
        val selector = ShadowAlertDialog.getLatestAlertDialog()
        // The selector lists the schools in the order the server returns them.
        assertEquals(listOf("洛兰网校", "星海学院"), shadowOf(selector).items.map { it.toString() })
        shadowOf(selector).clickOnItem(0)
        assertEquals("洛兰网校", school.text.toString())
        // wangwu is of 星海学院: the server now asked is 洛兰网校's, which refuses him
        loginButton.performClick()
        // A refusal stores no user and keeps the login screen open.
        waitUntil("refusal") { toast == "用户名或密码错误" }
        assertNull(User.user())
        assertFalse(login.isFinishing)

        // Back on the login screen finishes MainActivity too, so the app exits rather than showing
        // tabs without a user.
        login.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        idle()
        assertTrue(login.isFinishing)
        assertTrue(main.isFinishing)
    }

    @Test
    fun aStoredSchoolNoLongerServedIsChosenAgain() {
        // The stored school name is not in the server's list.
        app.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("serverName", "旧网校").commit()
        start()
        val login = launchNext(LoginActivity::class.java)
        waitUntil("schools") { schools(login).isNotEmpty() }
        // The extra idle lets the restore step run after the list is stored. With no match, the
        // button keeps its hint text.
        idle()
        assertEquals(app.getString(R.string.school_selected_button_hint), login.findViewById<Button>(R.id.schoolSelectButton)!!.text.toString())
    }

    @Test
    fun loginSavesTheUserClosesAndReloadsTheTabs() {
        // The "user" preferences file holds `serverName` and `loginTime`.
        val prefs = app.getSharedPreferences("user", Context.MODE_PRIVATE)
        prefs.edit().putString("serverName", "洛兰网校").commit()
        val main = start()
        val live = main.tab<LiveListFragment>()
        val login = launchNext(LoginActivity::class.java)
        val school = login.findViewById<Button>(R.id.schoolSelectButton)!!
        waitUntil("school restored") { school.text == "洛兰网校" }
        login.findViewById<EditText>(R.id.usernameEditText)!!.setText("zhangsan")
        login.findViewById<EditText>(R.id.passwordEditText)!!.setText("123456")
        // The live tab has loaded nothing while no user is stored.
        assertTrue(live.mCourseHours.isEmpty())
        login.findViewById<Button>(R.id.loginButton)!!.performClick()
        waitUntil("login") { toast == "登录成功！" }
        assertTrue(login.isFinishing)
        assertEquals("张三", User.user()!!.user_realname)
        assertEquals("洛兰网校", User.user()!!.serverConfig!!.name)
        // `loginTime` is written at login in epoch milliseconds, so it falls within the last
        // minute.
        assertTrue(System.currentTimeMillis() - prefs.getLong("loginTime", 0) < 60_000)
        // The live tab reloads after login without the app restarting.
        waitUntil("live list reloaded") { live.mCourseHours.isNotEmpty() }
        assertEquals("第1课 开发环境", row(main, live.list(), 0).text(R.id.nameTextView))
    }

    @Test
    fun listsAnsweredAfterMainIsGoneFindNoView() {
        signIn("zhangsan", "123456", "洛兰网校")
        // `gate` holds every request until it is released. `open` counts the requests in flight,
        // so the wait below knows that all of them have been answered.
        val gate = CountDownLatch(1)
        val open = AtomicInteger()
        QHTTP.setAuthInterceptor(Interceptor { open.incrementAndGet(); try { gate.await(); server.interceptor().intercept(it) } finally { open.decrementAndGet() } })
        // The controller is kept so the activity can be destroyed while its requests are still
        // held.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle(800) // the tabs have asked for their lists
        val live = main.get().tab<LiveListFragment>()
        val courses = main.get().tab<CourseFragment>()
        // MainActivity is destroyed before any answer is released, so each callback runs with no
        // view. The test fails if one of them throws.
        main.pause().stop().destroy()
        gate.countDown()
        // `mCourse` is read by reflection because it is not reachable from here. The wait ends
        // once no request is open and both lists are filled.
        waitUntil("answers") { open.get() == 0 && live.mCourseHours.isNotEmpty() && (CourseFragment::class.java.getDeclaredField("mCourse").apply { isAccessible = true }.get(courses) as List<*>).isNotEmpty() }
        // Answers are handled on other threads and posted to the main looper. The sleep gives them
        // time to be posted before the idle runs them and two seconds of timers.
        Thread.sleep(100) // the other answers' callbacks are posted
        idle(2000)
        // After the view is gone, no countdown tick may still be scheduled.
        assertFalse(live.handler.hasCallbacks(live.runnable)) // the countdown stopped with its view
        // closed before the tabs' viewDidLoad ran; offline, so nothing answers later
        QHTTP.setAuthInterceptor(Interceptor { throw IOException("offline") })
        // This activity is destroyed after 500 ms, before the tabs' setup has run. With every
        // request failing, the 1000 ms idle only runs any delayed work, and nothing in it may
        // throw.
        val early = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle(500)
        early.pause().stop().destroy()
        idle(1000)
    }

    @Test
    fun messagesTabShowsTheLatestOfEachKind() {
        val main = messagesTab()
        val messages = main.tab<MessageFragment>()
        // The three previews come from separate requests, so the test waits for all of them.
        waitUntil("previews") { messages.courseMessage != null && messages.schoolMessage != null && messages.newsMessage != null }
        // The row order is fixed: course notices, school notices, news.
        val rows = (0..2).map { row(main, messages.list(), it) }
        assertEquals(listOf("课时通知", "网校通知", "资讯"), rows.map { it.text(R.id.nameTextView) })
        // The course preview wraps the course and lesson names in more text, so only containment
        // is checked.
        assertTrue(rows[0].text(R.id.messageTextView).contains("《Android 开发基础》第5课 发布应用"))
        assertEquals("期中考试安排", rows[1].text(R.id.messageTextView))
        assertEquals("移动开发大赛报名开始", rows[2].text(R.id.messageTextView))
        rows.forEach { assertTrue(it.text(R.id.timeTextView).matches(dayTime)) }
        // Tapping the news row pushes a MessageListFragment titled 资讯. Its first item is the one
        // the preview showed.
        rows[2].tap()
        val news = main.pushed<MessageListFragment>()
        assertEquals("资讯", news.title)
        assertEquals(listOf("移动开发大赛报名开始", "新版学习平台上线"), news.mMessages.map { it.title })
    }

    @Test
    fun schoolNoticesListOpensTheDetail() {
        val main = messagesTab()
        val messages = main.tab<MessageFragment>()
        waitUntil("notices") { messages.schoolMessages.isNotEmpty() }
        // Row 1 is the school notices.
        row(main, messages.list(), 1).tap()
        val notices = main.pushed<MessageListFragment>()
        val rows = (0..1).map { row(main, notices.list(), it) }
        assertEquals(listOf("期中考试安排", "假期直播课调整通知"), rows.map { it.text(R.id.nameTextView) })
        // Notice rows put 发布时间 before the time.
        rows.forEach { assertTrue(it.text(R.id.timeTextView).matches(Regex("发布时间 $dayTime"))) }
        rows[1].tap()
        // The detail page goes in through `loadDataWithBaseURL`, whose last call the shadow
        // WebView records. The base URL is the school's site.
        val page = shadowOf(main.pushed<MessageDetailFragment>().requireView().findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL
        assertEquals("http://${server.address()}/s1", page.baseUrl)
        // Passing the HTML as the message shows the whole page when the check fails.
        assertTrue(page.data, page.data.contains("<body><p>假期期间直播课时间顺延一周。</p></body>"))
    }

    @Test
    fun courseNoticesEnterTheLesson() {
        val main = messagesTab()
        val messages = main.tab<MessageFragment>()
        waitUntil("course notices") { messages.courseMessages.isNotEmpty() }
        // Row 0 is the course notices.
        row(main, messages.list(), 0).tap()
        val notices = main.pushed<CourseMessageListFragment>()
        val first = row(main, notices.list(), 0)
        assertEquals("直播通知", first.text(R.id.nameTextView))
        assertTrue(first.text(R.id.timeTextView).matches(dayTime))
        assertEquals("您报名的《Android 开发基础》第3课 网络请求 将于20分钟后开始直播，可提前30分钟进入课堂，点击开始学习吧【点击进入】",
            first.text(R.id.descTextView))
        first.tap() // the lesson is on: its join link is opened
        waitUntil("join link") { started.peekNextStartedActivity() != null }
        val link = started.nextStartedActivity.dataString!!
        // Only the scheme, host, path and trailing token are pinned down; the query between them
        // is not checked.
        assertTrue(link, link.startsWith("genseet://${server.address()}/s1/gensee/training/site/s/80001103?"))
        assertTrue(link, link.endsWith("&token=s103"))
    }

    @Test
    fun liveTabShowsLessonStatesAndCountsDown() {
        signIn("zhangsan", "123456", "洛兰网校")
        val main = start()
        val live = main.tab<LiveListFragment>()
        waitUntil("lessons") { live.mCourseHours.isNotEmpty() }
        // `indexOfFirst` gives -1 for an unknown name, and `row` then fails on the missing holder.
        val row = { name: String -> row(main, live.list(), live.mCourseHours.indexOfFirst { it.name == name }) }
        val on = row("第3课 网络请求")
        assertEquals("上课老师: 王老师", on.text(R.id.teacherTextView))
        // The day and start time, then a dash and the end time.
        assertTrue(on.text(R.id.timeTextView).matches(Regex("$dayTime - \\d\\d:\\d\\d")))
        assertEquals("直播中", on.text(R.id.stateTextView))
        assertEquals("已结束", row("第1课 开发环境").text(R.id.stateTextView))
        assertEquals("未开始", row("第5课 发布应用").text(R.id.stateTextView))
        // A lesson starting within the countdown window shows minutes and seconds left. The regex
        // accepts 04 or 05 minutes, which the first seconds of the test stay within.
        val countdown = { row("第4课 数据存储").text(R.id.stateTextView) }
        var shown = countdown()
        repeat(3) { // refreshed every second: the countdown keeps changing
            assertTrue(shown, shown.matches(Regex("0[45]分\\d\\d秒")))
            val before = shown
            // Each pass moves the clock by one second and reads the row again. `waitUntil` bounds
            // the loop at ten seconds of real time.
            waitUntil("countdown ticks") { idle(1000); shown = countdown(); shown != before }
        }
    }

    @Test
    fun enteringALessonTakesItsBranch() {
        signIn("zhangsan", "123456", "洛兰网校")
        val main = start()
        val live = main.tab<LiveListFragment>()
        // The test waits for the version dialog too, so its late arrival cannot become the latest
        // dialog read below.
        waitUntil("lessons and version dialog") { live.mCourseHours.isNotEmpty() && ShadowAlertDialog.getLatestAlertDialog() != null }
        val tap = { name: String -> row(main, live.list(), live.mCourseHours.indexOfFirst { it.name == name }).tap() }
        tap("第1课 开发环境")
        assertEquals("直播已结束！", toast)
        tap("第5课 发布应用")
        assertEquals("直播暂未开始！", toast)
        // The toast is reset so the next check cannot pass on the identical toast from the lesson
        // before.
        ShadowToast.reset()
        tap("第4课 数据存储") // within the countdown
        assertEquals("直播暂未开始！", toast)

        // The cloud-class lesson opens its room URI. With `checkActivities(true)`, Robolectric
        // rejects intents that no activity handles, so the second tap finds the client missing and
        // asks to install it.
        tap("第2课 协程（云端课堂）")
        assertEquals("baijiacloud://room/enter?room_id=80002202&code=s202", started.nextStartedActivity.dataString)
        started.checkActivities(true)
        tap("第2课 协程（云端课堂）")
        assertEquals("云端课堂未安装，是否需要安装云端课堂客户端", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // Intent checking is turned off again so later starts are not rejected.
        started.checkActivities(false)

        // the join page's link opens (courseNoticesEnterTheLesson); a page without one gives a toast
        live.mCourseHours.first { it.name == "第3课 网络请求" }.stu_passwd = "s000"
        tap("第3课 网络请求")
        waitUntil("no link") { toast == "gensee解析失败！" }
        assertNull(started.peekNextStartedActivity())
        // no such site: the failed fetch is shown and its wait ends
        User.user()!!.let { it.updateServiceConfig(it.serverConfig!!.apply { gensee_domain = "${server.address()}/s9/gensee" }) }
        tap("第3课 网络请求")
        waitUntil("fetch failure") { toast != "gensee解析失败！" }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun gLiveAsksToInstallTheMissingPlugIn() {
        val main = start()
        waitUntil("version dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        // Earlier intents are cleared, so the next started activity is the plug-in download.
        started.clearNextStartedActivities()
        // With the plug-in package not installed, `checkGLive` prompts to download it.
        GLive.checkGLive(main)
        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("未检测到直播插件，请先下载安装", shadowOf(prompt).message)
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("http://www.gensee.com/APP.html#G_TV_Down", started.nextStartedActivity.dataString)

        // Once the package is registered, the second check finds it.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.gensee.webcast"
            applicationInfo = ApplicationInfo().apply { packageName = "com.gensee.webcast" }
        })
        GLive.checkGLive(main)
        // No new dialog was shown: the latest one is still the first prompt.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog())
    }
}
