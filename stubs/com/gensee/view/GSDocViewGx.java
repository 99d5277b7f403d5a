// Stand-in for the Gensee streaming SDK class com.gensee.view.GSDocViewGx.
package com.gensee.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Where the SDK renders shared documents. The stand-in has none, so this is a plain FrameLayout. */
public class GSDocViewGx extends FrameLayout {

    public GSDocViewGx(Context context) {
        super(context);
    }

    public GSDocViewGx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
