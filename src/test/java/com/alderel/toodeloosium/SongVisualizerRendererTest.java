package com.alderel.toodeloosium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Observable;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Launch.GLThread.class, Launch.AudioDevice.class})
public class SongVisualizerRendererTest {
    private static final long FRAME_MS = 50;

    private static int phase(GLSurfaceView.Renderer renderer) {
        return ReflectionHelpers.<Integer>getField(renderer, "phase") % 2;
    }

    @Test
    public void titleScenesReleasePlaybackAndATrackChangeRunsTheOutro() throws InterruptedException {
        MainActivityTest.start();
        MainActivityTest.awaitTitle("SUMMER IS MADNESS");
        GLSurfaceView.Renderer renderer = Launch.startSurface();
        AtomicInteger trackEnds = new AtomicInteger();
        ((Observable) renderer).addObserver((observable, argument) -> trackEnds.incrementAndGet());

        // The intro, the radio title and its fade take about 20 s of the show's clock; the track
        // then plays for 3 s of real time.
        long limit = System.currentTimeMillis() + 30000;
        while (trackEnds.get() == 0 && System.currentTimeMillis() < limit) {
            Launch.drawFrame(FRAME_MS);
        }
        assertEquals(1, trackEnds.get());
        assertEquals(0, phase(renderer));

        // The end of the track plays the next one, which fades into the outro and back.
        boolean outro = false;
        for (int frame = 0; frame < 400 && !(outro && phase(renderer) == 0); frame++) {
            Launch.drawFrame(FRAME_MS);
            outro |= phase(renderer) == 1;
        }
        assertTrue(outro);
        assertEquals(0, phase(renderer));
    }
}
