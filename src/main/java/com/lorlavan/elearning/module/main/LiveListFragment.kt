/*
 * Shows a one-column list of live course hours, each row labelled with its state and, while
 * counting down, with the time left. down() fetches the list through Course.API.lately into
 * mCourseHours, which the adapter holds by reference, so clearing and refilling that list and then
 * calling notifyDataSetChanged redraws the rows. A Handler loop started in viewWillLoad rebinds
 * every row once a second to advance the countdown, and onDestroyView removes it. Tapping a row
 * calls enter on its CourseHour with the hosting activity.
 */
package com.lorlavan.elearning.module.main

import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorlavan.elearning.R
import com.lorlavan.elearning.model.Course
import com.lorlavan.elearning.model.CourseHour
import com.lorlavan.elearning.model.enter
import com.lorlavan.elearning.module.common.EFragment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.textColor
import org.jetbrains.anko.toast

class LiveListFragment : EFragment() {

    override fun layoutId(): Int = R.layout.fragment_main_livelist

    /**
     * The adapter holds this same list instance, so down() must change it in place rather than
     * assign a new list, or the adapter would keep showing the old rows.
     */
    var mCourseHours:ArrayList<CourseHour> = ArrayList()

    override fun viewWillLoad(obj:HashMap<String, Any>?) {
        super.viewWillLoad(obj)
        title = "直播"
        // Starts the one-second refresh loop; after this first post, each tick posts itself again
        // from execUpdate.
        handler.postDelayed(runnable, 1000)
    }


    /**
     * Shared by the loop and onDestroyView; removeCallbacks only cancels posts of this same
     * runnable on this same handler.
     */
    var handler = Handler()
    var runnable:Runnable = object : Runnable {
        override fun run() {
            execUpdate()
        }
    }

    private fun execUpdate() {
        // Posts the next tick before refreshing so the loop keeps running every second; the safe
        // calls turn a tick with no view or adapter into a no-op instead of a crash.
        handler.postDelayed(runnable, 1000)
        view?.findViewById<RecyclerView>(R.id.recycleView)?.adapter?.notifyDataSetChanged()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The view's loop ends with it; a new view starts its own in viewWillLoad.
        handler.removeCallbacks(runnable)
    }

    override fun viewDidLoad(obj:HashMap<String, Any>?) {
        super.viewDidLoad(obj)
        // A grid with a span count of 1 lays the rows out as a single column.
        var manager: RecyclerView.LayoutManager = GridLayoutManager(activity, 1)
        view!!.findViewById<RecyclerView>(R.id.recycleView)?.layoutManager = manager
        // The adapter receives mCourseHours itself, which is what lets down() and the refresh loop
        // update rows without creating a new adapter.
        view!!.findViewById<RecyclerView>(R.id.recycleView)?.adapter = ListAdapter(mCourseHours) {
            // 进入直播
            it.enter(activity)
        }
        down()
    }

    override fun didLogin() {
        super.didLogin()
        // Fetches the list again each time didLogin is called.
        down()
    }

    private fun down() {
        Course.API.lately({
            // Replaces the contents, not the list, so an empty result leaves no rows; on failure
            // the message is toasted only while the fragment still has a context.
            mCourseHours.clear()
            mCourseHours.addAll(it)
            view?.findViewById<RecyclerView>(R.id.recycleView)?.adapter?.notifyDataSetChanged()
        }, { _, msg ->
            context?.toast(msg)
        })
    }

    private class ListAdapter(val courseHours: List<CourseHour>, val clickListener:(CourseHour) -> Unit) :
        RecyclerView.Adapter<ListAdapter.ViewHolder>()
    {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(View.inflate(parent.context, R.layout.layout_live_list_item, null))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(courseHours.get(position), clickListener)
        }

