package dsp;

/**
 * A spectrum smoothed over frames: each update moves levels toward the new spectrum, first
 * averaged over neighbouring bins.
 */
public class SmoothingFilter {

    public double[] levels;
    private int width = 1;
    private int rate = 64;

    /**
     * @param width bins averaged around each bin
     * @param rate  share of the new frame in 64ths, so a higher rate follows faster
     */
    public void configure(int width, int rate) {
        this.width = width;
        this.rate = rate;
        levels = null;
    }

    public void update(double[] spectrum) {
        if (levels != null && levels.length != spectrum.length) levels = null;
        double[] next = new double[spectrum.length];
        for (int i = 0; i < spectrum.length; i++) {
            double sum = 0;
            int count = 0;
            // width / 2 bins each side, clipped at the ends: width 5 at bin 0 averages bins 0 to
            // 2.
            for (int j = Math.max(0, i - width / 2); j <= Math.min(spectrum.length - 1, i + width / 2); j++, count++)
                sum += spectrum[j];
            // rate 16 moves a quarter of the way: level 4 toward average 8 gives 5.
            next[i] = levels == null ? sum / count : levels[i] + (sum / count - levels[i]) * rate / 64;
        }
        levels = next;
    }
}
