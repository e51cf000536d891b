package com.alderel.toodeloosium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import audio.StreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioLoaderTest {
    /**
     * The placeholder for summer_is_madness is 3 s of a 580 Hz tone, stereo at 44.1 kHz.
     */
    static final int TONE_HZ = 580;
    static final int FRAMES = 3 * 44100;

    /**
     * Decodes the placeholder track as SongView's loader does and returns its PCM.
     */
    static byte[] loadTrack() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        AudioLoader loader = new AudioLoader(resources.openRawResource(R.raw.summer_is_madness), new StreamReader());
        List<Object> notified = new ArrayList<>();
        loader.addObserver((observable, argument) -> notified.add(argument));
        loader.run();
        assertEquals(List.of(1), notified);
        return loader.getBuffer().readAllBytes();
    }

    @Test
    public void decodesTheTrackToStereoPcmAndNotifies() {
        byte[] pcm = loadTrack();
        assertEquals(0, pcm.length % 4);
        // MP3 frames hold 1152 samples; the last one is padded
        assertTrue(pcm.length / 4 + " frames", Math.abs(pcm.length / 4 - FRAMES) <= 2 * 1152);

        int crossings = 0;
        short previous = 0;
        for (int i = 0; i + 3 < pcm.length; i += 4) {
            short left = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            short right = (short) ((pcm[i + 2] & 0xff) | (pcm[i + 3] << 8));
            assertTrue(Math.abs(left - right) < 64);
            if (i > 0 && (previous < 0) != (left < 0)) {
                crossings++;
            }
            previous = left;
        }
        // a sine crosses zero twice a period
        assertEquals(2 * TONE_HZ * 3, crossings, 2 * TONE_HZ * 3 / 20);
    }

    @Test
    public void aFailingStreamIsLoggedAndNotNotified() {
        InputStream failing = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("unreadable");
            }
        };
        AudioLoader loader = new AudioLoader(failing, new StreamReader());
        List<Object> notified = new ArrayList<>();
        loader.addObserver((observable, argument) -> notified.add(argument));
        loader.run();
        assertTrue(notified.isEmpty());
        assertEquals(1, ShadowLog.getLogsForTag("AudioLoader").size());
    }
}
