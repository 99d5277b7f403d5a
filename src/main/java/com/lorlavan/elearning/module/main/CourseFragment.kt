/*
 * Shows courses in a two-column grid and opens a detail screen for the tapped one. viewWillLoad
 * gives the adapter the same mCourse list, so downloadCourses updates the grid by refilling that
 * list in place and notifying the adapter. Courses are fetched once the view has loaded and again
 * after login; a failed fetch leaves the grid as it was.
 */
package com.lorlavan.elearning.module.main

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorlavan.elearning.R
import com.lorlavan.elearning.model.Course
import com.lorlavan.elearning.model.imageUrl
import com.lorlavan.elearning.module.common.EFragment
import com.lorlavan.elearning.module.course.CourseDetailFragment
import com.selsatia.quickkit.uikit.push
import com.selsatia.quickkit.utils.setImage
import kotlinx.android.synthetic.main.fragment_main_course.view.*
import kotlinx.android.synthetic.main.layout_grid_item_course.view.*

class CourseFragment : EFragment() {
    override
    fun layoutId(): Int {
        return R.layout.fragment_main_course
    }

    // Shared by reference with GridAdapter, so refill it rather than reassigning it, or the grid
    // keeps the old list.
    private var mCourse = ArrayList<Course>()

    override fun viewWillLoad(obj: HashMap<String, Any>?) {
        super.viewWillLoad(obj)

        title = "课程"

        view!!.recycleView.addItemDecoration(MarginDecoration(activity))
        view!!.recycleView.setHasFixedSize(true)
        view!!.recycleView.layoutManager = GridLayoutManager(context, 2)

        view!!.recycleView.adapter = GridAdapter(mCourse) { course: Course ->
            push(CourseDetailFragment(), hashMapOf("course" to course))
        }
    }

    override fun viewDidLoad(obj: HashMap<String, Any>?) {
        super.viewDidLoad(obj)

        downloadCourses()
    }

    private fun downloadCourses() {
        // The ?. chain skips the refresh when the fragment's view is already gone as the result
        // arrives.
        Course.API.all({
            mCourse.clear()
            mCourse.addAll(it)
            view?.recycleView?.adapter?.notifyDataSetChanged()
        }, { _: String, _: String ->
        })
    }

    override fun didLogin() {
        super.didLogin()

        downloadCourses()
    }


    private class MarginDecoration(context: Context?) :
        RecyclerView.ItemDecoration() {
        private var margin: Int

        init {
            // Zero margin when no context is available.
            margin = context?.resources?.getDimensionPixelSize(R.dimen.grid_item_margin) ?: 0
        }

        override fun getItemOffsets(
            outRect: Rect, view: View,
            parent: RecyclerView, state: RecyclerView.State
        ) {
            // Each item gets the same margin on every side, so neighbours are twice as far apart
            // as items are from the edge: an 8 px margin gives 8 px at the edges and 16 px between
            // items.
            outRect.set(margin, margin, margin, margin)
        }
    }

    internal class GridAdapter(
        val courses: List<Course>,
        val clickListener: (Course) -> Unit) :

        RecyclerView.Adapter<GridAdapter.ViewHolder>() {

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(courses[position], clickListener)
        }

        override fun getItemCount(): Int {
            return courses.count()
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ViewHolder {
            // With no parent given, the item root's layout_ attributes are not applied.
            val itemView = View.inflate(
                parent.context, R.layout.layout_grid_item_course, null
            )
            return ViewHolder(
                itemView
            )
        }

        internal class ViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {

            fun bind(
                course: Course, clickListener: (Course) -> Unit
            ) {
                with(itemView) {
                    // Reset on every bind so a recycled holder reports the course it now shows.
                    layout.setOnClickListener {
                        clickListener(course)
                    }
                    imageView.setImage(
                        course.title_page.imageUrl(),
                        R.drawable.image_placeholder
                    )
                    nameTextView.text = course.name
                }
            }
        }
    }
}
