/*
 * Robolectric tests exercise the QuickKit library on its own. They cover the QHTTP helpers against
 * the shared server, user broadcasts and app exit, the screen and navigation-bar API of QActivity
 * and QFragment, pushing and presenting, QTabActivity tabs, image and video selection, and the
 * JSON, date, log and image-loading extensions. Probe, Screen and Tabs are minimal subclasses that
 * record what the kit calls on them and the obj map each one receives. The tests share global
 * state: the lazily started server, QHTTP's setup and interceptor, and QTabBar's static colours.
 * In the HTTP test, each answer goes into `got`, and `next()` waits for it and removes it, so
 * every request is checked before the next one is sent.
 */
package com.selsatia.quickkit

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.*
import com.google.gson.JsonPrimitive
import com.lorlavan.elearning.*
import com.selsatia.quickkit.application.QApplication
import com.selsatia.quickkit.model.QUser
import com.selsatia.quickkit.net.http.QHTTP
import com.selsatia.quickkit.uikit.*
import com.selsatia.quickkit.uikit.tab.*
import com.selsatia.quickkit.uikit.tab.widget.QNoneFragment
import com.selsatia.quickkit.utils.*
import com.selsatia.quickkit.widget.tabbar.*
import okhttp3.*
import okio.Buffer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Date

/** A kit screen as an app makes one, keeping its obj map and the user events it gets. */
class Probe : QActivity() {
    /**
     * The user events in the order they arrive.
     */
    val events = ArrayList<String>()
    var obj: HashMap<String, Any>? = null
    override fun layoutId() = R.layout.q_tabbar_acitivity
    /**
     * `super` runs first, then the map passed at start is kept, including the "dir" entry that
     * pushActivity and presentActivity add.
     */
    override fun viewWillLoad(obj: HashMap<String, Any>?) { super.viewWillLoad(obj); this.obj = obj }
    override fun didLogin() { events += "login" }
    override fun didLogout() { events += "logout" }
    override fun didUpdateUserInfo() { events += "update" }
}

/**
 * A fragment screen that counts its login events.
 */
class Screen : QFragment() {
    var obj: HashMap<String, Any>? = null
    var logins = 0
    override fun layoutId() = R.layout.q_tabbar_none_fragment
    override fun viewWillLoad(obj: HashMap<String, Any>?) { super.viewWillLoad(obj); this.obj = obj }
    override fun didLogin() { logins++ }
}

class Tabs : QTabActivity() {
    /**
     * The three tab contents. Which of them is not hidden shows which tab is on screen.
     */
    val pages = List(3) { QNoneFragment() }
    val selected = ArrayList<Int>()
    override fun viewWillLoad(obj: HashMap<String, Any>?) {
        super.viewWillLoad(obj) // before the tab fragment has a view
        // Each item pairs a normal icon, a selected icon, a title and its page.
        setTabs(QTabBarItem(this, R.drawable.tab_message, R.drawable.tab_message_fill, "一", pages[0]),
            QTabBarItem(this, R.drawable.tab_live, R.drawable.tab_live_fill, "二", pages[1]),
            QTabBarItem(this, R.drawable.tab_course, R.drawable.tab_course_fill, "三", pages[2]))
        // The centre tab's image, which the test below expects filled only while tab 1 is
        // selected.
        setCenterTab(R.drawable.tab_mine, R.drawable.tab_mine_fill, "中")
        setTabBackgroundColor(Color.YELLOW)
    }
    /**
     * Selecting the same tab again adds nothing here.
     */
    override fun didSelectTab(position: Int) { selected += position }
}

/**
 * The parse target. Keys missing from the JSON leave "" and 0.
 */
class Item { var name = ""; var n = 0 }

@RunWith(RobolectricTestRunner::class)
class QuickKitTest {
    private val app = RuntimeEnvironment.getApplication()
    private val got = ArrayList<String>()
    /**
     * Records the code and message of a failure as one string.
     */
    private val failure = { code: String, message: String -> got += "fail $code $message"; Unit }
    private fun next(): String { waitUntil("answer") { got.isNotEmpty() }; return got.removeAt(0) }
    /**
     * Whether each view is visible, in the order of the ids.
     */
    private fun View.vis(vararg ids: Int) = ids.map { findViewById<View>(it)!!.visibility == View.VISIBLE }
    /**
     * The resource id the drawable was created from.
     */
    private fun Drawable.res() = shadowOf(this).createdFromResId
    private fun View.color() = (background as ColorDrawable).color

