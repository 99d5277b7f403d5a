/*
 * Checks model rules under Robolectric: CourseHour's time states, App's version comparison against
 * the installed version name, and User's one-day session in the "user" preferences. hour builds
 * lessons whose start and end lie a given number of seconds from now.
 */
package com.lorlavan.elearning

import android.content.Context
import com.lorlavan.elearning.model.App
import com.lorlavan.elearning.model.CourseHour
import com.lorlavan.elearning.model.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules the jobs rest on: lesson states, the version check, the 24-hour session. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private fun hour(start: Long, end: Long): CourseHour {
        val now = System.currentTimeMillis() / 1000
        // Times are stored as strings of Unix seconds. For example, hour(1200, 4800) starts 20
        // minutes from now and ends 80 minutes from now.
        return CourseHour().apply { start_time = "${now + start}"; end_time = "${now + end}" }
    }

    @Test
    fun lessonStates() {
        // A lesson two hours ahead is waiting, with no countdown and not over.
        val wait = hour(2 * 3600, 3 * 3600)
        assertTrue(wait.isWait()); assertFalse(wait.isCountDown()); assertFalse(wait.isOver())
        // A lesson 35 minutes ahead is past the waiting state but not yet within 30 minutes of its
        // start, so it counts down.
        val countDown = hour(35 * 60, 95 * 60)
        assertFalse(countDown.isWait()); assertTrue(countDown.isCountDown())
        // within 30 minutes of the start the lesson can be entered
        val open = hour(20 * 60, 80 * 60)
        assertFalse(open.isWait()); assertFalse(open.isCountDown()); assertFalse(open.isOver()); assertFalse(open.isFinished())
        val ended = hour(-7200, -3600)
        // A lesson that ended an hour ago is both over and finished.
        assertTrue(ended.isOver()); assertTrue(ended.isFinished())
    }

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun newVersionComparesDigitsPadded() {
        // the app's own version name is 1.0
        assertTrue(App().apply { version = "1.2.0" }.hasNewVersion())
        assertTrue(App().apply { version = "2" }.hasNewVersion()) // fewer parts than the app's: "002000" against "001000"
        assertFalse(App().apply { version = "1.0" }.hasNewVersion())
        assertFalse(App().apply { version = "0.9.9" }.hasNewVersion())
        assertFalse(App().apply { version = "" }.hasNewVersion())
        // This changes the installed versionName that the remaining checks compare against.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.10.0"
        assertFalse(App().apply { version = "1.9.0" }.hasNewVersion()) // parts compared as numbers, not "1100" against "190"
        assertTrue(App().apply { version = "1.10.1" }.hasNewVersion())
    }

    @Test
    fun sessionLastsOneDay() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE)
        val user = User().apply { user_id = "1001" }
        // Saving with false records the login time that checkLoginTime measures from.
        user.save(false)
        User.checkLoginTime()
        assertNotNull(User.user())
        // This backdates the login time by 25 hours, past the 24-hour limit, so the next check
        // drops the user.
        prefs.edit().putLong("loginTime", System.currentTimeMillis() - 25 * 3600 * 1000L).commit()
        User.checkLoginTime()
        assertNull(User.user())
        user.save(true) // an update save records no login time
        User.checkLoginTime()
        assertNull(User.user())
        // Expiry also leaves the stored user string empty.
        assertEquals("", prefs.getString("user", ""))
    }
}
