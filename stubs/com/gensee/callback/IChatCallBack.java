// Stand-in for the Gensee streaming SDK class com.gensee.callback.IChatCallBack.
package com.gensee.callback;

import com.gensee.entity.ChatMsg;

/** Chat events of a live room, called on the main thread. Registered with RtSdk.setChatCallback. */
public interface IChatCallBack {

    /** After joining: whether this participant may use the room's chat. */
    void onChatJoinConfirm(boolean ok);

    /** A message was withdrawn by a moderator. The stand-in never calls this. */
    void onChatCensor(long userId, String msgId);

    /** Whether chat is currently allowed in the room. */
    void onChatEnable(boolean enable);

    /** A message from another participant: public (chatMsgType 0) or to this one (2). */
    void onChatMessage(ChatMsg msg);
}
