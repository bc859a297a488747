/*
 * Builds a User from the map stored under SettingsData.USER and turns each entry of its "places"
 * list into an AdminPlace, with any missing text field read as an empty string. It also keeps a
 * set of alert ids in the default shared preferences: getAlertaID checks membership, and
 * saveAlertaID adds an id to that set.
 */
package com.talrolia.guests.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import com.talrolia.guests.data.AdminPlace;
import com.talrolia.guests.data.User;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads the stored user as a User, and remembers the ids of the alerts already notified.
 */
@SuppressWarnings("deprecation")
public class UtilsData {
    private static final String ALERT_IDS = "ALERTA_IDS";

    public static User getUser(Context context) {
        LinkedTreeMap<String, Object> map = SettingsData.USER.getLinkedTree(context);
        ArrayList<AdminPlace> places = new ArrayList<>();
        // If "places" is missing or not a list, the user is still built, with an empty place list.
        if (map.get("places") instanceof List) {
            for (Object item : (List<?>) map.get("places")) {
                // The cast is unchecked, so an element that is not a LinkedTreeMap throws
                // ClassCastException here.
                LinkedTreeMap<String, Object> place = (LinkedTreeMap<String, Object>) item;
                places.add(new AdminPlace(text(place, "idadmin"), text(place, "group_id"), text(place, "name"),
                        text(place, "permanent"), Utils.getIntorNull(place.get("maxInvitados")),
                        Utils.getIntorNull(place.get("bloqueado")), text(place, "whatsappInvite")));
            }
        }
        return new User(text(map, "name"), text(map, "number"), text(map, "email"), places);
    }

    private static String text(LinkedTreeMap<String, Object> map, String key) {
        Object value = map.get(key);
        // A missing key and a null value both give "", and any other value gives its toString
        // form, so no field of User or AdminPlace is null.
        return value == null ? "" : value.toString();
    }

    /** Whether an alert with that id was already notified. */
    public static boolean getAlertaID(Context context, String id) {
        // With nothing stored yet, the empty default set makes every id read as not notified.
        return PreferenceManager.getDefaultSharedPreferences(context).getStringSet(ALERT_IDS, new HashSet<String>()).contains(id);
    }

    public static void saveAlertaID(Context context, String id) {
        // The set that getStringSet returns must not be modified, so the stored ids are copied
        // into a new HashSet, which is edited and then written back.
        Set<String> ids = new HashSet<>(PreferenceManager.getDefaultSharedPreferences(context).getStringSet(ALERT_IDS, new HashSet<String>()));
        ids.add(id);
        // apply() writes in the background, and a repeated id leaves the set unchanged.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet(ALERT_IDS, ids).apply();
    }
}