        override fun getItemCount(): Int {
            return courseHours.size
        }

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bind(courseHour: CourseHour, clickListener: (CourseHour) -> Unit) {
                // The listener is set again on every bind so a recycled holder reports the item it
                // currently shows, not the one it first showed.
                itemView.findViewById<RelativeLayout>(R.id.layout).setOnClickListener {
                    clickListener(courseHour)
                }
                itemView.findViewById<TextView>(R.id.nameTextView).text = courseHour.name
                itemView.findViewById<TextView>(R.id.teacherTextView).text = "上课老师: ${courseHour.teachername}"
                itemView.findViewById<TextView>(R.id.timeTextView).text = "${courseHour.start_time.dayTime()} - ${courseHour.end_time.time()}"
                // Every branch sets text, colour, background and icon, so a recycled row never
                // keeps the previous item's look; the waiting and ended states share a style and
                // differ only in text.
                if (courseHour.isWait()) {
                    itemView.findViewById<TextView>(R.id.stateTextView).text = "未开始"
                    itemView.findViewById<TextView>(R.id.stateTextView).textColor = itemView.resources.getColor(R.color.live_notstart)
                    itemView.findViewById<TextView>(R.id.stateTextView).backgroundResource = R.drawable.state_notstart
                    itemView.findViewById<ImageView>(R.id.tvImageView).imageResource = R.drawable.live_state_wait
                } else if (courseHour.isOver()) {
                    itemView.findViewById<TextView>(R.id.stateTextView).text = "已结束"
                    itemView.findViewById<TextView>(R.id.stateTextView).textColor = itemView.resources.getColor(R.color.live_notstart)
                    itemView.findViewById<TextView>(R.id.stateTextView).backgroundResource = R.drawable.state_notstart
                    itemView.findViewById<ImageView>(R.id.tvImageView).imageResource = R.drawable.live_state_wait
                } else if (courseHour.isCountDown()) {
                    // Seconds left until thirty minutes before start_time: with start_time 10000
                    // and now 8000, time is 10000 - 8000 - 1800 = 200, shown as 03分20秒; at zero or
                    // below the row shows as live.
                    val time = courseHour.start_time.toInt() - System.currentTimeMillis() / 1000L - 30 * 60
                    if (time > 0) {
                        // Only minutes and seconds are formatted; the count is at most ten minutes.
                        // Formatted in UTC, so no zone offset shifts the minutes shown.
                        val sdf: SimpleDateFormat = SimpleDateFormat("mm分ss秒")
                        sdf.timeZone = TimeZone.getTimeZone("UTC")
                        itemView.findViewById<TextView>(R.id.stateTextView).text = sdf.format(Date(time * 1000L))
                        itemView.findViewById<TextView>(R.id.stateTextView).textColor = itemView.resources.getColor(R.color.live_timecount)
                        itemView.findViewById<TextView>(R.id.stateTextView).backgroundResource = R.drawable.state_timecount
                        itemView.findViewById<ImageView>(R.id.tvImageView).imageResource = R.drawable.live_state_timecount
                    } else {
                        itemView.findViewById<TextView>(R.id.stateTextView).text = "直播中"
                        itemView.findViewById<TextView>(R.id.stateTextView).textColor = itemView.resources.getColor(R.color.themeColor)
                        itemView.findViewById<TextView>(R.id.stateTextView).backgroundResource = R.drawable.state_live
                        itemView.findViewById<ImageView>(R.id.tvImageView).imageResource = R.drawable.live_state_run
                    }
                } else {
                    // Any hour that is not waiting, over or counting down is shown as live.
                    itemView.findViewById<TextView>(R.id.stateTextView).text = "直播中"
                    itemView.findViewById<TextView>(R.id.stateTextView).textColor = itemView.resources.getColor(R.color.themeColor)
                    itemView.findViewById<TextView>(R.id.stateTextView).backgroundResource = R.drawable.state_live
                    itemView.findViewById<ImageView>(R.id.tvImageView).imageResource = R.drawable.live_state_run
                }
            }
        }
    }
}
