// Stand-in for the Gensee streaming SDK class com.gensee.entity.QAMsg.
package com.gensee.entity;

/** A question/answer entry of a recording. The stand-in has no Q&A, so this carries nothing. */
public class QAMsg {
    public QAMsg() {
    }
}
