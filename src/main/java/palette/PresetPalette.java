/*
 * Abstract base for the hex-string presets; it only forwards the strings to ColorPalette.
 */
package palette;

public abstract class PresetPalette extends ColorPalette {

    public PresetPalette(String[] hexColors) {
        super(hexColors);
    }
}
