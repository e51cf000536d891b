/*
 * Stores a palette as an array of RGBA float colors, built either from hex strings or from ready
 * float arrays. getColor indexes the array directly, so an id outside its length throws. blend
 * makes a new palette in which each entry mixes the top palette's entry with this one's by weight.
 * The top palette needs at least as many colors as this one. The primary and secondary indices
 * default to 5 and 6, and subclasses may change them.
 */
package palette;

public abstract class ColorPalette implements Palette {
    private float[][] colors;
    protected int primaryIndex = 5;
    protected int secondaryIndex = 6;

    public float[] getColor(int id){
        return colors[id];
    }

    public ColorPalette(float[][] colors){
        this.colors = colors;
    }

    public int getPrimaryIndex(){
        return primaryIndex;
    }

    public int getSecondaryIndex(){
        return secondaryIndex;
    }

    public ColorPalette(String[] hexColors){
        float[][] out = new float[hexColors.length][];

        for (int i=0;i<hexColors.length;i++){
            out[i] = parseHex(hexColors[i]);
        }
        colors = out;
    }

    private float[] blendColor(Palette top, float weightA, float weightB, int id){
        // Alpha is set to 1.0 here, so any alpha in either source is dropped.
        return new float[]{
            top.getColor(id)[0] * weightA + getColor(id)[0] * weightB,
            top.getColor(id)[1] * weightA + getColor(id)[1] * weightB,
            top.getColor(id)[2] * weightA + getColor(id)[2] * weightB,
            1.0f
        };
    }

    @Override
    public Palette blend(Palette top, float percent) {

        float amountA = 1.0f - percent;
        // Example: percent 0.25 weights top by 0.75 and this palette by 0.25; percent 0 returns
        // top's colors, not this one's.
        float amountB = percent;

        float[][] newColors = new float[this.colors.length][];
        for (int i=0; i<colors.length; i++){
            newColors[i] = blendColor(top, amountA, amountB, i);
        }

        return new BlendedPalette(newColors);
    }


    public float[] parseHex(String hex){
        // parse 6 digit hex string into a color
        float[] color = new float[4];

        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        }

        // Example for FF8000: FF gives 255 / 255 = 1.0 red, and 80 gives 128 / 255, about 0.502
        // green.
        int hexInt = Integer.parseInt(hex.substring(0, 2), 16); // Parse the red values
        color[0] = (float)hexInt / 255;

        hexInt = Integer.parseInt(hex.substring(2, 4), 16); // parse the green values
        color[1] = (float)hexInt / 255;

        hexInt = Integer.parseInt(hex.substring(4, 6), 16); // parse the blue values
        color[2] = (float)hexInt / 255;

        // Six digits give alpha 1.0, and eight digits take alpha from the last pair; a length of 7
        // throws on the substring.
        color[3] =  hex.length() == 6 ? 1.0f : (float)Integer.parseInt(hex.substring(6,8), 16) / 255; // parse alpha

        return color;
    }

    private class BlendedPalette extends ColorPalette implements Palette {

        /**
         * Lets blend wrap ready float arrays without going through hex parsing.
         */
        public BlendedPalette(float[][] m) {
            super(m);
        }
    }
}
