package com.selsatia.quickkit

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.JsonPrimitive
import com.lorlavan.elearning.Server
import com.lorlavan.elearning.idle
import com.lorlavan.elearning.launch
import com.lorlavan.elearning.waitUntil
import com.selsatia.quickkit.application.QApplication
import com.selsatia.quickkit.model.QUser
import com.selsatia.quickkit.net.http.QHTTP
import com.selsatia.quickkit.uikit.*
import com.selsatia.quickkit.uikit.tab.QTabActivity
import com.selsatia.quickkit.uikit.tab.QTabFragment
import com.selsatia.quickkit.uikit.tab.widget.QNoneFragment
import com.selsatia.quickkit.utils.*
import com.selsatia.quickkit.widget.tabbar.QTabBar
import com.selsatia.quickkit.widget.tabbar.QTabBarItem
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.Request
import okio.Buffer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import java.io.ByteArrayInputStream
import java.io.File
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Date

/** A screen of the kit as an app makes one: its obj map and the user events it gets. */
class Probe : QActivity() {
    val events = ArrayList<String>()
    var obj: HashMap<String, Any>? = null
    override fun layoutId() = R.layout.q_tabbar_acitivity
    override fun viewWillLoad(obj: HashMap<String, Any>?) { super.viewWillLoad(obj); this.obj = obj }
    override fun didLogin() { events += "login" }
    override fun didLogout() { events += "logout" }
    override fun didUpdateUserInfo() { events += "update" }
}

class Screen : QFragment() {
    val events = ArrayList<String>()
    var obj: HashMap<String, Any>? = null
    override fun layoutId() = R.layout.q_tabbar_none_fragment
    override fun viewWillLoad(obj: HashMap<String, Any>?) { super.viewWillLoad(obj); this.obj = obj }
    override fun didLogin() { events += "login" }
}

class Tabs : QTabActivity() {
    val pages = List(3) { QNoneFragment() }
    val selected = ArrayList<Int>()
    override fun viewDidLoad(obj: HashMap<String, Any>?) {
        super.viewDidLoad(obj)
        setTabs(QTabBarItem(this, R.drawable.tab_message, R.drawable.tab_message_fill, "一", pages[0]),
            QTabBarItem(this, R.drawable.tab_live, R.drawable.tab_live_fill, "二", pages[1]),
            QTabBarItem(this, R.drawable.tab_course, R.drawable.tab_course_fill, "三", pages[2]))
        setCenterTab(R.drawable.tab_mine, R.drawable.tab_mine_fill, "中")
        setTabBackgroundColor(Color.YELLOW)
    }
    override fun didSelectTab(position: Int) { selected += position }
}

class Item { var name = ""; var n = 0 }

@RunWith(RobolectricTestRunner::class)
class QuickKitTest {
    private val app = RuntimeEnvironment.getApplication()
    private val got = ArrayList<String>()
    private val failure = { code: String, message: String -> got += "fail $code $message"; Unit }
    private fun next(): String { waitUntil("answer") { got.isNotEmpty() }; return got.removeAt(0) }
    private fun View.vis(id: Int) = findViewById<View>(id)!!.visibility
    private fun Drawable.res() = shadowOf(this).createdFromResId

