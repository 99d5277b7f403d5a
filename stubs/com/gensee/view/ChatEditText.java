// Stand-in for the Gensee streaming SDK class com.gensee.view.ChatEditText.
package com.gensee.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Chat input field. The real view mixes emoticons into the text; the stand-in has none, so the
 * rich text and the plain chat text are both the typed text ("" when nothing is typed).
 */
public class ChatEditText extends EditText {

    public ChatEditText(Context context) {
        super(context);
    }

    public ChatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getRichText() {
        CharSequence text = getText();
        return text == null ? "" : text.toString();
    }

    public String getChatText() {
        CharSequence text = getText();
        return text == null ? "" : text.toString();
    }
}
