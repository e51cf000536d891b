/*
 * Contract for indexed RGBA colors, primary and secondary indices, and blending with another
 * palette.
 */
package palette;

public interface Palette {
    float[] getColor(int id);
    int getPrimaryIndex();
    int getSecondaryIndex();
    Palette blend(Palette top, float percent);
}
