/*
 * The Swing main window of a template editor built around one Template object. It assembles menus,
 * toolbars, the canvas, the properties panel and the preview, and sends every command string
 * through actionPerformed to the do_* handlers. Element callbacks from the template come back
 * through the element* methods, which push undo commands and mark the template modified.
 * templateModified then recomputes button states, the properties panel and the preview after each
 * template event. The constructor has to create the actions before the menus and content that
 * reuse them, and the content before the zoom buttons are updated. main parses option pairs, can
 * open, export and save a template, and then shows the frame.
 */
package de.tordelia.wizepanel.templateeditor;

import de.tordelia.wizepanel.core.app.WP;
import de.tordelia.wizepanel.core.app.WPApp;
import de.tordelia.wizepanel.core.displays.Display;
import de.tordelia.wizepanel.core.locator.WpSystemLocator;
import de.tordelia.wizepanel.templateeditor.canvas.Canvas;
import de.tordelia.wizepanel.templateeditor.canvas.CanvasPreviewPanel;
import de.tordelia.wizepanel.templateeditor.properties.PropertiesPanel;
import de.tordelia.wizepanel.templateeditor.undo.AddCommand;
import de.tordelia.wizepanel.templateeditor.undo.DeleteCommand;
import de.tordelia.wizepanel.templateeditor.undo.LayerCommand;
import de.tordelia.wizepanel.templateeditor.undo.ModifyCommand;
import de.tordelia.wizepanel.templateeditor.undo.MoveResizeCommand;
import de.tordelia.wizepanel.templateeditor.undo.ResizeCommand;
import de.tordelia.wizepanel.templateeditor.undo.UndoStack;
import de.tordelia.wizepanel.templates.MouseHandle;
import de.tordelia.wizepanel.templates.Template;
import de.tordelia.wizepanel.templates.TemplateListener;
import de.tordelia.wizepanel.templates.elements.TemplateElement;
import de.tordelia.wizepanel.templates.elements.TemplateElementsListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.BadLocationException;

/**
 * The editor is its own listener four times over. Swing components, tool changes, template events
 * and element edits all call back into this one object and share its fields.
 */
public class WPTemplates extends WPApp implements ActionListener, ToolListener, TemplateListener, TemplateElementsListener {

    private static final long serialVersionUID = 0L;
    /**
     * APP is passed to WPApp as the application id, and APP_NAME ends every window title built in
     * update_gui.
     */
    private static final String APP = "templates";
    private static final String APP_NAME = "WizePanel Template Editor";
    private static final String APP_VER = "0.2.0";
    /**
     * This message key is used by both do_file_open and main, each time with the template's last
     * error as its only parameter.
     */
    private static final String ERR_FILE_OPEN = "err.tpl.open";
    /**
     * The template is final, so new and open reload this same object in place. Listeners
     * registered on it in the constructor therefore stay attached for the editor's whole lifetime.
     */
    public final Template template = new Template();
    /**
     * The clipboard holds the results of template.cloneElement, not the selected elements
     * themselves. do_edit_copy fills it and do_edit_paste reads it, and its last entry sets the
     * paste position.
     */
    private final LinkedList<TemplateElement> m_elements_clipboard = new LinkedList<>();
    private Canvas _canvas;
    private PropertiesPanel m_properties;
    private CanvasPreviewPanel _preview;
    private JSplitPane h_split;
    private JSplitPane v_split;
    /**
     * This array runs in parallel with m_zoom_command and the combo entries, so all three must
     * keep the same length and order. Index 2 is 100%.
     */
    private final float[] m_zoom_level = {0.25f, 0.5f, 1f, 2f, 3f, 4f, 8f};
    /**
     * These strings serve both as action commands and as translation keys for the radio items in
     * the zoom menu.
     */
    private final String[] m_zoom_command = {"view.zoom.25", "view.zoom.50", "view.zoom.100",
                                             "view.zoom.200", "view.zoom.300",
                                             "view.zoom.400", "view.zoom.800"};
    private JComboBox<String> m_zoom;
    /**
     * This stays null when embedded, because only create_menubar builds the View menu. The zoom
     * branch of actionPerformed checks for null before touching it.
     */
    private JRadioButton[] m_zoom_menu = null;

    /**
     * The grid spinner is created in create_toolbar, and its value changes go straight to the
     * canvas grid size.
     */
    private JSpinner m_grid_size;
    /**
     * The select tool is the first entry in _tools, and its button state is what isSelectTool,
     * informToolListeners and templateModified test for select mode.
     */
    private MyToggleAction m_tool_select;
    /**
     * The alignment and layer menus exist only with a menu bar, so templateModified checks
     * m_alignment_menu for null before enabling either one.
     */
    private JMenu m_alignment_menu;
    private JMenu m_layer_menu;
    /**
     * The save action's enabled state follows template.isModified on every template event.
     */
    private MyAction m_file_save;
    private MyAction m_edit_undo;
    private MyAction m_edit_redo;
    private MyAction m_edit_cut;
    private MyAction m_edit_copy;
    private MyAction m_edit_paste;
    /**
     * Together with copy_format_source, this toggle drives the attribute copy done in
     * templateModified when a new element is selected.
     */
    private MyToggleAction m_edit_copy_format;
    private MyAction m_edit_delete;
    /**
     * All drawing tools and the select tool are kept here in one ButtonGroup. setSelectTool scans
     * this list to find the active tool and its double-click lock.
     */
    private final LinkedList<MyToggleAction> _tools = new LinkedList<>();
    private JMenuItem m_selectall_menu;
    /**
     * Lock-all is enabled only while something is selected, and it shows whether the template's
     * reference element is immovable.
     */
    private MyToggleAction m_lock_all;
    private MyToolButton m_zoom_in;
    private MyToolButton m_zoom_out;
    private MyToolButton m_zoom_orig;
    private MyAction m_view_preview;
    private MyToggleAction m_view_grid;
    private MyToggleAction m_view_snap_to_grid;
    private MyToggleAction m_view_rulers;
    private MyToggleAction m_view_crop_outside;
    private MyToggleAction m_view_layers;
    private MyToggleAction m_view_placeholders;
    private MyToggleAction m_view_helpers;
    private final StatusBar m_status;
    /**
     * HashSets ignore duplicate listeners and notify them in no fixed order.
     */
    private final Set<ToolListener> m_tool_listeners = new HashSet<>();
    /**
     * Save listeners receive the result of do_file_save as true or false. Should-save listeners
     * receive the save request itself, where the flag means save-as.
     */
    private final Set<ISaveListener> m_save_listeners = new HashSet<>();
    private final Set<ISaveListener> should_save_listeners = new HashSet<>();
    private final Set<IQuitListener> on_exit_listeners = new HashSet<>();
    /**
     * The font list starts from Txt.getFontList and can be replaced as a whole through
     * setFontList.
     */
    private String[] fonts = Txt.getFontList();
    private final UndoStack m_undo_stack;
    /**
     * One preferences node serves the whole editor. It holds the window bounds, split dividers,
     * grid and view toggles, and the preview and properties dialog sizes, all read on start and
     * written in do_file_quit.
     */
    private Preferences m_app_prefs = Preferences.userNodeForPackage(this.getClass());
    /**
     * When this dialog reference is set, its size is stored on quit under props.width and
     * props.height.
     */
    private JDialog m_elem_props = null;

    private TemplatePreviewDialog m_preview_dlg = null;

    // Dialogs
    private final NewTemplateDialog _tpl_dlg;
    
    /**
     * The settings dialog defaults to _tpl_dlg and can be swapped through
     * setTemplateSettingsDialog. do_file_info opens whichever one is set.
     */
    private ITemplateSettings _tpl_settings = null;

    private MyFileChooser m_export_dlg = null;

    private MyFileChooser m_open_dlg = null;

    /**
     * The copy-format source is set by do_edit_copy_format. Its attributesToCopy are applied to
     * the next element selected while copy-format is active.
     */
    private TemplateElement copy_format_source = null;

    private MyFileChooser m_img_dlg;

    /**
     * Only the latest status timer is kept, so that a new timed message can stop the previous
     * timer before it clears the newer text.
     */
    private Timer m_status_timer = null;

    /**
     * The undo stack and listeners are attached to the template before any GUI exists.
     * create_actions must run before the menu bar and content are built, because both add the same
     * actions.
     */
    public WPTemplates(Frame frame, boolean embedded, String lng) {

        // WPApp receives the frame, app id, language and embedded flag. The embedded flag later
        // decides whether a menu bar is built and whether windowClosing quits.
        super(frame, APP, lng, embedded);

        // The undo stack operates on the template. Each element callback below pushes its command
        // onto this one stack.
        this.m_undo_stack = new UndoStack(template);
        // As elements listener, every add, delete, move, resize, modify and layer change of the
        // template arrives in the element* methods of this class.
        this.template.setElementsListener(this);
        // The editor joins its own tool listener set, so its toolChanged runs on every tool
        // command, next to any other listeners such as the canvas.
        this.addToolListener(this);

        // WP.loadPreferences runs before any geometry or view setting is read from m_app_prefs
        // below.
        WP.loadPreferences(this);

        // Stored positions are clamped to at least 0 and sizes to at least 640x480, matching the
        // minimum size set below.
        int x = m_app_prefs.getInt("app.x", 0);
        // Example: a stored x of -20 from a window that was partly off screen becomes 0 here.
        x = Math.max(x, 0);
        int y = m_app_prefs.getInt("app.y", 0);
        y = Math.max(y, 0);
        int w = m_app_prefs.getInt("app.width", 800);
        w = Math.max(w, 640);
        int h = m_app_prefs.getInt("app.height", 600);
        h = Math.max(h, 480);

        this.create_actions();

        // The status bar must exist before the first showStatusMessage call, which happens only
        // after the constructor ends.
        this.m_status = new StatusBar();

        // The new-template dialog is owned by the editor's frame and also serves as the initial
        // settings dialog.
        this._tpl_dlg = new NewTemplateDialog(this.frame());
        this._tpl_settings = this._tpl_dlg;
        // The window does not close by itself. The stand-alone editor's windowClosing goes through
        // do_file_quit, where the user can cancel; the embedded one is closed by its host, which
        // disposes the frame (windowClosed), so it must not end the host's JVM.
        if (frame instanceof JFrame) {
            ((JFrame) frame).setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        }
        // windowClosing and windowClosed are handled apart. Closing asks through do_file_quit, but
        // only stand-alone. Closed tells the on-exit listeners once the frame has actually been
        // disposed.
        frame.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent event) {

                if (!isEmbedded()) {
                    do_file_quit();
                }
            }

