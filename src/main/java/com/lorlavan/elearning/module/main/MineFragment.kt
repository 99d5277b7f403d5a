/*
 * Builds the personal tab: a header with the current user's name, school and avatar, a two-row
 * menu, and a download of recent course hours. viewWillLoad wires the click handlers and installs
 * a one-column, non-scrolling layout manager with the menu adapter, then fills the header and
 * starts the download. The didLogin and didLogout hooks refresh the header, and a login also
 * reloads the courses. The User.user() result decides between signed-in and signed-out behaviour
 * throughout.
 */
package com.lorlavan.elearning.module.main

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorlavan.elearning.R
import com.lorlavan.elearning.model.Course
import com.lorlavan.elearning.model.CourseHour
import com.lorlavan.elearning.model.User
import com.lorlavan.elearning.module.LoginActivity
import com.lorlavan.elearning.module.common.EFragment
import com.lorlavan.elearning.module.setting.SettingFragment
import com.selsatia.quickkit.uikit.push
import com.selsatia.quickkit.utils.setImage
import kotlinx.android.synthetic.main.fragment_main_mine.*
import kotlinx.android.synthetic.main.layout_list_item_mine.view.*
import org.jetbrains.anko.noButton
import org.jetbrains.anko.support.v4.alert
import org.jetbrains.anko.support.v4.toast
import org.jetbrains.anko.yesButton

class MineFragment : EFragment() {

    /**
     * Both callbacks in downloadCourses replace its contents wholesale: results on success, empty
     * on failure.
     */
    private var mCourseHours = ArrayList<CourseHour>()

    enum class CellType() {
        Setting,
        QA;

        // The title and icon getters switch on the constant and never read the stored value, so
        // assigning to them changes nothing that is read back.
        var title: String = ""
            get() {
                return when (this) {
                    Setting -> "设置"
                    QA -> "找客服"
                }
            }

        var icon: Int = R.drawable.mine_icon_setting
            get() {
                return when (this) {
                    Setting -> R.drawable.mine_icon_setting
                    QA -> R.drawable.mine_icon_kefu
                }
            }
    }

    /**
     * The adapter indexes this list by position, so its order is the row order and its size (two)
     * is the row count.
     */
    private var mCellTypes: List<CellType> = listOf(
        CellType.Setting, CellType.QA)

    override fun layoutId(): Int = R.layout.fragment_main_mine

    override fun viewWillLoad(obj: HashMap<String, Any>?) {
        super.viewWillLoad(obj)
        logoutButton.setOnClickListener { didClickLogoutButton() }
        avatarImageView.setOnClickListener { didClickUserInfo() }
        nameTextView.setOnClickListener { didClickUserInfo() }
        // RecyclerView.VERTICAL equals 1 and is passed as the span count, giving a single column;
        // scrolling is then switched off.
        val linearLayoutManager = CustomLinearLayoutManager(activity, RecyclerView.VERTICAL)
        linearLayoutManager.setScrollEnabled(false)
        recycleView.layoutManager = linearLayoutManager
        // The callback receives the tapped row's CellType, so new constants must be handled in
        // this when.
        recycleView.adapter = ListAdapter(mCellTypes) {
            when (it) {
                CellType.Setting -> {
                    push(SettingFragment())
                }
                CellType.QA -> {
                    // Opens a QQ chat with customer service
                    try {
                        val url = "mqq://im/chat?chat_type=wpa&uin=" + "100000001" + "&version=1&src_type=web"
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                    } catch (e: Exception) {
                        toast("QQ启动异常！请检查是否安装了QQ！")
                    }
                }
            }
        }

        // These run after the adapter is set, because the download callbacks call
        // notifyDataSetChanged on it.
        updateUserInfo()
        downloadCourses()
    }

    /**
     * Only a signed-out user, with User.user() returning null, is sent to LoginActivity; a
     * signed-in user's tap does nothing.
     */
    private fun didClickUserInfo() {
        val user = User.user()
        if(user != null){

            return
        }
        LoginActivity.show(activity)
    }

    private fun didClickLogoutButton(){
        // Logout runs only on the yes button; with no stored user, the safe call makes it a no-op.
        alert("是否退出登录?", "提醒") {
            yesButton {
                val user = User.user()
                user?.logout()
            }
            noButton {}
        }.show()
    }

    private fun updateUserInfo(){
        val user = User.user()
        if(user == null){
            nameTextView.text = "点击登录"
            schoolNameTextView.text = ""
            avatarImageView.setImageResource(R.drawable.default_user_avatar)
        }else{
            nameTextView.text = user.user_realname
            schoolNameTextView.text = user.dept_name + " " + user.class_name
            // serverConfig!! throws if a signed-in user has no server config; the avatar URL is
            // the web domain and the avatar path joined by a slash.
            avatarImageView.setImage("${user.serverConfig!!.web_domain}/${user.user_avatar}", R.drawable.default_user_avatar)
        }
    }

    private fun downloadCourses(){
        Course.API.lately({
            mCourseHours.clear()
            mCourseHours.addAll(it)
            // The ?. calls skip the refresh when the view is already gone by the time the callback
            // arrives.
            recycleView?.adapter?.notifyDataSetChanged()
        }, {_, _ ->
            mCourseHours.clear()
            recycleView?.adapter?.notifyDataSetChanged()
        })
    }
    
    override fun didLogin() {
        super.didLogin()
        updateUserInfo()
        downloadCourses()
    }

    override fun didLogout() {
        super.didLogout()
        // Unlike didLogin, this leaves the course list as it is.
        updateUserInfo()
    }

    private class ListAdapter(val cellTypes: List<CellType>,
                      val clickListener: (CellType) -> Unit) : RecyclerView.Adapter<ListAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val itemView = View.inflate(parent.context, R.layout.layout_list_item_mine, null)
            return ListAdapter.ViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(cellTypes[position], clickListener)
        }

        override fun getItemCount(): Int {
            return cellTypes.size
        }

        class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            fun bind(cellType: CellType, clickListener: (CellType) -> Unit){
                // The listener is reassigned on every bind, so a recycled holder reports its
                // current row, not the one it first showed.
                itemView.layout.setOnClickListener { clickListener(cellType) }
                itemView.imageView.setImageResource(cellType.icon)
                itemView.nameTextView.text = cellType.title
            }
        }
    }

    // Grid layout manager whose vertical scrolling can be switched off
    inner class CustomLinearLayoutManager(context: Context?, spanCount: Int) : GridLayoutManager(context, spanCount) {

        private var isScrollEnabled = true

        fun setScrollEnabled(flag: Boolean){
            isScrollEnabled = flag
        }

        override fun canScrollVertically(): Boolean {
            // Scrolling needs both the flag and the base class's own vertical check.
            return isScrollEnabled && super.canScrollVertically()
        }
    }
}
