package com.talrolia.guests.recognizer;

/**
 * The DTMF key of one (normalized) spectrum: one tone of the row group and one of the column group
 * that stand out of the rest, or ' ' when the block holds no key.
 */
public class StatelessRecognizer {

    static final double[] ROWS = {697, 770, 852, 941};
    static final double[] COLUMNS = {1209, 1336, 1477, 1633};
    static final char[][] KEYS = {
            {'1', '2', '3', 'A'},
            {'4', '5', '6', 'B'},
            {'7', '8', '9', 'C'},
            {'*', '0', '#', 'D'}};
    /** The weaker of the two tones is at least this part of the spectrum's highest bin. */
    static final double MIN_LEVEL = 0.25;
    /** ... and this many times the spectrum's mean, so that noise and speech give no key. */
    static final double MIN_OVER_MEAN = 10;

    private final Spectrum spectrum;

    public StatelessRecognizer(Spectrum spectrum) {
        this.spectrum = spectrum;
    }

    public char getRecognizedKey() {
        int row = strongest(ROWS);
        int column = strongest(COLUMNS);
        // No single clear tone in either group means no key.
        if (row < 0 || column < 0) {
            return ' ';
        }
        double weaker = Math.min(spectrum.level(ROWS[row]), spectrum.level(COLUMNS[column]));
        // The 0.25 limit relies on normalize() having run. The mean test turns down sound spread
        // over all bins.
        if (weaker < MIN_LEVEL || weaker < MIN_OVER_MEAN * spectrum.mean()) {
            return ' ';
        }
        return KEYS[row][column];
    }

    /** The tone of the group that is at least twice as loud as each other one, or -1. */
    private int strongest(double[] tones) {
        // Levels 0.9, 0.4, 0.3, 0.1 give index 0. Levels 0.9 and 0.5 give -1, since 0.5 * 2 > 0.9.
        int best = 0;
        for (int i = 1; i < tones.length; i++) {
            if (spectrum.level(tones[i]) > spectrum.level(tones[best])) {
                best = i;
            }
        }
        for (int i = 0; i < tones.length; i++) {
            if (i != best && spectrum.level(tones[i]) * 2 > spectrum.level(tones[best])) {
                return -1;
            }
        }
        return best;
    }
}
