/*
 * Lists videos in a RecyclerView, naming each row by its subject and giving the selected video a
 * different text colour from the white of the rest. A tap on a row reports that row's video
 * through clickListener. selectedVod is read only while binding, so a new selection shows once the
 * affected rows are rebound.
 */
package com.lorlavan.elearning.module.player.vod

import android.graphics.Color
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.lorlavan.elearning.R
import com.lorlavan.elearning.model.Vod

class VodPlayerVideoListAdapter(var vods: List<Vod>, var clickListener: ((Vod) -> Unit)) : RecyclerView.Adapter<VodPlayerVideoListAdapter.ViewHolder>() {

    var selectedVod: Vod? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = View.inflate(parent.context, R.layout.layout_vod_video_listitem, null)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(vods[position], selectedVod, clickListener)
    }

    override fun getItemCount(): Int {
        return vods.count()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(vod: Vod, selectedVod: Vod?, clickListener: (Vod) -> Unit) {
            // The listener is set again on every bind, so a recycled row reports its current video
            // and not the one it showed before.
            itemView.findViewById<LinearLayout>(R.id.layout).setOnClickListener {
                clickListener(vod)
            }
            itemView.findViewById<TextView>(R.id.nameTextView).text = vod.subject
            // The check uses Vod's equals, so a null selectedVod leaves every row white.
            itemView.findViewById<TextView>(R.id.nameTextView).setTextColor(if (vod == selectedVod) itemView.resources.getColor(R.color.vod_video_selecte_textcolor) else Color.WHITE)
        }
    }
}
