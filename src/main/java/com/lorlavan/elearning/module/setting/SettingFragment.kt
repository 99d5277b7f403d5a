/*
 * Shows the settings menu as a fixed, non-scrolling list of rows, one per entry in mCellTypes. The
 * adapter turns each entry into a row showing its title and hands taps back to a lambda that
 * pushes the matching fragment. The list's layout manager is a GridLayoutManager subclass whose
 * vertical scrolling is switched off before the list is attached.
 */
package com.lorlavan.elearning.module.setting

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorlavan.elearning.R
import com.lorlavan.elearning.module.common.EFragment
import com.selsatia.quickkit.uikit.push

class SettingFragment : EFragment() {

    /**
     * Each constant's title comes from the getter's when, and that title is the label shown in its
     * row.
     */
    enum class CellType {
        Feedback,
        About;

        var title: String = ""
            get() {
                return when (this) {
                    Feedback -> "意见反馈"
                    About -> "关于软件"
                }
            }
    }

    /**
     * Row order follows this list: position 0 is Feedback, position 1 is About.
     */
    private val mCellTypes = listOf(CellType.Feedback, CellType.About)

    override fun viewWillLoad(obj: HashMap<String, Any>?) {
        super.viewWillLoad(obj)

        title = "设置"

        val layoutManager = CustomLinearLayoutManager(context, GridLayoutManager.VERTICAL)
        layoutManager.setScrollEnabled(false)
        requireView().findViewById<RecyclerView>(R.id.recycleView).layoutManager = layoutManager
        // Taps from any row arrive here with that row's cell type and push a new fragment for it.
        val adapter = ListAdapter(mCellTypes) {
            when (it) {
                CellType.Feedback -> this.push(FeedbackFragment())
                CellType.About -> this.push(AboutFragment())
            }
        }
        requireView().findViewById<RecyclerView>(R.id.recycleView).adapter = adapter
    }

    override fun layoutId(): Int {
        return R.layout.fragment_setting
    }

    private class ListAdapter(val cellTypes: List<CellType>, val clickListener: (cellType: CellType) -> Unit) : RecyclerView.Adapter<ListAdapter.ViewHolder>() {

        class ViewHolder : RecyclerView.ViewHolder {

            constructor(itemView: View) : super(itemView)

            fun bind(cellType: CellType, clickListener: (cellType: CellType) -> Unit) {

                // Set on every bind, replacing any earlier listener, so a recycled row reports the
                // cell type it now shows.
                itemView.findViewById<RelativeLayout>(R.id.layout).setOnClickListener {
                    clickListener(cellType)
                }

                // The row layout's icon is hidden for every settings row.
                itemView.findViewById<ImageView>(R.id.imageView).visibility = View.GONE

                itemView.findViewById<TextView>(R.id.nameTextView).text = cellType.title
            }

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val itemView = View.inflate(parent.context, R.layout.layout_list_item_mine, null)
            return ViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return cellTypes.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(cellTypes[position], clickListener)
        }

    }

    inner class CustomLinearLayoutManager(context: Context?, spanCount: Int) : GridLayoutManager(context, spanCount) {

        /**
         * Starts true; setScrollEnabled is the only way it changes.
         */
        private var isScrollEnabled = true

        override fun canScrollVertically(): Boolean {
            //仅在允许滚动时可垂直滑动
            return isScrollEnabled && super.canScrollVertically()
        }

        fun setScrollEnabled(enabled: Boolean) {
            isScrollEnabled = enabled
        }

    }

}
