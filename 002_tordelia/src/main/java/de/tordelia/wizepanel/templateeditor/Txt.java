/*
 * Holds the template editor's shared constants: action and menu keys, config property names,
 * command-line flags, undo message keys, alignment names, font style codes, cursors and a resource
 * name. It also provides static helpers: option lists for the property editors, conversion of
 * style names to and from codes, string joining, a lazily built copy-format cursor and an icon
 * lookup per tool type. There is no instance state. The only mutable field is the cached
 * copy-format cursor, which getCursorCopyFormat fills on first use.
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

public class Txt
{

    public static final int RULER_SIZE = 35;
    public static final int CANVAS_MARGIN = 100;
    public static final String MODIFIED_FLAG = "*";
    /**
     * Codes used by style2number and number2style; BOLDITALIC is 3, which equals BOLD | ITALIC (2
     * | 1).
     */
    public static final int PLAIN = 0,  ITALIC = 1,  BOLD = 2,  BOLDITALIC = 3;
// ------ COMPONENTS ---------
    public static final String CLEAR_STATUS_MESSAGE = "clear_status_message";
    public static final String TAB_PREVIEW = "tab.preview";
    public static final String TAB_PROPS = "tab.properties";
// ----- FILE ----------
    public static final String FILE_NEW = "file.new";
    public static final String FILE_OPEN = "file.open";
    public static final String FILE_SAVE = "file.save";
    public static final String FILE_SAVEAS = "file.saveas";
    public static final String FILE_SAVEAS_IMAGE = "file.saveas_image";
    public static final String FILE_PROPERTIES = "file.properties";
    public static final String FILE_PRINT = "file.print";
    public static final String FILE_QUIT = "file.quit";
// ----- EDIT ---------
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
// ---- VIEW --------------
    public static final String VIEW_PREVIEW = "view.preview";
    public static final String VIEW_GRID = "view.grid";
    public static final String VIEW_SNAP_TO_GRID = "view.snap-to-grid";
    public static final String VIEW_RULERS = "view.rulers";
    public static final String VIEW_ZOOM = "view.zoom";
    public static final String VIEW_ZOOM_1 = "view.zoom.1";
    public static final String VIEW_ZOOM_50 = "view.zoom.50";
    public static final String VIEW_ZOOM_100 = "view.zoom.100";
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
// ---- HELP --------------
    public static final String HELP_ABOUT = "help.about";
// ---- CONFIG PROPERTIES VARIABLES --------------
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
// ---- COMMANDS ------------
    public static final String CMD_TEMPLATE = "--template";
    public static final String CMD_EXPORT = "--export";
    public static final String CMD_SAVE = "--save";

// --- CURSORS ----------
    public static final Cursor cursor_move = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
    public static final Cursor cursor_draw = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    public static final Cursor cursor_select = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    /**
     * Null until the first getCursorCopyFormat call, then cached for later calls.
     */
    private static Cursor cursor_copy_format = null;
// --- UNDO MESSAGES ----
    public static final String UNDO_ADD = "undo.add";
    public static final String UNDO_DELETE = "undo.delete";
    public static final String UNDO_MODIFY = "undo.modify";
    public static final String UNDO_LAYER = "undo.layer";
    public static final String UNDO_MOVERESIZE = "undo.moveresize";
    public static final String UNDO_RESIZE = "undo.resize";
// ---- ALIGNMENT -------
    public static final String ALIGN_CENTER = "center";
    public static final String ALIGN_LEFT = "left";
    public static final String ALIGN_RIGHT = "right";
    public static final String ALIGN_TOP = "top";
    public static final String ALIGN_BOTTOM = "bottom";
    public static final String ALIGN_JUSTIFICATION = "justification";
// --- RULERS ------------------------
    public static final Color RULER_LABEL_COLOR = Color.BLACK;
    public static final String CHESS_BOARD_IMAGE = "chessboard.png";
