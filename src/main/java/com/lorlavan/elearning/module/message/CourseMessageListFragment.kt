/*
 * Shows a list of live-broadcast notice messages handed in by the caller, and opens the related
 * course hour when a row is tapped. viewWillLoad reads the list and the page title from the
 * argument map, then sets up a single-column layout and a private ListAdapter over that list. Each
 * row shows a fixed notice label, the start time formatted by dayTime, and the course title
 * followed by a green tap prompt rendered from HTML. Taps go back to the fragment's lambda, which
 * enters the message's course hour when it has one.
 */
package com.lorlavan.elearning.module.message

import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorlavan.elearning.R
import com.lorlavan.elearning.model.Message
import com.lorlavan.elearning.model.courseHour
import com.lorlavan.elearning.model.enter
import com.lorlavan.elearning.module.common.EFragment
import com.lorlavan.elearning.module.main.dayTime

class CourseMessageListFragment: EFragment() {
    /**
     * Holds the list last passed to viewWillLoad; the adapter keeps its own reference, so
     * reassigning this field later does not change the rows shown.
     */
    var mMessages:List<Message> = listOf()

    private class ListAdapter(val messages: List<Message>, val clickListener:(Message)->Unit) :
            RecyclerView.Adapter<ListAdapter.ViewHolder>() {
        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bind(message: Message, clickListener: (Message) -> Unit) {
                // The listener is set again on every bind because recycled holders are reused for
                // other positions, and each lambda captures only this bind's message.
                itemView.findViewById<RelativeLayout>(R.id.layout)
                        .setOnClickListener { clickListener(message) }

                itemView.findViewById<TextView>(R.id.nameTextView).text = "直播通知"
                // A null start_time gives null text, so the time field shows blank.
                itemView.findViewById<TextView>(R.id.timeTextView).text = message.start_time?.dayTime()
                itemView.findViewById<TextView>(R.id.descTextView).text = Html.fromHtml(message.courseTitle() +
                        "<font color='#20C57A'>【点击进入】</>")
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType:Int): ViewHolder {
            val view = View.inflate(parent.context, R.layout.layout_course_message_list_item, null)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(messages[position], clickListener)
        }

        override fun getItemCount() = messages.size
    }

    override fun layoutId(): Int {
        return R.layout.fragment_messagelist
    }

    override fun viewWillLoad(obj: HashMap<String, Any>?) {
        super.viewWillLoad(obj)
        // The caller must supply both the "messages" and "title" keys with these types.
        mMessages = obj!!["messages"] as List<Message>
        title = obj["title"] as String
        // A span count of 1 makes the grid act as a plain vertical list.
        val layoutManager = GridLayoutManager(activity, 1)
        requireView().findViewById<RecyclerView>(R.id.recycleView).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.recycleView).adapter = ListAdapter(mMessages, {
            // When courseHour() returns null, enter is skipped, so such rows ignore taps.
            it.courseHour()?.enter(activity)
        })
    }
}