    @Test
    fun http() {
        // The server starts once and is shared by all tests. The wrapper records each request
        // before forwarding it, so `body()` can read the last one sent.
        val server = Server.use()
        val seen = ArrayList<Request>()
        QHTTP.setAuthInterceptor(Interceptor { seen += it.request(); server.interceptor().intercept(it) })
        // "t1" is a common parameter. The form body below shows it sent after the call's own
        // parameters.
        QHTTP.setup(app, "http://www.school.example/s1/openapi/gensee", mapOf("token" to "t1"), "0")
        val login = mapOf("username" to "zhangsan", "passwd" to "123456")
        fun body() = Buffer().also { seen.last().body()!!.writeTo(it) }.readUtf8()

        QHTTP.post(url = "login.php", params = login, success = { got += "ok" }, failure = failure)
        assertEquals("ok", next())
        // A form-encoded body: the call's parameters first, then the common token.
        assertEquals("username=zhangsan&passwd=123456&token=t1", body())
        QHTTP.posts(Item::class.java, url = "getAllCourse.php", params = mapOf("user_id" to "1001"), success = { got += it.joinToString { i -> i.name } }, failure = failure)
        assertEquals("Android 开发基础, Kotlin 进阶", next())
        // JSON body; this server reads forms only, so it refuses: a non-success code
        QHTTP.post(Item::class.java, url = "login.php", params = login, isJSON = true, failure = failure)
        assertEquals("fail 1 用户名或密码错误", next())
        assertEquals("application/json; charset=utf-8", seen.last().body()!!.contentType().toString())
        // The common token is also put into the JSON body.
        assertEquals(JsonPrimitive("t1"), body().toMap()["token"])
        QHTTP.get(Item::class.java, url = "getVersion.php", authorizationBearer = "abc", success = { got += it.name }, failure = failure)
        assertEquals("洛兰网校", next())
        // `authorizationBearer` becomes the Authorization header. On a GET, the common token goes
        // into the query, with a trailing "&".
        assertEquals("Bearer abc token=t1&", "${seen.last().header("Authorization")} ${seen.last().url().encodedQuery()}")
        QHTTP.gets(Item::class.java, url = "getAllCourseHour.php", params = mapOf("cid" to "c2"), success = { got += "${it.size}" }, failure = failure)
        assertEquals("3", next())
        // `allResultBack` receives the raw response body as well.
        QHTTP.get(url = "getVersion.php", success = { got += "success" }, failure = failure, allResultBack = { got += it })
        assertTrue(next().startsWith("{\"code\":\"0\""))

        // A non-200 answer fails with code -1.
        QHTTP.posts(Item::class.java, url = "none.php", failure = failure)
        assertEquals("fail -1 http code is not 200", next())
        // A full URL as the base overrides the setup URL. Its answer lacks the expected code
        // field, so parsing fails.
        QHTTP.get(Item::class.java, "http://www.school.example/s1/gensee/integration/site", "training/courseware/list",
            mapOf("loginName" to "s1admin", "password" to "s1gensee"), failure = failure)
        assertEquals("fail -1 parse code error", next())
        // The port is bound and then closed at once, so the connection is refused, and the failure
        // message names the port.
        val closed = ServerSocket(0).use { it.localPort }
        QHTTP.setup(app, "http://127.0.0.1:$closed", mapOf(), "0")
        QHTTP.post(url = "login.php", failure = failure)
        assertTrue(next().matches(Regex("fail -?\\d+ .*$closed.*")))
    }

