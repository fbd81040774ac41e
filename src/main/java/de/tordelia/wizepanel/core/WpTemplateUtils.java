/*
 * Holds the template key names, the default placeholder and formatting-option lists, and string
 * converters for dash patterns, fonts and colors. The converters come in pairs, and each writer's
 * text is meant to be read back by its partner: linedashes2str with str2linedashes, font2str with
 * str2font, and color2str with str2color. The two getters hand out the internal arrays themselves,
 * so every caller shares the same lists.
 */
package de.tordelia.wizepanel.core;

import java.awt.Color;
import java.awt.Font;

public class WpTemplateUtils {
    public static final String ICS_DTSTART = "DTSTART";
    public static final String ICS_DTEND = "DTEND";
    public static final String ICS_SUMMARY = "SUMMARY";
    public static final String ICS_DESCRIPTION = "DESCRIPTION";
    public static final String ICS_LOCATION = "LOCATION";
    public static final String ICS_UID = "UID";
    public static final String ICS_CREATOR = "CREATOR";
    public static final String ICS_EVENT_QR = "EVENT_QR";
    public static final String ICS_TIMETABLE_WEEK = "TIMETABLE_WEEK";
    public static final String ICS_TIMETABLE_DAY = "TIMETABLE_DAY";
    public static final String TIMETABLE_CURRENT_DAY = "CURRENT_DAY";
    public static final String TIMETABLE_EVENTLIST = "EVENTLIST";
    public static final String TARGET_ID = "TARGET_ID";
    public static final String TARGET_NAME = "TARGET_NAME";
    public static final String TARGET_COMMENT = "TARGET_COMMENT";
    public static final String FREE_UNTIL = "FREE_UNTIL";
    public static final String TODAY = "TODAY";
    public static final String NOW = "NOW";
    public static final String DATETIME = "DATETIME";
    public static final String SOURCE = "SOURCE";
    public static final String DIRECTION = "DIRECTION";
    public static final String TEMPLATE = "TEMPLATE";
    public static final String TEMPLATE_BLANK = "blank";
    public static final String TEMPLATE_MANY = "many";


    /**
     * Built from the key constants above. Most entries carry a "[0]" suffix, while TARGET_NAME,
     * TARGET_COMMENT, FREE_UNTIL, TODAY and SOURCE stand bare, and the list opens with an empty
     * entry.
     */
    private static final String[] m_placeholders = {
            "",
            ICS_DTSTART + "[0]",
            ICS_DTEND + "[0]",
            DATETIME + "[0]",
            ICS_SUMMARY + "[0]",
            ICS_DESCRIPTION + "[0]",
            ICS_LOCATION + "[0]",
            ICS_UID + "[0]",
            ICS_CREATOR + "[0]",
            ICS_EVENT_QR + "[0]",
            ICS_TIMETABLE_DAY + "[0]",
            ICS_TIMETABLE_WEEK + "[0]",
            TARGET_NAME,
            TARGET_COMMENT,
            FREE_UNTIL,
            TODAY,
            SOURCE,
            DIRECTION + "[0]",
    };

    /**
     * Holds two kinds of options: "{date:...}" entries that wrap a date pattern, and
     * "{content:...}" entries. Like the placeholder list, it opens with an empty entry.
     */
    private static final String[] m_date_formats = {
            "",
            "{date:HH:mm}",
            "{date:dd.MM.yyyy}",
            "{date:dd.MM.}",
            "{date:d.M.}",
            "{date:dd.MM.yyyy HH:mm}",
            "{date:dd.MM. HH:mm}",
            "{date:d.M.yy}",
            "{date:d.M.yy HH:mm}",
            "{date:d. MMMMM}",
            "{date:d. MMMMM yyyy}",
            "{date:EEE.}",
            "{content:none}",
            "{content:upper}",
            "{content:lower}",
			"{content:line1}",
			"{content:line2}",
    };

    /**
     * Returns the array itself, not a copy, so writing into it changes the defaults that every
     * later caller sees; the same holds for getDefaultDateFormats.
     */
    public static String[] getDefaultPlaceholders() {
        return m_placeholders;
    }

    public static String[] getDefaultDateFormats() {
        return m_date_formats;
    }


    /**
     * Each interval is cast to int, which drops any fraction, and the values are joined by single
     * spaces: {4.7f, 2f} gives "4 2", so a round trip through str2linedashes loses fractions. Null
     * or empty input gives an empty string.
     */
    public static String linedashes2str(float[] intervals) {
        String res = "";
        if (intervals != null && intervals.length != 0) {
            res += String.valueOf((int)intervals[0]);
            for (int i=1; i < intervals.length; i++) {
                res += " " + String.valueOf((int)intervals[i]);
            }
        }
        return res;
    }

    /**
     * Splits on runs of whitespace and returns null when the input is null or empty, or when any
     * token fails to parse, so one bad token discards the whole pattern. A leading space produces
     * an empty first token, so " 4 2" also gives null.
     */
    public static float[] str2linedashes(String intervals_str) {
        if (intervals_str == null || intervals_str.length() == 0) {
            return null;
        }
        String[] intervals_parts = intervals_str.split("\\s+");
        // Reached for input made only of whitespace, such as "   ", which split turns into an
        // empty array because it drops trailing empty strings.
        if (intervals_parts.length == 0) {
            return null;
        }
        float[] sizes = new float[intervals_parts.length];
        for (int i=0; i < intervals_parts.length; i++) {
            try {
                sizes[i] = Float.parseFloat(intervals_parts[i]);
            } catch (NumberFormatException e) {
                // A token that the float parse rejects gets a second try as an int before the
                // whole result is given up.
                try {
                    sizes[i] = Integer.parseInt(intervals_parts[i]);
                } catch (NumberFormatException e1) {
                    return null;
                }
            }
        }
        return sizes;
    }

    /**
     * Writes the family, style and integer point size joined by dashes; a bold 12-point Dialog
     * font becomes "Dialog-BOLD-12", the name-style-size form that Font.decode reads back in
     * str2font. Fractional sizes are lost because getSize returns an int.
     */
    public static String font2str(Font font) {
        String res = font.getFamily() + "-";

        if (font.isBold() && font.isItalic()) {
            res += "BOLDITALIC";
        } else if (font.isBold()) {
            res += "BOLD";
        } else if (font.isItalic()) {
            res += "ITALIC";
        } else {
            res += "PLAIN";
        }

        return  res + "-" + font.getSize();
    }

    public static Font str2font(String font_str) {
        return Font.decode(font_str);
    }

    public static Color str2color(String str) {
        if (str == null) {
            return null;
        }

        // Color.decode reads the text as an integer, so "#FF8000" and "0xFF8000" both give red
        // 255, green 128, blue 0. Unparsable text ends up as null, the same result as null input.
        try {
            return Color.decode(str);
        } catch (NumberFormatException e) {
            // nothing to do
        }

        return null;
    }

    public static String color2str(Color color) {
        if (color == null) {
            return "";
        }

        // Writes red, green and blue as two uppercase hex digits each and leaves out alpha, so
        // (255, 128, 0) gives "#FF8000", which str2color reads back.
        return String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
    }
}
