/*
 * Base activity that ties each screen into the app's shared events: it registers with QUser for
 * user-state callbacks, listens for the "app.exit" broadcast to close itself, and plays a close
 * animation matching how push or present opened it. push and present pack a direction and caller
 * data into the "obj" extra, which onCreate reads before calling viewWillLoad and, after a delay,
 * viewDidLoad. Both registrations are released in finish() or, when destroyed without finishing,
 * in onDestroy.
 */
package com.selsatia.quickkit.uikit

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import com.selsatia.quickkit.R
import com.selsatia.quickkit.model.QUser
import com.selsatia.quickkit.model.QUserStateInterface
import com.selsatia.quickkit.utils.ImageSelection
import me.yokeyword.fragmentation.SupportActivity
import me.yokeyword.fragmentation.anim.DefaultVerticalAnimator
import me.yokeyword.fragmentation.anim.FragmentAnimator

open class QActivity : SupportActivity(), QUIInterface, QUserStateInterface {
    enum class ShowDirection {
        None, Right, Bottom
    }

    /**
     * Chooses the finish() animation; stays Right unless the intent's "dir" entry or the exit
     * broadcast changes it.
     */
    private var mShowDirection = ShowDirection.Right

    /**
     * Default 0; subclasses return their layout resource, which onCreate passes to setContentView.
     */
    override fun layoutId(): Int {
        return 0
    }

    override fun viewWillLoad(obj: HashMap<String, Any>?) {
        QUser.register(this, this)
    }

    override fun viewDidLoad(obj: HashMap<String, Any>?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(boardcast, IntentFilter("app.exit"), Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(boardcast, IntentFilter("app.exit"))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId())

        //获取Bundle并从Bundle中取出数据
        val bundle = intent.extras

        // A missing extra or a value that is not a HashMap gives null, so the direction stays
        // Right and both load hooks receive null.
        val  objs = bundle?.getSerializable("obj") as? HashMap<String, Any>
        (objs?.get("dir") as? ShowDirection)?.let {
            mShowDirection = it
        }
        viewWillLoad(objs)

        // viewDidLoad runs 350 ms after onCreate, so the "app.exit" receiver is registered only
        // after that delay, and not at all once the screen is finishing or destroyed.
        Handler().postDelayed({
            if (!isFinishing && !isDestroyed) viewDidLoad(objs)
        },350)
    }

    override fun onCreateFragmentAnimator(): FragmentAnimator {
        return DefaultVerticalAnimator()
    }

    override fun finish() {
        super.finish()
        when (mShowDirection) {
            ShowDirection.Right -> {
                overridePendingTransition(0,R.anim.activity_close_to_right)
            }
            ShowDirection.Bottom -> {
                overridePendingTransition(0,R.anim.activity_close_to_bottom)
            }
            else -> {
            }
        }

        // Unregistering a receiver that was never registered, as when finish() comes before the
        // delayed viewDidLoad, throws; the catch lets finish() continue to QUser.unregister.
        try {
            unregisterReceiver(boardcast)
        }catch(e: Exception){
            e.printStackTrace()
        }
        QUser.unregister(this)
    }


    override fun onDestroy() {
        super.onDestroy()
        // Destroyed without finish(), as on a configuration change: released here instead.
        if (!isFinishing) {
            try {
                unregisterReceiver(boardcast)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            QUser.unregister(this)
        }
    }

    private val boardcast = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent!!.action) {
                "app.exit" -> {
                    // None skips the close animation, so screens closed by the exit broadcast get
                    // no close animation.
                    mShowDirection = ShowDirection.None
                    this@QActivity.finish()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards every result to ImageSelection after the normal handling.
        ImageSelection.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun didLogin() {}
    override fun didLogout() {}
    override fun didUpdateUserInfo() {}

}

/**
 * Opens cls with a slide-in from the right; because the caller's map is added after "dir", a "dir"
 * key in it replaces the default direction.
 */
fun Activity.push(cls: Class<*>, obj: HashMap<String, Any>? = null){
    val intent = Intent(this, cls)
    var map = hashMapOf<String, Any?>("dir" to QActivity.ShowDirection.Right)
    obj?.let {
        map.putAll(obj)
    }
    intent.putExtra("obj", map)
    startActivity(intent)
    overridePendingTransition(R.anim.activity_open_from_right,R.anim.activity_stay)
}

/**
 * Same as push but opens from the bottom and records Bottom, so the screen closes downward.
 */
fun Activity.present(cls: Class<*>, obj: HashMap<String, Any>? = null){
    val intent = Intent(this, cls)
    var map = hashMapOf<String, Any?>("dir" to QActivity.ShowDirection.Bottom)
    obj?.let {
        map.putAll(obj)
    }
    intent.putExtra("obj", map)
    startActivity(intent)
    overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_stay)
}
