/*
 * Records mono 16-bit audio on a background thread, reduces each frame to a peak level and a
 * spectrum, and turns three spectrum bands into three color bytes that are queued through
 * CommandSender. The constructor picks a 512-sample frame at 8000 Hz or an 8192-sample frame at
 * 44100 Hz and builds the AudioRecord. start() then launches a capture thread that fills
 * rawBuffer, and analyze() copies that buffer into samples, averaging when decimation is above 1,
 * before sendColors() maps band peaks to brightness. HeavyService.singleCapture selects one-shot
 * capture, which stops the recorder and analyzes once, or continuous capture into a double-length
 * ring buffer that is analyzed each time start() is called again. Most results live in static
 * fields, and state is 1 when ready, 0 while a single capture runs, and 2 after an error.
 */
package audio;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.microcadsystems.serge.selnovex.R;

import dsp.SmoothingFilter;
import dsp.SpectrumTransform;

import app.selnovex.CommandSender;
import app.selnovex.SelnoVexOptionsFragment;

import service.HeavyService;

import system.AppUtils;

public class AudioConfig {

    /**
     * Indexed by the position of the SOURCE preference within R.array.source, so entry n of that
     * list selects the n-th source here.
     */
    public static final int[] sourceValues = new int[]{MediaRecorder.AudioSource.DEFAULT, MediaRecorder.AudioSource.MIC, MediaRecorder.AudioSource.CAMCORDER, MediaRecorder.AudioSource.VOICE_COMMUNICATION};
    public static int bufferCount = 4;
    public static int fullScale = 65536;
    public static float[] weights;
    public static boolean active = false;
    public static int level = 0;
    public static double[] spectrum = null;
    public static float smoothingFactor = 0.95f;
    public static boolean ready = true;
    public static int sampleRate = 44100;
    public static int frameSize = 8192;
    public static int decimation = 1;
    public static boolean recording = false;
    public static float minDb = -96;
    public static float lastLevel = 0;
    public static float avgLevel = 0;
    public static float peakLevel = 0;
    public static int frameCounter = 0;

    public static SmoothingFilter fastFilter = new SmoothingFilter();
    public static SmoothingFilter slowFilter = new SmoothingFilter();
    private static short minSample;
    private static short maxSample;
    private static int warmupReads = 5;
    /**
     * Peak threshold for computeGain: (int)(65536 / 2.4) = 27306, so a frame whose samples all
     * stay within ±27306 gets the lower gain.
     */
    private static int loudThreshold = (int) (fullScale / 2.4);
    private static int midThreshold = (int) (fullScale / 6);
    private static int quietThreshold = (int) (fullScale / 20);
    private static int minHz = 350;
    private static int defaultDecimation = 1;
    private static int maxHz = 21000;
    private static int stepHz = 800;
    private static int timeoutMs = 1000;
    private static int defaultSampleRate = 44100;
    private static int lowSampleRate = 8000;
    public static final int halfSampleRate = defaultSampleRate / 2;
    /**
     * 0 while a single capture is filling the buffer, 1 when idle or after an analysis, 2 after an
     * error; sendColors does nothing while it is 2.
     */
    public int state;
    public static double[] realPart = null;
    public static double[] imagPart = null;
    public static double[] magnitudes = null;
    public static double[] phases = null;
    public static double[] prevSpectrum = null;
    public static int[] delays;
    Context context;
    private AudioRecord recorder;
    private AudioTrack player = null;
    /**
     * Capture buffer of frameSize * decimation shorts, doubled in continuous mode so that its
     * first half can act as a ring of the latest audio.
     */
    private short[] rawBuffer;
    public static short[] samples;
    /**
     * Next write position in rawBuffer; in continuous mode it is pulled back below half the buffer
     * after each shift, so it also marks where the oldest kept sample starts.
     */
    private int writeIndex;
    private int minBufferSize = 0;
    private Thread captureThread = null;
    /**
     * Volatile so that stop(), called from another thread, is seen by the capture loop, which
     * returns at its next check.
     */
    private volatile boolean capturing = false;

    //constructor. Always calls initRecorder().
    public AudioConfig(Context context, boolean isMH) {

        // The isMH path uses the source chosen in preferences with 512-sample frames at 8000 Hz;
        // otherwise the microphone is used with 8192-sample frames at 44100 Hz. frameSize is
        // static, so building either variant changes it for every instance.
        if (isMH) {
            int source = sourceValues[AppUtils.getArrayPrefIndex(context, "SOURCE", R.array.source)];
            frameSize = 512;

            initRecorder(context, lowSampleRate, source);
        } else {
            frameSize = 8192;
            initRecorder(context, defaultSampleRate, MediaRecorder.AudioSource.MIC);
        }
    }

