// Stand-in for the Gensee streaming SDK class com.gensee.vod.VodSite.
package com.gensee.vod;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.gensee.entity.ChatMsg;
import com.gensee.entity.InitParam;
import com.gensee.entity.QAMsg;
import com.gensee.entity.VodObject;
import com.gensee.room.LocalRooms;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks up recordings, without any network. getVodObject answers onVodObject(vodId), where vodId
 * is initParam.liveId (or the room number when liveId is empty), and remembers that the recording
 * belongs to room initParam.number; a missing number answers onVodErr(-107). getChatHistory(vodId,
 * page) answers onChatHistory(vodId, chat, page, isOver) with page (from 1) of the public chat
 * recorded in that room by the live stand-in (timeStamp = milliseconds since the room opened), 20
 * messages a page, isOver on the last. Answers are posted to the main looper and go to the listener
 * set then.
 */
public class VodSite {

    private static final int ERR_PARAM = -107;
    private static final int PAGE_SIZE = 20;

    public interface OnVodListener {
        void onChat(List<? extends ChatMsg> chatMsgs);

        void onChatHistory(String vodId, List<ChatMsg> chatMsgs, int pageIndex, boolean isOver);

        void onQaHistory(String vodId, List<QAMsg> qaMsgs, int pageIndex, boolean isOver);

        void onVodDetail(VodObject vodObject);

        void onVodErr(int errCode);

        void onVodObject(String vodId);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile OnVodListener listener;

    public VodSite(Context context) {
    }

    public void setVodListener(OnVodListener listener) {
        this.listener = listener;
    }

    public void getVodObject(InitParam initParam) {
        if (initParam == null || isEmpty(initParam.getNumber())) {
            handler.post(() -> {
                OnVodListener l = listener;
                if (l != null) {
                    l.onVodErr(ERR_PARAM);
                }
            });
            return;
        }
        final String vodId = isEmpty(initParam.getLiveId()) ? initParam.getNumber() : initParam.getLiveId();
        LocalRooms.bindVod(vodId, initParam.getNumber());
        handler.post(() -> {
            OnVodListener l = listener;
            if (l != null) {
                l.onVodObject(vodId);
            }
        });
    }

    public void getChatHistory(final String vodId, final int page) {
        final List<ChatMsg> log = LocalRooms.chatLog(LocalRooms.roomOfVod(vodId));
        final int from = Math.min(log.size(), (page - 1) * PAGE_SIZE);
        final int to = Math.min(log.size(), from + PAGE_SIZE);
        final List<ChatMsg> chat = new ArrayList<>(log.subList(from, to));
        handler.post(() -> {
            OnVodListener l = listener;
            if (l != null) {
                l.onChatHistory(vodId, chat, page, to == log.size());
            }
        });
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
