package com.talrolia.guests.recognizer;

/**
 * The frequency spectrum of a block of audio: the magnitude of each bin, binWidth Hz apart.
 */
public class Spectrum {

    private final double[] magnitudes;
    private final double binWidth;

    /**
     * The array is kept, not copied, so normalize() rescales the caller's array too.
     */
    public Spectrum(double[] magnitudes, double binWidth) {
        this.magnitudes = magnitudes;
        this.binWidth = binWidth;
    }

    /** Scales the spectrum so that its highest bin is 1 (a silent block stays all zero). */
    public void normalize() {
        double max = 0;
        for (double magnitude : magnitudes) {
            max = Math.max(max, magnitude);
        }
        if (max > 0) {
            for (int i = 0; i < magnitudes.length; i++) {
                magnitudes[i] /= max;
            }
        }
    }

    /** The highest magnitude within one bin of the frequency. */
    public double level(double frequency) {
        // Example: 697 Hz at 15.625 Hz a bin is 44.6, which rounds to bin 45, so bins 44 to 46 are
        // checked.
        int bin = (int) Math.round(frequency / binWidth);
        double level = 0;
        // Bins past either end are skipped. A frequency wholly beyond the spectrum gives 0.
        for (int i = Math.max(0, bin - 1); i <= bin + 1 && i < magnitudes.length; i++) {
            level = Math.max(level, magnitudes[i]);
        }
        return level;
    }

    /** The mean magnitude of all bins: the noise floor that a tone must stand above. */
    public double mean() {
        double sum = 0;
        for (double magnitude : magnitudes) {
            sum += magnitude;
        }
        return magnitudes.length == 0 ? 0 : sum / magnitudes.length;
    }
}