    @Test
    fun userBroadcastsAndExit() {
        // Two live activities, both registered for user events.
        val a = launch(Probe::class.java)
        val b = launch(Probe::class.java)
        val screen = Screen()
        a.loadRootFragment(R.id.fl_container, screen)
        idle(400)
        // Each event reaches every registered activity once, in order, and the fragment gets its
        // login once.
        QUser.postLogin(); QUser.postLogout(); QUser.postUpdate()
        idle()
        assertEquals(listOf("login", "logout", "update"), a.events)
        assertEquals(a.events, b.events)
        assertEquals(1, screen.logins)
        // `exit()` finishes every open activity, and finished activities get no more events.
        QApplication.exit()
        idle()
        assertTrue(a.isFinishing && b.isFinishing)
        QUser.postLogin()
        idle()
        assertEquals(3, a.events.size)
        // destroyed without finish(), as on rotation: no longer registered
        val c = Robolectric.buildActivity(Probe::class.java).setup()
        idle(400)
        c.pause().stop().destroy()
        QUser.postLogin()
        idle()
        assertEquals(emptyList<String>(), c.get().events)
    }

    @Test
    fun screens() {
        val host = launch(Probe::class.java)
        val root = Screen()
        host.loadRootFragment(R.id.fl_container, root)
        idle(400)
        val v = root.requireView()
        val title = v.findViewById<TextView>(R.id.titleLabel)!!
        // The fragment's contentView is placed as the first child of `contentLayout`.
        assertSame(root.contentView, v.findViewById<ViewGroup>(R.id.contentLayout)!!.getChildAt(0))
        root.title = "首页"
        assertEquals("首页", title.text.toString())
        // Setting a title image clears the text title.
        root.titleImage = R.drawable.q_navigation_back
        assertEquals("", title.text.toString())
        assertEquals(R.drawable.q_navigation_back, v.findViewById<ImageView>(R.id.titleImageView)!!.drawable.res())

        val clicks = ArrayList<String>()
        root.setLeftBarButtonItem(BarButtonItem("关闭") { clicks += "left" })
        root.setRightBarButtonItem(BarButtonItem(R.drawable.q_navigation_back) { clicks += "right" })
        // A text item shows the text view and not the button, and an image item does the opposite.
        assertEquals(listOf(true, false, true, false), v.vis(R.id.navigationLeftTextView, R.id.navigationLeftButton,
            R.id.navigationRightButton, R.id.navigationRightTextView))
        v.findViewById<View>(R.id.navigationLeftTextView)!!.performClick()
        v.findViewById<View>(R.id.navigationRightButton)!!.performClick()
        assertEquals(listOf("left", "right"), clicks)

        root.setNavigationBarTextColor(Color.RED)
        root.setNavigationBarBackgroundColor(Color.BLUE)
        root.setBackgroundColor(Color.GREEN)
        assertEquals(listOf(Color.RED, Color.BLUE, Color.GREEN), listOf(title.currentTextColor,
            v.findViewById<View>(R.id.navigationBarLayout)!!.color(), v.findViewById<View>(R.id.layout)!!.color()))
        root.hideNavigationBarLine()
        root.hideNavigationBar()
        // These calls hide the bottom line and then the whole bar.
        assertEquals(listOf(false, false), v.vis(R.id.titleLine, R.id.navigationBarLayout))

        // fragments: a pushed one gets a back item that pops it, a presented one none
        val pushed = Screen()
        // Pushing hides the root and hands the map to the new fragment's `viewWillLoad`. The
        // pushed fragment's back button pops it and shows the root again.
        root.push(pushed, hashMapOf("k" to "v"))
        idle(400)
        assertEquals(mapOf("k" to "v"), pushed.obj)
        assertTrue(root.isHidden)
        pushed.requireView().findViewById<View>(R.id.navigationLeftButton)!!.performClick()
        idle()
        assertFalse(pushed.isAdded || root.isHidden)
        val presented = Screen()
        root.present(presented)
        idle(400)
        // A presented fragment gets no back button.
        assertEquals(listOf(false), presented.requireView().vis(R.id.navigationLeftButton))

        // activities get the obj map with their direction and slide in and out that way
        for (dir in listOf(QActivity.ShowDirection.Right, QActivity.ShowDirection.Bottom)) {
            val right = dir == QActivity.ShowDirection.Right
            // Push and present differ only in direction: the "dir" entry and the enter and exit
            // animations.
            if (right) root.pushActivity(Probe::class.java, hashMapOf("k" to "v")) else root.presentActivity(Probe::class.java, hashMapOf("k" to "v"))
            assertEquals(if (right) R.anim.activity_open_from_right else R.anim.activity_open_from_bottom, shadowOf(host).pendingTransitionEnterAnimationResourceId)
            val next = launch(Probe::class.java, shadowOf(host).nextStartedActivity)
            // The obj map carries "dir" alongside the caller's entries.
            assertEquals(mapOf("dir" to dir, "k" to "v"), next.obj)
            next.finish()
            assertEquals(if (right) R.anim.activity_close_to_right else R.anim.activity_close_to_bottom, shadowOf(next).pendingTransitionExitAnimationResourceId)
        }
    }

