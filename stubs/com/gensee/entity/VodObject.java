// Stand-in for the Gensee streaming SDK class com.gensee.entity.VodObject.
package com.gensee.entity;

/** Details of a recording. Nothing in the app reads it, so this carries nothing. */
public class VodObject {
    public VodObject() {
    }
}
