package com.alderel.toodeloosium;

import android.media.AudioTrack;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Filter;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command: runs MainActivity as a phone would and does only the device's part that
 * Robolectric lacks, the GL render thread and the audio device's pace. Not a test; run it with
 * mvn -q test -Dtest=Launch -Dseconds=60 -Dtaps=35,45
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Launch.GLThread.class, Launch.AudioDevice.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    private static final long FRAME_MS = 16;
    private static long lastFrameNanos;

    /**
     * GLSurfaceView as Robolectric has it, recording the renderer it is given; the launcher then
     * calls the renderer as the render thread would.
     */
    @Implements(GLSurfaceView.class)
    public static class GLThread extends ShadowGLSurfaceView {
        static GLSurfaceView.Renderer renderer;

        @Filter(order = Filter.Order.AFTER)
        protected void setRenderer(GLSurfaceView.Renderer renderer) {
            GLThread.renderer = renderer;
        }
    }

    /**
     * An audio device in stream mode: a write blocks while its data plays, 16-bit stereo at
     * 44.1 kHz.
     */
    @Implements(AudioTrack.class)
    public static class AudioDevice extends ShadowAudioTrack {
        private long playedUntilNanos;

        @Override
        @Implementation
        protected int native_write_byte(byte[] audioData, int offsetInBytes, int sizeInBytes, int format, boolean isBlocking) {
            playedUntilNanos = Math.max(System.nanoTime(), playedUntilNanos) + sizeInBytes * 1000000000L / (44100 * 4);
            try {
                Thread.sleep(Math.max(0, (playedUntilNanos - System.nanoTime()) / 1000000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return super.native_write_byte(audioData, offsetInBytes, sizeInBytes, format, isBlocking);
        }
    }

    /**
     * The surface is created and given a phone's size.
     */
    static GLSurfaceView.Renderer startSurface() {
        GLThread.renderer.onSurfaceCreated(null, null);
        GLThread.renderer.onSurfaceChanged(null, 1080, 1920);
        lastFrameNanos = System.nanoTime();
        return GLThread.renderer;
    }

    /**
     * Moves Robolectric's clock by clockMs, or by the real time since the last frame when it is
     * 0, and draws one frame.
     */
    static void drawFrame(long clockMs) {
        long now = System.nanoTime();
        ShadowSystemClock.advanceBy(clockMs > 0 ? Duration.ofMillis(clockMs) : Duration.ofNanos(now - lastFrameNanos));
        lastFrameNanos = now;
        GLThread.renderer.onDrawFrame(null);
    }

    @Test
    public void launch() throws InterruptedException {
        ShadowLog.stream = System.out;
        long seconds = Long.parseLong(System.getProperty("seconds", "60"));
        List<Long> taps = new ArrayList<>();
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (!tap.trim().isEmpty()) {
                taps.add(Long.parseLong(tap.trim()) * 1000);
            }
        }

        long start = System.currentTimeMillis();
        Thread titles = new Thread(() -> {
            String title = "";
            try {
                while (true) {
                    if (!NowPlaying.getTitle().equals(title)) {
                        title = NowPlaying.getTitle();
                        System.out.printf("%6.1f s  title: %s%n", (System.currentTimeMillis() - start) / 1000f, title);
                    }
                    Thread.sleep(1);
                }
            } catch (InterruptedException e) {
                // the run is over
            }
        });
        titles.setDaemon(true);
        titles.start();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SongView view = (SongView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        startSurface();
        for (long elapsed = 0; elapsed < seconds * 1000; elapsed = System.currentTimeMillis() - start) {
            if (!taps.isEmpty() && elapsed >= taps.get(0)) {
                taps.remove(0);
                System.out.printf("%6.1f s  tap%n", elapsed / 1000f);
                long time = SystemClock.uptimeMillis();
                MotionEvent down = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 540, 960, 0);
                view.dispatchTouchEvent(down);
                down.recycle();
            }
            drawFrame(0);
            Thread.sleep(Math.max(0, FRAME_MS - (System.nanoTime() - lastFrameNanos) / 1000000));
        }
        titles.interrupt();
        System.out.printf("%6.1f s  stopped%n", (System.currentTimeMillis() - start) / 1000f);
    }
}
