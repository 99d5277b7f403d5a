package com.lorlavan.elearning

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lorlavan.elearning.model.ServiceConfig
import com.lorlavan.elearning.model.User
import com.lorlavan.elearning.module.LoginActivity
import com.selsatia.quickkit.net.http.QHTTP
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import schoolserver.SchoolServer
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/** The stand-in school server, shared by all tests, and the app pointed at it. */
object Server {
    val server: SchoolServer by lazy { SchoolServer.start(File("stubs/schoolserver/data.json"), 0) }

    fun use(): SchoolServer {
        QHTTP.setAuthInterceptor(server.interceptor())
        return server
    }
}

/** Logs in through the app's own calls, as the login screen makes them. */
fun signIn(name: String, password: String, school: String) {
    var done = false
    ServiceConfig.configs({ configs ->
        val config = configs.first { it.name == school }
        QHTTP.setup(RuntimeEnvironment.getApplication(), config.web_domain + "/openapi/gensee/", mapOf(), "0")
        User.login(name, password, config, { done = true }, { _, msg -> error(msg) })
    }, { _, msg -> error(msg) })
    waitUntil("login") { done }
}

/** The school list the login screen has downloaded. */
fun schools(login: LoginActivity) =
    LoginActivity::class.java.getDeclaredField("servers").apply { isAccessible = true }.get(login) as List<*>

fun idle(ms: Long = 0) {
    val looper = shadowOf(Looper.getMainLooper())
    if (ms > 0) looper.idleFor(Duration.ofMillis(ms)) else looper.idle()
}

/** Runs the main looper until the condition holds, failing after a bounded wait. */
fun waitUntil(what: String = "condition", condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        idle()
        Thread.sleep(5)
    }
}

/** Starts an activity as the app would, and lets viewDidLoad run. */
fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T {
    val controller = if (intent == null) Robolectric.buildActivity(cls) else Robolectric.buildActivity(cls, intent)
    val activity = controller.setup().get()
    idle(400)
    return activity
}

/** The activity that the app last started, launched from its intent. */
fun <T : Activity> launchNext(cls: Class<T>): T {
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    check(intent?.component?.className == cls.name) { "expected ${cls.name}, got $intent" }
    return launch(cls, intent)
}

fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

fun layout(activity: Activity): View {
    val root = activity.window.decorView
    root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
    root.layout(0, 0, 480, 800)
    return root
}

fun screenshot(activity: Activity, name: String): File {
    val root = layout(activity)
    val bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    val file = File("target/screenshots/$name.png")
    file.parentFile.mkdirs()
    FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}
