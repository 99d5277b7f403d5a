/*
 * Plays a course hour's recorded Gensee sessions in a fragment with video-list, document and chat
 * tabs. viewWillLoad wires the views and reads the course hour; viewDidLoad fetches its vods and
 * plays the first one. play replaces the VODPlayer and asks vodSite for the vod object,
 * onVodObject starts playback and requests chat page 1, and onChatHistory appends each page and
 * requests the next. The vods and chats lists are shared with the list adapters, so they are only
 * changed in place and then notified.
 */
package com.lorlavan.elearning.module.player.vod

import android.graphics.Color
import androidx.recyclerview.widget.GridLayoutManager
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import com.lorlavan.elearning.R
import com.lorlavan.elearning.model.CourseHour
import com.lorlavan.elearning.model.User
import com.lorlavan.elearning.model.Vod
import com.lorlavan.elearning.module.common.EFragment
import com.gensee.common.ServiceType
import com.gensee.entity.ChatMsg
import com.gensee.entity.DocInfo
import com.gensee.entity.InitParam
import com.gensee.entity.QAMsg
import com.gensee.entity.VodObject
import com.gensee.media.VODPlayer
import com.gensee.vod.VodSite
import com.selsatia.quickkit.uikit.hideNavigationBar
import kotlinx.android.synthetic.main.fragment_vod_player.*
import me.yokeyword.fragmentation.anim.DefaultVerticalAnimator
import me.yokeyword.fragmentation.anim.FragmentAnimator
import org.jetbrains.anko.alert
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.textColor
import org.jetbrains.anko.toast

