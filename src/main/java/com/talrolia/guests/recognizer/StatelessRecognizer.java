package com.talrolia.guests.recognizer;

/**
 * The DTMF key of one spectrum.
 */
public class StatelessRecognizer {

    public StatelessRecognizer(Spectrum spectrum) {
    }

    public char getRecognizedKey() {
        return ' ';
    }
}
