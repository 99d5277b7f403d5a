// Stand-in for the Gensee streaming SDK class com.gensee.view.MyTextViewEx.
package com.gensee.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows a chat message. The real view turns emoticon markup into images; the stand-in has no
 * emoticons, so the rich text is shown as it is (null shows as empty).
 */
public class MyTextViewEx extends TextView {

    public MyTextViewEx(Context context) {
        super(context);
    }

    public MyTextViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRichText(String richText) {
        setText(richText == null ? "" : richText);
    }
}