    @Test
    fun http() {
        val server = Server.use()
        val seen = ArrayList<Request>()
        QHTTP.setAuthInterceptor(Interceptor { seen += it.request(); server.interceptor().intercept(it) })
        QHTTP.setup(app, "http://www.school.example/s1/openapi/gensee", mapOf("token" to "t1"), "0")
        val login = mapOf("username" to "zhangsan", "passwd" to "123456")
        fun body() = Buffer().also { seen.last().body()!!.writeTo(it) }.readUtf8()

        QHTTP.post(Item::class.java, url = "login.php", params = login, success = { got += it.name + "/" + it.n }, failure = failure)
        assertEquals("/0", next())
        val form = seen.last().body() as FormBody
        assertEquals(listOf("username", "passwd", "token"), (0 until form.size()).map { form.name(it) })
        QHTTP.post(url = "login.php", params = login, success = { got += "ok" }, failure = failure)
        assertEquals("ok", next())
        QHTTP.posts(Item::class.java, url = "getAllCourse.php", params = mapOf("user_id" to "1001"), success = { got += it.joinToString { i -> i.name } }, failure = failure)
        assertEquals("Android 开发基础, Kotlin 进阶", next())
        // a JSON body (this server reads forms only, so it refuses the login: a non-success code)
        QHTTP.post(Item::class.java, url = "login.php", params = login, isJSON = true, failure = failure)
        assertEquals("fail 1 用户名或密码错误", next())
        assertEquals("application/json; charset=utf-8", seen.last().body()!!.contentType().toString())
        assertEquals(mapOf("username" to "zhangsan", "passwd" to "123456", "token" to "t1"), body().toMap().mapValues { (it.value as JsonPrimitive).asString })

        QHTTP.get(Item::class.java, url = "getVersion.php", authorizationBearer = "abc", success = { got += it.name }, failure = failure)
        assertEquals("洛兰网校", next())
        assertEquals("Bearer abc", seen.last().header("Authorization"))
        assertEquals("token=t1&", seen.last().url().encodedQuery())
        QHTTP.gets(Item::class.java, url = "getAllCourseHour.php", params = mapOf("cid" to "c2"), success = { got += "${it.size}" }, failure = failure)
        assertEquals("3", next())
        QHTTP.get(url = "getVersion.php", success = { got += "success" }, failure = failure, allResultBack = { got += it })
        assertTrue(next().startsWith("{\"code\":\"0\""))
        idle(100)
        assertEquals(emptyList<String>(), got)

        // failures: not 200, no code, no server
        QHTTP.post(url = "none.php", failure = failure)
        assertEquals("fail -1 http code is not 200", next())
        QHTTP.gets(Item::class.java, url = "none.php", failure = failure)
        assertEquals("fail -1 http code is not 200", next())
        QHTTP.get(Item::class.java, "http://www.school.example/s1/gensee/integration/site", "training/courseware/list",
            mapOf("loginName" to "s1admin", "password" to "s1gensee", "roomId" to "90001101"), failure = failure)
        assertEquals("fail -1 parse code error", next())
        val closed = ServerSocket(0).use { it.localPort }
        QHTTP.setup(app, "http://127.0.0.1:$closed", mapOf(), "0")
        QHTTP.post(url = "login.php", failure = failure)
        assertTrue(next().matches(Regex("fail -?\\d+ .*$closed.*")))
    }

    @Test
    fun userBroadcastsAndExit() {
        val a = launch(Probe::class.java)
        val b = launch(Probe::class.java)
        val screen = Screen()
        a.loadRootFragment(R.id.fl_container, screen)
        idle(400)
        QUser.postLogin(); QUser.postLogout(); QUser.postUpdate()
        idle()
        assertEquals(listOf("login", "logout", "update"), a.events)
        assertEquals(listOf("login", "logout", "update"), b.events)
        assertEquals(listOf("login"), screen.events)
        QApplication.exit()
        idle()
        assertTrue(a.isFinishing && b.isFinishing)
        QUser.postLogin()
        idle()
        assertEquals(3, a.events.size)
    }

