/*
 * Names each stored setting and reads or writes it in the default SharedPreferences under its key.
 * The key is the constant's name, except for NEW_ALERTA. Scalars use the typed getters and
 * setters. Maps and lists are turned into a JSON string by Gson and stored with the string setter,
 * so JSON and plain text share the same slot. Writes use apply, so they are queued asynchronously,
 * and listeners on the default preferences see each change.
 */
package com.talrolia.guests.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Every value the app keeps between screens, each under its key in the default SharedPreferences
 * (screens listen there for changes). Maps and lists are kept as JSON.
 */
@SuppressWarnings("deprecation")
public enum SettingsData {
    ACCESOS, ACTUALGUEST, AUT_SELECTED, CALL_ACTIVE, CARS, CONTEOSSCH_LASTEDIT, CONTEOS_SCHOOL, EXCEPTION_MESSAGE,
    FOTO_ACTIVE, LAST_TIME_HANDSHAKE, LOCATIONS_PATROL, LPR_ACTIVE, NEW_ALERTA("NEW_ALERTA_NEW"), NEW_ALERTA_MESSAGE,
    PATROL_ACTIVE, PATROL_EVENTS, PATROL_LAST_EVENT, PATROL_LAST_LOCATION, PATROL_ROUTINE,
    PATROL_WAINTING_FOR_FIRST_LOCATION, PENDIENTES, PUSH_TOKEN, REF1_SCHOOL, REFERENCIAS, SCHOOL_ENTRADA_QR,
    SCHOOL_SALIDA_QR, USER, VETOS;

    private final String key;

    /**
     * Most constants use this constructor, so for example USER is stored under "USER".
     */
    SettingsData() {
        this.key = name();
    }

    /**
     * Only NEW_ALERTA uses this, and it is stored under NEW_ALERTA_NEW.
     */
    SettingsData(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    private static SharedPreferences prefs(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c);
    }

    public void deletePreference(Context c) {
        prefs(c).edit().remove(key).apply();
    }

    /**
     * A missing key reads as an empty string here, as false or 0 in the getters below. Reading a
     * key stored with another type throws ClassCastException.
     */
    public String getStringValue(Context c) {
        return prefs(c).getString(key, "");
    }

    public boolean getBoolValue(Context c) {
        return prefs(c).getBoolean(key, false);
    }

    public long getLongValue(Context c) {
        return prefs(c).getLong(key, 0);
    }

    public void setLongValue(Context c, long value) {
        prefs(c).edit().putLong(key, value).apply();
    }

    public void setValue(Context c, boolean value) {
        prefs(c).edit().putBoolean(key, value).apply();
    }

    public void setValue(Context c, String value) {
        prefs(c).edit().putString(key, value).apply();
    }

    public void setValue(Context c, ArrayList<?> value) {
        setJson(c, value);
    }

    public void setValueSS(Context c, LinkedTreeMap<String, String> value) {
        setJson(c, value);
    }

    public void setValueAS(Context c, ArrayList<LinkedTreeMap<String, Object>> value) {
        setJson(c, value);
    }

    public void setValueALLTMSO(Context c, ArrayList<LinkedTreeMap<String, Object>> value) {
        setJson(c, value);
    }

    private void setJson(Context c, Object value) {
        setValue(c, new Gson().toJson(value));
    }

    /**
     * Unlike getStringValue, a missing key gives null. The JSON readers turn that null into null
     * or an empty list.
     */
    private String getJson(Context c) {
        return prefs(c).getString(key, null);
    }

    /** The stored map, or null when none is stored. */
    @SuppressWarnings("unchecked")
    public <V> LinkedTreeMap<String, V> getLinkedTree(Context c) {
        String json = getJson(c);
        // Parsed without element types, so Gson returns nested objects as LinkedTreeMap and every
        // JSON number as Double.
        return json == null ? null : new Gson().fromJson(json, LinkedTreeMap.class);
    }

    public LinkedTreeMap getLinkedTreeOBject(Context c) {
        return getLinkedTree(c);
    }

    public ArrayList<LinkedTreeMap<String, String>> getLinkedTreeArrayString(Context c) {
        return getLinkedTreeArrayObject(c);
    }

    /** The stored list of maps, or null when none is stored. */
    @SuppressWarnings("unchecked")
    public <T extends LinkedTreeMap> ArrayList<T> getLinkedTreeArrayObject(Context c) {
        String json = getJson(c);
        // Same untyped parse as getLinkedTree, so list elements come back as LinkedTreeMap
        // whatever T is declared.
        return json == null ? null : new Gson().fromJson(json, ArrayList.class);
    }

    public ArrayList<String> getArrayListString(Context c) {
        String json = getJson(c);
        // Unlike the map readers, a missing list reads as a new empty list, never null.
        return json == null ? new ArrayList<String>() : new Gson().<ArrayList<String>>fromJson(json, new TypeToken<ArrayList<String>>() {}.getType());
    }
}
