// Part of the stand-in for the Gensee streaming SDK: the in-process room registry behind RtComp, RtSimpleImpl, RtSdk and VodSite (no counterpart class in the real SDK).
package com.gensee.room;

import com.gensee.entity.ChatMsg;
import com.gensee.entity.InitParam;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Live rooms of this process, keyed by room number: who is in each room and the public chat of
 * each room. A room is opened by its first join and is kept (with its chat log) after everyone has
 * left, so a recording of it can show the chat. Also remembers which room a recording id
 * (from VodSite.getVodObject) belongs to.
 */
public final class LocalRooms {

    /** Ids given to participants whose join parameter carries no user id count up from here. */
    private static final long GENERATED_USER_ID_BASE = 9_000_000_000L;

    private static final class Room {
        final long openedAt;
        final List<RtSimpleImpl> members = new ArrayList<>();
        final List<ChatMsg> publicLog = new ArrayList<>();

        Room(long openedAt) {
            this.openedAt = openedAt;
        }
    }

    private static final Map<String, Room> ROOMS = new HashMap<>();
    private static final Map<String, String> VOD_ROOMS = new HashMap<>();
    private static long nextGeneratedUserId = GENERATED_USER_ID_BASE;

    private LocalRooms() {
    }

    /**
     * The public messages sent in room {@code number}, oldest first, as copies whose timeStamp is
     * the time in milliseconds since the room was opened (the position in a recording of the
     * room). Empty when the room never existed.
     */
    public static synchronized List<ChatMsg> chatLog(String number) {
        List<ChatMsg> result = new ArrayList<>();
        Room room = ROOMS.get(number);
        if (room == null) {
            return result;
        }
        for (ChatMsg msg : room.publicLog) {
            ChatMsg copy = copy(msg);
            copy.setTimeStamp(Math.max(0L, msg.getTimeStamp() - room.openedAt));
            result.add(copy);
        }
        return result;
    }

    /** Records that recording {@code vodId} is a recording of room {@code number}. */
    public static synchronized void bindVod(String vodId, String number) {
        if (vodId != null && number != null) {
            VOD_ROOMS.put(vodId, number);
        }
    }

    /** The room number recording {@code vodId} belongs to; an unknown id is taken as a room number. */
    public static synchronized String roomOfVod(String vodId) {
        String number = vodId == null ? null : VOD_ROOMS.get(vodId);
        return number != null ? number : vodId;
    }

    /**
     * The join parameter RtComp hands to RtSimpleImpl.joinWithParam: a URL query string with
     * domain, number, nickName, userId (when set) and serviceType (when set).
     */
    public static String joinParam(InitParam p) {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("domain", p.getDomain());
        values.put("number", p.getNumber());
        values.put("nickName", p.getNickName());
        if (p.getUserId() != null && p.getUserId() != 0L) {
            values.put("userId", String.valueOf(p.getUserId()));
        }
        if (p.getServiceType() != null) {
            values.put("serviceType", p.getServiceType().name());
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (e.getValue() == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(e.getKey()).append('=').append(encode(e.getValue()));
        }
        return sb.toString();
    }

    /** Splits a join parameter made by {@link #joinParam}; null or malformed input gives an empty map. */
    public static Map<String, String> parseJoinParam(String param) {
        Map<String, String> values = new HashMap<>();
        if (param == null) {
            return values;
        }
        for (String pair : param.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
            }
        }
        return values;
    }

    // ---- used by RtSimpleImpl and RtSdk ----

    static synchronized long generateUserId() {
        return nextGeneratedUserId++;
    }

    /** Adds {@code who} to room {@code number} (opening it if needed); returns the others already in it. */
    static synchronized List<RtSimpleImpl> join(String number, RtSimpleImpl who) {
        Room room = ROOMS.get(number);
        if (room == null) {
            room = new Room(System.currentTimeMillis());
            ROOMS.put(number, room);
        }
        List<RtSimpleImpl> others = others(number, who);
        if (!room.members.contains(who)) {
            room.members.add(who);
        }
        return others;
    }

    static synchronized void leave(String number, RtSimpleImpl who) {
        Room room = ROOMS.get(number);
        if (room != null) {
            room.members.remove(who);
        }
    }

    static synchronized boolean isMember(String number, RtSimpleImpl who) {
        Room room = ROOMS.get(number);
        return room != null && room.members.contains(who);
    }

    /** Everyone in room {@code number} except {@code who}, in join order. */
    static synchronized List<RtSimpleImpl> others(String number, RtSimpleImpl who) {
        Room room = ROOMS.get(number);
        List<RtSimpleImpl> others = room == null ? new ArrayList<>() : new ArrayList<>(room.members);
        others.remove(who);
        return others;
    }

    static synchronized void recordPublic(String number, ChatMsg msg) {
        Room room = ROOMS.get(number);
        if (room != null) {
            room.publicLog.add(copy(msg));
        }
    }

    static ChatMsg copy(ChatMsg msg) {
        ChatMsg c = new ChatMsg();
        c.setSender(msg.getSender());
        c.setSenderId(msg.getSenderId());
        c.setSenderRole(msg.getSenderRole());
        c.setReceiverId(msg.getReceiverId());
        c.setContent(msg.getContent());
        c.setRichText(msg.getRichText());
        c.setId(msg.getId());
        c.setChatMsgType(msg.getChatMsgType());
        c.setTimeStamp(msg.getTimeStamp());
        return c;
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }
}
