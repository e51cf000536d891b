/*
 * Eight-color preset palette parsed from hex strings; default primary index 5 and secondary index
 * 6 apply.
 */
package palette;

public class Brown extends PresetPalette {

    public Brown() {
        super(new String[]{
                "26261A",
                "A2A633",
                "594B02",
                "D9AE30",
                "82827B",
                "26261A",
                "594B02",
                "26261A"
        });
    }
}
