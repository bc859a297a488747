package com.talrolia.guests.recognizer;

/**
 * The frequency spectrum of a block of audio.
 */
public class Spectrum {

    public void normalize() {
    }
}
