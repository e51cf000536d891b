/*
 * Plays a fixed playlist of raw audio resources through an OpenGL visualizer, loading each next
 * track on a background thread while the current one plays. The constructor sets up the GL context
 * and renderer, then starts the first load. Each AudioLoader reports to update, which stores its
 * buffer in slot currentIndex % 2, so the slot being filled is not the one playing. The first
 * buffered track starts at once. Later tracks wait for a renderer notice or a tap, and each start
 * begins loading the following track.
 */
package com.alderel.toodeloosium;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;

import audio.StreamReader;

import palette.Palettes;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Observable;
import java.util.Observer;

@SuppressLint("DefaultLocale")
public class SongView extends GLSurfaceView implements Observer {
	
	private SongVisualizerRenderer renderer;
	private StreamReader reader;
	private AudioLoader loader;
    private ByteArrayInputStream[] buffers = new ByteArrayInputStream[2];
    /**
     * Runs parallel to trackResIds, with the same 16 entries in the same order, since both are
     * indexed by currentIndex.
     */
    private String[] trackTitles = {
            "Summer Is Madness",
            "wings of life",
            "After hours",
            "remarkable",
            "Comanchero",
            "Sunshine", "Sunshine",
            "Zelda Remake",
            "Substance",
            "Blue monday",
            "Beetlemusic",
            "Giana",
            "wings of life alt.",
            "Creds Are Infinite",
            "The Child",
            "gravity"};

    private int[] trackResIds = {
            R.raw.summer_is_madness,
            R.raw.wingsoflife,
            R.raw.afterhours,
            R.raw.remarkable,
            R.raw.comanchero,
            R.raw.sunshine,
            R.raw.sunshine,
            R.raw.zelda,
            R.raw.substance,
            R.raw.blue_monday,
            R.raw.beetlemusic,
            R.raw.giana,
            R.raw.wingsoflife_alt,
            R.raw.credz_r_infinite,
            R.raw.the_child,
            R.raw.gravity
    };

    private String[] promptWords = {
        "Summer", "Is Madness", ".......",
            "wings of life",
            "time for",
            "after hours",
            "now just","remarkable",
            "next","Comanchero", "now","Sunshine","more", "Sunshine",
            "Zelda", "remake",
            "now some", "Substance",
            "Blue", "monday",
            "now", "Beetlemusic",
            "a remake","Giana",
            "wings alt","21kb", "Creds are", "Infinite",
            "coming", "The Child",
            "next up is", "gravity"
    };

    /**
     * Starts at -1 so the first loadNextTrack lands on index 0; after that it names the latest
     * requested track, one ahead of the one playing.
     */
    private int currentIndex = -1;
	private boolean loading;
	/**
	 * False until the first track is buffered; it decides whether update starts playback on its
	 * own.
	 */
	private boolean primed;
    private Palettes.PaletteType paletteType = Palettes.PaletteType.SCHINDLER;
    private Palettes.PaletteType[] paletteTypes = {
            Palettes.PaletteType.SILVER,
            Palettes.PaletteType.BROWN,
            Palettes.PaletteType.BLUE,
            Palettes.PaletteType.BERRY,
    };

    public SongView(Context context) {
        super(context);
        primed = false;
        // While loading is true a touch does nothing. update clears it once the next track is
        // buffered.
        loading = true;

        for (int i=0; i<promptWords.length; i++){
            promptWords[i] = promptWords[i].toUpperCase();
        }

        // The renderer reads the prompts through this static field and receives the already
        // uppercased array.
        SongVisualizerRenderer.promptTexts = promptWords;


        // Request an OpenGL ES 2.0 context.
        setEGLContextClientVersion(2);
        // Asks for 8 bits each of red, green, blue and alpha, a 16-bit depth buffer and no
        // stencil.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        // Pass in the texture as a bitmap
        renderer = new SongVisualizerRenderer(context,
                BitmapFactory.decodeResource(getResources(), R.drawable.stylish_2),
                BitmapFactory.decodeResource(getResources(), R.drawable.galapagos),
                BitmapFactory.decodeResource(getResources(), R.drawable.logo));
        setRenderer(renderer);
        // Render the view continuously.
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        renderer.addObserver(this);
        renderer.setPreset(Palettes.getPalette(paletteType),true);
        // SCHINDLER is the starting preset, and these four are added after it.
        for (int i = 0; i<paletteTypes.length;i++){
            renderer.addPreset(Palettes.getPalette(paletteTypes[i]));
        }

        this.reader = new StreamReader();
        loadNextTrack();
    }

    @SuppressLint("DefaultLocale")
    private void loadNextTrack() {
        loading = true;
        currentIndex++;
        // Wraps the playlist: with 16 tracks, index 15 advances to 16 and resets to 0.
        if (currentIndex >= trackResIds.length) {
            currentIndex = 0;
        }

        NowPlaying.setTitle("Loading " + trackTitles[currentIndex].toUpperCase() + " in background");

        // get resource id
        int id = trackResIds[currentIndex];

        InputStream stream = getResources().openRawResource(id);


        loader = new AudioLoader(stream, this.reader);
        // The observer is added before the thread starts, so the loader's finished notice cannot
        // arrive before anyone is listening.
        loader.addObserver(this);

        new Thread(loader).start();
    }

    private void playNextBuffer(){
        // Reads currentIndex before loadNextTrack advances it, so this plays the slot filled by
        // the last completed load.
        renderer.startPlayback(buffers[currentIndex % 2], currentIndex);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public synchronized boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN){
            // Playing comes before loading because loadNextTrack bumps currentIndex, and the new
            // loader will later fill slot currentIndex % 2.
            if (!loading){
                playNextBuffer();
                loadNextTrack();
            }

            return true;
        }
        return false;
    }

    @Override
    public synchronized boolean performClick() {
        super.performClick();
        if (!loading){
            playNextBuffer();
            loadNextTrack();
        }
        return false;
    }

    @Override
    public synchronized void update(Observable observable, Object o) {

        // Called on the loader's thread, not the UI thread, so this and the touch handlers hold
        // the view's lock.
        if (observable == loader){
            Log.i("SurfaceView", "Buffering next song");
            // Example: loading track 3 fills slot 1 while track 2 plays from slot 0.
            buffers[currentIndex % 2] = ((AudioLoader)observable).getBuffer();
            loading = false;
            // currentIndex already points at the just-buffered track, so the title names the one
            // before it; from index 0 it wraps to the last title.
            NowPlaying.setTitle(trackTitles[currentIndex - 1 < 0 ? trackTitles.length - 1 :
                    currentIndex - 1].toUpperCase());
            // Only the very first completed load falls through and starts playback by itself.
            if (!primed){
                primed = true;
            } else {
                // the next track waits in its buffer until playback asks for it
                return;
            }
        }

        // Reached on the first completed load, or when any other observable, such as the renderer,
        // notifies this view.
        playNextBuffer();
        // grab the next track in the background
        loadNextTrack();
    }
}
