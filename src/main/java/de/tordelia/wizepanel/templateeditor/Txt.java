/*
 * Shared constants and small static helpers for the template editor: string keys for actions,
 * tabs, configuration properties, undo entries and command-line options, plus alignment names,
 * font-style codes, option lists, cursors and tool icons. Font styles move between the int codes 0
 * to 3 and their upper-case names through style2number and number2style. The copy-format cursor is
 * built on first request and then kept in a static field, and it, like the tool icons, is loaded
 * through WPApp.
 */
package de.tordelia.wizepanel.templateeditor;

import de.tordelia.wizepanel.core.app.WPApp;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Toolkit;

import javax.swing.ImageIcon;

public class Txt {

    public static final int RULER_SIZE = 35;
    public static final int CANVAS_MARGIN = 100;

    public static final String MODIFIED_FLAG = "*";

    /**
     * Style codes used by style2number and number2style; BOLDITALIC (3) equals BOLD | ITALIC (2 |
     * 1), so the two flags combine bitwise.
     */
    public static final int PLAIN = 0;
    public static final int ITALIC = 1;
    public static final int BOLD = 2;
    public static final int BOLDITALIC = 3;

    public static final String CLEAR_STATUS_MESSAGE = "clear_status_message";
    public static final String TAB_PREVIEW = "tab.preview";
    public static final String TAB_PROPS = "tab.properties";
    public static final String FILE_NEW = "file.new";
    public static final String FILE_OPEN = "file.open";
    public static final String FILE_SAVE = "file.save";
    public static final String FILE_SAVEAS = "file.saveas";
    public static final String FILE_SAVEAS_IMAGE = "file.saveas_image";
    public static final String FILE_PROPERTIES = "file.properties";
    public static final String FILE_PRINT = "file.print";
    public static final String FILE_QUIT = "file.quit";
    public static final String EDIT = "Edit";
    public static final String EDIT_DELETE = "edit.delete";
    public static final String EDIT_SELECT_ALL = "edit.select_all";
    public static final String EDIT_PROPERTIES = "edit.properties";
    public static final String EDIT_COPY_FORMAT = "edit.copy_format";
    public static final String EDIT_UNDO = "edit.undo";
    public static final String EDIT_REDO = "edit.redo";
    public static final String EDIT_CUT = "edit.cut";
    public static final String EDIT_COPY = "edit.copy";
    public static final String EDIT_PASTE = "edit.paste";
    public static final String EDIT_LAYER = "edit.layer";
    public static final String EDIT_LAYER_TOP = "edit.layer.top";
    public static final String EDIT_LAYER_UP = "edit.layer.up";
    public static final String EDIT_LAYER_DOWN = "edit.layer.down";
    public static final String EDIT_LAYER_BOTTOM = "edit.layer.bottom";
    public static final String EDIT_LOCK = "edit.lock";
    public static final String EDIT_LOCK_ALL = "edit.lock-all";
    public static final String EDIT_ALIGNMENT = "edit.align";
    public static final String EDIT_ALIGN_LEFT = "edit.align.left";
    public static final String EDIT_ALIGN_HCENTER = "edit.align.hcenter";
    public static final String EDIT_ALIGN_RIGHT = "edit.align.right";
    public static final String EDIT_ALIGN_TOP = "edit.align.top";
    public static final String EDIT_ALIGN_VCENTER = "edit.align.vcenter";
    public static final String EDIT_ALIGN_BOTTOM = "edit.align.bottom";
    public static final String EDIT_SINGLE_SELECTION = "edit.selection.single";
    public static final String EDIT_MULTIPLE_SELECTION = "edit.selection.multiple";
    public static final String VIEW_PREVIEW = "view.preview";
    public static final String VIEW_GRID = "view.grid";
    public static final String VIEW_SNAP_TO_GRID = "view.snap-to-grid";
    public static final String VIEW_RULERS = "view.rulers";
    public static final String VIEW_ZOOM = "view.zoom";
    public static final String VIEW_ZOOM_1 = "view.zoom.1";
    public static final String VIEW_ZOOM_50 = "view.zoom.50";
    public static final String VIEW_ZOOM_75 = "view.zoom.75";
    public static final String VIEW_ZOOM_100 = "view.zoom.100";
    public static final String VIEW_ZOOM_150 = "view.zoom.150";
    public static final String VIEW_ZOOM_200 = "view.zoom.200";
    public static final String VIEW_ZOOM_300 = "view.zoom.300";
    public static final String VIEW_ZOOM_400 = "view.zoom.400";
    public static final String VIEW_ZOOM_800 = "view.zoom.800";
    public static final String VIEW_ZOOM_IN = "view.zoom.in";
    public static final String VIEW_ZOOM_OUT = "view.zoom.out";
    public static final String VIEW_LAYERS = "view.layers";
    public static final String VIEW_PLACEHOLDERS = "view.placeholders";
    public static final String VIEW_HELPERS = "view.helpers";
    public static final String VIEW_CROP_OUTSIDE = "view.crop-outside";
    public static final String HELP_ABOUT = "help.about";

