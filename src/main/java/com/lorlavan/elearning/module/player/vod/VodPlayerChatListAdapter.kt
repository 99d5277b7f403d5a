/*
 * Shows chat messages in a RecyclerView, one row per message with its sender, time and content.
 * onBindViewHolder passes the message at the row's position to the holder, which fills the row's
 * three text views.
 */
package com.lorlavan.elearning.module.player.vod

import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.lorlavan.elearning.R
import com.gensee.entity.ChatMsg

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

/**
 * chats and clickListener are vars, but replacing chats only shows on screen once the adapter is
 * told the data changed.
 */
class VodPlayerChatListAdapter(var chats: List<ChatMsg>, var clickListener: ((ChatMsg) -> Unit)) : RecyclerView.Adapter<VodPlayerChatListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // With a null root the row's own XML layout params are not applied, and the RecyclerView
        // gives the row default ones.
        val itemView = View.inflate(parent.context, R.layout.layout_vod_chat_listitem, null)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(chats[position], clickListener)
    }

    override fun getItemCount(): Int {
        return chats.count()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(chat: ChatMsg, clickListener: (ChatMsg) -> Unit) {
            itemView.findViewById<TextView>(R.id.nameTextView).text = chat.sender
            itemView.findViewById<TextView>(R.id.timeTextView).text = time(chat.timeStamp)
            itemView.findViewById<TextView>(R.id.contentTextView).text = chat.content
        }

        fun time(time: Long): String {
            // Shows only minutes and seconds of the millisecond timestamp and drops hours, e.g.
            // 65000 becomes "01:05" and 3_665_000 becomes "01:05" too. In UTC, so no zone offset
            // shifts the minutes.
            val sf = SimpleDateFormat("mm:ss")
            sf.timeZone = TimeZone.getTimeZone("UTC")
            return sf.format(Date(time))
        }
    }
}