    @Test
    fun screens() {
        val host = launch(Probe::class.java)
        val root = Screen()
        host.loadRootFragment(R.id.fl_container, root)
        idle(400)
        val v = root.requireView()
        val bar = v.findViewById<View>(R.id.navigationBarLayout)!!
        val titleLabel = v.findViewById<TextView>(R.id.titleLabel)!!
        assertSame(root.contentView, v.findViewById<ViewGroup>(R.id.contentLayout)!!.getChildAt(0))
        root.title = "首页"
        assertEquals("首页", titleLabel.text.toString())
        root.titleImage = R.drawable.q_navigation_back
        assertEquals("", titleLabel.text.toString())
        assertEquals(R.drawable.q_navigation_back, v.findViewById<ImageView>(R.id.titleImageView)!!.drawable.res())
        assertEquals(View.GONE, v.vis(R.id.navigationLeftButton))

        val clicks = ArrayList<String>()
        root.setLeftBarButtonItem(BarButtonItem("关闭") { clicks += "left" })
        root.setRightBarButtonItem(BarButtonItem(R.drawable.q_navigation_back) { clicks += "right" })
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE, View.GONE), listOf(R.id.navigationLeftTextView,
            R.id.navigationLeftButton, R.id.navigationRightButton, R.id.navigationRightTextView).map { v.vis(it) })
        assertEquals("关闭", v.findViewById<TextView>(R.id.navigationLeftTextView)!!.text.toString())
        v.findViewById<View>(R.id.navigationLeftTextView)!!.performClick()
        v.findViewById<View>(R.id.navigationRightButton)!!.performClick()
        assertEquals(listOf("left", "right"), clicks)

        root.setNavigationBarTextColor(Color.RED)
        root.setNavigationBarBackgroundColor(Color.BLUE)
        root.setBackgroundColor(Color.GREEN)
        assertEquals(Color.RED, titleLabel.currentTextColor)
        assertEquals(Color.BLUE, (bar.background as ColorDrawable).color)
        assertEquals(Color.GREEN, (v.findViewById<View>(R.id.layout)!!.background as ColorDrawable).color)
        root.hideNavigationBarLine()
        assertEquals(View.GONE, v.vis(R.id.titleLine))
        root.hideNavigationBar()
        assertEquals(View.GONE, bar.visibility)

        // fragments: push gets a back item that pops, present none
        val pushed = Screen()
        root.push(pushed, hashMapOf("k" to "v"))
        idle(400)
        assertEquals("v", pushed.obj!!["k"])
        assertTrue(root.isHidden)
        pushed.requireView().findViewById<View>(R.id.navigationLeftButton)!!.performClick()
        idle()
        assertFalse(pushed.isAdded)
        assertFalse(root.isHidden)
        val presented = Screen()
        root.present(presented)
        idle(400)
        assertNull(presented.obj)
        assertEquals(View.GONE, presented.requireView().vis(R.id.navigationLeftButton))

        // activities: the obj map with its direction, sliding in and out that way
        for ((open, close, dir) in listOf(Triple(R.anim.activity_open_from_right, R.anim.activity_close_to_right, QActivity.ShowDirection.Right),
            Triple(R.anim.activity_open_from_bottom, R.anim.activity_close_to_bottom, QActivity.ShowDirection.Bottom))) {
            if (dir == QActivity.ShowDirection.Right) root.pushActivity(Probe::class.java, hashMapOf("k" to "v"))
            else root.presentActivity(Probe::class.java, hashMapOf("k" to "v"))
            assertEquals(open, shadowOf(host).pendingTransitionEnterAnimationResourceId)
            val next = launch(Probe::class.java, shadowOf(host).nextStartedActivity)
            assertEquals(mapOf("dir" to dir, "k" to "v"), next.obj)
            next.finish()
            assertEquals(close, shadowOf(next).pendingTransitionExitAnimationResourceId)
        }
    }

    @Test
    fun tabs() {
        QTabBar.selectedColor = Color.RED
        QTabBar.normalColor = Color.GRAY
        val act = launch(Tabs::class.java)
        val bar = act.findViewById<QTabBar>(R.id.bottomBar)!!
        val items = (0 until bar.childCount).map { bar.getChildAt(it) as QTabBarItem }
        val center = act.findViewById<ImageView>(R.id.tab_center_button)!!
        fun state() = items.map { "${(it.getChildAt(0) as ImageView).drawable.res()}/${(it.getChildAt(1) as TextView).currentTextColor}" } +
            act.pages.map { it.isHidden } + center.drawable.res()
        fun expect(selected: Int) = listOf("${R.drawable.tab_message}/${Color.GRAY}", "${R.drawable.tab_live}/${Color.GRAY}",
            "${R.drawable.tab_course}/${Color.GRAY}").toMutableList<Any>().also {
            it[selected] = "${items[selected].selectedIcon}/${Color.RED}"
            it.addAll((0..2).map { i -> i != selected })
            it.add(if (selected == 1) R.drawable.tab_mine_fill else R.drawable.tab_mine)
        }
        assertEquals(listOf("一", "二", "三"), items.map { it.title })
        assertEquals(expect(0), state())
        assertEquals("中", act.findViewById<TextView>(R.id.tab_center_textview)!!.text.toString())
        assertEquals(Color.YELLOW, (bar.background as ColorDrawable).color)

        act.tabSelectedIndex = 1
        idle(20)
        assertEquals(expect(1), state())
        assertEquals(1, act.findFragment(QTabFragment::class.java)!!.selectedIndex)
        items[2].performClick()
        items[2].performClick()
        idle()
        assertEquals(expect(2), state())
        assertEquals(listOf(1, 2), act.selected)
    }

    @Test
    fun imageSelection() {
        val act = launch(Probe::class.java)
        val paths = ArrayList<String>()
        fun choose(index: Int, title: String) {
            val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
            assertEquals(title, dialog.title)
            assertEquals(listOf("相册", "相机"), dialog.items.map { it.toString() })
            dialog.clickOnItem(index)
            idle()
        }
        fun answer(result: Intent): Intent {
            val request = shadowOf(act).nextStartedActivityForResult.intent
            shadowOf(act).receiveResult(request, Activity.RESULT_OK, result)
            idle()
            return request
        }
        fun permission(granted: Int) = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(Manifest.permission.CAMERA))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(granted))
        fun content(uri: String, bytes: ByteArray) = Uri.parse(uri).also { shadowOf(app.contentResolver).registerInputStream(it, ByteArrayInputStream(bytes)) }
        val tmp = File(app.cacheDir, "tmp.jpg").path
        val png = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

        // gallery image from a content Uri
        ImageSelection.selectImage(act) { paths += it }
        choose(0, "选择图片")
        assertEquals("image/*", answer(Intent().setData(content("content://media/external/images/media/7", png))).type)
        assertEquals(listOf(tmp), paths)
        assertTrue(File(tmp).length() > 0)
        // camera image: the permission is asked first, the thumbnail comes in "data"
        ImageSelection.selectImage(act) { paths += it }
        choose(1, "选择图片")
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", answer(permission(PackageManager.PERMISSION_GRANTED)).action)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, answer(Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))).action)
        assertEquals(listOf(tmp, tmp), paths)
        // camera refused: nothing opens
        ImageSelection.selectVedio(act) { paths += it }
        choose(1, "选择视频")
        answer(permission(PackageManager.PERMISSION_DENIED))
        assertNull(shadowOf(act).nextStartedActivityForResult)
        // videos are copied to a file
        ImageSelection.selectVedio(act) { paths += it }
        choose(0, "选择视频")
        assertEquals("video/*", answer(Intent().setData(content("content://media/external/video/media/42", "clip42".toByteArray()))).type)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        ImageSelection.selectVedio(act) { paths += it }
        choose(1, "选择视频")
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, answer(Intent().setData(content("content://media/external/video/media/43", "clip43".toByteArray()))).action)
        assertEquals(listOf("42", "43").map { File(app.externalCacheDir, "$it.mp4").absolutePath }, paths.drop(2))
        assertEquals("clip43", File(paths.last()).readText())
    }

    @Test
    fun helpers() {
        assertEquals("a", """{"name":"a","n":2}""".json2Object(Item::class.java)!!.name)
        assertNull("[1]".json2Object(Item::class.java))
        assertNull("{oops".json2Object(Item::class.java))
        assertEquals(listOf("a", "b"), """[{"name":"a"},null,{"name":"b"}]""".json2List(Item::class.java).map { it.name })
        assertEquals(0, "".json2List(Item::class.java).size)
        assertEquals(listOf(true, true, false, false), listOf("{}", "[]", "null", "{").map { it.isJson() })
        assertEquals("""{"name":"x","n":1}""", Item().apply { name = "x"; n = 1 }.toJsonString())
        val map = """{"a":{"b":[1,{"c":"d"}]},"e":"f"}""".toMap()
        assertEquals(mapOf("b" to listOf(JsonPrimitive(1), mapOf("c" to JsonPrimitive("d")))), map["a"])
        assertEquals(JsonPrimitive("f"), map["e"])
        assertEquals(SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(1577934245000L)), "2020-01-02T03:04:05.000Z".dateTZ2Normal())
        assertEquals("", "2020-01-02 03:04:05".dateTZ2Normal())
        Log("Chunk", "x".repeat(4500))
        assertEquals(listOf(2000, 2000, 500), listOf("Chunk0", "Chunk1", "Chunk").map { ShadowLog.getLogsForTag(it).single().msg.length })
        assertEquals("1.0", QApplication.appVersionName)

        val url = "http://${Server.use().address()}/s1/images/c1.png"
        val views = listOf(ImageView(app), ImageButton(app)).onEach { it.layout(0, 0, 64, 64) }
        (views[0] as ImageView).setImage(url, R.drawable.image_placeholder)
        (views[1] as ImageButton).setImage(url, R.drawable.image_placeholder)
        assertEquals(listOf(R.drawable.image_placeholder, R.drawable.image_placeholder), views.map { it.drawable.res() })
        waitUntil("images") { views.all { it.drawable.res() != R.drawable.image_placeholder } }
    }
}
