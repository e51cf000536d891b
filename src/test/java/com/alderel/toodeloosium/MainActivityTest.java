package com.alderel.toodeloosium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Waits up to ten seconds for the now-playing title.
     */
    static void awaitTitle(String title) throws InterruptedException {
        for (int i = 0; i < 1000 && !NowPlaying.getTitle().equals(title); i++) {
            Thread.sleep(10);
        }
        assertEquals(title, NowPlaying.getTitle());
    }

    static SongView start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return (SongView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void startShowsTheSongViewAndTheFirstTrack() throws InterruptedException {
        SongView view = start();
        assertTrue(view.isShown());
        awaitTitle("SUMMER IS MADNESS");
    }
}