// --- METHODS ---------------------------

    public static String[] getFontList()
    {
        // Asks the local graphics environment on every call, so the result depends on the fonts
        // installed on the running machine.
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
    }

    public static Cursor getCursorCopyFormat()
    {
        // Only the first call builds the cursor; every later call returns the cached one,
        // including a cached fallback.
        if (cursor_copy_format == null)
        {
            try
            {
                // The hotspot (1,1) is the pixel inside the image that marks the click point.
                cursor_copy_format =
                    Toolkit.getDefaultToolkit().createCustomCursor(
                        WPApp.getFactoryImage("cursors/copy-format.png"),
                        new Point(1, 1), "edit-copy-format");

            } catch (HeadlessException e)
            {
                // In a headless environment the toolkit throws HeadlessException, so the default
                // cursor is cached instead and the custom cursor is never tried again.
                cursor_copy_format = Cursor.getDefaultCursor();
            }
        }
        return cursor_copy_format;
    }

    public static String[] getStrokeList()
    {
        // Returns a new array on each call; the first entry is the empty string, followed by "1"
        // to "5".
        return new String[]{"", "1", "2", "3", "4", "5"};
    }

    public static String[] getHorAlignList()
    {
        // Returns a new array on each call, so a caller may change it without affecting other
        // callers.
        return new String[]{ALIGN_LEFT, ALIGN_CENTER, ALIGN_RIGHT, ALIGN_JUSTIFICATION};
    }

    public static String[] getVerAlignList()
    {
        return new String[]{ALIGN_TOP, ALIGN_CENTER, ALIGN_BOTTOM};
    }

    /**
     * Returns the elements in order with sep between neighbours only; a null array throws
     * NullPointerException.
     */
    public static String join(String[] sl, String sep)
    {
        String res = "";
        boolean first = true;
        // Example: {"a","b","c"} with "," gives "a,b,c". One element gives that element unchanged,
        // an empty array gives "", and a null element is appended as "null" by string
        // concatenation.
        for (int i = 0; i < sl.length; i++)
        {
            if (first == false)
                res += sep;
            res += sl[i];
            first = false;
        }
        return res;
    }

    public static final String[] getLineCloseList()
    {
        // The entries use the names of the java.awt.BasicStroke cap constants.
        return new String[]{"CAP_BUTT", "CAP_ROUND", "CAP_SQUARE"};
    }

    // Style String to Integer
    public static int style2number(String style)
    {
        // Matching ignores case but needs the whole word, so "Bold" gives 2 and "bold italic"
        // falls through to PLAIN. Any other text also gives PLAIN, and a null style throws
        // NullPointerException.
        if (style.equalsIgnoreCase("BOLDITALIC"))
            return BOLDITALIC;
        if (style.equalsIgnoreCase("BOLD"))
            return BOLD;
        if (style.equalsIgnoreCase("ITALIC"))
            return ITALIC;
        return PLAIN;
    }

    // Style Integer to String
    public static String number2style(int s)
    {
        // Any code outside 1 to 3 gives "PLAIN". Names come back in upper case, so
        // number2style(style2number("italic")) returns "ITALIC".
        switch (s)
        {
            case BOLDITALIC:
                return "BOLDITALIC";
            case BOLD:
                return "BOLD";
            case ITALIC:
                return "ITALIC";
        }
        return "PLAIN";
    }

    public static ImageIcon getTypeIcon(String t)
    {
        // Matching is exact and case-sensitive, and a null type throws NullPointerException.
        if (t.equals("tool.rect"))
            return WPApp.getIcon("tool_rect.png");
        if (t.equals("tool.ellipse"))
            return WPApp.getIcon("tool_ellipse.png");
        if (t.equals("tool.line"))
            return WPApp.getIcon("tool_line.png");
        if (t.equals("tool.text"))
            return WPApp.getIcon("tool_text.png");
        if (t.equals("tool.graphics"))
            return WPApp.getIcon("tool_graphics.png");
        if (t.equals("tool.qr"))
            return WPApp.getIcon("tool_qr.png");
        if (t.equals("tool.timetable"))
            return WPApp.getIcon("tool_timetable.png");
        // Every other type string, for example "tool.select", gets the select-tool icon.
        return WPApp.getIcon("tool_select.png");
    }
}
