/*
 * Callbacks a screen implements so others can ask it to refresh its list or reload its data.
 */
package com.talrolia.guests.utils;

public interface GeoView {
    public void updateList();
    public void reloadData();
}
