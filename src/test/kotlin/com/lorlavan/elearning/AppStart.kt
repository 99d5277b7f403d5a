package com.lorlavan.elearning

import com.lorlavan.elearning.module.LoginActivity
import com.lorlavan.elearning.module.launch.LaunchActivity
import com.lorlavan.elearning.module.main.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric (not part of the default test run): the launcher screen,
 * then MainActivity after the splash, with the login screen it presents; texts printed, PNGs
 * written under target/screenshots/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val server = Server.use()
        println("stand-in school server at ${server.address()}")
        val launch = launch(LaunchActivity::class.java)
        idle(2000)
        val main = launchNext(MainActivity::class.java)
        waitUntil("tabs") { texts(layout(main)).contains("我的") }
        println("MainActivity: " + texts(layout(main)))
        println("screenshot: " + screenshot(main, "main"))
        val login = launchNext(LoginActivity::class.java)
        waitUntil("schools") { schools(login).isNotEmpty() }
        println("LoginActivity: " + texts(layout(login)))
        println("screenshot: " + screenshot(login, "login"))
        println("launcher finished: ${launch.isFinishing}")
    }
}