    @Test
    fun tabs() {
        // These colours are static, so they also hold for any tab bar created later in the same
        // process.
        QTabBar.selectedColor = Color.RED
        QTabBar.normalColor = Color.GRAY
        val act = launch(Tabs::class.java)
        val bar = act.findViewById<QTabBar>(R.id.bottomBar)!!
        val items = (0 until bar.childCount).map { bar.getChildAt(it) as QTabBarItem }
        val center = act.findViewById<ImageView>(R.id.tab_center_button)!!
        // per tab: icon, title colour, page shown; then the centre image
        fun state() = items.mapIndexed { i, it -> listOf((it.getChildAt(0) as ImageView).drawable.res(),
            (it.getChildAt(1) as TextView).currentTextColor, !act.pages[i].isHidden) } + center.drawable.res()
        fun expect(s: Int) = items.mapIndexed { i, it -> if (i == s) listOf(it.selectedIcon, Color.RED, true)
            else listOf(it.normalIcon, Color.GRAY, false) } + (if (s == 1) R.drawable.tab_mine_fill else R.drawable.tab_mine)
        assertEquals(listOf("一", "二", "三"), items.map { it.title })
        assertEquals(expect(0), state())
        assertEquals("中", act.findViewById<TextView>(R.id.tab_center_textview)!!.text.toString())
        assertEquals(Color.YELLOW, bar.color())

        // Setting the property selects the tab, and the short idle runs the fragment transaction.
        act.tabSelectedIndex = 1
        idle(20)
        assertEquals(expect(1), state())
        assertEquals(1, act.findFragment(QTabFragment::class.java)!!.selectedIndex)
        // The second click on the tab already selected is not reported, so `selected` ends as [1,
        // 2].
        items[2].performClick()
        items[2].performClick()
        idle()
        assertEquals(expect(2), state())
        assertEquals(listOf(1, 2), act.selected)

        // recreated, as on rotation: the restored tab fragment gets the tabs and calls the new activity
        val again = Robolectric.buildActivity(Tabs::class.java).setup()
        // On recreation the restored tab fragment gets the tabs again from `setTabs` in
        // `viewWillLoad`, and its clicks now reach the new activity.
        again.recreate()
        idle(400)
        val bar2 = again.get().findViewById<QTabBar>(R.id.bottomBar)!!
        assertEquals(listOf("一", "二", "三"), (0 until bar2.childCount).map { (bar2.getChildAt(it) as QTabBarItem).title })
        bar2.getChildAt(1).performClick()
        idle()
        assertEquals(listOf(1), again.get().selected)
        // `single()` checks that the activity holds exactly one fragment. Its second child page is
        // the one shown.
        assertFalse(again.get().supportFragmentManager.fragments.single().childFragmentManager.fragments[1].isHidden)
    }

