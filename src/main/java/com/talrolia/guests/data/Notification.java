package com.talrolia.guests.data;

/**
 * One notification of the user's list: who sent it, to which alias and when.
 */
public class Notification {
    /**
     * The empty defaults never survive: the constructor stores its arguments as given, so any of
     * them may be null.
     */
    String nombre = "";
    String user = "";
    String alias = "";
    String date = "";

    public Notification(String nombre, String user, String alias, String date) {
        this.nombre = nombre;
        this.user = user;
        this.alias = alias;
        this.date = date;
    }

    public String getNombre() {
        return nombre;
    }

    public String getUser() {
        return user;
    }

    public String getAlias() {
        return alias;
    }

    public String getDate() {
        return date;
    }
}
