// Stand-in for the Gensee streaming SDK class com.gensee.routine.UserInfo.
package com.gensee.routine;

/** A participant of a live room: id, name and role (bit flags: 0 attendee, 1 host, 2 presenter, 4 assistant). */
public class UserInfo {

    public static final int ROLE_ATTENDEE = 0;

    private long id;
    private String name;
    private int role;

    public UserInfo(long id, String name, int role) {
        this.id = id;
        this.name = name;
        this.role = role;
    }

    public long getId() { return id; }

    public String getName() { return name; }

    public int getRole() { return role; }
}
