/*
 * Tests the spectrum and smoothing code alone, with no Android runtime: sine samples made here go
 * through SpectrumTransform and are read back as levels per bin, and SmoothingFilter is fed two
 * frames and its levels read back.
 */
package dsp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SpectrumTransformTest {

    private static short[] sine(double hertz, double amplitude) {
        // 512 samples at 8000 Hz give bins 8000 / 512 = 15.625 Hz wide, so 500 Hz lands on 500 /
        // 15.625 = 32.
        short[] samples = new short[512];
        for (int i = 0; i < samples.length; i++)
            samples[i] = (short) (amplitude * Math.sin(2 * Math.PI * hertz * i / 8000));
        return samples;
    }

    @Test
    public void aSineReadsItsLevelInItsBinAndSilenceTheFloor() {
        // bin 32 of 256 is 500 Hz at 8000 Hz
        double[] spectrum = new SpectrumTransform(512, 0, 0).transform(sine(500, 32767), true, 131);
        assertEquals(256, spectrum.length);
        assertEquals(0, spectrum[32], 0.1);
        // Half amplitude reads 20 log10(0.5), about -6, below full scale; silence reads the floor
        // passed as the last argument, -131.
        assertEquals(-6, new SpectrumTransform(512, 0, 0).transform(sine(500, 16384), true, 131)[32], 0.1);
        assertEquals(-131, new SpectrumTransform(512, 0, 0).transform(new short[512], true, 131)[10], 0);
    }

    @Test
    public void theSmoothingFilterFollowsAtItsRate() {
        SmoothingFilter filter = new SmoothingFilter();
        filter.configure(1, 32);
        filter.update(new double[]{-100, -100});
        // After configure(1, 32), a channel jumping from -100 to 0 moves half way, to -50, while
        // one held at -100 stays put.
        filter.update(new double[]{0, -100});
        assertEquals(-50, filter.levels[0], 0);
        assertEquals(-100, filter.levels[1], 0);
    }
}
