package com.talrolia.guests.recognizer;

/**
 * One block of recorded audio samples.
 */
public class DataBlock {

    public Spectrum FFT() {
        return new Spectrum();
    }
}
