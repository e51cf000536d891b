package palette;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PalettesTest {
    private static final float DELTA = 1e-6f;

    @Test
    public void presetsGiveTheColoursOfTheirHexStrings() {
        Palette amiga = Palettes.getPalette(Palettes.PaletteType.AMIGA);
        assertArrayEquals(new float[]{0xB8 / 255f, 0xD9 / 255f, 0x41 / 255f, 1}, amiga.getColor(1), DELTA);
        assertArrayEquals(new float[]{1, 1, 1, 1}, amiga.getColor(7), DELTA);
        assertEquals(5, amiga.getPrimaryIndex());
        assertEquals(6, amiga.getSecondaryIndex());

        ColorPalette blue = (ColorPalette) Palettes.getPalette(Palettes.PaletteType.BLUE);
        assertArrayEquals(new float[]{1, 0x80 / 255f, 0, 1}, blue.parseHex("#FF8000"), DELTA);
        assertArrayEquals(new float[]{1, 0x80 / 255f, 0, 0x40 / 255f}, blue.parseHex("FF800040"), DELTA);
    }

    @Test
    public void blendMixesTopIntoThisPaletteByWeight() {
        Palette blue = Palettes.getPalette(Palettes.PaletteType.BLUE);
        Palette brown = Palettes.getPalette(Palettes.PaletteType.BROWN);

        assertArrayEquals(brown.getColor(3), blue.blend(brown, 0).getColor(3), DELTA);
        assertArrayEquals(blue.getColor(3), blue.blend(brown, 1).getColor(3), DELTA);
        float[] mixed = blue.blend(brown, 0.25f).getColor(3);
        for (int channel = 0; channel < 3; channel++) {
            assertEquals(0.75f * brown.getColor(3)[channel] + 0.25f * blue.getColor(3)[channel], mixed[channel], DELTA);
        }
        assertEquals(1, mixed[3], DELTA);
        // the preset itself is left as it was
        assertArrayEquals(new float[]{0x96 / 255f, 0xB2 / 255f, 0xCD / 255f, 1}, blue.getColor(3), DELTA);
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void blendIsSizedFromThisPalette() {
        Palette twoColours = new ColorPalette(new String[]{"000000", "FFFFFF"}) { };
        Palette blended = twoColours.blend(Palettes.getPalette(Palettes.PaletteType.SILVER), 0.5f);
        float silver = 0.5f * 0xB8 / 255f + 0.5f;
        assertArrayEquals(new float[]{silver, silver, silver, 1}, blended.getColor(1), DELTA);
        blended.getColor(2);
    }
}
