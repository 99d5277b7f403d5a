// Stand-in for the Gensee streaming SDK class com.gensee.routine.UserInfo.
package com.gensee.routine;

/** A participant of a live room: id, name and role (bit flags, see the ROLE_ constants). */
public class UserInfo {

    public static final int ROLE_ATTENDEE = 0;
    public static final int ROLE_HOST = 1;
    public static final int ROLE_PRESENTOR = 2;
    public static final int ROLE_ASSISTANT = 4;

    private long id;
    private String name;
    private int role;

    public UserInfo() {
    }

    public UserInfo(long id, String name, int role) {
        this.id = id;
        this.name = name;
        this.role = role;
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public int getRole() { return role; }
    public void setRole(int role) { this.role = role; }

    @Override
    public String toString() {
        return "UserInfo{id=" + id + ", name=" + name + ", role=" + role + "}";
    }
}
