package com.alderel.toodeloosium;

/**
 * Drawable resource IDs that SongView decodes into bitmaps for the renderer.
 */
public final class R$drawable {
    public static final int galapagos=0x7f010000;
    public static final int ic_launcher=0x7f010001;
    public static final int logo=0x7f010002;
    public static final int smiley=0x7f010003;
    public static final int stylish_2=0x7f010004;
}
