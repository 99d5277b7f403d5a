// Stand-in for the Gensee streaming SDK class com.gensee.entity.ChatMsg.
package com.gensee.entity;

/**
 * One chat message. The sender fills richText, content, id and (for a private message) receiverId;
 * RtSdk fills sender, senderId, senderRole, timeStamp and chatMsgType when it sends.
 */
public class ChatMsg {

    /** chatMsgType of a message to everyone in the room. */
    public static final int TYPE_PUBLIC = 0;
    /** chatMsgType of a message to one participant. */
    public static final int TYPE_PRIVATE = 2;

    private String sender;
    private long senderId;
    private int senderRole;
    private long receiverId;
    private String content;
    private String richText;
    private String id;
    private int chatMsgType;
    private long timeStamp;

    public ChatMsg() {
    }

    public String getSender() { return sender; }
    public void setSender(String sender) { this.sender = sender; }

    public long getSenderId() { return senderId; }
    public void setSenderId(long senderId) { this.senderId = senderId; }

    public int getSenderRole() { return senderRole; }
    public void setSenderRole(int senderRole) { this.senderRole = senderRole; }

    public long getReceiverId() { return receiverId; }
    public void setReceiverId(long receiverId) { this.receiverId = receiverId; }

    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }

    public String getRichText() { return richText; }
    public void setRichText(String richText) { this.richText = richText; }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public int getChatMsgType() { return chatMsgType; }
    public void setChatMsgType(int chatMsgType) { this.chatMsgType = chatMsgType; }

    public long getTimeStamp() { return timeStamp; }
    public void setTimeStamp(long timeStamp) { this.timeStamp = timeStamp; }
}
