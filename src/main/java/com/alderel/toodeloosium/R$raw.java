package com.alderel.toodeloosium;

/**
 * Raw audio resource IDs. SongView sets the play order in its own arrays, and it lists sunshine
 * twice.
 */
public final class R$raw {
    public static final int afterhours=0x7f020000;
    public static final int beetlemusic=0x7f020001;
    public static final int blue_monday=0x7f020002;
    public static final int comanchero=0x7f020003;
    public static final int credz_r_infinite=0x7f020004;
    public static final int giana=0x7f020005;
    public static final int gravity=0x7f020006;
    public static final int remarkable=0x7f020007;
    public static final int substance=0x7f020008;
    public static final int summer_is_madness=0x7f020009;
    public static final int sunshine=0x7f02000a;
    public static final int the_child=0x7f02000b;
    public static final int wingsoflife=0x7f02000c;
    public static final int wingsoflife_alt=0x7f02000d;
    public static final int zelda=0x7f02000e;
}
