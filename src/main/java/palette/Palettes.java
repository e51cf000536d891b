/*
 * Maps each PaletteType constant to one palette instance that is built when the enum initializes,
 * so each getPalette call for a type returns that same shared object.
 */
package palette;

public class Palettes {
    public static Palette getPalette(PaletteType paletteType) {
        return paletteType.getPalette();
    }
    public static enum PaletteType {
        BROWN(new Brown()),
        AMIGA(new Amiga()),
        BLUE(new Blue()),
        SCHINDLER(new Schindler()),
        SILVER(new Silver()),
        BERRY(new Berry())
        ;

        private Palette palette;

        private PaletteType(Palette palette){
            this.palette = palette;
        }

        private Palette getPalette(){
            return this.palette;
        }
    }
}
