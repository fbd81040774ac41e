/*
 * Maps numeric screen-update ids to named methods with display labels; id2method scans the
 * constants and returns null for an id with no match, such as 3.
 */
package de.tordelia.wizepanel.core.displays;

public class DisplayUtils {
    public static ScreenUpdateMethod id2method(int u_id) {
        for (ScreenUpdateMethod m : ScreenUpdateMethod.values()) {
            if (m.id == u_id) return m;
        }
        return null;
    }

    public enum ScreenUpdateMethod {
        DEFAULT(0, "Very High Quality"),
        BLACK_AND_WHITE(1, "Black And White"),
        GRAY_16_COLORS(2, "High Quality"),
        FAST_PAGE_FLIPPING(4, "Fast Page Flipping");

        public final int id;
        public final String desc;

        ScreenUpdateMethod(int id, String desc) {
            this.id = id;
            this.desc = desc;
        }
    }
}
