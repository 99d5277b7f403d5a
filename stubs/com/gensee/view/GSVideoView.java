// Stand-in for the Gensee streaming SDK class com.gensee.view.GSVideoView.
package com.gensee.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Where the SDK renders video. The stand-in streams no video, so this is a plain FrameLayout that
 * shows a black background unless the layout gives it another one.
 */
public class GSVideoView extends FrameLayout {

    public GSVideoView(Context context) {
        super(context);
        init();
    }

    public GSVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        if (getBackground() == null) {
            setBackgroundColor(Color.BLACK);
        }
    }
}
