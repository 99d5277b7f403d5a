// Stand-in for the Gensee streaming SDK class com.gensee.taskret.OnTaskRet.
package com.gensee.taskret;

/** Result of an asynchronous SDK task such as sending a chat message, called on the main thread. */
public interface OnTaskRet {
    void onTaskRet(boolean ok, int code, String message);
}
