package com.alderel.toodeloosium;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher's activity: the whole screen is one SongView.
 */
public class MainActivity extends Activity {
    private SongView songView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        songView = new SongView(this);
        setContentView(songView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        songView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        songView.onResume();
    }
}
