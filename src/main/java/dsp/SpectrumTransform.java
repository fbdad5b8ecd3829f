package dsp;

/**
 * Magnitude spectrum of one frame of 16-bit samples: size / 2 bins from 0 up to Nyquist, by a
 * radix-2 FFT (size a power of two).
 */
public class SpectrumTransform {

    private final int size;
    private final int offset;
    private final double[] window;

    /**
     * @param offset index of the frame's first sample
     * @param windowType 0: Hann window, any other value: none
     */
    public SpectrumTransform(int size, int offset, int windowType) {
        this.size = size;
        this.offset = offset;
        window = new double[size];
        // Hann divides by size, not size - 1, so window[0] is 0 and the window is periodic.
        for (int i = 0; i < size; i++)
            window[i] = windowType == 0 ? 0.5 - 0.5 * Math.cos(2 * Math.PI * i / size) : 1;
    }

    /**
     * @param inDb true: dB relative to full scale (a full-scale sine reads about 0), floored at
     *             -floorDb; false: amplitude relative to full scale
     */
    public double[] transform(short[] samples, boolean inDb, int floorDb) {
        double[] re = new double[size];
        double[] im = new double[size];
        double gain = 0;
        for (int i = 0; i < size; i++) {
            // Bit-reversed order for the in-place FFT: size 8 keeps the top 3 bits, so i = 1 goes
            // to 4 and i = 3 to 6. samples needs offset + size values.
            re[Integer.reverse(i) >>> (32 - Integer.numberOfTrailingZeros(size))] = samples[offset + i] * window[i];
            // Sum of the window: size with none, size / 2 for Hann.
            gain += window[i];
        }
        for (int len = 2; len <= size; len <<= 1) {
            double angle = -2 * Math.PI / len;
            for (int start = 0; start < size; start += len) {
                for (int k = 0; k < len / 2; k++) {
                    double wr = Math.cos(angle * k), wi = Math.sin(angle * k);
                    int a = start + k, b = a + len / 2;
                    double tr = re[b] * wr - im[b] * wi, ti = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - tr;
                    im[b] = im[a] - ti;
                    re[a] += tr;
                    im[a] += ti;
                }
            }
        }
        double[] result = new double[size / 2];
        for (int i = 0; i < result.length; i++) {
            double amplitude = 2 * Math.hypot(re[i], im[i]) / gain / 32768;
            // An all-zero bin gives log10(0) = -Infinity, which the floor clamps to -floorDb.
            result[i] = inDb ? Math.max(20 * Math.log10(amplitude), -floorDb) : amplitude;
        }
        return result;
    }
}
