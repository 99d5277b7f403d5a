// Stand-in for the Gensee streaming SDK class com.gensee.room.RtSimpleImpl.
package com.gensee.room;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.gensee.callback.IChatCallBack;
import com.gensee.routine.State;
import com.gensee.routine.UserInfo;
import com.gensee.view.GSDocViewGx;
import com.gensee.view.GSVideoView;

import java.util.List;
import java.util.Map;

/**
 * One participant of a live room. joinWithParam takes the string RtComp passed to onInited and
 * joins the in-process room with that number; callbacks arrive on the main looper, in this order:
 * onRoomJoin(0, me, false), onJoin(true), chat callback onChatJoinConfirm(true), chat callback
 * onChatEnable(true), then onRoomUserJoin(me) on each participant already in the room.
 * A join parameter without a room number gives onRoomJoin(1, null, false) and onJoin(false).
 * leave() leaves the room and calls onRelease(0).
 *
 * <p>Every participant joins as {@link UserInfo#ROLE_ATTENDEE}. The stand-in streams no video or documents, so onVideoStart/onVideoEnd/onRoomPublish are never
 * called and the views are only held.
 */
public abstract class RtSimpleImpl {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final RtSdk rtSdk = new RtSdk(this);

    private GSVideoView videoView;
    private GSDocViewGx docView;

    private volatile String roomNumber;
    private volatile UserInfo self;
    /** Counts joins and leaves, so callbacks of an earlier join are dropped. */
    private volatile int session;

    public RtSimpleImpl() {
    }

    public RtSdk getRtSdk() {
        return rtSdk;
    }

    public void setVideoView(GSVideoView videoView) {
        this.videoView = videoView;
    }

    public void setGSDocViewGx(GSDocViewGx docView) {
        this.docView = docView;
    }

    public boolean joinWithParam(String liveUrl, String joinParam) {
        leaveRoom();
        final int s = ++session;
        Map<String, String> values = LocalRooms.parseJoinParam(joinParam);
        final String number = values.get("number");
        if (number == null || number.isEmpty()) {
            handler.post(() -> {
                if (s == session) {
                    onRoomJoin(1, null, false);
                }
            });
            handler.post(() -> {
                if (s == session) {
                    onJoin(false);
                }
            });
            return false;
        }

        long id;
        try {
            id = Long.parseLong(values.get("userId"));
        } catch (NumberFormatException e) { // also a missing userId
            id = LocalRooms.generateUserId();
        }
        String name = values.get("nickName");
        final UserInfo me = new UserInfo(id, name == null ? "" : name, UserInfo.ROLE_ATTENDEE);
        self = me;
        roomNumber = number;
        List<RtSimpleImpl> others = LocalRooms.join(number, this);

        handler.post(() -> {
            if (s == session) {
                onRoomJoin(0, copy(me), false);
            }
        });
        handler.post(() -> {
            if (s == session) {
                onJoin(true);
            }
        });
        handler.post(() -> {
            IChatCallBack cb = rtSdk.chatCallback();
            if (s == session && cb != null) {
                cb.onChatJoinConfirm(true);
            }
        });
        handler.post(() -> {
            IChatCallBack cb = rtSdk.chatCallback();
            if (s == session && cb != null) {
                cb.onChatEnable(true);
            }
        });
        for (final RtSimpleImpl other : others) {
            handler.post(() -> {
                if (s == session && other.isIn(number)) {
                    other.onRoomUserJoin(copy(me));
                }
            });
        }
        return true;
    }

    /** Leaves the room (whatever {@code stop} is) and calls onRelease(0). */
    public boolean leave(boolean stop) {
        boolean wasIn = leaveRoom();
        ++session;
        handler.post(() -> onRelease(0));
        return wasIn;
    }

    // ---- callbacks, called on the main looper ----

    public abstract Context onGetContext();

    public abstract void onVideoStart();

    public abstract void onVideoEnd();

    /** Result of joining: 0 joined, other codes failed; {@code self} is this participant. */
    public void onRoomJoin(int result, UserInfo self, boolean isVideoOpen) {
    }

    public void onJoin(boolean joined) {
    }

    public void onRoomPublish(State state) {
    }

    /** Another participant joined the room. */
    public void onRoomUserJoin(UserInfo user) {
    }

    /** This participant left the room; 0 after leave(). */
    public void onRelease(int reason) {
    }

    // ---- used by RtSdk ----

    String roomNumber() {
        return roomNumber;
    }

    UserInfo self() {
        return self;
    }

    boolean isIn(String number) {
        return number != null && number.equals(roomNumber) && LocalRooms.isMember(number, this);
    }

    private boolean leaveRoom() {
        String number = roomNumber;
        roomNumber = null;
        self = null;
        if (number == null) {
            return false;
        }
        LocalRooms.leave(number, this);
        return true;
    }

    private static UserInfo copy(UserInfo u) {
        return new UserInfo(u.getId(), u.getName(), u.getRole());
    }
}
