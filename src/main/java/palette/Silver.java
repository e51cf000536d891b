/*
 * Eight-color preset built from hex strings; ColorPalette parses them and marks entries 5 and 6 as
 * primary and secondary.
 */
package palette;

public class Silver extends PresetPalette {

    public Silver() {
        super(new String[]{
                "52412F",
                "B8B8B8",
                "8E8585",
                "d9d9d9",
                "939393",
                "26261A",
                "594B02",
                "303030",
        });
    }
}