    /**
     * Returns 5 only when every sample lies within ±loudThreshold, otherwise 20; a maximum of
     * 30000 exceeds 27306 and yields 20. The parameters shadow the static fields of the same name.
     */
    private int computeGain(short minSample, short maxSample) {
        int mLevel = 20;
        if (maxSample <= loudThreshold && minSample >= -loudThreshold)
            mLevel = 5;
        return mLevel;
    }

    /**
     * Marks the instance as failed and logs the code; the code is broadcast only in debug mode,
     * except code 41 (startRecording failed), which is always broadcast.
     */
    private void reportError(int error) {
        state = 2;
        Log.i("AUDIO", "------------------------------------------------------------------error: " + error);
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean debug = false;
        if (mPreferences.getInt("DEBUG_MODE", 0) > 0 || error == 41) debug = true;
        if (debug)
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("MainActivity.DATA_ERROR").putExtra("error", error));

    }

    private void initRecorder(Context context, int aSampleRate, int audioSource) {
        this.context = context;
        // Length of the delays and weights arrays: ALARM_DELAY * 1000 / FOREGROUND2_SPEED, so
        // values 2 and 1 give 2000; integer division can give 0, hence the floor of 1.
        int detectorRate = 1000 * AppUtils.getIntArrayPref(context, "ALARM_DELAY", R.array.integer_alarm_delay2, 2) / AppUtils.getIntArrayPref(context, "FOREGROUND2_SPEED", R.array.integer_foreground2_speed, 1);
        if (detectorRate < 1) detectorRate = 1;
        frameCounter = 0;
        delays = new int[detectorRate];
        weights = new float[detectorRate];
        fastFilter.configure(3, 32);
        slowFilter.configure(3, 8);

        Log.i("AUDIO", "++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++Init() ");
        // Effective rate after decimation; the recorder itself still runs at aSampleRate.
        sampleRate = aSampleRate / decimation;
        state = 1;
        // release() runs before the new AudioRecord is created, so any earlier capture thread and
        // recorder are stopped and freed.
        release();

        minBufferSize = AudioRecord.getMinBufferSize(aSampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        recorder = null;
        // a failed recorder init sets the state to error (2).
        if (audioSource != -1) try {
            // A source of -1 skips this and leaves recorder null, so a later start() reports error
            // 3. Only the platform minimum buffer is requested; the capture loop reads into its
            // own larger buffer.
            recorder = new AudioRecord(
                    audioSource, /* Source: see AudioSource */
                    aSampleRate, /* Sample rate: e.g. 44100 */
                    AudioFormat.CHANNEL_IN_MONO, /* Mono or stereo */
                    AudioFormat.ENCODING_PCM_16BIT, /* Audio format: PCM 16 bit */
                    minBufferSize);
        } catch (IllegalArgumentException e) {
            state = 2;
            Log.i("AUDIO", "------------------------------------------------------------------ error init: " + e);
        }
        // The recorder is kept even when it opened at a different rate, but the instance is put
        // into state 2.
        if (recorder != null && aSampleRate != recorder.getSampleRate()) {
            state = 2;
            Log.i("AUDIO", "------------------------------------------------------------------2");
        }
    }

    // convert full buffer into samples, which may or may not be same array.
    private boolean fillSamples() {
        // Returns false after reporting an error when rawBuffer's length does not match the mode:
        // decimation * nSamples for single capture, twice that for continuous capture.
        int nSamples = samples.length;
        if (decimation > 1) {
            if (HeavyService.singleCapture) {
                if (rawBuffer.length != decimation * nSamples) {
                    reportError(91);
                    return false;
                }
                // Each output sample is the integer mean of decimation consecutive raw samples;
                // with decimation 2, samples[3] = (raw[6] + raw[7]) / 2.
                for (int j = 0; j < nSamples; ++j) {
                    int x = 0;
                    for (int i = 0; i < decimation; ++i)
                        x += rawBuffer[decimation * j + i];
                    samples[j] = (short) (x / decimation);
                }
            } else {
                if (rawBuffer.length != decimation * nSamples * 2) {
                    reportError(92);
                    return false;
                }
                // Only the first half of rawBuffer is read, starting at writeIndex and wrapping to
                // 0, so the samples come out oldest first.
                int m = writeIndex;
                for (int j = 0; j < nSamples; ++j) {
                    int x = 0;
                    for (int i = 0; i < decimation; ++i) {
                        x += rawBuffer[m + i];
                    }

                    samples[j] = (short) (x / decimation);
                    m = m + decimation;
                    if (m >= decimation * nSamples) m = 0;
                }
            }
        } else {
            if (HeavyService.singleCapture) {
                if (rawBuffer.length != nSamples) {
                    reportError(93);
                    return false;
                }
                // No copy: samples becomes the same array as rawBuffer, and because its length
                // then equals frameSize, analyze keeps it rather than allocating a new one.
                samples = rawBuffer;
            } else {
                if (rawBuffer.length != nSamples * 2) {
                    reportError(94);
                    return false;
                }
                // Ring read of the first half: with nSamples 512 and writeIndex 100,
                // samples[0..411] take raw[100..511] and samples[412..511] take raw[0..99].
                int m = writeIndex;
                for (int i = 0; i < nSamples; i++) {
                    if (m >= nSamples) m = 0;
                    samples[i] = rawBuffer[m];
                    ++m;
                }
            }
        }
        return true;
    }

    //Actually analyze
    private void analyze() {
        if (rawBuffer == null) {
            reportError(8);
            return;
        }
        int nSamples = frameSize;
        // samples is reallocated only when frameSize changes, so it may still be the array shared
        // with rawBuffer.
        if (samples == null || samples.length != nSamples) samples = new short[nSamples];

        // convert rawBuffer into samples, allowing decimation.
        if (!fillSamples()) return;
        // The frame's extreme values feed computeGain.
        minSample = maxSample = samples[0];
        for (int i = 0; i < nSamples; i++) {
            short s = samples[i];
            if (s > maxSample) maxSample = s;
            if (s < minSample) minSample = s;
        }

        int mLevel = computeGain(minSample, maxSample);
        level = mLevel;
        sendColors();
        state = 1;
    }

    private void sendColors() {
        // Skips the frame while an error is pending or when samples does not match frameSize.
        if (state == 2 || samples == null || samples.length != frameSize)
            return;

        // The twelve SEEK preferences form three bands of four values: start position, end
        // position, minimum brightness and maximum brightness.
        int[] seeks = new int[12];
        for (int i = 0; i < 12; i++)
            seeks[i] = AppUtils.getIntPref(context, "SEEK" + i, SelnoVexOptionsFragment.defaultSeekValues[i]);

        // make spectrum from samples
        SpectrumTransform ft = new SpectrumTransform(frameSize, 0, 0);
        spectrum = ft.transform(samples, true, 131);
        int nFrames = spectrum.length;

        int[] iStart = new int[3];
        int[] iEnd = new int[3];
        float spos = 0.64f;
        // Positions are scaled into spectrum indexes by 0.64, so a SEEK0 of 100 starts the first
        // band at index 64.
        iStart[0] = (int) (seeks[0] * spos);
        iEnd[0] = (int) (seeks[1] * spos);
        iStart[1] = (int) (seeks[4] * spos);
        iEnd[1] = (int) (seeks[5] * spos);
        iStart[2] = (int) (seeks[8] * spos);
        iEnd[2] = (int) (seeks[9] * spos);
        byte[] colors = new byte[3];
        int[] ranges = context.getResources().getIntArray(R.array.integer_magic_home_dynamic_range);
        int dynamicRange = AppUtils.getIntPref(context, "DYNAMIC_RANGE");
        // db = range + sensitivity, and the accepted window is [-db, -sensitivity]; a range of 60
        // with sensitivity 10 gives [-70, -10].
        int db = ranges[dynamicRange];
        int sensitivity = AppUtils.getIntPref(context, "SENSITIVITY");
        db += sensitivity;
        int vmin = -db, vmax = -sensitivity;
        // map the peak level of each band linearly onto that band's color range
        for (int j = 0; j < 3; j++) {
            // An empty band (start not below end) keeps -100, which the clamp then raises to vmin
            // whenever vmin is above -100.
            int peak = -100;
            for (int i = iStart[j]; i < iEnd[j]; i++) {
                int value = (int) spectrum[i];
                if (value > peak) peak = value;
            }

            if (peak < vmin) peak = vmin;
            if (peak > vmax) peak = vmax;
            int i = j * 4;
            int brightMin = seeks[i + 2];
            int brightMax = seeks[i + 3];
            // Linear map of the clamped peak: with window [-70, -10], brightness 0 to 255 and a
            // peak of -40, fc = 255 * 30 / 60 + 0 = 127. The byte cast keeps the low 8 bits, so
            // values above 127 are sent as negative bytes.
            int fc = (brightMax - brightMin) * (peak - vmin) / (-vmin + vmax) + brightMin;
            colors[j] = (byte) fc;
        }

        // The spectrum goes to fastFilter and listeners are told through the MAGIC_HOME_AUDIO
        // broadcast before the colors are queued.
        fastFilter.update(spectrum);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("MAGIC_HOME_AUDIO"));

        CommandSender.enqueueFixedColor(context, colors);
    }

    public void start() {

        // A live thread means capture is running: single capture refuses a second start with error
        // 39, while continuous capture analyzes the current ring buffer on the calling thread. In
        // continuous mode this is the only path to analyze, because the capture loop never reaches
        // its own analyze call.
        if (captureThread != null && captureThread.isAlive()) {
            if (HeavyService.singleCapture) reportError(39);
            else analyze();
        } else if (recorder == null) reportError(3);
        else if (!AppUtils.checkPermissions(context, new String[]{Manifest.permission.RECORD_AUDIO}, 0))
            reportError(31); // RECORDING PERMISSION DENIED.

        else {

            captureThread = new Thread() {
                @Override
                public void run() {

                    capturing = true;
                    // Reads are capped at about a quarter second of audio, e.g. 44100 / 4 = 11025
                    // shorts per read at decimation 1.
                    int readBatch = sampleRate * decimation / 4; // store about quarter of a sec of audio.
                    int bufSize = frameSize * decimation;
                    if (HeavyService.singleCapture) state = 0;
                    else {
                        bufSize = bufSize * 2;
                        state = 1;
                    }

                    // rawBuffer is reused when its size still matches.
                    if (rawBuffer == null || rawBuffer.length != bufSize) {
                        Log.i("AUDIO", "bufSize: " + bufSize);
                        rawBuffer = new short[bufSize];
                    }
                    writeIndex = 0;

                    if (recorder == null) {
                        reportError(4);
                        return;
                    }
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                    // The recorder is started and primed only when it is not already recording;
                    // the five warmup reads of minBufferSize shorts are discarded.
                    if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                        try {
                            recorder.startRecording();
                        } catch (Exception e) {
                            reportError(41);
                            return;
                        }
                        short warmup[] = new short[minBufferSize];
                        for (int i = 0; i < warmupReads; i++) {
                            if (recorder == null) {
                                reportError(5);
                                return;
                            }
                            recorder.read(warmup, 0, minBufferSize);
                        }
                    }
                    // In single capture this loop ends once the buffer is full; in continuous
                    // capture writeIndex is pulled back below half on each pass, so the loop exits
                    // only through a return, e.g. after stop() clears capturing.
                    while (writeIndex < bufSize) {
                        if (!capturing)
                            return;
                        if (recorder == null) {
                            reportError(6);
                            return;
                        }
                        int toRead = (bufSize - writeIndex < readBatch) ? bufSize - writeIndex : readBatch;
                        int writeRange = 0;
                        try {
                            writeRange = recorder.read(rawBuffer, writeIndex, toRead);
                        } catch (Exception e) {
                            Log.i("AUDIO", "------------------------------------------------------------------61" + e);
                            reportError(61);
                            return;
                        }
                        // A read that returns 0 or a negative error code leaves writeIndex
                        // unchanged, and the loop tries again.
                        if (writeRange > 0) writeIndex = writeIndex + writeRange;

                        // in continuous mode, move the newest half of the buffer to the front
                        if (!HeavyService.singleCapture && writeIndex >= bufSize / 2) {
                            // With bufSize 16384 and 11025-short reads, the first read reaches
                            // 11025, so writeIndex drops to 2833 and raw[8192..11024] moves to
                            // raw[0..2832]; the next read reaches 13858 and becomes 5666.
                            writeIndex = writeIndex - bufSize / 2;
                            if (writeIndex < 0) writeIndex = 0;
                            System.arraycopy(rawBuffer, bufSize / 2, rawBuffer, 0, writeIndex);
                        }
                    }

                    if (recorder == null) {
                        reportError(7);
                        return;
                    }

                    // Single capture stops the recorder after one full buffer and then analyzes on
                    // this thread.
                    if (HeavyService.singleCapture) {
                        try {
                            recorder.stop();
                            Log.i("AUDIO", "++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++" + "mAudioRecorder.stop() " + "2");
                        } catch (Exception e) {
                            reportError(71);
                            return;
                        }
                    }

                    analyze();
                }
            };

            captureThread.start();
        }
    }

    public void stop() {
        // Clearing capturing first lets the loop return at its next check; any exception from
        // recorder.stop(), including one from a null recorder, is ignored.
        capturing = false;
        try {
            recorder.stop();
            Log.i("AUDIO", "++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++" + "mAudioRecorder.stop() " + "1");
        } catch (Exception e) {
        }
        if (captureThread != null) {
            if (captureThread.isAlive()) {
                int count = 0;
                // Interrupts up to 15 times, 100 ms apart, so stop() waits at most about 1.5 s;
                // the thread reference is dropped even if the thread is still alive.
                while (captureThread.isAlive() && count < 15) {
                    captureThread.interrupt();
                    ++count;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                captureThread = null;
                Log.i("AUDIO", "++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++" + "mThread.interrupt() " + count);
            }
        }
        // state returns to 1, which clears any earlier error.
        state = 1;
    }

    // Stops capture and releases the recorder and the player.
    public void release() {
        // stop() runs first so that capture is told to end before the recorder is released.
        stop();

        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
