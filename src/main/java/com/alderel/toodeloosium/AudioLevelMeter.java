package com.alderel.toodeloosium;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.util.Observable;

/**
 * Plays 16-bit stereo PCM from a stream on its own thread. Per block it records peaks and crossing
 * counts for each channel, and keeps the last two blocks for drawing a waveform.
 */
public class AudioLevelMeter extends Observable implements Runnable {
    private InputStream   input;
    private AudioTrack    audioTrack;
    /**
     * Static, so one markReady call releases every instance. Nothing shown resets it.
     */
    private static volatile boolean playbackReady;

    private byte[] historyBuffer;
    private byte[] readBuffer;
    private byte[] outputBuffer;

    private int    leftPeak         = 0;
    private int    rightPeak        = 0;
    private float  leftLevel        = 0;
    private float  rightLevel       = 0;
    private long   lastUpdate       = SystemClock.uptimeMillis();
    private float  smoothingMs      = 250;
    private volatile boolean stopRequested = false;
    private int    writeHalf     = 1;
    private int bufferSize = 512;

    public static void markReady() {
        playbackReady = true;
    }

    private void setLeftPeak(int peak) {
        leftPeak = peak;
    }
    int leftCrossings;
    int rightCrossings;

    private void setCrossings(int left, int right) {
        leftCrossings = left;
        rightCrossings = right;
    }

    private void setRightPeak(int peak) {
        rightPeak = peak;
    }

    public void updateLevels(float[] levels) {
        long  currentUpdate = SystemClock.uptimeMillis();
        // Example: 50 ms since the last call with 250 ms smoothing gives 0.2, so a falling level
        // closes a fifth of its gap to the peak.
        // At most 1, so after a long gap the level meets the peak rather than passing it.
        float multiplier    = Math.min(1f, (currentUpdate - lastUpdate) / smoothingMs);
        lastUpdate = currentUpdate;
        // Multiplier is needed for fall-off smoothing that’s tied to time, not frame count.
        // The logic here is essentially that if we’ve missed a bunch of frames,
        // we should catch up by cutting off a bigger fraction of our gap to the peak
        // level than we usually would. If the app’s drawing framerate merely drops, because
        // of other activity, then this should keep time-based animations more coherent.
        // So the smoothed level should end up the same whatever our frame rate in this case.
        float right = getRightPeak();
        float left  = getLeftPeak();
        rightLevel = (right < rightLevel) ? (rightLevel - ((rightLevel - right) * multiplier)) : right;
        leftLevel = (left < leftLevel) ? (leftLevel - ((leftLevel - left) * multiplier)) : left;
        // Instant attack.

        levels[1] = rightLevel / 60;
        levels[0] = leftLevel / 60;
    }

    public void getCrossings(int[] crossings) {
        crossings[0] = leftCrossings;
        crossings[1] = rightCrossings;
    }

    public byte[] getWaveform() {
        int playhead;
        int paddedLag;

        try {
            // Inside the try: once the track is released at the end of run, reading it throws.
            playhead = audioTrack.getPlaybackHeadPosition();
            // The playhead counts frames of four bytes. Only its byte position within one block
            // is kept.
            int blockOffset = playhead * 4 % this.bufferSize;

            // writeHalf 1 means the newest block sits in the upper half, so a straight bufferSize
            // copy from blockOffset fits. With writeHalf 0 the read wraps. For blockOffset 100,
            // history[0..412) goes to output[100..512) and history[924..1024) goes to
            // output[0..100).
            if ((paddedLag = blockOffset + this.bufferSize *writeHalf) < this.bufferSize) {
                System.arraycopy(historyBuffer, 0, outputBuffer, paddedLag, this.bufferSize - paddedLag);
                System.arraycopy(historyBuffer, this.bufferSize *2 - paddedLag, outputBuffer, 0, paddedLag);
            } else {
                System.arraycopy(historyBuffer, paddedLag - this.bufferSize, outputBuffer, 0, this.bufferSize);
            }
        } catch (Exception e){}

        return outputBuffer;
    }

