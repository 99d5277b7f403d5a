// Stand-in for the Gensee streaming SDK class com.gensee.entity.DocInfo.
package com.gensee.entity;

/** A document shared in a recording. The stand-in has no documents, so this carries nothing. */
public class DocInfo {
    public DocInfo() {
    }
}
