package com.alderel.toodeloosium;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioLevelMeterTest {
    private AudioLevelMeter meter;
    private final List<Object> notified = new ArrayList<>();

    private void observe() {
        meter.addObserver((observable, argument) -> notified.add(argument));
    }

    private boolean released() {
        return ReflectionHelpers.<AudioTrack>getField(meter, "audioTrack").getState() == AudioTrack.STATE_UNINITIALIZED;
    }

    @Test
    public void playsOnceReadyWithLevelsAndCrossingsThenNotifiesAtTheEnd() {
        byte[] pcm = AudioLoaderTest.loadTrack();
        int[] maxPeaks = new int[2];
        int[] maxCrossings = new int[2];
        float[] maxLevels = new float[2];
        // Before each block is read, look at what the meter set for the one before it.
        meter = new AudioLevelMeter(new ByteArrayInputStream(pcm) {
            @Override
            public int read(byte[] block) {
                if (meter != null) {
                    int[] crossings = new int[2];
                    float[] levels = new float[2];
                    meter.getCrossings(crossings);
                    ShadowSystemClock.advanceBy(Duration.ofMillis(3));
                    meter.updateLevels(levels);
                    maxPeaks[0] = Math.max(maxPeaks[0], meter.getLeftPeak());
                    maxPeaks[1] = Math.max(maxPeaks[1], meter.getRightPeak());
                    for (int channel = 0; channel < 2; channel++) {
                        maxCrossings[channel] = Math.max(maxCrossings[channel], crossings[channel]);
                        maxLevels[channel] = Math.max(maxLevels[channel], levels[channel]);
                    }
                }
                return super.read(block, 0, block.length);
            }
        });
        observe();
        AudioLevelMeter.markReady();
        meter.run();

        // the tone's samples peak near half of full scale, so their high bytes near 64
        for (int channel = 0; channel < 2; channel++) {
            assertEquals(64, maxPeaks[channel], 4);
            assertEquals(maxPeaks[channel] / 60f, maxLevels[channel], 0.01f);
            assertTrue(maxCrossings[channel] > 0);
        }
        assertEquals(1, notified.size());
        assertEquals(0, meter.getLeftPeak());
        assertEquals(0, meter.getRightPeak());
        int[] crossings = {-1, -1};
        meter.getCrossings(crossings);
        assertEquals(0, crossings[0] + crossings[1]);
        assertTrue(released());
    }

    @Test
    public void countsFullCyclesOnEachChannelWhicheverSignTheBlockStartsWith() {
        // One block: the left channel starts negative, the right one positive, and both change
        // sign every 10 frames, so each makes six full cycles in its 128 frames.
        byte[] pcm = new byte[512 * 2];
        for (int frame = 0; frame < 128; frame++) {
            byte high = (byte) (frame / 10 % 2 == 0 ? 50 : -50);
            pcm[frame * 4 + 1] = (byte) -high;
            pcm[frame * 4 + 3] = high;
        }
        int[] crossings = new int[2];
        meter = new AudioLevelMeter(new ByteArrayInputStream(pcm) {
            @Override
            public int read(byte[] block) {
                if (pos == 512) {
                    meter.getCrossings(crossings);
                }
                return super.read(block, 0, block.length);
            }
        });
        AudioLevelMeter.markReady();
        meter.run();
        assertArrayEquals(new int[]{6, 6}, crossings);
    }

    @Test
    public void stopEndsPlaybackAtTheNextReadWithoutNotifying() {
        int[] reads = new int[1];
        meter = new AudioLevelMeter(new ByteArrayInputStream(new byte[512 * 10]) {
            @Override
            public int read(byte[] block) {
                if (++reads[0] == 3) {
                    meter.stop();
                }
                return super.read(block, 0, block.length);
            }
        });
        observe();
        AudioLevelMeter.markReady();
        meter.run();
        assertEquals(3, reads[0]);
        assertTrue(notified.isEmpty());
        assertTrue(released());
    }
}
