/*
 * Builds a preset palette of eight opaque colors; by ColorPalette's defaults, entries 5 and 6 are
 * primary and secondary.
 */
package palette;

public class Amiga extends PresetPalette {

    public Amiga() {
        super(new String[]{
                "52412F",
                "B8D941",
                "8E8E4C",
                "D9B384",
                "E5F2F0",
                "52412F",
                "8E8E4C",
                "ffffff",
        });
    }
}
