package me.telteno.playtimemanager.Users;

/** A player known to the database. */
public class DBUser {

    /** Stand-ins for a lookup still running and for one that found nobody; compared by identity. */
    public static final DBUser LOADING = new DBUser(null, null);
    public static final DBUser NOT_FOUND = new DBUser(null, null);

    private final String uuid;
    private final String nickname;

    public DBUser(String uuid, String nickname) {
        this.uuid = uuid;
        this.nickname = nickname;
    }

    public String getUuid() {
        return uuid;
    }

    public String getNickname() {
        return nickname;
    }
}
