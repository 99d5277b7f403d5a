// Stand-in for the Gensee streaming SDK class com.gensee.media.VODPlayer.
package com.gensee.media;

import android.os.Handler;
import android.os.Looper;

import com.gensee.entity.DocInfo;
import com.gensee.view.GSDocViewGx;
import com.gensee.view.GSVideoView;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays a recording. The stand-in decodes nothing: play(vodId, listener, ...) answers
 * onInit(0, true, 0, empty list) then onVideoStart() (an empty vodId answers onError(-107));
 * stop() after play answers onPlayStop() and drops play callbacks not yet delivered; after
 * release() the player does nothing more. Callbacks are posted to the main looper.
 */
public class VODPlayer {

    private static final int ERR_PARAM = -107;

    public interface OnVodPlayListener {
        void onInit(int result, boolean haveVideo, int duration, List<? extends DocInfo> docs);

        void onPlayStop();

        void onPlayPause();

        void onAudioLevel(int level);

        void onPlayResume();

        void onPosition(int position);

        void onVideoSize(int position, int width, int height);

        void onPageSize(int position, int width, int height);

        void onCaching(boolean isCaching);

        void onVideoStart();

        void onDocInfo(List<? extends DocInfo> docs);

        void onSeek(int position);

        void onChatCensor(String type, String list);

        void onError(int errCode);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private GSVideoView videoView;
    private GSDocViewGx docView;
    private OnVodPlayListener listener;
    private boolean playing;
    private boolean released;
    /** Counts play/stop/release, so callbacks of an earlier play are dropped. */
    private int session;

    public VODPlayer() {
    }

    public void setGSVideoView(GSVideoView videoView) {
        if (!released) {
            this.videoView = videoView;
        }
    }

    public void setGSDocViewGx(GSDocViewGx docView) {
        if (!released) {
            this.docView = docView;
        }
    }

    /** {@code extra} and {@code option} are accepted and ignored. */
    public boolean play(String vodId, final OnVodPlayListener listener, String extra, boolean option) {
        if (released || listener == null) {
            return false;
        }
        final int s = ++session;
        this.listener = listener;
        if (vodId == null || vodId.isEmpty()) {
            playing = false;
            handler.post(() -> {
                if (s == session) {
                    listener.onError(ERR_PARAM);
                }
            });
            return false;
        }
        playing = true;
        handler.post(() -> {
            if (s == session) {
                listener.onInit(0, true, 0, new ArrayList<DocInfo>());
            }
        });
        handler.post(() -> {
            if (s == session) {
                listener.onVideoStart();
            }
        });
        return true;
    }

    public boolean stop() {
        if (released || !playing) {
            return false;
        }
        playing = false;
        ++session;
        final OnVodPlayListener l = listener;
        handler.post(l::onPlayStop);
        return true;
    }

    public void release() {
        if (released) {
            return;
        }
        released = true;
        playing = false;
        ++session;
        listener = null;
        videoView = null;
        docView = null;
    }
}
