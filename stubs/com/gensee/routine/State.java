// Stand-in for the Gensee streaming SDK class com.gensee.routine.State.
package com.gensee.routine;

/** A room's publish state. The stand-in never publishes, so this carries nothing. */
public class State {
    public State() {
    }
}
