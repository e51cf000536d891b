/*
 * Eight hex colors parsed into an opaque RGBA preset; indices 5 and 6 are its default primary and
 * secondary.
 */
package palette;

public class Berry extends PresetPalette {

    public Berry() {
        super(new String[]{
                "0B2408",
                "24081A",
                "54454F",
                "0F7D03",
                "54454F",
                "363A40",
                "626973",
                "ffffff",
        });
    }
}
