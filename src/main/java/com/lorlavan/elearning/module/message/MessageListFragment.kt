/*
 * Lists general messages and opens a detail page for the tapped one. viewWillLoad reads the list
 * and the title from the argument map, then installs a single-column layout and a private
 * ListAdapter. Each row shows the message title and its publish time formatted by dayTime after a
 * fixed label. A tap pushes a MessageDetailFragment that receives the message under the "message"
 * key.
 */
package com.lorlavan.elearning.module.message

import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorlavan.elearning.R
import com.lorlavan.elearning.model.Message
import com.lorlavan.elearning.module.common.EFragment
import com.lorlavan.elearning.module.main.dayTime
import com.selsatia.quickkit.uikit.push

class MessageListFragment: EFragment() {
    /**
     * Holds the list last passed to viewWillLoad; the adapter keeps its own reference to the same
     * list.
     */
    var mMessages:List<Message> = listOf()

    private class ListAdapter(val messages: List<Message>, val clickListener:(Message)->Unit) :
            RecyclerView.Adapter<ListAdapter.ViewHolder>() {
        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bind(message: Message, clickListener: (Message) -> Unit) {
                // The listener is reset on each bind because holders are recycled across
                // positions, and the lambda captures this bind's message.
                itemView.findViewById<RelativeLayout>(R.id.layout)
                    .setOnClickListener { clickListener(message) }

                itemView.findViewById<TextView>(R.id.nameTextView).text = message.title
                itemView.findViewById<TextView>(R.id.timeTextView).text = "发布时间 "+message.publish_time?.dayTime()
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType:Int): ViewHolder {
            val view = View.inflate(parent.context, R.layout.layout_message_list_item, null)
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
        // The caller must put a List<Message> under "messages" and a String under "title".
        mMessages = obj!!["messages"] as List<Message>
        title = obj["title"] as String
        // A span count of 1 gives one item per row, like a plain vertical list.
        val layoutManager = GridLayoutManager(activity, 1)
        requireView().findViewById<RecyclerView>(R.id.recycleView).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.recycleView).adapter = ListAdapter(mMessages, {
            // The "message" key must match the key that MessageDetailFragment.viewWillLoad reads,
            // or the detail page cannot find its message.
            push(MessageDetailFragment(), hashMapOf("message" to it))
        })
    }
}