class VodPlayerFragment : EFragment(), VodSite.OnVodListener, VODPlayer.OnVodPlayListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Read from the arguments map in viewWillLoad; while it is null, viewDidLoad's safe call
     * fetches nothing.
     */
    var coursehour: CourseHour? = null
    /**
     * Created in viewWillLoad with this fragment as listener, so its onVodObject and onChatHistory
     * callbacks drive playback and chat loading.
     */
    var vodSite: VodSite? = null
    /**
     * Set at the start of play, even when the user or server check then fails and nothing new
     * plays.
     */
    var vod: Vod? = null
    /**
     * At most one player exists at a time: stopPlay stops, releases and nulls it before play
     * builds another.
     */
    var vodPlayer: VODPlayer? = null
    /**
     * The video list adapter holds this same instance, so it must be filled with addAll and never
     * reassigned, or the list would stop updating.
     */
    var vods: ArrayList<Vod> = ArrayList()
    /**
     * Shared with the chat adapter like vods; play clears it, and onChatHistory appends to it on
     * the UI thread.
     */
    var chats: ArrayList<ChatMsg> = ArrayList()
    /**
     * Starts true so the first hideVideoToolBar call actually hides the play button and state
     * layout.
     */
    var isShowVideoToolBar = true
    var isPlaying = false

    override fun layoutId(): Int = R.layout.fragment_vod_player

    override fun viewWillLoad(obj: HashMap<String, Any>?) {
        super.viewWillLoad(obj)
        hideNavigationBar()
        this.vodSite = VodSite(context)
        this.vodSite?.setVodListener(this)

        this.videoListView.layoutManager = GridLayoutManager(activity, 1)
        this.videoListView.adapter = VodPlayerVideoListAdapter(vods) { play(it) }
        this.chatListView.layoutManager = GridLayoutManager(activity, 1)
        this.chatListView.adapter = VodPlayerChatListAdapter(chats) {}
        this.seekBar.progress = 0
        this.seekBar.setOnSeekBarChangeListener(this)

        this.videoView.setOnClickListener {
            this.showVideoToolBar()
        }
        this.videoSegmentButton.setOnClickListener {
            this.didClickTab(this.videoSegmentButton)
        }
        this.docSegmentButton.setOnClickListener {
            this.didClickTab(this.docSegmentButton)
        }
        this.chatSegmentButton.setOnClickListener {
            this.didClickTab(this.chatSegmentButton)
        }

        // Opens on the video tab, which sets all nine tab views to a known state.
        this.didClickTab(this.videoSegmentButton)

        this.hideVideoToolBar()
        this.closeButton.setOnClickListener {
            pop()
        }

        // obj!! throws when no arguments map is given, and the non-null cast throws when the key
        // is missing or holds another type.
        this.coursehour = obj!!["coursehour"] as CourseHour
    }

    override fun viewDidLoad(obj: HashMap<String, Any>?) {
        super.viewDidLoad(obj)

        // With no user, server config or domain, nothing is fetched, no alert is shown and the
        // toolbar is not hidden again.
        User.user()?.serverConfig?.vod_gensee_domain?.let {
            coursehour?.vods(
                    it,
                    {
                        // Inside this lambda, it is the fetched vod list, shadowing the domain it
                        // of the outer let.
                        vods.addAll(it)
                        this.videoListView.adapter?.notifyDataSetChanged()
                        if (vods.isNotEmpty()) {
                            // Autoplays the first vod; an empty result leaves the player idle with
                            // no message.
                            play(vods.first())
                        }
                    },
                    { _, _ ->
                        alert("未获取到回看信息", "注意") {
                            // The alert's only button closes the fragment, since there is nothing
                            // to play.
                            positiveButton("确定") { pop() }
                        }.show()
                    }
            )
            this.hideVideoToolBar()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops and releases any player so it does not outlive the fragment.
        stopPlay()
    }

    /**
     * Calling this with no player does nothing, and after it runs the next call is also a no-op.
     */
    private fun stopPlay() {
        vodPlayer?.stop()
        vodPlayer?.release()
        vodPlayer = null
    }

    override fun onCreateFragmentAnimator(): FragmentAnimator {
        return DefaultVerticalAnimator()
    }

    /**
     * Highlights exactly one of the three tabs. For example, passing docSegmentButton turns its
     * text white and shows its underline and docView, while the other two texts turn gray and
     * videoListView and chatListView are hidden.
     */
    private fun didClickTab(button: Button) {
        // Underlines keep their space when hidden, while the content views use GONE and collapse.
        val selectedTextColor = Color.WHITE
        val normalTextColor = Color.GRAY
        videoSegmentButton.textColor = if (button == videoSegmentButton) selectedTextColor else normalTextColor
        docSegmentButton.textColor = if (button == docSegmentButton) selectedTextColor else normalTextColor
        chatSegmentButton.textColor = if (button == chatSegmentButton) selectedTextColor else normalTextColor
        videoSegmentButtonLine.visibility = if (button == videoSegmentButton) View.VISIBLE else View.INVISIBLE
        docSegmentButtonLine.visibility = if (button == docSegmentButton) View.VISIBLE else View.INVISIBLE
        chatSegmentButtonLine.visibility = if (button == chatSegmentButton) View.VISIBLE else View.INVISIBLE
        videoListView.visibility = if (button == videoSegmentButton) View.VISIBLE else View.GONE
        docView.visibility = if (button == docSegmentButton) View.VISIBLE else View.GONE
        chatListView.visibility = if (button == chatSegmentButton) View.VISIBLE else View.GONE
    }

    private fun showVideoToolBar() {
    }

    /**
     * Internal so VideoToolBarHider can call it; the flag makes repeated calls do nothing.
     */
    internal fun hideVideoToolBar() {
        if (isShowVideoToolBar) {
            this.playButton.visibility = View.GONE
            this.vedioStateLayout.visibility = View.GONE
            this.isShowVideoToolBar = false
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

    }

    private fun play(vod: Vod) {
        this.vod = vod
        val user = User.user()
        val server = user?.serverConfig
        // If either check fails, a toast is shown and any current player keeps running.
        when {
            user == null -> toast("登录用户异常！")
            server == null -> toast("服务配置异常！")
            else -> {
                // The old player must be released before a new one binds to the same videoView and
                // docView.
                this.stopPlay()
                this.vodPlayer = VODPlayer()
                this.vodPlayer?.setGSVideoView(this.videoView)
                this.vodPlayer?.setGSDocViewGx(this.docView)
                (this.videoListView.adapter as VodPlayerVideoListAdapter).selectedVod = vod
                this.videoListView.adapter?.notifyDataSetChanged()

                val initParam = InitParam()
                initParam.domain = server.vod_gensee_domain
                initParam.number = vod.number
                initParam.vodPwd = vod.token
                initParam.nickName = user.user_realname
                initParam.serviceType = ServiceType.TRAINING
                initParam.liveId = vod.id
                initParam.download = false
                initParam.userId = user.gensee_id.toLong()

                // Drops the previous session's chat before its history loads; the adapter is only
                // notified when the first page arrives.
                chats.clear()
                // Nothing plays yet: the player starts only when onVodObject comes back with the
                // vod id.
                vodSite?.getVodObject(initParam)
            }
        }
    }

    override fun onChat(chatMsgs: MutableList<out ChatMsg>) {
    }

    override fun onChatHistory(id: String?, list: MutableList<ChatMsg>?, index: Int, isOver: Boolean) {
        Log.e("---", "onChatHistory -> $list")
        // Mutate the list and notify the adapter on the UI thread. If the fragment has no context,
        // the history page is dropped. Pages are asked for in turn until the last one.
        context?.runOnUiThread {
            list?.forEach { this@VodPlayerFragment.chats.add(it) }
            this@VodPlayerFragment.chatListView.adapter?.notifyDataSetChanged()
            // Example: page 1 with isOver false requests page 2, and the chain stops at the first
            // page whose isOver is true.
            if (!isOver) this@VodPlayerFragment.vodSite?.getChatHistory(id, index + 1)
        }
    }

    override fun onQaHistory(vodId: String?, qaMsgs: MutableList<QAMsg>?, pageIndex: Int, more: Boolean) {
    }

    override fun onVodDetail(vodObject: VodObject?) {
    }

    override fun onVodErr(code: Int) {
        // An error is only logged, so the user sees no message and playback does not start.
        Log.e("---", "onVodErr code -> $code")
    }

    /**
     * This arrives after getVodObject in play(), so it plays on the player created there. Chat
     * history starts at page 1; onChatHistory asks for the pages after it.
     */
    override fun onVodObject(vodId: String?) {
        this.vodPlayer?.play(vodId, this, "", false)
        this.vodSite?.getChatHistory(vodId, 1)
    }

    override fun onInit(result: Int, haveVideo: Boolean, duration: Int, docs: MutableList<out DocInfo>?) {

    }

    override fun onPlayStop() {

    }

    override fun onPlayPause() {

    }

    override fun onAudioLevel(level: Int) {

    }

    override fun onPlayResume() {

    }

    /**
     * Position updates are ignored, so seekBar stays at the 0 set in viewWillLoad.
     */
    override fun onPosition(position: Int) {

    }

    override fun onVideoSize(position: Int, width: Int, height: Int) {

    }

    override fun onPageSize(position: Int, width: Int, height: Int) {

    }

    override fun onCaching(isCaching: Boolean) {

    }

    override fun onVideoStart() {

    }

    override fun onDocInfo(docs: MutableList<out DocInfo>?) {

    }

    override fun onSeek(position: Int) {

    }

    override fun onChatCensor(type: String, listStr: String) {

    }

    override fun onError(errCode: Int) {

    }

    /**
     * The handler does nothing, so dragging seekBar does not move playback.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

    }

}