            @Override
            public void windowClosed(WindowEvent e) {

                informOnExitListener();
            }
        });

        // The editor registers for template events before create_content runs, so the NEW_SELECTED
        // event fired in create_content already reaches templateModified.
        this.template.addTemplateListener(this);

        this.setLayout(new BorderLayout());

        // When embedded, no menu bar exists, so m_zoom_menu, m_alignment_menu, m_layer_menu and
        // m_selectall_menu stay null.
        if (!this.isEmbedded()) {
            this.add(this.create_menubar(), BorderLayout.NORTH);
        }

        // create_content builds the canvas, panels and all toolbars, and with them m_zoom and the
        // three zoom buttons that the calls below rely on.
        this.add(this.create_content(), BorderLayout.CENTER);

        this.add(this.m_status, BorderLayout.SOUTH);

        // The NEW_TEMPLATE event makes templateModified render the preview image once at start and
        // then return.
        this.template.informTemplateListeners(TemplateEvent.NEW_TEMPLATE);

        this.update_zoom_buttons();
        // This runs one MODIFIED pass to set the initial enabled state of the edit buttons and the
        // title.
        this.templateModified(this.template, TemplateEvent.MODIFIED);
        // The size is set before the minimum size, and both use the clamped preference values, so
        // neither call can shrink the window below 640x480.
        frame.setSize(w, h);
        frame.setMinimumSize(new Dimension(640, 480));
        frame.setLocation(x, y);
    }

    /**
     * This asks the component returned by canvas(), not the Canvas wrapper that also holds the
     * rulers.
     */
    public boolean canvasHasFocus() {
        return _canvas.canvas().hasFocus();
    }

    /**
     * Unknown commands do nothing, and so does any command while the focus is outside a text
     * field, for example on the canvas.
     */
    public void copyPaste(String cmd) {
        Component comp = KeyboardFocusManager.
                getCurrentKeyboardFocusManager().getFocusOwner();
        // This only acts when a text field owns the focus. "delete" removes the character after
        // the caret, and at the end of the text the BadLocationException leaves it unchanged.
        if (comp instanceof JTextField) {
            // The text field's own copy, paste and cut use the system clipboard, which is separate
            // from the element clipboard of the editor.
            JTextField field = (JTextField) comp;
            if (cmd.equals("copy")) {
                field.copy();
            } else if (cmd.equals("paste")) {
                field.paste();
            } else if (cmd.equals("select-all")) {
                field.selectAll();
            } else if (cmd.equals("cut")) {
                field.cut();
            } else if (cmd.equals("delete")) {
                try {
                    field.getDocument().remove(field.getCaretPosition(), 1);
                } catch (BadLocationException ex) {
                    ;
                }
            }
        }
    }

    /**
     * Every menu item, toolbar button, toggle, the zoom combo and the status timer report here.
     * MyAction and MyToggleAction first sync their twin component and then forward the event.
     */
    @Override
    public void actionPerformed(ActionEvent evt) {

        String cmd = evt.getActionCommand();

        // Status timers report to this same listener, so their command is checked before anything
        // else.
        if (cmd.equals("clear_status_message")) {
            // With a null message and -1, the text goes back to "Ready" and no new timer is
            // started.
            this.showStatusMessage(null, -1);
        } else if (evt.getSource() == m_zoom) {

            // The combo index selects the scale and the matching radio item. Zoom-in, zoom-out and
            // the zoom commands below only change the index, because setSelectedIndex fires this
            // combo event, which does the real work.
            int index = m_zoom.getSelectedIndex();
            _canvas.setScale(m_zoom_level[index]);
            if (m_zoom_menu != null) {
                m_zoom_menu[index].setSelected(true);
            }
            update_zoom_buttons();

        } else if (evt.getSource() == m_zoom_in) {
            // Example: at index 6 (800%), temp becomes 7, which is not below 7, so nothing changes
            // and no combo event fires.
            int temp = m_zoom.getSelectedIndex() + 1;
            if (temp < m_zoom_level.length) {
                m_zoom.setSelectedIndex(temp);
            }
        } else if (evt.getSource() == m_zoom_out) {
            int temp = m_zoom.getSelectedIndex() - 1;
            if (temp >= 0) {
                m_zoom.setSelectedIndex(temp);
            }

        } else if (cmd.equals("tool.select")
                || cmd.equals("tool.rect")
                || cmd.equals("tool.line")
                || cmd.equals("tool.text")
                || cmd.equals("tool.graphics")
                || cmd.equals("tool.ellipse")
                || cmd.equals("tool.qr")
                || cmd.equals("tool.timetable")) {
            // The toggle itself is already selected by the ButtonGroup, so only the tool listeners
            // are told about it here.
            this.informToolListeners(cmd);
        } else {
            if (cmd.equals("file.new")) {
                // The false flag means the unsaved-changes check and the new-template dialog
                // always run when the menu or toolbar sends this command.
                this.do_file_new(false);
            } else if (cmd.equals("file.open")) {
                this.do_file_open();
            } else if (cmd.equals("file.saveas")) {
                // Save commands are not written here. They are passed to the should-save listeners
                // as saved(saveas), and with no such listener nothing happens.
                this.informShouldSave(true);
            } else if (cmd.equals("file.save")) {
                this.informShouldSave(false);
            } else if (cmd.equals("file.saveas_image")) {
                this.do_file_saveas_image();
            } else if (cmd.equals("file.properties")) {
                this.do_file_info();
            } else if (cmd.equals("file.print")) {
                this.do_file_print();
            } else if (cmd.equals("file.quit")) {
                this.do_file_quit();
            } else if (cmd.equals("edit.undo")) {
                this.do_edit_undo();
            } else if (cmd.equals("edit.redo")) {
                this.do_edit_redo();
            } else if (cmd.equals("edit.cut")) {
                this.do_edit_cut();
            } else if (cmd.equals("edit.copy")) {
                this.do_edit_copy();
            } else if (cmd.equals("edit.paste")) {
                // MyAction.equals matches its own menu item and button. So paste from the Edit
                // menu or toolbar uses the fixed offset, and any other source of "edit.paste"
                // pastes at the mouse.
                this.do_edit_paste(!this.m_edit_paste.equals(evt.getSource()));
            } else if (cmd.equals("edit.copy_format")) {
                // The source element is recorded first. Then the tool listeners are told, and
                // toolChanged can still disable and deselect copy-format when the selection does
                // not allow it.
                this.do_edit_copy_format();
                this.informToolListeners(cmd);

            } else if (cmd.equals("edit.delete")) {
                this.do_edit_delete();
            } else if (cmd.equals("edit.select_all")) {
                this.do_edit_select_all();
            } else if (cmd.equals("edit.lock-all")) {
                this.do_edit_lock();
            } else if (cmd.equals("edit.properties")) {
                this.do_edit_props();
            } else if (cmd.equals("edit.align.left")
                    || cmd.equals("edit.align.hcenter")
                    || cmd.equals("edit.align.right")
                    || cmd.equals("edit.align.top")
                    || cmd.equals("edit.align.vcenter")
                    || cmd.equals("edit.align.bottom")) {
                // The command string goes through unchanged, and do_edit_alignment compares it
                // against the same six strings.
                this.do_edit_alignment(evt.getActionCommand());
            } else if (cmd.equals("edit.layer.bottom")
                    || cmd.equals("edit.layer.down")
                    || cmd.equals("edit.layer.top")
                    || cmd.equals("edit.layer.up")) {
                this.do_edit_layer(evt.getActionCommand());
            } else if (cmd.equals("view.preview")) {
                this.do_view_preview();
            } else if (cmd.equals("view.grid")) {
                // MyToggleAction has already synced the menu item and the button, so isSelected is
                // the new state here.
                _canvas.canvas().setGrid(this.m_view_grid.isSelected());
            } else if (cmd.equals("view.snap-to-grid")) {
                // Nothing to do here, because snapToGrid() reads the toggle state whenever it is
                // needed.
                ;
            } else if (cmd.equals("view.rulers")) {
                _canvas.setRulers(this.m_view_rulers.isSelected());
            } else if (cmd.equals("view.layers")) {
                _canvas.canvas().showLayers(this.m_view_layers.isSelected());
            } else if (cmd.equals("view.placeholders")) {
                _canvas.canvas().showPlaceholders(this.m_view_placeholders.isSelected());
            } else if (cmd.equals("view.helpers")) {
                _canvas.canvas().showHelpers(this.m_view_helpers.isSelected());
            } else if (cmd.equals("view.crop-outside")) {
                _canvas.canvas().cropOutside(this.m_view_crop_outside.isSelected());
            } else if (cmd.equals("help.about")) {
                // The about box is built from the APP_NAME and APP_VER constants and uses the
                // translated "help.about" title.
                JOptionPane.showMessageDialog(this,
                        APP_NAME + "\n\n"
                        + "Version " + APP_VER + "\n\n",
                        tr("help.about"),
                        JOptionPane.INFORMATION_MESSAGE);
            } else { // Es muss einer der Vergrößerungsbefehle sein.
                // This matches the radio items and the 100% button, which carries "view.zoom.100".
                // The index selects both the scale and the combo entry.
                for (int i = 0; i < this.m_zoom_command.length; i++) {
                    // Example: "view.zoom.200" matches index 3, so the scale becomes 2f.
                    // setSelectedIndex(3) then fires the combo branch, which sets the scale again
                    // and selects the radio item.
                    if (cmd.equals(this.m_zoom_command[i])) {
                        _canvas.setScale(this.m_zoom_level[i]);
                        m_zoom.setSelectedIndex(i);
                        update_zoom_buttons();
                        break;
                    }
                }
            }
        }
    }

    /**
     * The template itself is the Printable, so the print job renders it directly.
     */
    private void do_file_print() {
        PrinterJob p = PrinterJob.getPrinterJob();

        p.setPrintable(this.template);
        // A cancelled print dialog prints nothing.
        if (p.printDialog()) {
            // Print failures are shown with the exception message and are not rethrown.
            try {
                p.print();
            } catch (PrinterException e) {
                JOptionPane.showMessageDialog(this,
                        tr("err_print", new String[]{e.getMessage()}),
                        tr("Error"),
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * In this class the method is only called with false, from the "file.new" command.
     */
    private void do_file_new(boolean greeting) {

        // With greeting set, the unsaved check and dialog are skipped and whatever the dialog
        // currently holds is used. A null display does nothing.
        if (!greeting) {
            // keepChanges runs before the dialog, so the user can abort before any template
            // setting is asked for.
            if (this.keepChanges()) {
                return;
            }
            int answer = this._tpl_dlg.showNewDialog();
            // Abbruch?
            if (answer != JOptionPane.OK_OPTION) {
                // Closing the dialog or pressing Cancel gives an answer other than OK, and the
                // current template stays untouched.
                return;
            }
        }

        Display dp = this._tpl_dlg.templateDisplay();
        // A transparent-background choice passes null instead of the display's default background
        // to createNew.
        if (dp != null) {
            // Erstelle den Bildschirm.
            boolean success = this.template.createNew(
                    this._tpl_dlg.templateTitle(),
                    this._tpl_dlg.templateDescription(),
                    dp.toString(),
                    this._tpl_dlg.templateTransparentBackground() ? null : dp.defaultBackground(),
                    "false");
            if (success) {

                // The undo history is cleared on every new or opened template, so no command
                // refers to the previous one. The reset steps are the same in open_template.
                this.m_undo_stack.clear();
                // update_undo disables undo and redo now that the stack is empty, and it also
                // refreshes the title.
                this.update_undo();
                // Forcing the select tool drops any drawing or locked tool from the previous
                // template.
                this.setSelectTool(true);
                this.do_view_zoom_1();
                this.update_gui();

                this.showStatusMessage(tr("Created!"), 3);
            }
        }
    }

    private void do_file_open() {

        // The dialog is built once and reused, so it keeps its last folder.
        if (this.m_open_dlg == null) {

            // The open dialog starts in the folder given by WP.getTemplateFilename(".") and
            // accepts only zip files.
            this.m_open_dlg = new MyFileChooser(WP.getTemplateFilename("."));
            this.m_open_dlg.setFileSelectionMode(MyFileChooser.FILES_ONLY);
            this.m_open_dlg.setAcceptAllFileFilterUsed(false);
            this.m_open_dlg.addChoosableFileFilter(new OneFileFilter("zip"));
            this.m_open_dlg.setInsistOnExtension(true);
        }

        // The dialog may be created before the unsaved check, but it is not shown when the user
        // aborts.
        if (keepChanges()) {
            return;
        }

        if (this.m_open_dlg.showOpenDialog(this) != MyFileChooser.APPROVE_OPTION) {
            return;
        }

        // The failure text comes from the template's last error.
        if (!this.open_template(this.m_open_dlg.getSelectedFile())) {
            // The message uses the same key as main's startup error, filled with
            // template.getLastError.
            JOptionPane.showMessageDialog(this,
                    tr(ERR_FILE_OPEN, new String[]{this.template.getLastError()}),
                    tr("Error"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * On failure this returns false at once and skips every reset step. main and do_file_open then
     * read template.getLastError for the reason.
     */
    public boolean open_template(File file) {
        if (!this.template.open(file.getAbsolutePath())) {
            return false;
        }

        // A successful open resets the undo history, the tool and the zoom in the same order as
        // do_file_new.
        this.m_undo_stack.clear();
        this.update_undo();
        this.setSelectTool(true);
        this.do_view_zoom_1();
        this.update_gui();

        // The "Opened!" message clears itself after 3 seconds through the status timer.
        this.showStatusMessage(tr("Opened!"), 3);

        return true;
    }

    /**
     * In this class only the should-save listener added in main calls this method, passing the
     * save-as flag on.
     */
    public void do_file_save(boolean save_as) {

        String filename = this.template.filename();
        // A template without a filename is always saved through the dialog. ".zip" is appended
        // when missing, and save listeners get the outcome either way.
        if (save_as || filename == null) {
            // A fresh chooser is built on each save-as, so unlike the open dialog it does not keep
            // its last folder.
            MyFileChooser fdlg = new MyFileChooser(WP.getTemplateFilename("."));

            fdlg.addChoosableFileFilter(new OneFileFilter("zip"));

            if (fdlg.showSaveDialog(this) != MyFileChooser.APPROVE_OPTION) {
                // Cancelling the dialog returns before anything is written, and no save listener
                // is told.
                return;
            }

            filename = fdlg.getSelectedFile().getAbsolutePath();
            // Example: "/home/plan" becomes "/home/plan.zip", and mayOverwrite is then asked about
            // the zip name before writing.
            if (!filename.endsWith(".zip")) {
                filename += ".zip";
                // the chooser only asked about the name without ".zip"
                if (!MyFileChooser.mayOverwrite(this, new File(filename))) {
                    return;
                }
            }
        }
            // This runs for both paths, the stored filename and the one chosen in the dialog. On
            // success update_gui runs, so the title can drop its star once the modified flag is
            // cleared.
            if (this.template.writeTo(filename)) {
                this.update_gui();
                this.showStatusMessage(tr("Saved!"), 3);
                this.informSaveListeners(true);
            } else {
                JOptionPane.showMessageDialog(this, tr("err_xml_save",
                        new String[]{this.template.getLastError()}),
                        tr("Error"), JOptionPane.ERROR_MESSAGE);
                this.informSaveListeners(false);
            }
    }

    private void do_file_saveas_image() {
        String cwd = ".";

        // Created once. Only the image extensions offered by Template can be chosen.
        if (this.m_export_dlg == null) {
            // The export dialog starts in the working directory. Only one filter per extension
            // from Template.getImageExtentions is offered, and no all-files filter is added.
            this.m_export_dlg = new MyFileChooser(cwd);

            this.m_export_dlg.setFileSelectionMode(MyFileChooser.FILES_ONLY);
            this.m_export_dlg.setAcceptAllFileFilterUsed(false);
            this.m_export_dlg.setInsistOnExtension(true);

            for (String ext : Template.getImageExtentions()) {
                this.m_export_dlg.addChoosableFileFilter(new OneFileFilter(ext));
            }
        }

        if (this.m_export_dlg.showSaveDialog(this) != MyFileChooser.APPROVE_OPTION) {
            return;
        }

        // Export passes false as the second argument, while main's command-line export passes
        // true.
        if (!this.template.writeToImage(
                this.m_export_dlg.getSelectedFile().getAbsolutePath(), false
        )) {
            JOptionPane.showMessageDialog(this, tr("err.image_export",
                    new String[]{this.template.getLastError()}),
                    tr("Error"), JOptionPane.ERROR_MESSAGE);
        }
    }

    private void do_file_info() {

        // When the settings dialog reports acceptance, the four values are read back from _tpl_dlg
        // and applied through updateTemplate.
        if (this._tpl_settings.open(this.template)) {
            this.updateTemplate(this._tpl_dlg.templateTitle(),
                    this._tpl_dlg.templateDescription(),
                    this._tpl_dlg.templateTransparentBackground(),
                    this._tpl_dlg.templateDisplay());
        }
    }
    
    /**
     * The four values are applied in order, the zoom is reapplied and the title refreshed. The
     * template is marked modified even when every value equals the old one.
     */
    public void updateTemplate(String title, String desc, boolean transparent, Display display) {
        this.template.setTitle(title);
        this.template.setDescription(desc);
        this.template.setTransparent(transparent);
        this.template.setType(display);
        
        // The current zoom is reapplied after the display type changes.
        int index = this.m_zoom.getSelectedIndex();
        // Example: at combo index 1 the scale 0.5f is set again, so the canvas is re-laid out for
        // the new display size.
        this._canvas.setScale(this.m_zoom_level[index]);
        this.update_gui();
        this.template.setModified(true);
    }

    private void do_view_preview() {

        // The dialog is created once with its stored size. The image is rendered again on every
        // show.
        if (this.m_preview_dlg == null) {
            // The preview dialog is sized from the preferences with defaults of 480x640, and
            // do_file_quit writes its size back.
            this.m_preview_dlg = new TemplatePreviewDialog(this.frame(), this);
            this.m_preview_dlg.setSize(this.m_app_prefs.getInt("preview.width", 480),
                    this.m_app_prefs.getInt("preview.height", 640));
        }

        // The preview image is rendered again each time the dialog is opened.
        this.m_preview_dlg.setImage(this.template.exportToImage(false));

        this.m_preview_dlg.setVisible(true);
    }

    /**
     * The 100% button is disabled by update_zoom_buttons when the combo is already at 100%.
     * doClick on a disabled button fires no action, so this call then does nothing.
     */
    public void do_view_zoom_1() {
        // Clicking the 100% button goes through the zoom command handling, which also updates the
        // combo and buttons.
        this.m_zoom_orig.doClick();
    }

    /**
     * The bounds are the same as the zoom-in button's. Example: at index 5, index 6 (800%) is
     * selected, and the combo event applies the scale.
     */
    public void doZoomIn() {
        if (m_zoom.getSelectedIndex() < m_zoom_level.length - 1) {
            m_zoom.setSelectedIndex(m_zoom.getSelectedIndex() + 1);
        }
    }

    /**
     * At index 0 (25%) nothing happens. Otherwise the index drops by one and the combo event
     * applies the smaller scale.
     */
    public void doZoomOut() {
        if (m_zoom.getSelectedIndex() > 0) {
            m_zoom.setSelectedIndex(m_zoom.getSelectedIndex() - 1);
        }

    }

    /**
     * This is reached from the File menu and from windowClosing. When the user aborts in
     * keepChanges, no preference is written and the process keeps running.
     */
    public void do_file_quit() {
        if (this.keepChanges()) {
            return;
        }

        // Programm beenden!
        this.m_app_prefs.putInt("app.x", frame().getX());
        // The window bounds saved here are clamped on the next start in the constructor.
        this.m_app_prefs.putInt("app.y", frame().getY());
        this.m_app_prefs.putInt("app.width", frame().getWidth());
        this.m_app_prefs.putInt("app.height", frame().getHeight());

        // Divider locations are pixel positions. create_content restores them with defaults of 400
        // and 100.
        this.m_app_prefs.putInt("main.hsplit.div", this.h_split.getDividerLocation());
        this.m_app_prefs.putInt("main.vsplit.div", this.v_split.getDividerLocation());

        this.m_app_prefs.putBoolean("editor.grid", this.m_view_grid.isSelected());
        // The grid size is read from the canvas, which receives every spinner change through the
        // change listener in create_toolbar.
        this.m_app_prefs.putInt("editor.grid_size", this._canvas.canvas().gridSize());
        this.m_app_prefs.putBoolean("editor.grid_snap", this.m_view_snap_to_grid.isSelected());
        this.m_app_prefs.putBoolean("editor.rulers", this.m_view_rulers.isSelected());
        this.m_app_prefs.putBoolean("editor.placeholders", this.m_view_placeholders.isSelected());
        this.m_app_prefs.putBoolean("editor.helpers", this.m_view_helpers.isSelected());
        this.m_app_prefs.putBoolean("editor.layers", this.m_view_layers.isSelected());
        this.m_app_prefs.putBoolean("edit.crop-outside", this.m_view_crop_outside.isSelected());

        // Both dialog sizes are stored only if the dialog was ever created.
        if (this.m_elem_props != null) {
            this.m_app_prefs.putInt("props.width", this.m_elem_props.getWidth());
            this.m_app_prefs.putInt("props.height", this.m_elem_props.getHeight());
        }
        if (this.m_preview_dlg != null) {
            this.m_app_prefs.putInt("preview.width", this.m_preview_dlg.getWidth());
            this.m_app_prefs.putInt("preview.height", this.m_preview_dlg.getHeight());
        }
        // Preferences go to WP.savePreferences before System.exit ends the JVM, so nothing after
        // this line runs.
        WP.savePreferences(this, this.m_app_prefs);
        System.exit(0);
    }

    /**
     * Returns true when the caller must abort (No, Cancel or a closed question). An unmodified
     * template never asks.
     */
    public boolean keepChanges() {
        // An unmodified template skips the question and the method returns false.
        if (this.template.isModified()) {
            int answer = JOptionPane.showConfirmDialog(this,
                    tr("ask.keepchanges.msg"),
                    tr("ask.keepchanges.title"),
                    JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE);
            // Only Yes lets the caller go on. Nothing is saved here, so the unsaved changes are
            // then dropped by the new or opened template or by exit.
            switch (answer) {
                case JOptionPane.YES_OPTION:
                    break;

                default:
                    return true;

            }
        }
        return false;
    }

    /**
     * Each of the six items uses its translation key as its action command, and actionPerformed
     * routes them all to do_edit_alignment. The menu is built anew on each call.
     */
    public JMenu createAlignmentMenu() {
        JMenu menu = new JMenu(tr("edit.align"));

        JMenuItem submenu = new JMenuItem(tr("edit.align.left"));
        submenu.setActionCommand("edit.align.left");
        submenu.setIcon(this.getIcon("small/align-horizontal-left.png"));
        submenu.addActionListener(this);
        menu.add(submenu);

        submenu = new JMenuItem(tr("edit.align.hcenter"));
        submenu.setActionCommand("edit.align.hcenter");
        submenu.setIcon(this.getIcon("small/align-horizontal-center.png"));
        submenu.addActionListener(this);
        menu.add(submenu);

        submenu = new JMenuItem(tr("edit.align.right"));
        submenu.setActionCommand("edit.align.right");
        submenu.setIcon(this.getIcon("small/align-horizontal-right.png"));
        submenu.addActionListener(this);
        menu.add(submenu);

        menu.addSeparator();

        submenu = new JMenuItem(tr("edit.align.top"));
        submenu.setActionCommand("edit.align.top");
        submenu.setIcon(this.getIcon("small/align-vertical-top.png"));
        submenu.addActionListener(this);
        menu.add(submenu);

        submenu = new JMenuItem(tr("edit.align.vcenter"));
        submenu.setActionCommand("edit.align.vcenter");
        submenu.setIcon(this.getIcon("small/align-vertical-center.png"));
        submenu.addActionListener(this);
        menu.add(submenu);

        submenu = new JMenuItem(tr("edit.align.bottom"));
        submenu.setActionCommand("edit.align.bottom");
        submenu.setIcon(this.getIcon("small/align-vertical-bottom.png"));
        submenu.addActionListener(this);
        menu.add(submenu);

        return menu;
    }

    /**
     * The four layer commands are ordered front to back in the menu. actionPerformed sends each
     * one to do_edit_layer.
     */
    public JMenu createLayerMenu() {
        JMenu menu = new JMenu(tr("edit.layer"));
        JMenuItem submenu = new JMenuItem(tr("edit.layer.top"));
        submenu.setActionCommand("edit.layer.top");
        submenu.setIcon(this.getIcon("small/object-order-front.png"));
        submenu.addActionListener(this);
        menu.add(submenu);

        submenu = new JMenuItem(tr("edit.layer.up"));
        submenu.setActionCommand("edit.layer.up");
        submenu.setIcon(this.getIcon("small/object-order-raise.png"));
        submenu.addActionListener(this);
        menu.add(submenu);

        submenu = new JMenuItem(tr("edit.layer.down"));
        submenu.setActionCommand("edit.layer.down");
        submenu.setIcon(this.getIcon("small/object-order-lower.png"));
        submenu.addActionListener(this);
        menu.add(submenu);

        submenu = new JMenuItem(tr("edit.layer.bottom"));
        submenu.setActionCommand("edit.layer.bottom");
        submenu.setIcon(this.getIcon("small/object-order-back.png"));
        submenu.addActionListener(this);
        menu.add(submenu);
        return menu;
    }

    /*
     * GUI erstellen.
     */
    private void create_actions() {
        // Save starts disabled and is enabled only when templateModified sees a modified template.
        this.m_file_save = new MyAction("file.save", "document-save.png", KeyEvent.VK_S);
        this.m_file_save.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.CTRL_MASK));
        this.m_file_save.setEnabled(false);

        // The single-argument constructor gives the toggle a text label instead of an icon. Its
        // saved state is applied to the canvas later in create_content.
        this.m_view_layers = new MyToggleAction("view.layers");
        this.m_view_layers.setSelected(m_app_prefs.getBoolean("editor.layers", false));

        this.m_view_placeholders =
                new MyToggleAction("view.placeholders");
        this.m_view_placeholders.setSelected(
                m_app_prefs.getBoolean("editor.placeholders", false));
        this.m_view_helpers = new MyToggleAction("view.helpers");
        this.m_view_helpers.setSelected(
                m_app_prefs.getBoolean("editor.helpers", false));

        // Undo and redo start disabled, and update_undo keeps them in step with the undo stack.
        this.m_edit_undo = new MyAction("edit.undo", "edit-undo.png", KeyEvent.VK_Z);
        this.m_edit_undo.setEnabled(false);
        this.m_edit_undo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, ActionEvent.CTRL_MASK));

        this.m_edit_redo = new MyAction("edit.redo", "edit-redo.png", KeyEvent.VK_Y);
        this.m_edit_redo.setEnabled(false);
        this.m_edit_redo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, ActionEvent.CTRL_MASK));

        this.m_edit_cut = new MyAction("edit.cut", "edit-cut.png", KeyEvent.VK_X);
        this.m_edit_cut.setEnabled(false);
        this.m_edit_cut.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, ActionEvent.CTRL_MASK));
        
        this.m_edit_copy = new MyAction("edit.copy", "edit-copy.png", KeyEvent.VK_C);
        this.m_edit_copy.setEnabled(false);
        this.m_edit_copy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK));

        // Paste stays disabled until do_edit_copy puts something on the clipboard, and canPaste
        // reports this state.
        this.m_edit_paste = new MyAction("edit.paste", "edit-paste.png", KeyEvent.VK_V);
        this.m_edit_paste.setEnabled(false);
        this.m_edit_paste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, ActionEvent.CTRL_MASK));
        
        // Copy-format starts disabled. toolChanged and templateModified enable it when exactly one
        // copyable element is selected in select mode.
        this.m_edit_copy_format = new MyToggleAction("edit.copy_format", "edit-copy-format.png");
        this.m_edit_copy_format.setEnabled(false);

        // Delete uses the plain Delete key with no modifier as its accelerator.
        this.m_edit_delete = new MyAction("edit.delete", "edit-delete.png", KeyEvent.VK_DELETE);
        this.m_edit_delete.setEnabled(false);
        this.m_edit_delete.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));

        // The preview action gets a mnemonic but no accelerator.
        this.m_view_preview = new MyAction("view.preview", "document-preview.png", KeyEvent.VK_P);
        this.m_view_grid = new MyToggleAction("view.grid", "grid.png");
        this.m_view_snap_to_grid = new MyToggleAction("view.snap-to-grid", "snap-to-grid.png");
        this.m_view_rulers = new MyToggleAction("view.rulers", "ruler.png");
        this.m_view_crop_outside = 
                new MyToggleAction("view.crop-outside", "crop_outside.png");

        // MyToggleAction passes the file name to WPApp.getIcon unchanged, so the "small/" folder
        // is part of the name here. MyAction adds that prefix by itself.
        this.m_lock_all = new MyToggleAction("edit.lock-all", "small/document-encrypt.png");

    }

    /**
     * The menu order is File, Edit, View and Help. The constructor builds this menu bar only for
     * the stand-alone editor.
     */
    private JMenuBar create_menubar() {

        JMenuBar menubar = new JMenuBar();
        menubar.add(this.create_menu_file());
        menubar.add(this.create_menu_edit());

        menubar.add(this.create_menu_view());
        menubar.add(this.create_menu_help());

        return menubar;
    }

    private JMenu create_menu_file() {

        // Apart from save, the File items are plain menu items wired straight to this editor with
        // their own accelerators.
        JMenuItem newfile_menu = new JMenuItem(tr("file.new"), KeyEvent.VK_N);
        newfile_menu.setActionCommand("file.new");
        newfile_menu.addActionListener(this);
        newfile_menu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, ActionEvent.CTRL_MASK));

        JMenuItem open_menu = new JMenuItem(tr("file.open"), KeyEvent.VK_O);
        open_menu.setActionCommand("file.open");
        open_menu.setIcon(this.getIcon("small/document-open.png"));
        open_menu.addActionListener(this);
        open_menu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, ActionEvent.CTRL_MASK));

        JMenuItem saveas_menu = new JMenuItem(tr("file.saveas"));
        saveas_menu.setActionCommand("file.saveas");
        saveas_menu.addActionListener(this);

        JMenuItem saveas_image_menu = new JMenuItem(tr("file.saveas_image"));
        saveas_image_menu.setActionCommand("file.saveas_image");
        saveas_image_menu.addActionListener(this);

        JMenuItem info_menu = new JMenuItem(tr("file.properties"), KeyEvent.VK_I);
        info_menu.setActionCommand("file.properties");
        info_menu.setIcon(this.getIcon("small/document-properties.png"));
        info_menu.addActionListener(this);
        info_menu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, ActionEvent.CTRL_MASK));

        JMenuItem print_menu = new JMenuItem(tr("file.print"), KeyEvent.VK_P);
        print_menu.setActionCommand("file.print");
        print_menu.setIcon(this.getIcon("small/document-print.png"));
        print_menu.addActionListener(this);
        print_menu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, ActionEvent.CTRL_MASK));

        JMenuItem quit_menu = new JMenuItem(tr("file.quit"), KeyEvent.VK_Q);
        quit_menu.setActionCommand("file.quit");
        quit_menu.addActionListener(this);
        quit_menu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, ActionEvent.CTRL_MASK));

        JMenu file_menu = new JMenu(tr("File"));
        file_menu.add(newfile_menu);
        file_menu.add(open_menu);
        file_menu.addSeparator();
        // addTo adds the action's own menu item, so its enabled state stays shared with the
        // toolbar button.
        this.m_file_save.addTo(file_menu);
        file_menu.add(saveas_menu);
        file_menu.add(saveas_image_menu);
        file_menu.addSeparator();
        file_menu.add(info_menu);
        file_menu.addSeparator();
        file_menu.add(print_menu);
        file_menu.addSeparator();
        file_menu.add(quit_menu);

        return file_menu;
    }

    private JMenu create_menu_edit() {
        // Both submenus are kept in fields so templateModified can enable them by the selection
        // count.
        this.m_alignment_menu = this.createAlignmentMenu();
        this.m_layer_menu = this.createLayerMenu();
        // Select-all has only this menu item and no toolbar button, so embedded editors have no
        // select-all control here.
        this.m_selectall_menu = new JMenuItem(tr("edit.select_all"), KeyEvent.VK_A);
        this.m_selectall_menu.setActionCommand("edit.select_all");
        this.m_selectall_menu.addActionListener(this);
        this.m_selectall_menu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, ActionEvent.CTRL_MASK));

        JMenu edit_menu = new JMenu(tr("Edit"));
        this.m_edit_undo.addTo(edit_menu);
        this.m_edit_redo.addTo(edit_menu);
        edit_menu.addSeparator();
        this.m_edit_cut.addTo(edit_menu);
        this.m_edit_copy.addTo(edit_menu);        
        this.m_edit_paste.addTo(edit_menu);
        this.m_edit_copy_format.addTo(edit_menu);
        edit_menu.addSeparator();
        edit_menu.add(this.m_alignment_menu);
        edit_menu.add(this.m_layer_menu);
        edit_menu.addSeparator();
        this.m_lock_all.addTo(edit_menu);
        edit_menu.addSeparator();
        this.m_edit_delete.addTo(edit_menu);
        edit_menu.add(this.m_selectall_menu);

        return edit_menu;
    }

    private JMenu create_menu_view() {
        JMenu zoom_menu = new JMenu(tr("view.zoom"));

        // This item sends "view.zoom.100", so it goes through the same zoom command loop as the
        // radio items and the 100% button.
        JMenuItem zoom1_menu = new JMenuItem(tr("view.zoom.1"), KeyEvent.VK_1);
        zoom1_menu.setActionCommand("view.zoom.100");
        zoom1_menu.addActionListener(this);
        zoom1_menu.setIcon(this.getIcon("small/zoom-original.png"));
        zoom_menu.add(zoom1_menu);

        zoom_menu.addSeparator();
        ButtonGroup zm_buttongroup = new ButtonGroup();
        // The radio array is built with the same length as m_zoom_level, so index i here matches
        // combo index i.
        this.m_zoom_menu = new JRadioButton[this.m_zoom_level.length];
        for (int i = 0; i < this.m_zoom_level.length; i++) {
            this.m_zoom_menu[i] = new JRadioButton(tr(this.m_zoom_command[i]));
            this.m_zoom_menu[i].setActionCommand(this.m_zoom_command[i]);
            this.m_zoom_menu[i].addActionListener(this);
            zoom_menu.add(this.m_zoom_menu[i]);
            zm_buttongroup.add(this.m_zoom_menu[i]);

            // Starting at 100% matches the combo default set in create_toolbar.
            if (this.m_zoom_command[i].equals("view.zoom.100")) {
                this.m_zoom_menu[i].setSelected(true);
            }
        }

        // Erstelle Menü
        JMenu view_menu = new JMenu(tr("View"));
        this.m_view_preview.addTo(view_menu);
        view_menu.addSeparator();
        this.m_view_grid.addTo(view_menu);
        this.m_view_snap_to_grid.addTo(view_menu);
        this.m_view_rulers.addTo(view_menu);
        this.m_view_crop_outside.addTo(view_menu);
        view_menu.addSeparator();
        view_menu.add(zoom_menu);
        view_menu.addSeparator();
        this.m_view_layers.addTo(view_menu);
        this.m_view_placeholders.addTo(view_menu);
        this.m_view_helpers.addTo(view_menu);

        return view_menu;
    }

    private JMenu create_menu_help() {
        JMenuItem about_menu = new JMenuItem(tr("help.about"), KeyEvent.VK_F1);
        about_menu.setActionCommand("help.about");
        about_menu.addActionListener(this);
        about_menu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));

        JMenu help_menu = new JMenu(tr("Help"));
        help_menu.add(about_menu);

        return help_menu;
    }

    /*
     * Toolbars erstellen, welche im Fenster verschoben werden können.
     */
    private JToolBar create_toolbar() {

        // The toolbar is fixed in place. The same action objects add their buttons here that also
        // fill the menus.
        JToolBar toolbar = new JToolBar(tr("Toolbar"));
        toolbar.setFloatable(false);

        JButton tool_item = null;

        // New and open buttons are still created when embedded, but they are hidden.
        tool_item = new MyToolButton("file.new", "document-new.png");
        tool_item.setVisible(!this.isEmbedded());
        toolbar.add(tool_item);

        tool_item = new MyToolButton("file.open", "document-open.png");
        tool_item.setVisible(!this.isEmbedded());
        toolbar.add(tool_item);

        this.m_file_save.addTo(toolbar);
        toolbar.addSeparator();

        this.m_edit_undo.addTo(toolbar);
        this.m_edit_redo.addTo(toolbar);
        toolbar.addSeparator();
        
        this.m_edit_cut.addTo(toolbar);
        this.m_edit_copy.addTo(toolbar);
        this.m_edit_paste.addTo(toolbar);
        this.m_edit_copy_format.addTo(toolbar);
        toolbar.addSeparator();

        this.m_edit_delete.addTo(toolbar);
        toolbar.addSeparator();

        this.m_view_preview.addTo(toolbar);
        // The zoom buttons are MyToolButtons wired straight to this editor. actionPerformed tells
        // them apart by the event source.
        this.m_zoom_in = new MyToolButton("view.zoom.in", "zoom-in.png");
        toolbar.add(this.m_zoom_in);

        // Erstelle Box
        this.m_zoom = new JComboBox<>();
        // Fülle die Box voll
        for (int i = 0; i < this.m_zoom_level.length; i++) {
            // The label is the truncated percentage. Example: 0.25f gives "25%". The "100%" chosen
            // below must match one of these labels exactly.
            this.m_zoom.addItem((int) (this.m_zoom_level[i] * 100f) + "%");
        }
        // Vorbelegung
        m_zoom.setSelectedItem("100%");
        // The listener is attached after the default selection, so choosing 100% here does not run
        // actionPerformed. Its zoom branch needs m_zoom_out and m_zoom_orig, which are created
        // below.
        m_zoom.addActionListener(this);
        // The maximum width keeps the combo from stretching across the toolbar.
        m_zoom.setMaximumSize(new Dimension(100, Integer.MAX_VALUE));
        toolbar.add(this.m_zoom);

        this.m_zoom_out = new MyToolButton("view.zoom.out", "zoom-out.png");
        toolbar.add(this.m_zoom_out);

        this.m_zoom_orig = new MyToolButton("view.zoom.100", "zoom-original.png");
        toolbar.add(this.m_zoom_orig);

        toolbar.addSeparator();
        // Erzeuge Gitternetzgröße

        SpinnerNumberModel model = new SpinnerNumberModel(
                this.m_app_prefs.getInt("editor.grid_size", 20), 5, 100, 1);
        // The model above must start inside 5..100, because SpinnerNumberModel throws
        // IllegalArgumentException for an initial value outside its bounds.
        this.m_grid_size = new JSpinner(model);
        this.m_grid_size.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                // _canvas already exists at this point, because create_content builds it before
                // calling create_toolbar.
                _canvas.canvas().setGridSize(model.getNumber().intValue());
            }
        });
        this.m_grid_size.setMaximumSize(new Dimension(50, Integer.MAX_VALUE));

        toolbar.add(new JLabel(tr("view.grid") + ": "));
        toolbar.add(this.m_grid_size);

        // This button sends "file.properties" and opens the settings dialog just like the menu
        // item.
        tool_item = new MyToolButton("file.properties", "document-properties.png");
        toolbar.add(tool_item);

        // The glue pushes the layer, placeholder and helper toggles to the right edge of the
        // toolbar.
        toolbar.add(Box.createHorizontalGlue());

        this.m_view_layers.addTo(toolbar);
        this.m_view_placeholders.addTo(toolbar);
        this.m_view_helpers.addTo(toolbar);

        return toolbar;
    }

    private JToolBar create_tools_toolbar() {

        // Each tool goes into the toolbar, the shared ButtonGroup and _tools, and only the select
        // tool starts selected.
        MyToggleAction tool_item = null;

        JToolBar toolbar = new JToolBar(tr("Tools"), JToolBar.VERTICAL);
        toolbar.setFloatable(false);
        ButtonGroup group = new ButtonGroup();

        // Auswahlwerkzeug
        tool_item = new MyToggleAction("tool.select", "tool_select.png");
        // m_tool_select is stored before anything reads it. setSelectTool and isSelectTool depend
        // on it, and create_content calls setSelectTool.
        this.m_tool_select = tool_item;
        this.m_tool_select.setSelected(true);
        tool_item.addTo(toolbar);
        tool_item.addTo(group);
        this._tools.add(tool_item);

        // Rechteck
        tool_item = new MyToggleAction("tool.rect", "tool_rect.png");
        tool_item.addTo(toolbar);
        tool_item.addTo(group);
        this._tools.add(tool_item);

        // Oval
        tool_item = new MyToggleAction("tool.ellipse", "tool_ellipse.png");
        tool_item.addTo(toolbar);
        tool_item.addTo(group);
        this._tools.add(tool_item);

        // Linie
        tool_item = new MyToggleAction("tool.line", "tool_line.png");
        tool_item.addTo(toolbar);
        tool_item.addTo(group);
        this._tools.add(tool_item);

        // Text
        tool_item = new MyToggleAction("tool.text", "tool_text.png");
        tool_item.addTo(toolbar);
        tool_item.addTo(group);
        this._tools.add(tool_item);

        // Grafik
        tool_item = new MyToggleAction("tool.graphics", "tool_graphics.png");
        tool_item.addTo(toolbar);
        tool_item.addTo(group);
        this._tools.add(tool_item);

        tool_item = new MyToggleAction("tool.qr", "tool_qr.png");
        tool_item.addTo(toolbar);
        tool_item.addTo(group);
        this._tools.add(tool_item);

        tool_item = new MyToggleAction ("tool.timetable", "tool_timetable.png") ;
        tool_item.addTo(toolbar);
        tool_item.addTo(group);
        this._tools.add(tool_item);
        return toolbar;
    }

    private JToolBar create_view_toolbar() {

        // These toggles are the same objects as in the View menu, so button and menu item stay in
        // step.
        JToolBar toolbar = new JToolBar(tr("View"), JToolBar.VERTICAL);
        toolbar.setFloatable(false);

        this.m_view_grid.addTo(toolbar);
        this.m_view_snap_to_grid.addTo(toolbar);
        this.m_view_rulers.addTo(toolbar);
        this.m_view_crop_outside.addTo(toolbar);

        return toolbar;
    }

    /*
     * GUI dynamisch aufbauen/updaten.
     */
    private Container create_content() {

        // The main toolbar goes on top, the tools on the left, and the split panes in the centre.
        JPanel center = new JPanel(new BorderLayout(5, 5));
        center.setOpaque(true);

        this.m_properties = new PropertiesPanel(this);
        this._preview = new CanvasPreviewPanel();
        JTabbedPane tabs1 = new JTabbedPane();
        tabs1.addTab(tr("tab.preview"), this._preview);

        JTabbedPane tabs2 = new JTabbedPane();
        tabs2.addTab(tr("tab.properties"), this.m_properties);

        // Canvas and preview refer to each other. The canvas gets the preview panel, and the
        // preview gets the canvas right after.
        this._canvas = new Canvas(this, this.template, this._preview);
        this._preview.setCanvas(this._canvas);

        // The properties tab is the top component and the preview tab the bottom one.
        this.v_split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tabs2, tabs1);
        this.v_split.setOneTouchExpandable(true);
        // A resize weight of 1 gives extra space to the canvas side and to the properties tab.
        this.v_split.setResizeWeight(1);
        // The stored divider positions are in pixels, with defaults of 100 for the vertical split
        // and 400 for the horizontal one below.
        this.v_split.setDividerLocation(m_app_prefs.getInt("main.vsplit.div", 100));

        this.h_split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, this._canvas, this.v_split);
        this.h_split.setOneTouchExpandable(true);
        this.h_split.setResizeWeight(1);
        this.h_split.setDividerLocation(m_app_prefs.getInt("main.hsplit.div", 400));

        JPanel toolbars = new JPanel();
        toolbars.setLayout(new BoxLayout(toolbars, BoxLayout.PAGE_AXIS));

        // Füge Werkzeugleiste hinzu.
        toolbars.add(this.create_tools_toolbar());
        // The view toolbar sits under the tools toolbar in a vertical box on the left.
        toolbars.add(this.create_view_toolbar());

        // create_toolbar creates m_grid_size, m_zoom and the zoom buttons, and
        // create_tools_toolbar creates m_tool_select. The grid size read and setSelectTool below
        // depend on them, and so does update_zoom_buttons in the constructor.
        center.add(this.create_toolbar(), BorderLayout.PAGE_START);
        // By now all toolbar fields exist, so the settings below can read m_grid_size and the
        // toggles.
        center.add(toolbars, BorderLayout.WEST);
        center.add(this.h_split, BorderLayout.CENTER);

        this.m_view_grid.setSelected(this.m_app_prefs.getBoolean("editor.grid", true));
        this._canvas.canvas().setGrid(this.m_view_grid.isSelected());
        // Gittergröße
        _canvas.canvas().setGridSize(
                ((SpinnerNumberModel) this.m_grid_size.getModel()).getNumber().intValue());
        // Snap-to-grid needs only its toggle state, because snapToGrid reads it on demand.
        this.m_view_snap_to_grid.setSelected(this.m_app_prefs.getBoolean("editor.grid_snap", true));
        this.m_view_rulers.setSelected(this.m_app_prefs.getBoolean("editor.rulers", true));
        this._canvas.setRulers(this.m_view_rulers.isSelected());

        this._canvas.canvas().showLayers(this.m_view_layers.isSelected());
        this._canvas.canvas().showPlaceholders(this.m_view_placeholders.isSelected());
        this._canvas.canvas().showHelpers(this.m_view_helpers.isSelected());
        this.m_view_crop_outside.setSelected(this.m_app_prefs.getBoolean("edit.crop-outside", false));
        this._canvas.canvas().cropOutside(this.m_view_crop_outside.isSelected());

        // Keine Auswahl, also Rechte Leiste leeren.
        this.template.informTemplateListeners(TemplateListener.TemplateEvent.NEW_SELECTED);
        // The NEW_SELECTED event above already ran templateModified, since the editor registered
        // as a template listener before this method. That pass needs m_properties and _preview,
        // both created earlier here.
        this.template.selectElement((TemplateElement) null);
        this.setSelectTool(true);
        this.update_gui();
        return center;
    }

    public void showMousePos(int x, int y) {
        // Negative coordinates mean the mouse is outside, which clears the position text. The
        // ticks are updated in both cases.
        if (x >= 0 && y >= 0) {
            // Example: x 120 and y 45 show as "120 x 45".
            m_status.setPosition(x + " x " + y);
        } else {
            m_status.setPosition(null);
        }
        _canvas.setTicks(x, y);
    }

    public void showStatusMessage(String message, int seconds) {
        // Standardmeldung?
        if (message == null) {
            // "Ready" is the default text, and the status timer brings it back through
            // actionPerformed.
            m_status.setStatusMessage(tr("Ready"));
        } else {
            m_status.setStatusMessage(message);
            // Soll Nachricht verschwiden?
            if (seconds >= 0) {
                // The delay is given in milliseconds, so 3 seconds is 3000 ms. The timer fires
                // once with "clear_status_message", which brings back the default "Ready" message.
                // A negative number of seconds keeps the message until the next one.
                if (this.m_status_timer != null) {
                    // Stopping the previous timer keeps an older timer from clearing this newer
                    // message early.
                    this.m_status_timer.stop();
                }
                // The editor is the timer's listener, so the timer's action arrives in
                // actionPerformed, which checks for "clear_status_message" first.
                Timer timer = new Timer(seconds * 1000, this);
                timer.setActionCommand("clear_status_message");
                timer.setRepeats(false);
                this.m_status_timer = timer;
                timer.start();
            }
        }
    }

    private void update_gui() {
        String filename = this.template.filename();
        if (filename == null) {
            filename = tr("[noname]");
        }

        if (this.template.isModified()) {
            // Example title: "*name.zip [Title] [800x480] - WizePanel Template Editor". The star
            // marks unsaved changes.
            filename = "*" + filename;
        }
        // update_gui only rebuilds the window title from the filename, the modified flag, the
        // template title and its size.
        this.setTitle(filename + " [" + template.title() + "] ["
                + this.template.getWidth() + "x" + this.template.getHeight()
                + "] - " + APP_NAME);
    }

    private void update_zoom_buttons() {
        int index = this.m_zoom.getSelectedIndex();

        boolean in = true;
        boolean out = true;
        boolean orig = true;

        // Ganz klein, nicht weiter verkleinern?
        if (index == 0) {
            in = true;
            // Example: at index 0 (25%), zoom-out is disabled and zoom-in and 100% stay enabled.
            out = false;
            orig = true;

            // Ganz groß, nicht weiter vergrößern?
        } else if (index == this.m_zoom_level.length - 1) {
            in = false;
            // Example: at index 6 (800%), zoom-in is disabled.
            out = true;
            orig = true;

            // 100%?
        } else if (this.m_zoom_command[index].equals("view.zoom.100")) {
            in = true;
            // Example: at index 2 (100%), only the 100% button is disabled. Indices 1, 3, 4 and 5
            // fall through and enable all three.
            out = true;
            orig = false;

            // Normale Anzeige...
        }

        this.m_zoom_in.setEnabled(in);
        this.m_zoom_out.setEnabled(out);
        this.m_zoom_orig.setEnabled(orig);
    }

    public void do_edit_props() {

        TemplateElement element = this.template.getSelectedElement();
        if (element == null) {
            return;
        }
        System.err.println("WPTemplate.do_edit_props() disabled.");
    }

    public static void main(String[] args) {

        // Arguments come in option/value pairs. An odd count exits with 1 and an unknown option
        // with 2.
        if (args.length % 2 != 0) {
            // Example: "--template" alone is one argument, so the process exits with code 1 before
            // any window is built.
            System.err.println("Wrong number of parameters.");
            System.err.println("Try --template filename.zip.");
            System.exit(1);
        }

        // The working directory is printed so relative paths in the options can be checked. A
        // failure to resolve it only prints the stack trace.
        File cwd = new File(".");
        try {
            System.out.println("CWD: " + cwd.getCanonicalPath());
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        String template = null;
        String export = null;
        String save = null;
        // The loop steps over pairs. A repeated option overwrites the earlier value, and an
        // unknown one exits with 2 before any GUI is created.
        for (int i = 0; i < args.length; i += 2) {
            if (args[i].equals("--template")) {
                template = args[i + 1];

            } else if (args[i].equals("--export")) {
                export = args[i + 1];
            } else if (args[i].equals("--save")) {
                save = args[i + 1];
            } else {
                System.err.println("Unknown parameter: \"" + args[i] + "\"");
                System.exit(2);
            }
        }

        // Erstelle das Hauptfenster.
        final JFrame frame = new JFrame();
        // The editor is created stand-alone, not embedded, with the locator's default language,
        // and it becomes the frame's content pane.
        final WPTemplates app = new WPTemplates(frame, false, WpSystemLocator.getLocator().getDefaultLanguage());
        frame.setContentPane(app);
        // Standalone, the editor writes the file itself when the user saves.
        app.addShouldSaveListener(new ISaveListener() {

            @Override
            public void saved(boolean save_as) {
                app.do_file_save(save_as);
            }
        });

        if (template != null) {
            // Relative template names are resolved through WP.getTemplateFilename.
            if (!new File(template).isAbsolute()) {
                // Example: "--template demo.zip" is turned into a path by WP.getTemplateFilename,
                // while "/data/demo.zip" is used as given.
                template = WP.getTemplateFilename(template);
            }

            // A template that fails to open shows an error dialog with no owner and exits with
            // code 1. The frame is never shown.
            if (!app.open_template(new File(template))) {
                JOptionPane.showMessageDialog(null,
                        tr(ERR_FILE_OPEN,
                                new String[]{app.template.getLastError()}),
                        tr("Error"), JOptionPane.ERROR_MESSAGE);
                System.exit(1);
            }
            // Export and save run only when a template was given, and before the window is shown.
            if (export != null) {
                // Export and save work on the template just opened. They still run through the
                // editor's template, so the GUI state is already built.
                app.template.writeToImage(export, true);
            }

            if (save != null) {
                app.template.writeTo(save);
            }
        }

        // The frame is shown on the Swing event thread.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                frame.setVisible(true);
            }
        });
    }

    /**
     * The image chooser is created once with only the image filter. The chosen path goes to
     * template.addImage, whose result is returned.
     */
    public String chooseImage() throws Exception {

        if (this.m_img_dlg == null) {
            this.m_img_dlg = new MyFileChooser();
            this.m_img_dlg.setAcceptAllFileFilterUsed(false);
            this.m_img_dlg.addChoosableFileFilter(new AllImageFilter());
            this.m_img_dlg.setInsistOnExtension(true);
            this.m_img_dlg.setFileSelectionMode(
                    MyFileChooser.FILES_ONLY);
        }

        // Returns null on cancel. Otherwise it returns the result of adding the image to the
        // template.
        if (this.m_img_dlg.showOpenDialog(this.frame()) != MyFileChooser.APPROVE_OPTION) {
            // A cancelled dialog returns null, and the caller must treat null as no image chosen.
            return null;
        }

        return this.template.addImage(this.m_img_dlg.getSelectedFile().getAbsolutePath());
    }

    /**
     * The set ignores a listener added twice, so it is told only once per tool change.
     */
    public void addToolListener(ToolListener l) {
        this.m_tool_listeners.add(l);
    }

    private void informToolListeners(String cmd) {
        // The editor itself is one of these listeners, so toolChanged runs in this loop in no
        // fixed order relative to the others.
        for (ToolListener l : this.m_tool_listeners) {
            l.toolChanged(cmd);
        }
        // This runs after the listeners so the properties panel follows the new tool. The select
        // tool shows the current selection, and any drawing tool shows the canvas's pending new
        // element.
        if (this.m_tool_select.isSelected()) {
            // In select mode the panel shows every selected element, and it may show none.
            this.m_properties.setElements(this.template.getSelectedElements());
        } else {
            this.m_properties.setElement(
                    this._canvas.canvas().getNewElement());
        }
    }

    /**
     * Save listeners hear only the outcome of do_file_save. A cancelled save dialog reports
     * nothing.
     */
    public void addSaveListener(ISaveListener l) {
        this.m_save_listeners.add(l);
    }

    private void informSaveListeners(boolean success) {
        for (ISaveListener l : this.m_save_listeners) {
            l.saved(success);
        }
    }

    public void addShouldSaveListener(ISaveListener l) {
        this.should_save_listeners.add(l);
    }

    /**
     * The flag handed to saved here means save-as, not success. main's listener passes it on to
     * do_file_save.
     */
    private void informShouldSave(boolean saveas) {
        for (ISaveListener l : this.should_save_listeners) {
            l.saved(saveas);
        }
    }

    public void addOnExitListener(IQuitListener l) {
        this.on_exit_listeners.add(l);
    }

    /**
     * These listeners run from windowClosed, that is only after the frame has been disposed.
     */
    private void informOnExitListener() {
        for (IQuitListener l : this.on_exit_listeners) {
            l.called();
        }
    }

    /**
     * With force set, the select tool is chosen at once. Example: after a single click on the
     * rectangle tool, its lock is off, so a call without force also returns to select.
     */
    public void setSelectTool(boolean force) {
        if (!force) {
            for (MyToggleAction t : this._tools) {
                if (t.isSelected()) {
                    // The tools share one ButtonGroup, so at most one is selected. Without force,
                    // the select tool comes back only when the active tool was not locked by a
                    // double click. If no tool is selected, nothing changes.
                    force = !t.isSnapped();
                }
            }
        }

        if (force) {
            // Informing the listeners with "tool.select" makes toolChanged select m_tool_select,
            // and the ButtonGroup then deselects the active drawing tool.
            this.informToolListeners("tool.select");
        }
    }

    /**
     * This runs for each tool command, including "edit.copy_format", and recomputes copy-format
     * from the current selection.
     */
    @Override
    public void toolChanged(String tool) {

        if (tool.equals("tool.select")) {
            // Selecting the select tool through its toggle deselects the other tools in the shared
            // ButtonGroup.
            this.m_tool_select.setSelected(true);
        }

        int count = this.template.getSelectedElements().size();
        // Copy-format is offered only in select mode with exactly one selected element that can
        // copy its attributes. The short-circuit keeps getSelectedElement() from being called
        // otherwise.
        this.m_edit_copy_format.setEnabled((count == 1 && this.isSelectTool()
                && this.template.getSelectedElement().canCopyAttributes()));
        // A disabled copy-format toggle is also deselected, so it never stays active while
        // unavailable.
        if (!this.m_edit_copy_format.isEnabled()) {
            // setSelected(false) also clears the double-click lock of copy-format.
            this.m_edit_copy_format.setSelected(false);
        }
    }
    
    /**
     * These two methods pass listeners straight through to the template, so outside code can
     * follow template events.
     */
    public void addTemplateListener(TemplateListener l) {
        this.template.addTemplateListener(l);
    }

    public void removeTemplateListener(TemplateListener l) {
        this.template.removeTemplateListener(l);
    }

    /**
     * The merge flag goes unchanged to UndoStack.push. This single-element form passes false as
     * the command's last argument, while do_edit_alignment passes true.
     */
    @Override
    public void elementMovedResized(TemplateElement element, MouseHandle handle, int old_x, int old_y, boolean merge) {

        MoveResizeCommand mrc = new MoveResizeCommand(element, handle, old_x,
                old_y, false);
        this.m_undo_stack.push(mrc, merge);
        this.template.setModified(true);
    }

    /**
     * Group moves arrive as a ready parent command and are pushed as they are.
     */
    @Override
    public void elementsMoved(MoveResizeCommand parent, boolean merge) {
        this.m_undo_stack.push(parent, merge);
        this.template.setModified(true);
    }

    /**
     * A resize without a move is recorded with the old width and height and is never merged.
     */
    @Override
    public void elementResized(TemplateElement element, int old_w, int old_h) {
        this.m_undo_stack.push(new ResizeCommand(element, old_w, old_h),
                false);
        this.template.setModified(true);
    }

    /**
     * Only the old value is stored in the command together with the attribute name. The merge flag
     * is passed to the undo stack unchanged.
     */
    @Override
    public void elementModified(TemplateElement element, String attr_name,
            String old_value, boolean merge) {

        this.m_undo_stack.push(new ModifyCommand(element, attr_name,
                old_value), merge);
        this.template.setModified(true);
    }

    /**
     * One parent command with a null element wraps one child per deleted element, so a single undo
     * step covers the whole deletion. An empty list still pushes an empty parent.
     */
    @Override
    public void elementsDeleted(List<TemplateElement> lst) {

        // Erstelle Befehle
        DeleteCommand parent = new DeleteCommand(this.template, null);
        for (TemplateElement e : lst) {
            parent.addChild(new DeleteCommand(this.template, e));
        }

        this.m_undo_stack.push(parent, false);
        this.template.setModified(true);
    }

    /**
     * This uses the template from the callback for the command, while the grouped forms use
     * this.template.
     */
    @Override
    public void elementAdded(Template template, TemplateElement element) {
        this.m_undo_stack.push(new AddCommand(template, element),
                false);
        this.template.setModified(true);

    }

    /**
     * Pasted or grouped additions become one parent command with a child per element, pushed
     * without merging.
     */
    @Override
    public void elementsAdded(List<TemplateElement> lst) {

        // Erstelle Befehle
        AddCommand parent = new AddCommand(this.template, null);
        for (TemplateElement e : lst) {
            parent.addChild(new AddCommand(this.template, e));
        }

        this.m_undo_stack.push(parent, false);
        this.template.setModified(true);
    }

    @Override
    public void elementsLayersChanged(HashMap<Integer, TemplateElement> indices) {
        // An entry is pushed only when the given layer map differs from the template's current
        // one. A reorder that changes nothing leaves no undo step and does not mark the template
        // modified.
        if (!indices.equals(this.template.getLayers())) {
            // The new layer map is handed to LayerCommand, and one push covers the whole reorder.
            this.m_undo_stack.push(new LayerCommand(this.template, indices), false);
            this.template.setModified(true);
        }
    }
        
    
    /**
     * do_edit_alignment calls this directly with its parent command, so alignment is recorded even
     * though it does not come from the template.
     */
    @Override
    public void elementsAligned(MoveResizeCommand parent) {
        this.m_undo_stack.push(parent, false);
        this.template.setModified(true);
    }

    /**
     * Undo does nothing when the stack has no command. Otherwise the template is marked modified
     * even if the undo returns it to its saved state.
     */
    public void do_edit_undo() {

        if (this.m_undo_stack.canUndo()) {
            // Copy-format is switched off first. If undo changes the selection, the NEW_SELECTED
            // handling would otherwise copy attributes onto the newly selected element.
            this.m_edit_copy_format.setSelected(false);            
            // After undo, update_undo runs through the template event chain, which keeps the undo
            // and redo buttons current.
            this.m_undo_stack.undo();
            this.template.setModified(true);
        }
    }

    /**
     * Redo follows the same steps as undo, including switching copy-format off first.
     */
    public void do_edit_redo() {
        if (this.m_undo_stack.canRedo()) {
            this.m_edit_copy_format.setSelected(false);
            this.m_undo_stack.redo();
            this.template.setModified(true);
        }
    }

    public void do_edit_cut() {
        // Copy must come first, because deleting empties the selection that copy reads.
        this.do_edit_copy();
        // Cut ends in the normal delete, so it leaves a delete entry on the undo stack and no
        // separate cut entry.
        this.do_edit_delete();
    }

    /**
     * This only forwards the flag to the undo stack.
     */
    public void setUndoEnabled(boolean flag) {
        this.m_undo_stack.setEnabled(flag);
    }

    public void do_edit_copy() {

        LinkedList<TemplateElement> elements = this.template.getSelectedElements();
        if (elements.size() == 0) {
            return;
        }

        // The clipboard is replaced only when something is selected. An empty selection keeps the
        // previous clipboard.
        this.m_elements_clipboard.clear();
        // Each selected element is cloned in selection order, and that order decides which element
        // is last for paste positioning.
        for (TemplateElement e : elements) {
            this.m_elements_clipboard.add(this.template.cloneElement(e));
        }
        // Paste is enabled after the first copy and is not disabled again anywhere in this class.
        this.m_edit_paste.setEnabled(true);
    }
    
    public void do_edit_copy_format() {

        // Only the template's single selected element can become the source, and with no selection
        // the old source stays.
        TemplateElement element = this.template.getSelectedElement();
        if (element == null) {
            return;
        }
        
        this.copy_format_source = element;
    }

    public void do_edit_paste(boolean draw_on_mouse) {
        if (this.m_elements_clipboard.isEmpty()) {
            return;
        }

        // Füge Objekte so ein, dass das letzte, welches hinzugefügt wird an
        // der aktuellen Mausposition ist.
        Point paste = new Point(10, 10);
        // Menu and toolbar paste use the fixed (10, 10) point, and other sources place the paste
        // relative to the mouse.
        if (draw_on_mouse) {
            TemplateElement last = this.m_elements_clipboard.get(
                    this.m_elements_clipboard.size() - 1);

            // Example: a last clipboard element at (50, 40) and a mouse click at (200, 100) give
            // (150, 60), the distance that moves the last element onto the click point.
            Point pos = this._canvas.canvas().getMouseClickPosition();
            paste.setLocation(pos.getX() - last.getX(),
                    pos.getY() - last.getY());
        }

        // The same clipboard can be pasted many times, because it is not cleared here.
        this.template.addElements(this.m_elements_clipboard, paste, true);
    }

    public void do_edit_layer(String cmd) {
        // Layer commands need at least one selected element.
        if (this.template.getSelectedElements().size() == 0) {
            // An empty selection returns before any layer method runs.
            return;
        }

        System.err.println("WPTemplates.do_edit_layer()");

        // Each command maps to one template layer method. Unknown commands fall through without a
        // change.
        if (cmd.equals("edit.layer.top")) {
            this.template.layerTop();
        } else if (cmd.equals("edit.layer.up")) {
            this.template.layerUp();
        } else if (cmd.equals("edit.layer.down")) {
            this.template.layerDown();
        } else if (cmd.equals("edit.layer.bottom")) {
            this.template.layerBottom();
        }
    }

    /**
     * Fewer than two selected elements return at once, and no undo command is created.
     */
    public void do_edit_alignment(String cmd) {
        
        LinkedList<TemplateElement> selected 
                = this.template.getSelectedElements();
        if (selected.size() < 2) {
            return;
        }
        
        MoveResizeCommand parent = new MoveResizeCommand();
        // The last selected element is the reference and is never moved. All the others line up to
        // it. At least two elements are needed.
        TemplateElement ref = selected.get(selected.size() - 1);
        // The loop stops before the last index, so the reference element is skipped.
        for (int i = 0; i < selected.size() - 1; i++) {
            TemplateElement element = selected.get(i);
            
            // FIXME statt Anker Mittelpunkt benutzen?
            // Aktuelle Position ist gleich dem des Ankers.
            MouseHandle h = element.getAnchorHandle();
            // Alte Position
            int old_x = h.getX();
            // The old anchor position is read before the move, and the command gets both that
            // position and the anchor handle after setPosition.
            int old_y = h.getY();
            
            int x = element.getX();
            int y = element.getY();
            
            if (cmd.equals("edit.align.left")) {
                x = ref.getX();
            } else if (cmd.equals("edit.align.top")) {
                y = ref.getY();
            } else if (cmd.equals("edit.align.right")) {
                x = ref.getX() + ref.getWidth() - element.getWidth();
            } else if (cmd.equals("edit.align.bottom")) {
                y = ref.getY() + ref.getHeight() - element.getHeight();
            } else if (cmd.equals("edit.align.hcenter")) {
                // Integer division truncates. Example: ref x=100, width 60, element width 21 gives
                // 100 + 30 - 10 = 120.
                x = ref.getX() + (ref.getWidth() / 2) - (element.getWidth() / 2);
            } else if (cmd.equals("edit.align.vcenter")) {
                // Example: ref y=10, height 50 and element height 31 give 10 + 25 - 15 = 20.
                y = ref.getY() + (ref.getHeight() / 2) - (element.getHeight() / 2);
            }
            
            // Only the coordinate chosen by the command changes, and the other keeps the element's
            // current value.
            element.setPosition(x, y);
            
            MoveResizeCommand mrc = new MoveResizeCommand(element, 
                    element.getAnchorHandle(), old_x, old_y, true);
            // All moves go into one parent command, so a single undo reverts the whole alignment.
            parent.addChild(mrc);
            
        }
        // The parent always has at least one child here, since at least two elements are selected.
        elementsAligned(parent);
    }

    public void do_edit_delete() {
        
        LinkedList<TemplateElement> elements = this.template.getSelectedElements();
        if (elements.isEmpty()) {
            return;
        }

        // The selected list goes to removeElements with true, and the deletion comes back through
        // elementsDeleted as one undo step.
        this.template.removeElements(elements, true);
    }

    /**
     * Selecting everything goes through the template, whose NEW_SELECTED event refreshes the
     * buttons in templateModified.
     */
    public void do_edit_select_all() {
        this.template.selectAll();
    }

    public void do_edit_lock() {
        LinkedList<TemplateElement> elements = this.template.getSelectedElements();
        if (elements.size() == 0) {
            return;
        }
        // The new state is the opposite of the first selected element's state and is applied to
        // all. Example: if the first is movable, every selected element becomes locked, even ones
        // that already were.
        boolean flag = !elements.get(0).isMoveable();

        // Example: three selected elements with the first one locked all become movable.
        for (TemplateElement e : elements) {
            e.setMoveable(flag);
        }
        this.template.setModified(true);
        // The MODIFIED event makes templateModified refresh the buttons and the lock toggle.
        // Locking is not pushed on the undo stack.
        this.template.informTemplateListeners(TemplateListener.TemplateEvent.MODIFIED);

        // Reiche das Signal weiter an die Eigenschaften.
        // Einmal ist genug
        if (elements.size() == 1) {
            // The properties panel is refreshed after the event, so it shows the new movable
            // state.
            this.m_properties.setElement(elements.get(0));
        } else {
            this.m_properties.setElements(elements);
        }
    }

    public boolean isSelectTool() {
        return this.m_tool_select.isSelected();
    }
    
    /**
     * A locked copy-format tool counts as active even when it is not selected.
     */
    public boolean isCopyFormatTool() {
        // Either state counts, so a double-clicked copy-format tool keeps copying after each new
        // selection in templateModified.
        return this.m_edit_copy_format.isSelected() || this.m_edit_copy_format.isSnapped();        
    }

    /**
     * Snap-to-grid is read on demand, so the menu or toolbar toggle takes effect at once.
     */
    public boolean snapToGrid() {
        return this.m_view_snap_to_grid.isSelected();
    }

    /**
     * Paste is enabled after the first copy and stays so, which makes this true from then on.
     */
    public boolean canPaste() {
        return this.m_edit_paste.isEnabled();
    }

    private void update_undo() {

        // Both buttons follow the undo stack's current state, and then the title is refreshed.
        this.m_edit_undo.setEnabled(this.m_undo_stack.canUndo());
        this.m_edit_redo.setEnabled(this.m_undo_stack.canRedo());

        // Ein gerade noch gültiges Werkzeug, kann sich geändert haben.
        if (this.m_tool_select.isSelected()) {
        }

        this.update_gui();
    }

    public void setTemplateSettingsDialog(ITemplateSettings dlg) {
        this._tpl_settings = dlg;
    }

    public void setFontList(String[] fonts) {
        // The array reference is replaced as a whole, and fonts() returns that same reference.
        this.fonts = fonts;
    }

    public String[] fonts() {
        return this.fonts;
    }

    /**
     * Standard-Splitpanel auswählen
     */
    public void setDefaultLayout() {
        // Proportional locations: 80% goes to the canvas and to the properties tab.
        this.h_split.setDividerLocation(0.8f);
        // A proportional location is computed from the pane's current size, so it has a visible
        // effect only once the split panes are laid out on screen.
        this.v_split.setDividerLocation(0.8f);
    }


    /**
     * One command gets a menu item and a toolbar button. Enabling sets both, isEnabled reads the
     * menu item, and events reach the editor through this object.
     */
    private class MyAction implements ActionListener {

        private JMenuItem m_menu_item;
        private JButton m_tool_item;

        public MyAction(String cmd, String filename, int code) {

            this.m_menu_item = new JMenuItem(tr(cmd), code);
            this.m_menu_item.setActionCommand(cmd);
            this.m_menu_item.addActionListener(this);
            // Both components take their icon from "small/" plus the file name, and the tooltip
            // uses the same translated text as the menu label.
            this.m_menu_item.setIcon(WPApp.getFactoryIcon("small/" + filename));

            this.m_tool_item = new JButton();
            this.m_tool_item.setActionCommand(cmd);
            this.m_tool_item.addActionListener(this);
            this.m_tool_item.setToolTipText(tr(cmd));
            this.m_tool_item.setIcon(WPApp.getFactoryIcon("small/" + filename));
            // Toolbar buttons do not take focus, so the canvas or a text field keeps it for
            // copyPaste and canvasHasFocus.
            this.m_tool_item.setFocusable(false);
        }

        public void addTo(JMenu menu) {
            menu.add(this.m_menu_item);

        }

        public void addTo(JToolBar tool_bar) {
            tool_bar.add(this.m_tool_item);

        }

        public void setEnabled(boolean toogle) {
            this.m_menu_item.setEnabled(toogle);
            this.m_tool_item.setEnabled(toogle);
        }

        public boolean isEnabled() {
            return this.m_menu_item.isEnabled();
        }

        public void setAccelerator(KeyStroke keystroke) {
            this.m_menu_item.setAccelerator(keystroke);
        }

        /**
         * The menu item and the button mirror each other's state before the command is handled by
         * the editor.
         */
        @Override
        public void actionPerformed(ActionEvent evt) {
            // For plain menu items and buttons the selected state is usually false, so the
            // mirroring matters mainly for the toggle variant below.
            if (evt.getSource() == this.m_menu_item) {
                this.m_tool_item.setSelected(this.m_menu_item.isSelected());
            } else {
                this.m_menu_item.setSelected(this.m_tool_item.isSelected());
            }

            WPTemplates.this.actionPerformed(evt);
        }

        @Override
        public boolean equals(Object o) {
            // This compares against the two wrapped components, so a MyAction equals only its own
            // components and never another MyAction.
            return o == this.m_menu_item || o == this.m_tool_item;
        }
    }

    /**
     * A checkbox menu item and a toggle button share one command. m_snapped records a double-click
     * lock on the button that keeps the tool active after use.
     */
    private class MyToggleAction implements ActionListener {
        private JCheckBoxMenuItem m_menu_item;
        private JToggleButton m_tool_item;
        private boolean m_snapped = false;

        /**
         * The icon form loads the file through WPApp.getIcon unprefixed, and the text form shows
         * the translated command instead.
         */
        public MyToggleAction(String cmd, String filename) {
            this.do_create(cmd);
            this.m_tool_item.setIcon(WPApp.getIcon(filename));
        }

        public MyToggleAction(String cmd) {
            this.do_create(cmd);
            this.m_tool_item.setText(tr(cmd));
        }
        
        public boolean isSnapped() {
            return this.m_snapped;
        }

        private void do_create(String cmd) {

            this.m_menu_item = new JCheckBoxMenuItem(tr(cmd));
            this.m_menu_item.setActionCommand(cmd);
            this.m_menu_item.addActionListener(this);

            this.m_tool_item = new JToggleButton();
            this.m_tool_item.setActionCommand(cmd);
            this.m_tool_item.addActionListener(this);
            this.m_tool_item.setToolTipText(tr(cmd));
            this.m_tool_item.setFocusable(false);
            
            // Arretiere auf Doppelklick
            this.m_tool_item.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseClicked(MouseEvent me) {
                    super.mouseClicked(me);
                    // A single click clears the lock and only a double click (click count 2 or
                    // more) sets it, so every click on the button decides afresh whether the tool
                    // stays locked. Both the menu item and the button are selected so the two
                    // views agree.
                    m_snapped = me.getClickCount() >= 2;
                    // mouseClicked arrives after the click's action event. On a double click the
                    // second press may have toggled an ungrouped button off, so both components
                    // are selected again and the lock holds.
                    if (m_snapped) {
                        m_menu_item.setSelected(true);
                        m_tool_item.setSelected(true);
                    }
                }
            });
        }

        public void addTo(JMenu menu) {
            menu.add(this.m_menu_item);

        }

        public void addTo(JToolBar tool_bar) {
            tool_bar.add(this.m_tool_item);
        }

        public void addTo(ButtonGroup group) {
            group.add(this.m_tool_item);

        }

        public void setSelected(boolean toogle) {
            // Deselecting always releases the double-click lock.
            if (!toogle) {
                // Selecting again with true leaves the lock as it is.
                this.m_snapped = false;
            }
            this.m_menu_item.setSelected(toogle);
            this.m_tool_item.setSelected(toogle);
        }

        /**
         * The button's state counts as the selected state.
         */
        public boolean isSelected() {
            // Callers such as isSelectTool and setSelectTool rely on the button state, which the
            // ButtonGroup keeps exclusive among the tools.
            return this.m_tool_item.isSelected();
        }

        public void setEnabled(boolean toogle) {
            this.m_menu_item.setEnabled(toogle);
            this.m_tool_item.setEnabled(toogle);
        }

        public boolean isEnabled() {
            return this.m_menu_item.isEnabled();
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            // The component that fired sets the state of its twin, and the editor then sees a
            // consistent state for the command.
            if (evt.getSource() == m_menu_item) {
                m_tool_item.setSelected(m_menu_item.isSelected());
            } else {
                m_menu_item.setSelected(m_tool_item.isSelected());
            }

            WPTemplates.this.actionPerformed(evt);
        }
    }

    /**
     * The button sends its command straight to the editor and has no menu twin, so actionPerformed
     * identifies it by its source or command.
     */
    private class MyToolButton extends JButton {

        private static final long serialVersionUID = 1L;

        public MyToolButton(String cmd, String filename) {
            this.setActionCommand(cmd);
            this.setIcon(WPApp.getFactoryIcon("small/" + filename));
            this.setToolTipText(tr(cmd));
            this.addActionListener(WPTemplates.this);
            // Focus stays where it was, as with MyAction.
            this.setFocusable(false);
        }
    }
    
    /**
     * Only NEW_SELECTED and MODIFIED reach the shared refresh at the end. NEW_TEMPLATE and every
     * other event return inside the switch.
     */
    @Override
    public void templateModified(Template source, TemplateEvent event) {
        
        // The save button follows the modified flag on every event, including those that return
        // early.
        this.m_file_save.setEnabled(source.isModified());

        // The save action has already been updated above for every event, before this switch
        // chooses what else runs.
        switch (event) {
            
            case NEW_SELECTED:
                TemplateElement selected_element = source
                        .getSelectedElement();
                
                // Nach Selektion?
                if (selected_element != null && this.isCopyFormatTool()
                            && !this.copy_format_source.name().equals(
                                    selected_element.name())) {

                        // ret records whether at least one attribute was actually set, and only
                        // then is the template marked modified.
                        boolean ret = false;
                        for (String attr_name : copy_format_source
                                .attributesToCopy()) {

                            String new_value = copy_format_source.getAttribute(
                                    attr_name);
                            String old_value = selected_element.getAttribute(
                                    attr_name);

                            // Gleichen hier (zum ersten mal) ab, ob es sich
                            // wirklich um eine Template- bzw. Elementordifikation 
                            // handelt.
                            if (!new_value.equals(old_value)) {

                                // setAttribute returns whether the new value was accepted. Only
                                // accepted changes push a ModifyCommand with the old value, each
                                // pushed separately without merging.
                                if (selected_element.setAttribute(
                                        attr_name, new_value)) {
                                    this.m_undo_stack.push(new ModifyCommand(
                                            selected_element, attr_name,
                                            old_value), false);
                                    ret = true;
                                }
                            }
                        }

                        // Ansonsten immer modified=true, falls ganzes Template
                        // geändert wird.
                        if (ret) {
                            // Copying attributes that were already equal leaves the modified flag
                            // unchanged.
                            this.template.setModified(true);
                        }

                        // Halte Arretierung?
                        if (!this.m_edit_copy_format.isSnapped()) {
                            // Without the lock, copy-format ends after one target and the editor
                            // returns to the select tool.
                            this.m_edit_copy_format.setSelected(false);
                            this.informToolListeners("tool.select");
                        }
                    }
                    break;

                case MODIFIED:
                    // MODIFIED skips the copy step and goes straight to the button refresh below.
                    break;

                // NEW_TEMPLATE only refreshes the preview and skips the button updates below. Any
                // event other than the three listed returns here too.
                case NEW_TEMPLATE:
                    // The preview is rendered for the new template before the method returns.
                    this._preview.setImage(this.template.exportToImage(false));
                    return;

                default:
                    return;
            }
        
        int count = source.getSelectedElements().size();

        // Aktiviere/Deaktiviere Schalter
        this.m_edit_cut.setEnabled(count > 0);
        // Cut, copy and delete need at least one selected element.
        this.m_edit_copy.setEnabled(count > 0);
        this.m_edit_delete.setEnabled(count > 0);
        
        // This reduces to "not enabled or not selected". While copy-format is active, its enabled
        // state is left alone, so picking the target element does not switch it off before the
        // attributes are copied.
        if (!this.m_edit_copy_format.isEnabled() 
                || (this.m_edit_copy_format.isEnabled() 
                    && !this.m_edit_copy_format.isSelected())) {
            // count == 1 is tested first, so getSelectedElement() is only called when exactly one
            // element is selected.
            this.m_edit_copy_format.setEnabled(count == 1 
                    && this.isSelectTool()
                    && source.getSelectedElement()
                        .canCopyAttributes());
        }

        // Ausrichtung menü aktivieren
        if (this.m_alignment_menu != null) {
            // Aligning needs a reference plus at least one element to move, so two or more. Layer
            // commands need one.
            this.m_alignment_menu.setEnabled(count > 1);
            this.m_layer_menu.setEnabled(count > 0);
        }
        
        this.m_lock_all.setEnabled(count > 0);
        if (this.m_lock_all.isEnabled()) {
            // The lock toggle shows the state of the template's reference element, even when
            // several elements are selected.
            this.m_lock_all.setSelected(!this.template.getReferenceElement().isMoveable());
        }
        
        // Wenn Auswahlwerkzeug, dann Eigenschaften neu setzen
        if (this.m_tool_select.isSelected()) {
            // Drawing tools keep their pending element in the panel, and only select mode shows
            // the selection.
            m_properties.setElements(source.getSelectedElements());
        }
        // update_undo refreshes the undo and redo buttons after commands pushed by the element
        // callbacks, and it also refreshes the title.
        this.update_undo();
        this.update_gui();

        // The preview is rendered again on every NEW_SELECTED and MODIFIED event.
        this._preview.setImage(this.template.exportToImage(false));
    }

}