    @Test
    fun imageSelection() {
        val act = launch(Probe::class.java)
        val paths = ArrayList<String>()
        // Opens the chooser, checks its title and its two items, and picks one: 0 is the album and
        // 1 is the camera.
        fun choose(video: Boolean, item: Int) {
            if (video) ImageSelection.selectVedio(act) { paths += it } else ImageSelection.selectImage(act) { paths += it }
            val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
            assertEquals(listOf(if (video) "选择视频" else "选择图片", "相册", "相机"), listOf(dialog.title) + dialog.items.toList())
            dialog.clickOnItem(item)
            idle()
        }
        // Answers the pending start-for-result request with `RESULT_OK` and returns the request,
        // so the test can check what the kit asked for.
        fun answer(result: Intent) = shadowOf(act).nextStartedActivityForResult.intent.also {
            shadowOf(act).receiveResult(it, Activity.RESULT_OK, result)
            idle()
        }
        // A permission result in the extras Android uses for runtime permission answers, where 0
        // is granted and -1 is denied.
        fun permission(granted: Int) = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(CAMERA))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(granted))
        // Registers the bytes for the URI, so the kit can read them through the content resolver.
        fun content(uri: String, bytes: ByteArray) = Intent().setData(Uri.parse(uri).also { shadowOf(app.contentResolver).registerInputStream(it, bytes.inputStream()) })
        val image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        val png = java.io.ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // Every chosen image is written to this same path.
        val tmp = File(app.cacheDir, "tmp.jpg").path

        choose(false, 0)
        assertEquals("image/*", answer(content("content://media/external/images/media/7", png)).type)
        assertEquals(listOf(tmp), paths)
        assertTrue(File(tmp).length() > 0)
        // the camera after the permission is asked; the thumbnail comes in "data"
        choose(false, 1)
        // The camera starts only after the permission request is answered. The thumbnail is then
        // read from the "data" extra.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", answer(permission(0)).action)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, answer(Intent().putExtra("data", image)).action)
        assertEquals(listOf(tmp, tmp), paths)
        // refused: no camera
        choose(true, 1)
        answer(permission(-1))
        // With the permission refused, no further activity is started.
        assertNull(shadowOf(act).nextStartedActivityForResult)
        // a video is copied to a file
        choose(true, 0)
        assertEquals("video/*", answer(content("content://media/external/video/media/42", "clip".toByteArray())).type)
        // A video is copied to the external cache under its last path segment plus ".mp4".
        assertEquals(File(app.externalCacheDir, "42.mp4").absolutePath, paths[2])
        assertEquals("clip", File(paths[2]).readText())
    }

    @Test
    fun helpers() {
        assertEquals("a", """{"name":"a","n":2}""".json2Object(Item::class.java)!!.name)
        // A JSON array or malformed text gives null rather than an exception.
        assertNull("[1]".json2Object(Item::class.java))
        assertNull("{oops".json2Object(Item::class.java))
        // Null elements are dropped from the list.
        assertEquals(listOf("a", "b"), """[{"name":"a"},null,{"name":"b"}]""".json2List(Item::class.java).map { it.name })
        // An empty string and an object both give an empty list.
        assertEquals(0, "".json2List(Item::class.java).size + "{}".json2List(Item::class.java).size)
        assertEquals(listOf(true, true, false, false), listOf("{}", "[]", "null", "{").map { it.isJson() })
        assertEquals("""{"name":"x","n":1}""", Item().apply { name = "x"; n = 1 }.toJsonString())
        val map = """{"a":{"b":[1,{"c":"d"}]},"e":"f"}""".toMap()
        // Objects become maps and arrays become lists, while scalars stay as JsonPrimitive.
        assertEquals(mapOf("a" to mapOf("b" to listOf(JsonPrimitive(1), mapOf("c" to JsonPrimitive("d")))), "e" to JsonPrimitive("f")), map)
        // The epoch value is the same instant as the UTC string, so the result is that instant
        // formatted in the local zone.
        assertEquals(SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(1577934245000L)), "2020-01-02T03:04:05.000Z".dateTZ2Normal())
        // A string without the T and Z form gives "".
        assertEquals("", "2020-01-02 03:04:05".dateTZ2Normal())
        // Long messages are split into 2000-character chunks tagged with the tag plus an index,
        // and the rest goes under the plain tag: 4500 characters become 2000, 2000 and 500.
        Log("Chunk", "x".repeat(4500))
        assertEquals(listOf(2000, 2000, 500), listOf("Chunk0", "Chunk1", "Chunk").map { ShadowLog.getLogsForTag(it).single().msg.length })
        assertEquals("1.0", QApplication.appVersionName)

        // images from the server, the placeholder until they arrive
        val url = "http://${Server.use().address()}/s1/images/c1.png"
        // The views are given a size before loading.
        val views = listOf(ImageView(app), ImageButton(app)).onEach { it.layout(0, 0, 64, 64) }
        views[0].setImage(url, R.drawable.image_placeholder)
        (views[1] as ImageButton).setImage(url, R.drawable.image_placeholder)
        // The placeholder shows at once and is replaced when the download arrives.
        assertEquals(listOf(R.drawable.image_placeholder, R.drawable.image_placeholder), views.map { it.drawable.res() })
        waitUntil("images") { views.all { it.drawable.res() != R.drawable.image_placeholder } }
    }
}
