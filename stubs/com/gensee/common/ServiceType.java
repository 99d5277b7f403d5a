// Stand-in for the Gensee streaming SDK class com.gensee.common.ServiceType.
package com.gensee.common;

/** The kind of Gensee site a room or recording belongs to; the app only uses TRAINING. */
public enum ServiceType {
    TRAINING
}
