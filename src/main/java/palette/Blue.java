/*
 * Preset palette of eight hex colors, turned into RGBA floats by ColorPalette; entries 5 and 6 are
 * primary and secondary.
 */
package palette;

public class Blue extends PresetPalette {

    public Blue() {
        super(new String[]{
                "0E2130",
                "2A3B4F",
                "495B6E",
                "96B2CD",
                "A7C4E0",
                "0E2130",
                "495B6E",
                "A7C4E0",
        });
    }
}
