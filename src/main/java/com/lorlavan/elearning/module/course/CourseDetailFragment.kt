/*
 * Shows one course taken from the load map: a header image plus two tabs, one listing the course
 * hours and one listing the user's attendance records. Setup builds the tabs and both lists, then
 * the image, and viewDidLoad starts both downloads. Each download callback refills one of the two
 * shared ArrayLists in place and calls reloadData, which redraws both adapters because they hold
 * those same list instances. Tapping a finished hour that has look_back set builds a query string
 * from the logged-in user and opens the replay URL in WebActivity.
 */
package com.lorlavan.elearning.module.course

import android.graphics.Color
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TabHost
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorlavan.elearning.R
import com.lorlavan.elearning.model.Course
import com.lorlavan.elearning.model.CourseHour
import com.lorlavan.elearning.model.CourseHourRecord
import com.lorlavan.elearning.model.User
import com.lorlavan.elearning.model.imageUrl
import com.lorlavan.elearning.module.common.EFragment
import com.lorlavan.elearning.module.common.WebActivity
import com.selsatia.quickkit.utils.setImage
import kotlinx.android.synthetic.main.fragment_course_detail.*
import kotlinx.android.synthetic.main.layout_live_list_item.view.*
import kotlinx.android.synthetic.main.layout_record_list_item.view.*
import org.jetbrains.anko.toast
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date

class CourseDetailFragment : EFragment() {

    /**
     * Read from the "course" entry of the load map; the setup steps after it assume it is
     * non-null.
     */
    private var mCourse: Course? = null
    /**
     * This exact instance is handed to CourseHourAdapter, so callbacks must clear and refill it
     * rather than assign a new list, or the adapter would keep drawing the old one.
     */
    private var mCourseHours = ArrayList<CourseHour>()
    /**
     * Shared the same way with CourseHourRecordAdapter.
     */
    private var mCourseHourRecords = ArrayList<CourseHourRecord>()

    override fun layoutId(): Int = R.layout.fragment_course_detail

    override fun viewWillLoad(obj: HashMap<String, Any>?) {
        super.viewWillLoad(obj)
        // A null map returns before any tab, list or image setup is done.
        obj ?: return
        // The `as?` cast yields null when the key is missing or holds another type.
        mCourse = obj["course"] as? Course
        title = mCourse!!.name
        initTab()
        initRecycleView()
        updateCourseInfo()
    }

    override fun viewDidLoad(obj: HashMap<String, Any>?) {
        super.viewDidLoad(obj)
        downCourseHours()
    }

    private fun downCourseHours() {
        // The two requests are independent and either may finish first, since every callback
        // refreshes both lists. On failure the list is emptied so rows from an earlier load do not
        // stay on screen.
        mCourse?.courseHours({
            mCourseHours.clear()
            mCourseHours.addAll(it)
            reloadData()
        }, failure = { _, _ ->
            mCourseHours.clear()
            reloadData()
        })
        mCourse?.courseHourRecords({
            mCourseHourRecords.clear()
            mCourseHourRecords.addAll(it)
            reloadData()
        }, failure = { _, _ ->
            mCourseHourRecords.clear()
            reloadData()
        })
    }

    private fun updateCourseInfo() {
        mCourse ?: return
        imageView.setImage(mCourse!!.title_page.imageUrl(), R.drawable.image_placeholder)
    }

    private fun initTab() {
        // TabHost.setup() has to run before addTab when the host is not inside a TabActivity.
        tabhost.setup()
        // Each tab's content is a view id already in the layout, so both lists exist from the
        // start and switching tabs only changes which one is visible.
        tabhost.addTab(tabhost.newTabSpec("课程回看")
                .setIndicator("课程回看").setContent(R.id.courseHoursLayout))
        tabhost.addTab(tabhost.newTabSpec("上课记录")
                .setIndicator("上课记录").setContent(R.id.courseHourRecordLayout))
        tabhost.setOnTabChangedListener({
            updateTab(tabhost)
        })
        // The change listener fires only on a switch, so this delayed post styles the tabs once
        // after 10 ms without a user action.
        Handler().postDelayed({
            updateTab(tabhost)
        },10)
    }

    private fun updateTab(mTabHost: TabHost) {
        val color = resources.getColor(R.color.themeColor)
        val normalColor = resources.getColor(R.color.tab_normal_textcolor)

        // Each pass gives the selected tab the theme text color and segment background, and every
        // other tab the normal color and a transparent background; row height is set to 120
        // pixels.
        val children = mTabHost.tabWidget.childCount
        for (i in 0..(children - 1)) {
            // 分别设置Tab的背景和字体颜色
            mTabHost.tabWidget.getChildAt(i).layoutParams.height = 120
            val titleView = mTabHost.tabWidget.getChildAt(
                    i).findViewById<TextView>(android.R.id.title)
            if (mTabHost.currentTab == i) {
                titleView.setTextColor(color)
                mTabHost.tabWidget.getChildAt(i).setBackgroundResource(R.drawable.segment_background)
            } else {
                titleView.setTextColor(normalColor)
                mTabHost.tabWidget.getChildAt(i).setBackgroundColor(Color.TRANSPARENT)
            }
        }
        reloadData()
    }

