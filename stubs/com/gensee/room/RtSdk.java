// Stand-in for the Gensee streaming SDK class com.gensee.room.RtSdk.
package com.gensee.room;

import android.os.Handler;
import android.os.Looper;

import com.gensee.callback.IChatCallBack;
import com.gensee.entity.ChatMsg;
import com.gensee.routine.UserInfo;
import com.gensee.taskret.OnTaskRet;

/**
 * The chat of one participant (obtained from RtSimpleImpl.getRtSdk()). Sending fills sender,
 * senderId, senderRole, timeStamp (System.currentTimeMillis()) and chatMsgType (0 public,
 * 2 private) from the sending participant, delivers a copy through onChatMessage to the other
 * participants of the room (a private message only to those whose id is receiverId; never back to
 * the sender), records public messages in the room's chat log, and then answers
 * onTaskRet(true, 0, null). Sending while not in a room, or a null message, sends nothing and
 * answers onTaskRet(false, -1, reason). Everything is called on the main looper.
 */
public class RtSdk {

    private final RtSimpleImpl owner;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile IChatCallBack chatCallback;

    RtSdk(RtSimpleImpl owner) {
        this.owner = owner;
    }

    public void setChatCallback(IChatCallBack chatCallback) {
        this.chatCallback = chatCallback;
    }

    public boolean chatWithPublic(ChatMsg msg, OnTaskRet ret) {
        return send(msg, ChatMsg.TYPE_PUBLIC, ret);
    }

    public boolean chatWithPersion(ChatMsg msg, OnTaskRet ret) {
        return send(msg, ChatMsg.TYPE_PRIVATE, ret);
    }

    IChatCallBack chatCallback() {
        return chatCallback;
    }

    private boolean send(ChatMsg msg, int type, OnTaskRet ret) {
        final String number = owner.roomNumber();
        UserInfo me = owner.self();
        if (msg == null || number == null || me == null) {
            answer(ret, false, -1, msg == null ? "no message" : "not in a room");
            return false;
        }
        msg.setSender(me.getName());
        msg.setSenderId(me.getId());
        msg.setSenderRole(me.getRole());
        msg.setTimeStamp(System.currentTimeMillis());
        msg.setChatMsgType(type);
        if (type == ChatMsg.TYPE_PUBLIC) {
            msg.setReceiverId(0L);
            LocalRooms.recordPublic(number, msg);
        }
        for (final RtSimpleImpl other : LocalRooms.others(number, owner)) {
            UserInfo them = other.self();
            if (them == null || (type == ChatMsg.TYPE_PRIVATE && them.getId() != msg.getReceiverId())) {
                continue;
            }
            final ChatMsg copy = LocalRooms.copy(msg);
            handler.post(() -> {
                IChatCallBack cb = other.getRtSdk().chatCallback();
                if (cb != null && other.isIn(number)) {
                    cb.onChatMessage(copy);
                }
            });
        }
        answer(ret, true, 0, null);
        return true;
    }

    private void answer(final OnTaskRet ret, final boolean ok, final int code, final String message) {
        if (ret != null) {
            handler.post(() -> ret.onTaskRet(ok, code, message));
        }
    }
}
