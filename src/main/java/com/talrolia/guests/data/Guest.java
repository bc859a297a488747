package com.talrolia.guests.data;

/**
 * One guest invited to a place.
 */
public class Guest {
}
