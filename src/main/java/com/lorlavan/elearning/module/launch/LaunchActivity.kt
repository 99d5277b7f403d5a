/*
 * Shows the launch layout and, two seconds after the view has loaded, presents MainActivity and
 * finishes itself. The delayed runnable is also removed in finish and onDestroy, so leaving the
 * screen early cancels it.
 */
package com.lorlavan.elearning.module.launch

import android.os.Handler
import com.lorlavan.elearning.R
import com.lorlavan.elearning.module.common.EActivity
import com.lorlavan.elearning.module.main.MainActivity
import com.selsatia.quickkit.uikit.present

class LaunchActivity : EActivity() {
    override fun layoutId(): Int {
        return R.layout.activity_launch
    }

    private val mHandler = Handler()
    private val mRunnable = object : Runnable {
        override fun run() {
            // 打开 MainActivity 并关闭 LaunchActivity
            present(MainActivity::class.java)
            finish()
        }
    }

    override fun viewDidLoad(obj: HashMap<String, Any>?) {
        super.viewDidLoad(obj)
        // The delay is in milliseconds, counted on the Handler created with this activity.
        mHandler.postDelayed(mRunnable, 2000)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Also cancelled when the screen is recreated, so only the new one opens MainActivity.
        mHandler.removeCallbacks(mRunnable)
    }

    override fun finish() {
        super.finish()
        mHandler.removeCallbacks(mRunnable)
    }
}