    public static final String CFG_APP_X = "app.x";
    public static final String CFG_APP_Y = "app.y";
    public static final String CFG_APP_WIDTH = "app.width";
    public static final String CFG_APP_HEIGHT = "app.height";
    public static final String CFG_MAIN_H_SPLIT = "main.hsplit.div";
    public static final String CFG_MAIN_V_SPLIT = "main.vsplit.div";
    public static final String CFG_EDITOR_GRID = "editor.grid";
    public static final String CFG_EDITOR_GRID_SIZE = "editor.grid_size";
    public static final String CFG_EDITOR_GRID_SNAP = "editor.grid_snap";
    public static final String CFG_EDITOR_CROP_OUTSIDE = "edit.crop-outside";
    public static final String CFG_EDITOR_RULERS = "editor.rulers";
    public static final String CFG_EDITOR_PLACEHOLDERS = "editor.placeholders";
    public static final String CFG_EDITOR_LAYERS = "editor.layers";
    public static final String CFG_EDITOR_HELPERS = "editor.helpers";
    public static final String CFG_PROPS_WIDTH = "props.width";
    public static final String CFG_PROPS_HEIGHT = "props.height";
    public static final String CFG_PREVIEW_WIDTH = "preview.width";
    public static final String CFG_PREVIEW_HEIGHT = "preview.height";

    public static final String CMD_TEMPLATE = "--template";
    public static final String CMD_EXPORT = "--export";
    public static final String CMD_SAVE = "--save";

    /**
     * Asks the local graphics environment on every call rather than caching, so the result
     * reflects whatever font families the platform reports at that moment.
     */
    public static String[] getFontList() {
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
    }

