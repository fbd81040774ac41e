/*
 * Describes one target panel: its width, height, colour depth, free-text title and description,
 * and a Type that is derived from the size or looked up by id. Type holds per-model facts that the
 * instance methods consult: fixed resolution, allowed colour depths and command support. Images
 * are checked against the size in either orientation. convert prepares a bitmap for the model by
 * scaling the budget panel and reducing the colour depth to one the model accepts.
 */
package de.tordelia.wizepanel.core.displays;

import de.tordelia.wizepanel.core.WpGraphicsUtils;

import java.awt.Color;
import java.awt.image.BufferedImage;

public class Display {
    public enum Type {
        TYPE_CUSTOM(-1, "custom", -1, -1, true, null, false),
        TYPE_057(0, "5.7\"", 320, 240, false, new int[]{1}, false),
        TYPE_097(1, "9.7\"", 1200, 825, true, new int[]{1, 4}, true),
        TYPE_060(2, "6.0\"", 800, 600, true, new int[]{1, 4}, true),
        TYPE_WIZESCREEN(3, "WIZESCREEN", -1, -1, true, null, false),
        TYPE_060_BUDGET(4, "6.0\" Budget", 400, 300, true, new int[]{1}, true),
        TYPE_060_PLUS(5, "6.0\"+", 1024, 758, true, new int[]{1, 4}, true);

        public final int id;
        public final String description;
        private final int xwidth;
        private final int xheight;
        private final boolean has_data_command;
        public final int[] available_color_depths;
        public final boolean has_display_update_method_command;

        Type(int i, String description, int width, int height, boolean has_data_command, int[] available_color_depths, boolean has_display_update_method_command) {
            id = i;
            this.description = description;
            xwidth = width;
            xheight = height;
            this.has_data_command = has_data_command;
            this.available_color_depths = available_color_depths;
            this.has_display_update_method_command = has_display_update_method_command;
        }

        /**
         * Matches in either orientation, so 825 by 1200 returns TYPE_097. values() runs in
         * declaration order, so -1 by -1 hits TYPE_CUSTOM before TYPE_WIZESCREEN, and any unlisted
         * size also falls back to TYPE_CUSTOM.
         */
        public static Type findBySize(int width, int height) {
            for (Type t : Type.values()) {
                if ((t.xwidth == width && t.xheight == height)
                        || (t.xheight == width && t.xwidth == height)) return t;
            }
            return TYPE_CUSTOM;
        }

        public static Type findByID(int id) {
            for (Type t : Type.values()) {
                if (t.id == id)
                    return t;
            }
            return TYPE_CUSTOM;
        }

        /**
         * A null list accepts any depth; otherwise only listed depths count, e.g. TYPE_057 accepts
         * 1 but not 4.
         */
        public boolean hasColorDepth(int depth) {
            if (available_color_depths == null)
                return true;
            for (int d : available_color_depths) {
                if (d == depth)
                    return true;
            }
            return false;
        }

        /**
         * The first listed depth is the preferred one, so TYPE_097 prefers 1; types without a list
         * default to 1.
         */
        public int preferredColorDepth() {
            if (available_color_depths == null || available_color_depths.length == 0)
                return 1;
            return available_color_depths[0];
        }

        public boolean fixedSize() {
            return xwidth != -1 && xheight != -1;
        }

        public boolean hasDataCommand() {
            return has_data_command;
        }
    }

    private String type_string;
    private String title = "";
    private String description = "";
    private Type type = Type.TYPE_CUSTOM;
    private int width;
    private int height;
    private int color_depth;

    public Display(String type_string, int width, int height, int color_depth) {
        this.type_string = type_string;
        setSize(width, height);
        this.color_depth = color_depth;
    }

    /**
     * setSize runs after the id lookup and re-derives type from the model's resolution, so the
     * final type is findBySize's pick for that size and an id whose size is -1 by -1 ends as
     * TYPE_CUSTOM; color_depth stays 0.
     */
    public Display(int type_id) {
        type = Type.findByID(type_id);
        setSize(type.xwidth, type.xheight);
    }

    public void setType(int type_id) {
        type = Type.findByID(type_id);
    }

    /**
     * Changing the size always replaces type, even one set through setType, e.g. 800 by 600 gives
     * TYPE_060.
     */
    public void setSize(int width, int height) {
        type = Type.findBySize(width, height);
        this.width = width;
        this.height = height;
    }

    public int getColorDepth() {
        return color_depth;
    }

    public void setColorDepth(int color_depth) {
        this.color_depth = color_depth;
    }

    @Override
    public String toString() {
        // Joins the fields with SEP, e.g. width 800, height 600, depth 4 and type string t give
        // 800x600x4xt.
        return width + SEP + height + SEP + color_depth + SEP + type_string;
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
    }

    public String getTitle() {
        return title;
    }

    public void setDescription(String description) {
        this.description = description == null ? "" : description;
    }

    public String getDescription() {
        return description;
    }

    public Type getType() {
        return type;
    }

    public String getTypeDescription() {
        return type.description;
    }

    public Color defaultBackground() {
        return Color.WHITE;
    }

    /**
     * Only depths above 8 bits are reported as able to hold transparency.
     */
    public boolean canBeTransparent() {
        return color_depth > 8;
    }

    /**
     * Compares size, depth and type; title, description and type_string are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Display) {
            Display a = (Display) obj;
            return a.getWidth() == width && a.getHeight() == height && a.getColorDepth() == color_depth && a.getType() == type;
        } else return super.equals(obj);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public static final String SEP = "x";

    public boolean isSupportedImage(BufferedImage image) {
        return isSupportedSize(image.getWidth(), image.getHeight());
    }

    /**
     * A -1 dimension lets any size fit; otherwise a rotated image also passes, so a 600 by 800
     * display accepts 800 by 600.
     */
    public boolean isSupportedSize(int w, int h) {
        if (getWidth() != -1 && getHeight() != -1)
            return (getWidth() == w && getHeight() == h) || (getWidth() == h && getHeight() == w);
        else return true;
    }

    public BufferedImage convert(BufferedImage image, int colorDepth) {

        // The image is doubled first for TYPE_060_BUDGET, so a 400 by 300 input becomes 800 by 600
        // before depth reduction.
        if (type == Type.TYPE_060_BUDGET) {
            image = WpGraphicsUtils.scaleImage(image, image.getWidth() * 2, image.getHeight() * 2);
        }

        // Types without a depth list keep the image's own colours.
        if (type.available_color_depths == null) {
            return image;
        }

        // An unsupported request falls back to the preferred depth, e.g. 4 on TYPE_057 becomes 1.
        if (!type.hasColorDepth(colorDepth))
            colorDepth = type.preferredColorDepth();

        switch (colorDepth) {
            case 1:
                return WpGraphicsUtils.to1bit(image, defaultBackground());
            case 4:
                return WpGraphicsUtils.to4bitGrayscale(image, defaultBackground());
            default:
                return image;
        }
    }

    /**
     * Only 1-bit output turns text antialiasing off.
     */
    public boolean isTextAntialiasing() {
        return color_depth != 1;
    }

}
