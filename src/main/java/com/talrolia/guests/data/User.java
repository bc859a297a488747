package com.talrolia.guests.data;

import java.util.ArrayList;

/**
 * The signed-in user as the profile and places screens show it, read from the stored user map.
 */
public class User {
    String name = "";
    String number = "";
    String email = "";
    ArrayList<AdminPlace> places = new ArrayList<>();

    public User(String name, String number, String email, ArrayList<AdminPlace> places) {
        this.name = name;
        this.number = number;
        this.email = email;
        // The list is kept, not copied, so changes through getPlaces() and the caller's list are
        // the same list.
        this.places = places;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getEmail() {
        return email;
    }

    public ArrayList<AdminPlace> getPlaces() {
        return places;
    }
}
