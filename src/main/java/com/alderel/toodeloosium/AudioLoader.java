package com.alderel.toodeloosium;

import android.util.Log;

import audio.StreamReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Observable;

/**
 * Reads a whole stream into memory on its own thread, then notifies observers with the argument 1.
 */
public class AudioLoader extends Observable implements Runnable {
    private InputStream stream;
    private StreamReader reader;
    private ByteArrayInputStream buffer;

    public AudioLoader(InputStream stream, StreamReader reader){
        this.stream = stream;
        this.reader = reader;
    }

    public ByteArrayInputStream getBuffer(){
        return this.buffer;
    }

    public void run() {
        byte[] data;

        try {
            // The largest int is passed as the length so the read is not capped short of the
            // stream's end.
            data = reader.read(this.stream, 0, Integer.MAX_VALUE);
            this.buffer  = new ByteArrayInputStream(data);
            setChanged();
            notifyObservers(1);
        } catch (IOException e) {
            Log.i("AudioLoader", "Sound went to shit");
        }
        // read through stream into our buffer
        // when stream ends, send the message to our observer so it knows that this is more than likely ready to play


    }
}
