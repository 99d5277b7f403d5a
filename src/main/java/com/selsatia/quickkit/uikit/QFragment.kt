/*
 * Builds each screen from a shared base layout that has a navigation bar, and nests the subclass's
 * own layout, given by layoutId, inside it. onCreateView inflates both layouts. onViewCreated then
 * resets the bar and wires its four controls to the current left and right items. It adds a back
 * item that pops when asked, and passes the map stored in the arguments under "obj" to the load
 * hooks. The user-state hooks depend on the QUser registration that viewWillLoad makes and
 * onDetach removes.
 */
package com.selsatia.quickkit.uikit

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.selsatia.quickkit.R
import com.selsatia.quickkit.application.QApplication
import com.selsatia.quickkit.model.QUser
import com.selsatia.quickkit.model.QUserStateInterface

import me.yokeyword.fragmentation.SupportFragment
import me.yokeyword.fragmentation.anim.DefaultHorizontalAnimator
import me.yokeyword.fragmentation.anim.FragmentAnimator

abstract class QFragment: SupportFragment(), QUIInterface, QUserStateInterface {
    /**
     * Holds the subclass layout once onCreateView has added it to contentLayout; it is null before
     * then.
     */
    var contentView: View? = null
    /**
     * The click listeners read this at click time, so a new item needs no new listener;
     * setLeftBarButtonItem stores it and updates the views.
     */
    var leftBarButtonItem: BarButtonItem? = null
    var rightBarButtonItem: BarButtonItem? = null
    /**
     * Backed by the titleLabel view, so it works only while the view exists, because requireView
     * throws otherwise. A non-empty title also shows the navigation bar; "" clears the text but
     * leaves the bar as it is.
     */
    var title: String
        get() {
            val titleLabel: TextView? = requireView().findViewById(R.id.titleLabel)
            return titleLabel?.text.toString()
        }
        set(title) {
            val titleLabel: TextView? = requireView().findViewById(R.id.titleLabel)
            titleLabel?.text = title
            if (title != "") {
                val navigationBarLayout: RelativeLayout = requireView().findViewById(R.id.navigationBarLayout) ?: return
                navigationBarLayout.visibility = View.VISIBLE
            }
        }
    /**
     * A non-zero drawable id clears the text title and shows the image and the bar; 0 leaves the
     * views untouched.
     */
    var titleImage: Int = 0
        set(value) {
            if (value != 0) {
                val titleLabel: TextView? = requireView().findViewById(R.id.titleLabel)
                titleLabel?.text = ""
                val titleImageView: ImageView? = requireView().findViewById(R.id.titleImageView)
                titleImageView?.setImageResource(value)
                titleImageView?.visibility = View.VISIBLE
                val navigationBarLayout: RelativeLayout? = requireView().findViewById(R.id.navigationBarLayout)
                navigationBarLayout?.visibility = View.VISIBLE
            }
        }
    /**
     * Set to true by push and to false by present before the fragment starts; onViewCreated reads
     * it to decide on the back item.
     */
    internal var mShowLeftBackNavigationBarItem: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Both layouts are inflated with no parent, so their XML layout params are dropped; that
        // is why the content view gets MATCH_PARENT params before it goes into contentLayout.
        val view = inflater.inflate(R.layout.q_base_fragment, null)
        val contentView = inflater.inflate(layoutId(), null)
        if (contentView != null) {
            contentView.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            if (view != null) {
                val contentLayout: LinearLayout? = view.findViewById(R.id.contentLayout)
                contentLayout?.addView(contentView)
            }
            this.contentView = contentView
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // basic bar
        requireView().findViewById<TextView>(R.id.titleLabel)?.visibility = View.VISIBLE

        // left bar
        requireView().findViewById<ImageButton>(R.id.navigationLeftButton)?.visibility = View.GONE
        // All four controls start hidden; while the matching item is null, a click does nothing.
        requireView().findViewById<ImageButton>(R.id.navigationLeftButton)!!.setOnClickListener {
            leftBarButtonItem?.callback?.invoke()
        }
        requireView().findViewById<TextView>(R.id.navigationLeftTextView)?.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.navigationLeftTextView)!!.setOnClickListener {
            leftBarButtonItem?.callback?.invoke()
        }

        // right bar
        requireView().findViewById<ImageButton>(R.id.navigationRightButton)?.visibility = View.GONE
        requireView().findViewById<ImageButton>(R.id.navigationRightButton)!!.setOnClickListener {
            rightBarButtonItem?.callback?.invoke()
        }
        requireView().findViewById<TextView>(R.id.navigationRightTextView)?.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.navigationRightTextView)!!.setOnClickListener {
            rightBarButtonItem?.callback?.invoke()
        }

        // navigation back button
        if (mShowLeftBackNavigationBarItem) {
            // This runs after the reset above, so the back image button stays visible; its
            // callback pops this fragment.
            setLeftBarButtonItem(BarButtonItem(QUIStyle.navigationBackImage, { pop() }))
        }

        // load view
        val bundle = arguments
        // A missing key, a null value or a value that is not a HashMap all yield null here.
        val obj = bundle?.getSerializable("obj") as? HashMap<String, Any>?
        viewWillLoad(obj)
        // viewWillLoad runs at once, and viewDidLoad runs 350 ms later with the same map, unless
        // the view is gone by then.
        Handler().postDelayed({
            if (this.view != null) viewDidLoad(obj)
        }, 350L)
    }

    override fun onCreateFragmentAnimator(): FragmentAnimator {
        return DefaultHorizontalAnimator()
    }

    fun closeKeyboard() {
        // Uses the window token of whichever view currently has focus in the hosting activity.
        val imm = QApplication.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val token = activity?.currentFocus?.windowToken
        imm.hideSoftInputFromWindow(token, 0)
    }

    override fun viewDidLoad(obj: HashMap<String, Any>?) {

    }

    /**
     * A subclass that overrides this without calling super skips the QUser registration.
     */
    override fun viewWillLoad(obj: HashMap<String, Any>?) {
        QUser.register(this, this)
    }

    /**
     * Empty hooks for subclasses, reached through the registration made in viewWillLoad.
     */
    open override fun didLogin() {

    }

    open override fun didLogout() {

    }

    open override fun didUpdateUserInfo() {

    }

    override fun onDetach() {
        super.onDetach()
        QUser.unregister(this)
    }

    /**
     * Subclasses return their content layout id here; onCreateView inflates whatever this returns.
     */
    override fun layoutId(): Int {
        return 0
    }
}
