package com.talrolia.guests.data;

/**
 * One guest invited to a place: name and phone number.
 */
public class Guest {
    /**
     * These defaults are replaced by whatever the constructor gets, null included.
     */
    String name = "";
    String number = "";

    public Guest(String name, String number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
