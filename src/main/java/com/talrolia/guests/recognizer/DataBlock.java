package com.talrolia.guests.recognizer;

import java.util.Arrays;

/**
 * One block of recorded audio samples (16-bit PCM, mono) and the rate they were taken at.
 */
public class DataBlock {

    private final short[] samples;
    private final int sampleRate;

    public DataBlock(short[] samples, int length, int sampleRate) {
        // Copies only the first length samples, so the caller may refill its buffer right after.
        this.samples = Arrays.copyOf(samples, length);
        this.sampleRate = sampleRate;
    }

    /**
     * The magnitude spectrum of the block: a Hann window and a radix-2 FFT over the largest power
     * of two of samples that the block holds.
     */
    public Spectrum FFT() {
        // The largest power of two that fits. For example, 512 samples give n = 512, and 300 give
        // n = 256 with the last 44 dropped. An empty block gives n = 0 and an empty spectrum.
        int n = Integer.highestOneBit(samples.length);
        double[] re = new double[n];
        double[] im = new double[n];
        for (int i = 0; i < n; i++) {
            re[i] = samples[i] * (0.5 - 0.5 * Math.cos(2 * Math.PI * i / n));
        }
        // Bit-reversed order, so that the butterflies below work in place.
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            if (i < j) {
                double t = re[i];
                re[i] = re[j];
                re[j] = t;
            }
        }
        for (int length = 2; length <= n; length <<= 1) {
            double angle = -2 * Math.PI / length;
            for (int start = 0; start < n; start += length) {
                for (int k = 0; k < length / 2; k++) {
                    double wr = Math.cos(angle * k);
                    double wi = Math.sin(angle * k);
                    int a = start + k;
                    int b = a + length / 2;
                    double xr = re[b] * wr - im[b] * wi;
                    double xi = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - xr;
                    im[b] = im[a] - xi;
                    re[a] += xr;
                    im[a] += xi;
                }
            }
        }
        // Only the lower half is kept: for real input the upper bins mirror these.
        double[] magnitudes = new double[n / 2];
        for (int i = 0; i < magnitudes.length; i++) {
            magnitudes[i] = Math.hypot(re[i], im[i]);
        }
        // Bin width example: 8000 Hz over 512 samples gives 15.625 Hz a bin.
        return new Spectrum(magnitudes, (double) sampleRate / n);
    }
}
