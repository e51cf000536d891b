/*
 * Preset of eight hex colors, parsed to opaque RGBA floats; entries 5 and 6 are the default
 * primary and secondary.
 */
package palette;

public class Schindler extends PresetPalette {

    public Schindler() {
        super(new String[]{
                "52412F",
                "B8B8B8",
                "8E8585",
                "E9E9E9",
                "000000",
                "26261A",
                "594B02",
                "000000"
        });
    }
}
