// Stand-in for the Gensee streaming SDK class com.gensee.net.RtComp.
package com.gensee.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.gensee.entity.InitParam;
import com.gensee.room.LocalRooms;

/**
 * Turns an InitParam into the join parameter for RtSimpleImpl.joinWithParam, without any network.
 * A missing domain or room number answers onErr(-107) (parameters wrong); otherwise onInited gets a
 * query string of domain, number, nickName, userId and serviceType. The answer is posted to the
 * main looper and goes to the callback set at that moment, so after setCallback(null) nothing is
 * called.
 */
public class RtComp {

    private static final int ERR_PARAM = -107;

    public interface Callback {
        void onInited(String joinParam);

        void onErr(int errCode);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile Callback callback;

    public RtComp(Context context, Callback callback) {
        this.callback = callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void initWithGensee(InitParam initParam) {
        if (initParam == null || isEmpty(initParam.getDomain()) || isEmpty(initParam.getNumber())) {
            handler.post(() -> {
                Callback cb = callback;
                if (cb != null) {
                    cb.onErr(ERR_PARAM);
                }
            });
            return;
        }
        final String joinParam = LocalRooms.joinParam(initParam);
        handler.post(() -> {
            Callback cb = callback;
            if (cb != null) {
                cb.onInited(joinParam);
            }
        });
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
