package com.alderel.toodeloosium;

import static org.junit.Assert.assertEquals;

import android.media.AudioTrack;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SongViewTest.StalledDevice.class)
public class SongViewTest {
    private static final String[] PLAY_ORDER = {"SUMMER IS MADNESS", "WINGS OF LIFE", "AFTER HOURS", "REMARKABLE",
            "COMANCHERO", "SUNSHINE", "SUNSHINE", "ZELDA REMAKE", "SUBSTANCE", "BLUE MONDAY", "BEETLEMUSIC", "GIANA",
            "WINGS OF LIFE ALT.", "CREDS ARE INFINITE", "THE CHILD", "GRAVITY", "SUMMER IS MADNESS"};

    /**
     * An audio device that takes the first write and never finishes playing it, so that tracks
     * change by touch alone.
     */
    @Implements(AudioTrack.class)
    public static class StalledDevice extends ShadowAudioTrack {
        @Override
        @Implementation
        protected int native_write_byte(byte[] audioData, int offsetInBytes, int sizeInBytes, int format, boolean isBlocking) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return 0;
        }
    }

    private static void touch(SongView view) {
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        view.dispatchTouchEvent(down);
        down.recycle();
    }

    @Test
    public void touchSkipsToTheBufferedTrackInListOrderAndWraps() throws InterruptedException {
        AudioLevelMeter.markReady();
        SongView view = MainActivityTest.start();
        MainActivityTest.awaitTitle(PLAY_ORDER[0]);
        for (int track = 1; track < PLAY_ORDER.length; track++) {
            touch(view);
            String loading = NowPlaying.getTitle();
            assertEquals("Loading " + PLAY_ORDER[(track + 1) % 16] + " in background", loading);
            // the track after it is still loading: a touch now does nothing
            touch(view);
            assertEquals(loading, NowPlaying.getTitle());
            MainActivityTest.awaitTitle(PLAY_ORDER[track]);
        }
    }
}
