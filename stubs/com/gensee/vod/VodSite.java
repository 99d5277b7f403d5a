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
 * page) answers onChatHistory(vodId, chat, page, true) with, for page 1, the public chat recorded
 * in that room by the live stand-in (timeStamp = milliseconds since the room opened), and an empty
 * list for other pages. Answers are posted to the main looper and go to the listener set then.
 */
public class VodSite {

    private static final int ERR_PARAM = -107;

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
        final List<ChatMsg> chat = page == 1 ? LocalRooms.chatLog(LocalRooms.roomOfVod(vodId)) : new ArrayList<>();
        handler.post(() -> {
            OnVodListener l = listener;
            if (l != null) {
                l.onChatHistory(vodId, chat, page, true);
            }
        });
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