    public int getLeftPeak() {
        return leftPeak;
    }

    public int getRightPeak() {
        return rightPeak;
    }

    public AudioLevelMeter(InputStream input) {
        this.input = input;

        // Stereo 16-bit output at the device's native rate. The minimum buffer size is computed
        // for 44100 Hz.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC),
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT,
                AudioTrack.getMinBufferSize(44100,
                        AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT) ,
                AudioTrack.MODE_STREAM);
    }

    public void stop() {
        stopRequested = true;
    }

    public void run() {
        int nRead = 0;
        boolean inOverRun = false;
        boolean waitForPositive = false;
        int crossings = 0;
        int maxLevel = 0;
        int leftMaxLevel = 0;

        int leftCrossingCount = 0;

        // The track is put in play state before any data is written.
        audioTrack.play();

        while (!playbackReady) {
            // Pause until markReady() lets AudioTrack start playing,
            // to keep things in sync.
        }

        // Make space for new buffer
        readBuffer = new byte[bufferSize];
        outputBuffer = new byte[bufferSize];
        historyBuffer = new byte[this.bufferSize * 2];

        try {
            while ((nRead = input.read(readBuffer)) != -1) {
                // A stop takes effect only after the next read. It returns without notifying
                // observers and without clearing the peaks.
                if (stopRequested) {
                    input.close();
                    audioTrack.release();
                    setCrossings(0, 0);
                    return;
                }

                // In stream mode this write blocks until the data is queued, which paces the loop
                // to playback speed.
                audioTrack.write(readBuffer, 0, nRead);

                // Toggles between 0 and 1. The first block lands in half 0.
                writeHalf = (writeHalf + 1) % 2;
                System.arraycopy(readBuffer, 0, historyBuffer, this.bufferSize * writeHalf, nRead);

                // left channel: high byte of each 16-bit sample
                inOverRun = false;
                // Frames are 4 bytes: left low, left high, right low, right high. Starting at 1
                // and stepping by 4 visits the left high bytes only.
                waitForPositive = readBuffer[1] > 0;
                crossings = 0;
                maxLevel = 0;
                for (int i = 1; i < nRead; i += 4) {
                    if ((waitForPositive ? readBuffer[i] < 0 : readBuffer[i] > -1) && !inOverRun) {
                        inOverRun = true;
                    } else if ((waitForPositive ? readBuffer[i] > 0 : readBuffer[i] < -1) && inOverRun) {
                        crossings++;
                        inOverRun = false;
                    }
                    if (Math.abs(readBuffer[i]) > maxLevel)
                        maxLevel = Math.abs(readBuffer[i]);
                }

                // The left results are saved before the right pass reuses the same locals.
                leftCrossingCount = crossings;
                leftMaxLevel = maxLevel;

                // right channel
                inOverRun = false;
                // Index 3 with a step of 4 visits the right high bytes.
                waitForPositive = readBuffer[3] > 0;
                crossings = 0;
                maxLevel = 0;
                for (int i = 3; i < nRead; i += 4) {
                    if ((waitForPositive ? readBuffer[i] < 0 : readBuffer[i] > -1) && !inOverRun) {
                        inOverRun = true;
                    } else if ((waitForPositive ? readBuffer[i] > 0 : readBuffer[i] < -1) && inOverRun) {
                        crossings++;

                        inOverRun = false;
                    }
                    if (Math.abs(readBuffer[i]) > maxLevel)
                        maxLevel = Math.abs(readBuffer[i]);
                }
                setCrossings(leftCrossingCount, crossings);
                setLeftPeak(leftMaxLevel);
                setRightPeak(maxLevel);

            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        audioTrack.release();
        // At end of stream the meters drop to zero. Observers then get a null argument, unlike
        // AudioLoader's 1.
        leftPeak = 0;
        rightPeak = 0;
        setCrossings(0, 0);


        setChanged();
        notifyObservers();
    }
}
