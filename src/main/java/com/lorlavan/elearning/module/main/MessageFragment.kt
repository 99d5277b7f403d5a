/*
 * Shows a three-row message summary with one row each for course, school and news messages, and
 * each row has an icon, a title and the latest message's text and time. down fetches the three
 * lists independently, stores each list and its newest entry in fragment fields, and asks the
 * adapter to rebind. The adapter's holders read those fields directly at bind time. Tapping a row
 * pushes a list screen with the row's title and the list stored at that moment. Two String
 * extensions at the end turn second-based timestamps into display text.
 */
package com.lorlavan.elearning.module.main

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorlavan.elearning.R
import com.lorlavan.elearning.model.Message
import com.lorlavan.elearning.module.common.EFragment
import com.lorlavan.elearning.module.message.CourseMessageListFragment
import com.lorlavan.elearning.module.message.MessageListFragment
import com.selsatia.quickkit.uikit.push
import org.jetbrains.anko.imageResource
import java.text.SimpleDateFormat
import java.util.Date

class MessageFragment : EFragment() {
    enum class CellType {
        Course,
        School,
        News,
        ;

        /**
         * The getter ignores the stored value, so each constant's title always comes from this
         * when, and assigning it changes nothing visible.
         */
        var title = ""
            get() {
                return when (this) {
                    Course -> "课时通知"
                    School -> "网校通知"
                    News -> "资讯"
                }
            }

        var icon = R.drawable.message_icon_course
            get() {
                return when(this) {
                    Course -> R.drawable.message_icon_course
                    School -> R.drawable.message_icon_school
                    News -> R.drawable.message_icon_news
                }
            }
    }

    /**
     * Rows appear in the order of this list: course, school, then news.
     */
    private var mCellTypes = listOf(CellType.Course, CellType.School, CellType.News)
    var newsMessages: List<Message> = emptyList()
    var courseMessages: List<Message> = emptyList()
    var schoolMessages: List<Message> = emptyList()

    /**
     * These stay null until a non-empty fetch of their kind arrives.
     */
    var newsMessage: Message? = null
    var courseMessage: Message? = null
    var schoolMessage: Message? = null

    override fun viewWillLoad(obj: HashMap<String, Any>?) {
        super.viewWillLoad(obj)

        title = "消息"
    }

    override fun viewDidLoad(obj: HashMap<String, Any>?) {
        super.viewDidLoad(obj)

        // A grid with one span lays the rows out as a single column.
        val layoutManager = GridLayoutManager(activity, 1)
        view!!.findViewById<RecyclerView>(R.id.recycleView).layoutManager = layoutManager

        view!!.findViewById<RecyclerView>(R.id.recycleView).adapter = ListAdapter(
            this,
            mCellTypes,
        ) {
            // The lists are read from the fields when the row is tapped, so a tap passes whatever
            // was loaded last, or an empty list before any load.
            when (it) {
                CellType.News -> {
                    push(MessageListFragment(), hashMapOf(
                        "title" to it.title,
                        "messages" to newsMessages,
                    ))

                }
                CellType.School -> {
                    push(MessageListFragment(), hashMapOf(
                        "title" to it.title,
                        "messages" to schoolMessages,
                    ))
                }
                // Course messages open a different list screen from news and school messages.
                CellType.Course -> {
                    push(CourseMessageListFragment(), hashMapOf(
                        "title" to it.title,
                        "messages" to courseMessages,
                    ))
                }
            }
        }

        down()
    }

    /**
     * Messages are fetched again on login as well as on first load.
     */
    override fun didLogin() {
        super.didLogin()

        down()
    }

    // Loads each message kind and keeps its most recent entry as the cell preview.
    private fun down() {
        // An empty result or a failure keeps the previous list and preview, so a refresh never
        // blanks a row.
        Message.news({
            if (it.isEmpty()) {
                return@news
            }
            newsMessages = it
            // sortedBy puts the greatest publish_time last, compared as strings with nulls first,
            // and because the empty case returned above, last() never throws.
            newsMessage = it.sortedBy { it.publish_time }.last()

            // Rebinds all rows, since each row reads its preview from the fragment fields; with
            // the view gone there is nothing to rebind.
            view?.findViewById<RecyclerView>(R.id.recycleView)?.adapter?.notifyDataSetChanged()

        }) {_, _ ->}

        Message.courses({
            if (it.isEmpty()) {
                return@courses
            }
            courseMessages = it
            // Course previews are ranked by start_time instead of publish_time.
            courseMessage = it.sortedBy { it.start_time }.last()

            view?.findViewById<RecyclerView>(R.id.recycleView)?.adapter?.notifyDataSetChanged()
        }) {_, _ ->}

        Message.school({
            if (it.isEmpty()) {
                return@school
            }
            schoolMessages = it
            schoolMessage = it.sortedBy { it.publish_time }.last()

            view?.findViewById<RecyclerView>(R.id.recycleView)?.adapter?.notifyDataSetChanged()
        }) {_, _ -> }

    }

    override fun layoutId(): Int {
        return R.layout.fragment_main_message
    }

    private class ListAdapter(val fragment: MessageFragment, val cellTypes: List<CellType>, val clickListener: (CellType) -> Unit) : RecyclerView.Adapter<ListAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view: View = View.inflate(parent.context, R.layout.layout_main_message_list_item, null)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(fragment, cellTypes[position], clickListener)
        }

        override fun getItemCount(): Int {
            return cellTypes.size
        }

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            fun bind(fragment: MessageFragment, cellType: CellType, clickListener: (CellType) -> Unit)
            {
                // The listener is set again on every bind, replacing the one from the holder's
                // previous row.
                itemView.findViewById<RelativeLayout>(R.id.layout).setOnClickListener {
                    clickListener(cellType)
                }

                itemView.findViewById<ImageView>(R.id.imageView).imageResource = cellType.icon
                itemView.findViewById<TextView>(R.id.nameTextView).setText(cellType.title)

                // Text is written only when a preview exists; otherwise the message and time views
                // keep what the layout or an earlier bind left in them.
                when(cellType) {
                    CellType.Course -> {
                        fragment.courseMessage?.let{
                            itemView.findViewById<TextView>(R.id.messageTextView).text = it.courseTitle()
                            itemView.findViewById<TextView>(R.id.timeTextView).text = it.start_time?.dayTime()
                        }
                    }

                    CellType.School -> {
                        fragment.schoolMessage?.let{
                            itemView.findViewById<TextView>(R.id.messageTextView).text = it.title
                            itemView.findViewById<TextView>(R.id.timeTextView).text = it.publish_time?.dayTime()
                        }
                    }

                    CellType.News -> {
                        fragment.newsMessage?.let{
                            itemView.findViewById<TextView>(R.id.messageTextView).text = it.title
                            itemView.findViewById<TextView>(R.id.timeTextView).text = it.publish_time?.dayTime()
                        }
                    }
                }
            }
        }
    }
}

fun String.dayTime(): String {
    val sdf = SimpleDateFormat("MM月dd日 HH:mm")
    // The string is read as seconds since the epoch and scaled to milliseconds, so "1500" becomes
    // 1,500,000 ms, and non-numeric text makes toLong throw NumberFormatException. The output uses
    // the device's default time zone and locale.
    return sdf.format(Date(this.toLong() * 1000))
}

fun String.time(): String {
    // This uses the same seconds-based parsing as dayTime but keeps only the hour and minute.
    val sdf = SimpleDateFormat("HH:mm")
    return sdf.format(Date(this.toLong() * 1000))
}