    public static final Cursor cursor_move = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);

    public static final Cursor cursor_draw = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);

    public static final Cursor cursor_select = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

    /**
     * Stays null until the first getCursorCopyFormat call; after that it holds either the custom
     * cursor or the default-cursor fallback.
     */
    private static Cursor cursor_copy_format = null;

    public static Cursor getCursorCopyFormat() {

        // Only the first call builds the cursor; every later call returns the stored instance,
        // including the fallback, so a headless failure is not retried.
        if (cursor_copy_format == null) {
            try {
                // The hotspot is pixel (1, 1) of the image, and "edit-copy-format" is the name
                // Toolkit attaches to the custom cursor.
                cursor_copy_format = Toolkit.getDefaultToolkit().createCustomCursor(WPApp.getFactoryImage("cursors/copy-format.png"), new Point(1, 1), "edit-copy-format");
            } catch (HeadlessException e) {
                // Headless has no cursor
                cursor_copy_format = Cursor.getDefaultCursor();
            }
        }

        return cursor_copy_format;

    }

    public static final String UNDO_ADD = "undo.add";
    public static final String UNDO_DELETE = "undo.delete";
    public static final String UNDO_MODIFY = "undo.modify";
    public static final String UNDO_LAYER = "undo.layer";
    public static final String UNDO_MOVERESIZE = "undo.moveresize";
    public static final String UNDO_RESIZE = "undo.resize";

    // Alignment
    public static final String ALIGN_CENTER = "center";
    public static final String ALIGN_LEFT = "left";
    public static final String ALIGN_RIGHT = "right";
    public static final String ALIGN_TOP = "top";
    public static final String ALIGN_BOTTOM = "bottom";
    public static final String ALIGN_JUSTIFICATION = "justification";

    // Line Stroke Options

    public static String[] getStrokeList() {
        // Six entries: an empty string at index 0, then widths "1" to "5". A new array is built
        // per call, so a caller may change it without affecting others.
        return new String[]{"", "1", "2", "3", "4", "5"};
    }

    // Horizontal alignment options

    public static String[] getHorAlignList() {
        // Order is left, center, right, justification; ALIGN_CENTER is shared with the vertical
        // list, so the same "center" string appears in both.
        return new String[]{ALIGN_LEFT, ALIGN_CENTER, ALIGN_RIGHT, ALIGN_JUSTIFICATION};
    }

    // Vertical alignment options

    public static String[] getVerAlignList() {
        // Order is top, center, bottom; a new array is returned on each call.
        return new String[]{ALIGN_TOP, ALIGN_CENTER, ALIGN_BOTTOM};
    }

    // Utility methods

    public static String join(String s[], String delim) {

        // Places delim only between elements, never before the first or after the last: {"a", "b",
        // "c"} with "," gives "a,b,c", a one-element array gives that element unchanged, and an
        // empty array gives "".
        String sx = "";
        for (int i = 0; i < s.length; i++) {
            if (i > 0) {
                sx += delim;
            }
            // String concatenation turns a null element into the text "null"; a null array fails
            // at s.length with a NullPointerException.
            sx += s[i];
        }

        return sx;

    }

    public static final Color RULER_LABEL_COLOR = Color.BLACK;

    // Line Cap Options

    public static final String[] getLineCloseList() {
        // Names are spelled like the cap-style field names of java.awt.BasicStroke, listed as
        // butt, round, square.
        return new String[]{"CAP_BUTT", "CAP_ROUND", "CAP_SQUARE"};
    }

    /**
     * Matches ignoring case, so "bold" and "Bold" both give BOLD (2). Any other text, including
     * "PLAIN", "" or "bold italic" with a space, falls through to PLAIN (0); a null style throws a
     * NullPointerException at the first equalsIgnoreCase call.
     */
    public static int style2number(String style) {

        if (style.equalsIgnoreCase("BOLDITALIC")) {
            return BOLDITALIC;
        }
        if (style.equalsIgnoreCase("BOLD")) {
            return BOLD;
        }
        if (style.equalsIgnoreCase("ITALIC")) {
            return ITALIC;
        }
        return PLAIN;

    }

    public static String number2style(int number) {

        // Inverse of style2number for 0 to 3, so names round-trip: "italic" becomes 1 and then
        // "ITALIC". Any other number, such as 4 or -1, reaches default and yields "PLAIN".
        switch (number) {

            case ITALIC:
                return "ITALIC";
            case BOLD:
                return "BOLD";
            case BOLDITALIC:
                return "BOLDITALIC";
            case PLAIN:
            default:
                return "PLAIN";

        }

    }

    public static final String CHESS_BOARD_IMAGE = "chessboard.png";

    // Icons

    public static ImageIcon getTypeIcon(String type) {

        // Compares with case-sensitive equals, so only these seven exact keys get their own icon;
        // any other string, such as "Tool.rect", gets the select icon at the end, and a null type
        // throws a NullPointerException here.
        if (type.equals("tool.rect")) {
            return WPApp.getIcon("tool_rect.png");
        }
        if (type.equals("tool.ellipse")) {
            return WPApp.getIcon("tool_ellipse.png");
        }
        if (type.equals("tool.line")) {
            return WPApp.getIcon("tool_line.png");
        }
        if (type.equals("tool.text")) {
            return WPApp.getIcon("tool_text.png");
        }
        if (type.equals("tool.graphics")) {
            return WPApp.getIcon("tool_graphics.png");
        }
        if (type.equals("tool.qr")) {
            return WPApp.getIcon("tool_qr.png");
        }
        if (type.equals("tool.timetable")) {
            return WPApp.getIcon("tool_timetable.png");
        }

        // Fallback for every unmatched type, so the method always returns whatever WPApp.getIcon
        // gives for the select image rather than skipping the lookup.
        return WPApp.getIcon("tool_select.png");

    }

}