    private fun initRecycleView() {
        recycleView.setHasFixedSize(true)
        recycleView.layoutManager = GridLayoutManager(context, 1)
        // A tap does nothing unless the hour is finished and look_back is "1", which is the same
        // test that shows the replay label in ViewHolder.bind.
        recycleView.adapter = CourseHourAdapter(mCourseHours) {
            if (!it.isFinished()) return@CourseHourAdapter
            if (it.look_back != "1") return@CourseHourAdapter
            val user = User.user()
            if (user == null) {
                requireActivity().toast("用户登录信息异常")
                return@CourseHourAdapter
            }
            val params = HashMap<String, String>()
            // A null extend_vod_type counts as false. Type 1 sends nickname and uid, type 2 sends
            // user_name and user_number, and any other type leaves params empty so only the
            // separator is appended.
            if (it.extend_vod_type?.equals(1) ?: false) {
                // Only the real name is URL-encoded; gensee_id is appended as it is.
                params["nickname"] = URLEncoder.encode(user.user_realname, "UTF-8")
                params["uid"] = user.gensee_id
            } else if (it.extend_vod_type?.equals(2) ?: false) {
                params["user_name"] = URLEncoder.encode(user.user_realname, "UTF-8")
                params["user_number"] = user.gensee_id
            }
            var keyValues = ""
            // Entries are joined with "&" and none follows the last one. HashMap iteration order
            // is not fixed, so the two parameters may appear in either order.
            val keys: List<String> = params.keys.toList()
            for (i in keys.indices) {
                val key = keys[i]
                val value = params[key]
                keyValues += "$key=$value${if (i < keys.size - 1) "&" else ""}"
            }
            // The separator is "&" when the URL already has a query. For example, "v?id=3" with
            // type 2 becomes "v?id=3&user_name=…&user_number=…".
            val concatStr = if (it.extend_vod_url?.contains("?") ?: false) "&" else "?"
            val url = it.extend_vod_url + concatStr + keyValues
            Log.e("LOG", "${it.extend_vod_url}\n$url")

                WebActivity.push(this, it.name, url)

        }
        recordRecycleView.setHasFixedSize(true)
        recordRecycleView.layoutManager = GridLayoutManager(context, 1)
        recordRecycleView.adapter = CourseHourRecordAdapter(mCourseHourRecords)
    }

    private fun reloadData() {
        // The `?.` calls skip the refresh when the view lookups return null, as when a request
        // finishes after the view is gone.
        recycleView?.adapter?.notifyDataSetChanged()
        recordRecycleView?.adapter?.notifyDataSetChanged()
    }

    class CourseHourAdapter(val courseHours: List<CourseHour>, val clickListener: (CourseHour) -> Unit) : RecyclerView.Adapter<CourseHourAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Inflating with a null parent means the item root's XML layout params are not
            // applied.
            val itemView = View.inflate(parent.context, R.layout.layout_live_list_item, null)
            return ViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(courseHours[position], clickListener)
        }

        /**
         * The count is read live from the shared list, so it changes after each refill plus
         * notify.
         */
        override fun getItemCount(): Int = courseHours.count()

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bind(courseHour: CourseHour, clickListener: (CourseHour) -> Unit) {
                // The listener is set on every bind because holders are recycled for other rows.
                itemView.layout.setOnClickListener { clickListener(courseHour) }
                itemView.nameTextView.text = courseHour.name
                itemView.teacherTextView.text = "上课老师: ${courseHour.teachername}"
                itemView.stateTextView.text = "回看"
                // INVISIBLE rather than GONE keeps the label's space, so rows stay aligned.
                itemView.stateTextView.visibility = if (courseHour.look_back == "1" && courseHour.isFinished()) View.VISIBLE else View.INVISIBLE
                itemView.timeTextView.text = ""
                itemView.stateTextView.setTextColor(itemView.resources.getColor(R.color.themeColor))
                itemView.stateTextView.setBackgroundResource(R.drawable.state_live)
                itemView.tvImageView.setImageResource(R.drawable.live_state_run)
            }
        }
    }

    private class CourseHourRecordAdapter(val courseHourRecords: List<CourseHourRecord>)
        : RecyclerView.Adapter<CourseHourRecordAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val itemView = View.inflate(parent.context, R.layout.layout_record_list_item, null)
            return ViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(courseHourRecords[position])
        }

        override fun getItemCount(): Int = courseHourRecords.size

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bind(courseHourRecord: CourseHourRecord) {
                itemView.recordNameTextView.text = courseHourRecord.name
                itemView.recordTimeTextView.text = "${courseHourRecord.date} ${courseHourRecord.fmt_time}"
                // Three states: finished with study_flag 1 uses the theme color, finished with any
                // other flag uses red, and not finished uses gray with the not-started text.
                itemView.textView1.text = if (courseHourRecord.isFinished()) (if (courseHourRecord.study_flag == 1) "● 正常" else "● 缺勤") else "未开始"
                itemView.textView1.setTextColor(if (courseHourRecord.isFinished()) (if (courseHourRecord.study_flag == 1) itemView.resources.getColor(R.color.themeColor) else Color.RED) else Color.GRAY)
                // Online minutes over total minutes, e.g. online_time 40 and alltime 45 give
                // "40分钟/45分钟".
                itemView.textView2.text = "${courseHourRecord.online_time}分钟/${courseHourRecord.alltime}分钟"
                itemView.textView3.text = courseHourRecord.point
                itemView.textView4.text = courseHourRecord.defeng
            }
        }
    }
}


private fun String.time(): String {
    val format = SimpleDateFormat("yyyy-MM-dd HH:mm")
    return format.format(Date(toLong() * 1000))
}
