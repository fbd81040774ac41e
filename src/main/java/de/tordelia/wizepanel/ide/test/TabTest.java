/*
 * Builds an SWT tab for running a long test over a set of display targets and images: a vertical
 * sash holds the target table above the image table, and a right-hand column holds an options
 * group and a test group with the Start/Stop button and progress labels. Pressing Start copies the
 * option values into a new ProcessTask, started with start() and awaited with join() in
 * testFinished, and the task receives this tab and reads the shared lists through targets() and
 * images(). The public setters post their widget work through Display.asyncExec, so they can be
 * called from any thread. Both lists are synchronized and are the direct input of their table
 * viewers. The tab persists its lists, options and sash weights to IDialogSettings on every edit,
 * and it registers with DataManager to refresh rows and swap in replaced Target objects.
 */
package de.tordelia.wizepanel.ide.test;

import de.tordelia.wizepanel.core.WpTimeUtils;
import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.ide.base.Utils;
import de.tordelia.wizepanel.ide.base.targets.TargetUtils;
import de.tordelia.wizepanel.ide.dialogs.wpres.OpenFileDialogSettingsImage;
import de.tordelia.wizepanel.ide.dialogs.wpres.OpenSaveFileDialog;
import de.tordelia.wizepanel.ide.model.DataManager;
import de.tordelia.wizepanel.ide.model.ManagerListener;
import de.tordelia.wizepanel.ide.model.Target;
import de.tordelia.wizepanel.ide.sessionlog.view.SessionLogTableView;
import de.tordelia.wizepanel.ide.views.server.target.TargetEditorInput;
import de.tordelia.wizepanel.ide.wpserver.WPServer;
import de.tordelia.wizepanel.upi.routing.UpiRouterItem;
import de.tordelia.wizepanel.upi.routing.UpiTargetItem;

import java.io.File;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

/**
 * The test tab is layouted like so:
 * 
 * +---------------------------------------+ +---------------------+
 * | Target | Image | Duration | Status-1  | |  Options            |
 * | Target | Image | Duration | Status-2  | |  Option1  [ ]       |
 * | Target | Image | Duration | Status-2  | |  Option2  [ ]       |
 * | Target | Image | Duration | Status-3  | |  Test               |
 * | ...    |                               | |  Status 1/100       |
 * +---------------------------------------+ |  Run duration       |
 * +---------------------------------------+ |  -------------      |
 * | W-Logo    | W-File-1                  | |  Current run        |
 * | W-TFT     | W-File-2                  | |  [xxxxxxxxx  ]      |
 * | W-Sport   | W-File-3                  | |                     |
 * | Samsung   | samsung.png               | |                     |
 * | ...       |                           | |                     |
 * +---------------------------------------+ +---------------------+
 */
public class TabTest extends Composite implements ManagerListener {

    /**
     * Owning view, used to persist settings via save(), to reach the site, page, shell and status
     * line, and as the selection provider host.
     */
    private final TestView view;            // the view

    /**
     * Shared between the UI thread and the running task, so any iteration must hold its lock, as
     * refresh, save, targetChanged and managerChanged do. It is also the table's input. Its
     * position doubles as the table row index in the open listener and the WakeUpTime and screen
     * update actions. That only lines up while the list is kept sorted by name, the same order the
     * viewer sorter uses.
     */
    private final List<TargetStats> targets = Collections.synchronizedList(new LinkedList<TargetStats>()); // targets we work on
    private TableViewer target_table;                                   // target table
    /**
     * Range is 0..100, set as a percentage by setProgress and reset to 0 by testFinished.
     */
    private ProgressBar current_run_pbar;

    private TableViewer image_table;                                    // image table
    /**
     * Path returned by the last image file dialog, handed back to the dialog settings so the next
     * dialog opens from there. It starts null and is not persisted.
     */
    private String image_table_last_file = null;
    /**
     * Image and template entries in the order they were added. The image table has no sorter, so
     * row index and list index match.
     */
    private final List<SelectedContent> images = Collections.synchronizedList(new LinkedList<SelectedContent>());


    // the options for the test
    private Spinner number_of_runs;
    /**
     * Minutes, minimum 1.
     */
    private Spinner max_run_duration;
    private Label current_run;
    private Label run_time;
    private Text log_file;
    private Button pause_after_each_run;
    /**
     * Seconds between runs, 0 meaning no pause. A change is forwarded to a running task
     * immediately.
     */
    private Spinner pause_between_runs;
    private Button overlay_run_number;
    private Button different_images;
    private Button restart_dispatchers;
    /**
     * 0 means never stop a panel.
     */
    private Spinner stop_panel_after_nr_bad_runs;

    /**
     * Non-null from a successful Start until the second runnable of testFinished clears it. The
     * Start/Stop button branches on it, and so does isDirty.
     */
    private ProcessTask process_task = null;

    private Button start_stop;
    private Label started_on;
    private CLabel status;
    private Label test_overview;

    /**
     * Outcome counters shown in the summary label. Only the keys seeded in the constructor are
     * ever counted. All reads and writes happen on the UI thread: in the Start handler and inside
     * setRunOutCome's runnable.
     */
    private Map<String, Integer> run_outcomes = new TreeMap<String, Integer>();

    /**
     * Name of the IDialogSettings section that save and restore use.
     */
    private static final String MY_SETTINGS = "test-view";
    /**
     * Joins list entries for storage. Because restore splits on this character, an entry that
     * itself contains a comma comes back as two entries.
     */
    private static final String MEM_LIST_SEP = ",";

    /**
     * MEM_TARGETS and MEM_TARGET_SIZES are parallel lists written in the same order, so restore
     * pairs the i-th name with the i-th size.
     */
    private static final String MEM_TARGETS = "targets";
    private static final String MEM_TARGET_SIZES = "target_sizes";
    /**
     * Each entry has the form path;colordepth.
     */
    private static final String MEM_IMAGES = "images";
    private static final String MEM_NUMBER_OF_RUNS = "number_of_runs";
    private static final String MEM_MAX_RUN_DURATION = "max_run_duration";
    private static final String MEM_LOG_FILE = "log_file";
    private static final String MEM_PAUSE_AFTER_EACH_RUN = "pause_after_each_run";
    private static final String MEM_OVERLAY_RUN_NUMBER = "overlay_run_number";
    private static final String MEM_RESTART_DISPATCHERS = "restart_dispatchers";
    private static final String MEM_PAUSE_BETWEEN_RUNS = "pause_between_runs";
    private static final String MEM_STOP_PANEL_AFTER_NR_BAD_RUNS = "stop_panel_after_nr_bad_runs";
    private static final String MEM_DIFFERENT_IMAGES = "different_images";
    /**
     * Weights of the vertical sash (targets over images), stored as an array.
     */
    private static final String MEM_SASH_SPLITTER_LEFT = "sash_splitter_left";
    /**
     * Weights of the horizontal sash (lists over options).
     */
    private static final String MEM_SASH_SPLITTER_RIGHT = "sash_splitter_right";

    /**
     * Each occurrence in the log file name is replaced by a yyyy-MM-dd_HHmmss stamp when a test
     * starts. It is passed to replaceAll as a regex, which is fine because it contains no regex
     * metacharacters.
     */
    private static final String PLACEHOLDER_CURRENT_TIME_AND_DATE = "%d"; // that is replaced with the current time and date stamp

    /**
     * The three target-list actions are disabled while a test runs and re-enabled by testFinished.
     */
    private Action new_item;
    private Action import_all;
    private Action del_item;

    /**
     * Horizontal sash whose children are the left sash and the right options column.
     */
    private SashForm left_n_right;
    private SashForm left;

    /**
     * Status icons created in the constructor and owned by this tab.
     */
    private Image status_ok;
    private Image status_err;

    /**
     * The view must already have its site, because create_target_table registers the viewer as the
     * site's selection provider. The widgets are built before the log_file check because that
     * check reads the Text created in create_options_table.
     */
    public TabTest(Composite parent, TestView view) {
        super(parent, SWT.NONE);
        this.view = view;

        // Seeding both keys makes the summary format real numbers instead of null on its first
        // draw. setRunOutCome ignores any other outcome.
        run_outcomes.put("FINISHED", 0);
        run_outcomes.put("TIMEDOUT", 0);

        // Both images are owned by this tab and are disposed together with it.
        status_ok = Utils.getFactoryImage("small/flag-blue.gif").createImage();
        status_err = Utils.getFactoryImage("small/flag-red.gif").createImage();

        // Lets the single sash fill the whole tab.
        setLayout(new FillLayout());
        left_n_right = new SashForm(this, SWT.HORIZONTAL);

        // Children are added in order, so the target group lands on top and the image group below.
        // restore applies two weights to it.
        left = new SashForm(left_n_right, SWT.VERTICAL);
        create_target_table(left);
        create_images_table(left);

        // Two independent groups stacked vertically. Both fill horizontally and keep their natural
        // height.
        Composite right = new Composite(left_n_right, SWT.NONE);
        right.setLayout(new GridLayout(1, true));
        create_options_table(right).setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        create_test_table(right).setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        // At this point the Text has just been created and is empty, so this default always
        // applies here. restore later overwrites it with any saved name.
        if (log_file.getText().isEmpty()) {
            log_file.setText("C:\\wp_test.log");
        }

        // register
        DataManager.getManager().addChangeListener(this);
        // Unregisters from DataManager and frees the two status images when the tab is disposed,
        // so the manager no longer calls back into disposed widgets.
        addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent e) {
                DataManager.getManager().removeChangeListener(TabTest.this);
                status_ok.dispose();
                status_err.dispose();
            }

        });

    }

    /**
     * Called by the garbage collector, not by SWT. It disposes the same two images that the
     * dispose listener already released.
     */
    @Override
    protected void finalize() {
        status_ok.dispose();
        status_err.dispose();
    }

    /**
     * Create the toolbar from the target list.
     * 
     * @param parent
     * @return
     */
    private Composite create_targets_toolbar(Composite parent) {

        // Shows the target picker preselected with the current targets. On OK it replaces the
        // whole list with a fresh TargetStats for each chosen name. Targets that stay selected
        // therefore lose their counters and edited width and height. Disabled while a test runs.
        new_item = new Action("Add/Edit Target(s)", Target.ICON_SELECT) {
            @Override
            public void run() {
                List<Target> current = new LinkedList<Target>();
                for (TargetStats ts : targets) {
                    current.add(ts.target);
                }
                // A null result means the dialog was cancelled, which leaves the list untouched.
                List<String> selected = Target.select_target_names(
                        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), current);

                if (selected == null) {
                    return;
                }

                targets.clear();
                for (String t : selected) {
                    Target tinner = DataManager.getManager().getTargetByName(t);
                    // A name that no longer resolves is dropped without notice.
                    if (tinner == null) {
                        continue;
                    }
                    targets.add(new TargetStats(tinner));
                }

                // Sorts, redraws and persists the new list.
                refresh();
            }
        };

        // Replaces the list with every target of every router the manager knows. Each
        // UpiTargetItem is cast to Target, so this expects the routers to hold Target instances
        // only.
        import_all = new Action("Import All", Utils.getFactoryImage("small/arrow-down-double.png")) {
            @Override
            public void run() {
                targets.clear();
                for (UpiRouterItem r : DataManager.getManager().getRouters()) {
                    for (UpiTargetItem t : r.getTargets()) {
                        targets.add(new TargetStats((Target) t));
                    }
                }

                refresh();
            }
        };

        // Removes the selected rows. Each row is resolved to its element through the viewer and
        // removed by identity, not by index, so the viewer's sort order does not matter.
        del_item = new Action("Remove", Utils.ICON_DELETE) {
            @Override
            public void run() {
                int[] selected_lines = target_table.getTable().getSelectionIndices();
                if (selected_lines == null) {
                    return;
                }

                // Nothing selected means nothing to remove.
                if (selected_lines.length == 0) {
                    return;
                }

                for (int sl : selected_lines) {
                    Object element = target_table.getElementAt(sl);
                    // Tells a running task to drop the target before it leaves the list, so the
                    // task stops working on it.
                    if (process_task != null) {
                        process_task.removeTarget((TargetStats) element);
                    }
                    targets.remove(element);
                }

                // Removes the rows from the widget using the indices captured before the list
                // changed, then resorts, refreshes and saves.
                target_table.getTable().remove(selected_lines);
                refresh();
            }
        };

        // Sets the wake-up time on the selected targets, or on all targets when none are selected.
        // Row indices are used directly as indices into targets, which relies on the list being
        // sorted like the table.
        Action wake_up_action = new Action("WakeUpTime", Utils.getAppImage("time.png")) {

            @Override
            public void run() {
                if (targets.size() == 0) {
                    return;
                }

                int[] selection = target_table.getTable().getSelectionIndices();
                final int[] selected;
                // With no selection, the index array is filled with 0..n-1. For example, with 3
                // targets it becomes {0,1,2}.
                if (selection == null || selection.length == 0) {
                    selected = new int[targets.size()];
                    for (int i = 0; i < selected.length; i++) {
                        selected[i] = i;
                    }
                } else {
                    selected = selection;
                }

                final InputDialog input = TargetUtils.createWakeUpTimeDialog(
                        MessageFormat.format("WakeUpTime for #{0} targets", selected.length), SWT.NONE);
                if (input.open() == Window.OK) {
                    // run(true, true, ...) runs the loop on a separate thread with a cancel button
                    // and blocks here until it returns. A NumberFormatException or any other error
                    // from the loop arrives wrapped in InvocationTargetException, is printed, and
                    // skips the remaining targets.
                    ProgressMonitorDialog dialog = new ProgressMonitorDialog(PlatformUI.getWorkbench()
                            .getActiveWorkbenchWindow().getShell());
                    try {
                        dialog.run(true, true, new IRunnableWithProgress() {
                            @Override
                            public void run(IProgressMonitor monitor) {
                                monitor.beginTask(MessageFormat.format("Setting WakeUpTime for #{0} targets",
                                        selected.length), selected.length);

                                for (int i = 0; i < selected.length; i++) {
                                    Target t = targets.get(selected[i]).target;
                                    // The dialog value is in minutes and is stored times 60. For
                                    // example, "5" becomes 300. The same string is then sent to
                                    // the target unchanged.
                                    t.getParams().setRequiredWakeup(Integer.parseInt(input.getValue()) * 60);
                                    t.sendSetwakeUpTime(input.getValue());

                                    // tell the world we changed a target
                                    DataManager m = DataManager.getManager();
                                    // Listeners include this tab's targetChanged, which posts a
                                    // refresh of the matching row.
                                    m.inform_target_change_listeners(t.getId());

                                    monitor.subTask(t.getId());
                                    monitor.worked(1);
                                }

                                monitor.done();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Runs after the progress dialog has finished, since dialog.run blocks until
                    // then.
                    SessionLogTableView.reload();
                }
            }
        };

        // Same selection rule as WakeUpTime: the selected rows, or every target when none are
        // selected. It applies the screen update method chosen in the dialog.
        Action screen_update_method = new Action("Screen Update Method", Utils.getAppImage("screen_update_method.gif")) {

            @Override
            public void run() {
                if (targets.size() == 0) {
                    return;
                }

                int[] selection = target_table.getTable().getSelectionIndices();
                final int[] selected;
                if (selection == null || selection.length == 0) {
                    selected = new int[targets.size()];
                    for (int i = 0; i < selected.length; i++) {
                        selected[i] = i;
                    }
                } else {
                    selected = selection;
                }

                final int method = TargetUtils.createScreenUpdateMethodDialog(
                        MessageFormat.format("WakeUpTime for #{0} targets", selected.length), null);
                // -1 from the dialog means no method was chosen, so nothing is sent.
                if (method == -1) {
                    return;
                }

                ProgressMonitorDialog dialog = new ProgressMonitorDialog(PlatformUI.getWorkbench()
                        .getActiveWorkbenchWindow().getShell());
                try {
                    dialog.run(true, true, new IRunnableWithProgress() {
                        @Override
                        public void run(IProgressMonitor monitor) {
                            monitor.beginTask(MessageFormat.format(
                                    "Setting Screen Update Method for #{0} targets", selected.length),
                                    selected.length);

                            for (int i = 0; i < selected.length; i++) {
                                Target t = targets.get(selected[i]).target;
                                // The parameter is stored locally and sent to the target, and then
                                // listeners are notified, all inside the progress dialog's thread.
                                t.getParams().setScreenUpdateMethod(method);
                                t.sendScreenUpdateMethod(method);

                                // tell the world we changed a target
                                DataManager m = DataManager.getManager();
                                m.inform_target_change_listeners(t.getId());

                                monitor.subTask(t.getId());
                                monitor.worked(1);
                            }

                            monitor.done();
                        }

                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

                SessionLogTableView.reload();
            }
        };

        // The separator keeps the list-editing actions apart from the two actions that send
        // settings to targets.
        ToolBarManager tm = new ToolBarManager(SWT.FLAT | SWT.VERTICAL);
        tm.add(new_item);
        tm.add(import_all);
        tm.add(del_item);

        tm.add(new Separator());
        tm.add(wake_up_action);
        tm.add(screen_update_method);

        return tm.createControl(parent);
    }

    /**
     * Create the toolbar from the images list.
     * 
     * @param parent
     * @return
     */
    private Composite create_images_toolbar(Composite parent) {
        // Lets the user pick several image files. open() returns one selected path, and
        // selectedFiles() returns names that are resolved against that path's parent directory.
        Action new_image = new Action("New Image(s)") {
            @Override
            public void run() {
                OpenSaveFileDialog dlg = new OpenSaveFileDialog(PlatformUI.getWorkbench()
                        .getActiveWorkbenchWindow().getShell(), SWT.MULTI, new OpenFileDialogSettingsImage(image_table_last_file));

                String selected = dlg.open();
                if (selected == null) {
                    return;
                } else {
                    image_table_last_file = selected;

                    // If SelectedImage throws for one file, the loop stops there. Files added
                    // before it stay in images, but the table is not re-read and nothing is saved
                    // until the next change.
                    try {
                        File base_dir = new File(selected).getParentFile();
                        for (String filename : dlg.selectedFiles()) {
                            File file = new File(base_dir, filename);
                            SelectedImage new_content = new SelectedImage(file.getAbsolutePath());
                            images.add(new_content);
                        }

                        // Setting the same list again makes the viewer re-read it after the
                        // additions.
                        image_table.setInput(images);
                        view.save();
                    } catch (Exception e) {
                        MessageDialog.openWarning(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Bad",
                                "Could not read image: " + e.getMessage());
                    }
                }
            }
        };
        new_image.setImageDescriptor(Utils.ICON_NEW);

        // Offers the server's template list for multiple selection and adds one SelectedTemplate
        // per chosen entry, using its toString() as the name.
        Action new_template = new Action("New Template(s)") {
            @Override
            public void run() {
                ElementListSelectionDialog dialog = new ElementListSelectionDialog(getShell(), new LabelProvider());
                dialog.setElements(WPServer.getTemplateManager().getTemplateList().toArray());
                dialog.setMultipleSelection(true);

                if (dialog.open() != Window.OK) {
                    return;
                }

                for (Object obj : dialog.getResult()) {
                    // Errors are caught per entry, so one bad template still lets the others be
                    // added, each followed by a refresh and a save.
                    try {
                        SelectedTemplate new_content = new SelectedTemplate(obj.toString());
                        images.add(new_content);
                        image_table.setInput(images);
                        view.save();
                    } catch (Exception e) {
                        MessageDialog.openWarning(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Bad",
                                e.getMessage());
                    }
                }
            }
        };
        new_template.setImageDescriptor(Utils.getAppImage("template.png"));

        // Deletes the selected rows by resolving each to its element through the viewer and
        // removing it from images. The widget rows are then removed by the captured indices.
        Action del_image = new Action("Delete") {
            @Override
            public void run() {
                int[] selected_lines = image_table.getTable().getSelectionIndices();
                if (selected_lines == null) {
                    return;
                }

                if (selected_lines.length == 0) {
                    return;
                }

                for (int sl : selected_lines) {
                    images.remove(image_table.getElementAt(sl));
                }

                image_table.getTable().remove(selected_lines);
                view.save();
            }
        };
        del_image.setImageDescriptor(Utils.ICON_DELETE);

        ToolBarManager tm = new ToolBarManager(SWT.FLAT | SWT.VERTICAL);
        tm.add(new_image);
        tm.add(new_template);
        tm.add(del_image);
        return tm.createControl(parent);
    }

    /**
     * Create the options widget.
     * 
     * @param parent
     * @return
     */
    private Composite create_options_table(Composite parent) {
        // Two-column grid of label and control. Every control persists through view.save() when it
        // changes. Pause after each run, pause between runs, overlay and restart dispatchers are
        // also pushed into a running task. Number of runs, duration and log file are disabled
        // during a run. Different images and stop-after-bad-runs are read only when Start is
        // pressed.
        Group g = new Group(parent, SWT.NONE);
        g.setLayout(new GridLayout(2, false));
        g.setText("Options");

        Label l;

        l = new Label(g, SWT.NONE);
        l.setText("Number of runs [-1 infinite]:");
        number_of_runs = new Spinner(g, SWT.BORDER);
        // setValues takes selection, minimum, maximum, digits, increment and page increment, so
        // the default is 1 run and the minimum -1 stands for infinite.
        number_of_runs.setValues(1, -1, Integer.MAX_VALUE, 0, 1, 10);
        number_of_runs.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                view.save();
            }
        });

        l = new Label(g, SWT.NONE);
        l.setText("Maximum run duration [mins]:");
        max_run_duration = new Spinner(g, SWT.BORDER);
        // Defaults to 10 minutes, with 1 minute as the minimum.
        max_run_duration.setValues(10, 1, Integer.MAX_VALUE, 0, 1, 10);
        max_run_duration.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                view.save();
            }
        });

        l = new Label(g, SWT.NONE);
        l.setText("Logfile (%d current time/date):");
        log_file = new Text(g, SWT.BORDER);
        log_file.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        // Saves on every key release, so the stored name tracks each keystroke.
        log_file.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                view.save();
            }
        });

        l = new Label(g, SWT.NONE);
        l.setText("Pause after each run:");
        pause_after_each_run = new Button(g, SWT.CHECK);
        pause_after_each_run.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // A running task picks up the change immediately, without a restart.
                if (process_task != null) {
                    process_task.setDoAskPause(pause_after_each_run.getSelection());
                }

                view.save();
            }
        });

        l = new Label(g, SWT.NONE);
        l.setText("Pause between runs [secs]:");
        pause_between_runs = new Spinner(g, SWT.BORDER);
        // Defaults to 0 seconds, with no lower value possible.
        pause_between_runs.setValues(0, 0, Integer.MAX_VALUE, 0, 1, 10);
        pause_between_runs.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (process_task != null) {
                    process_task.setPauseBetweenRuns(pause_between_runs.getSelection());
                }

                view.save();
            }
        });

        l = new Label(g, SWT.NONE);
        l.setText("Overlay run number:");
        overlay_run_number = new Button(g, SWT.CHECK);
        overlay_run_number.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (process_task != null) {
                    process_task.setDoOverlay(overlay_run_number.getSelection());
                }

                view.save();
            }
        });

        l = new Label(g, SWT.NONE);
        l.setText("Different images:");
        different_images = new Button(g, SWT.CHECK);
        different_images.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                view.save();
            }
        });

        l = new Label(g, SWT.NONE);
        l.setText("Restart dispatchers:");
        restart_dispatchers = new Button(g, SWT.CHECK);
        restart_dispatchers.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (process_task != null) {
                    process_task.setRestartDispatchers(restart_dispatchers.getSelection());
                }

                view.save();
            }
        });

        l = new Label(g, SWT.NONE);
        l.setText("Stop panel after nr bad runs (0 = never):");
        stop_panel_after_nr_bad_runs = new Spinner(g, SWT.BORDER);
        // Defaults to 0, which means never stop.
        stop_panel_after_nr_bad_runs.setValues(0, 0, Integer.MAX_VALUE, 0, 1, 10);
        stop_panel_after_nr_bad_runs.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                view.save();
            }
        });

        return g;
    }

    /**
     * Create the test table.
     * 
     * @param parent
     * @return
     */
    private Composite create_test_table(Composite parent) {
        // Two-column grid: the Start/Stop button with a filler, then label and value pairs for
        // status, start time, summary, current run, run time and image progress.
        Group g = new Group(parent, SWT.NONE);
        g.setLayout(new GridLayout(2, false));
        g.setText("Test");

        Label l;

        start_stop = new Button(g, SWT.PUSH);
        start_stop.setText("Start");
        // Branches on process_task. When it is null, the handler starts a new test. Otherwise it
        // asks for confirmation and stops the running one.
        start_stop.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (process_task == null) {
                    status.setText("Starting...");
                    start_stop.setText("Stop");
                    // Only these inputs and the target actions are locked during a run. The other
                    // options stay live, and their listeners forward changes to the task.
                    number_of_runs.setEnabled(false);
                    max_run_duration.setEnabled(false);
                    log_file.setEnabled(false);

                    new_item.setEnabled(false);
                    import_all.setEnabled(false);
                    del_item.setEnabled(false);

                    // Overwriting existing keys while iterating keySet is not a structural change
                    // to the TreeMap, so no ConcurrentModificationException occurs.
                    for (String key : run_outcomes.keySet()) {
                        run_outcomes.put(key, 0);
                    }

                    // A null outcome only redraws the summary, which now shows zero good and zero
                    // bad runs.
                    setRunOutCome(null);

                    try {
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
                        // For example, a log name of C:\wp_%d.log becomes C:\wp_ followed by the
                        // current yyyy-MM-dd_HHmmss stamp and .log.
                        String lf = log_file.getText().replaceAll(PLACEHOLDER_CURRENT_TIME_AND_DATE,
                                df.format(Calendar.getInstance().getTime()));

                        // The options are copied by value when the task is constructed, so later
                        // edits reach it only through the setters called in the option listeners.
                        process_task = new ProcessTask(TabTest.this, lf, number_of_runs.getSelection(),
                                max_run_duration.getSelection(), pause_after_each_run.getSelection(),
                                overlay_run_number.getSelection(), restart_dispatchers.getSelection(),
                                pause_between_runs.getSelection(), stop_panel_after_nr_bad_runs.getSelection(),
                                different_images.getSelection());
                        process_task.start();
                        started_on.setText(Calendar.getInstance().getTime().toString());
                    } catch (Exception ex) {
                        // Also clears process_task if the task was created but start() threw, and
                        // it restores the button and inputs.
                        testFinished("Could not start", false);
                        MessageDialog.openWarning(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                                "Bad", "Could not start test:\n\n" + ex.getMessage());
                    }
                } else {
                    if (!MessageDialog.openQuestion(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                            "Abort test?", "Do you really want to abort the test?")) {
                        return;
                    }

                    // Reported with the OK icon. testFinished stops and joins the task on the UI
                    // thread and then resets the controls.
                    testFinished("Stopping, wait...", true);
                }
            }

        });
        // Empty filler that keeps the button alone on its row in the two-column grid.
        new Label(g, SWT.NONE);

        l = new Label(g, SWT.NONE);
        l.setText("Status:");
        status = new CLabel(g, SWT.BORDER | SWT.BEGINNING);
        status.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        l = new Label(g, SWT.NONE);
        l.setText("Started:");
        started_on = new Label(g, SWT.BORDER);
        started_on.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        l = new Label(g, SWT.NONE);
        l.setText("Summary:");
        test_overview = new Label(g, SWT.BORDER);
        test_overview.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        l = new Label(g, SWT.SEPARATOR | SWT.HORIZONTAL);
        // The separator spans both columns.
        l.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

        l = new Label(g, SWT.NONE);
        l.setText("Run:");
        current_run = new Label(g, SWT.BORDER);
        current_run.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        l = new Label(g, SWT.NONE);
        l.setText("Run time:");
        run_time = new Label(g, SWT.BORDER);
        run_time.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        l = new Label(g, SWT.NONE);
        l.setText("Current run (images):");
        // Scaled 0..100. setProgress converts finished and total counts to a percentage.
        current_run_pbar = new ProgressBar(g, SWT.SMOOTH);
        current_run_pbar.setMinimum(0);
        current_run_pbar.setMaximum(100);
        current_run_pbar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        return g;
    }

    /**
     * Create the target table.
     * 
     * @param top
     * @return
     */
    private Composite create_target_table(Composite top) {
        // The toolbar sits in the left grid column and the table fills the right one.
        Group group = new Group(top, SWT.NONE);
        group.setLayout(new GridLayout(2, false));
        group.setText("Targets");

        /* toolbar */
        create_targets_toolbar(group).setLayoutData(new GridData(SWT.NONE, SWT.TOP, false, true));

        /* table */
        target_table = new TableViewer(group, SWT.FULL_SELECTION | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        target_table.getTable().setHeaderVisible(true);
        target_table.getTable().setLinesVisible(true);
        target_table.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // Shows the number of selected rows in the view's status line.
        target_table.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                view.getViewSite()
                        .getActionBars()
                        .getStatusLineManager()
                        .setMessage(
                                MessageFormat.format("Targets selected: {0}",
                                        target_table.getTable().getSelectionCount()));
            }

        });

        // Opens the target editor for the double-clicked row. The row index is used to index
        // targets, which matches only while the list is sorted like the table.
        target_table.addOpenListener(new IOpenListener() {

            @Override
            public void open(OpenEvent event) {
                if (target_table.getTable().getSelectionIndex() == -1) {
                    return;
                }

                IWorkbenchPage page = view.getSite().getPage();
                TargetStats ts = targets.get(target_table.getTable().getSelectionIndex());
                if (ts == null) {
                    return;
                }

                TargetEditorInput i = new TargetEditorInput(ts.target);
                try {
                    page.openEditor(i, "de.tordelia.wizepanel.ide.views.server.target.TargetEditor");
                } catch (PartInitException exception) {
                    // An editor that fails to open is rethrown unchecked.
                    throw new RuntimeException(exception);
                }
            }

        });

        // Sorts rows by target name, the same key refresh() uses to sort the list itself. That
        // keeps table rows and list indices aligned after each refresh().
        target_table.setSorter(new ViewerSorter() {
            @Override
            public int compare(Viewer viewer, Object e1, Object e2) {
                TargetStats p1 = (TargetStats) e1;
                TargetStats p2 = (TargetStats) e2;
                return p1.target.getParams().getName().compareTo(p2.target.getParams().getName());
            }
        });

        // Makes the selected TargetStats visible to other workbench parts through the site.
        view.getSite().setSelectionProvider(target_table);

        TableViewerColumn name_col = new TableViewerColumn(target_table, SWT.NONE);
        name_col.getColumn().setWidth(80);
        name_col.getColumn().setText("Target");
        name_col.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                TargetStats ts = (TargetStats) element;
                return ts.target.getParams().getName();
            }
        });

        TableViewerColumn type_col = new TableViewerColumn(target_table, SWT.NONE);
        type_col.getColumn().setWidth(40);
        type_col.getColumn().setText("Type");
        type_col.setLabelProvider(new ColumnLabelProvider() {

            @Override
            public String getText(Object element) {
                TargetStats ts = (TargetStats) element;
                return ts.target.display.getTypeDescription();
            }

        });

        TableViewerColumn wake_up_col = new TableViewerColumn(target_table, SWT.NONE);
        wake_up_col.getColumn().setWidth(40);
        wake_up_col.getColumn().setText("WakeUp");
        wake_up_col.setLabelProvider(new ColumnLabelProvider() {

            @Override
            public String getText(Object element) {
                TargetStats ts = (TargetStats) element;
                // For example, a wake-up time of 5 shows as "5m".
                return "" + ts.target.getWakeUpTimeMins() + "m";
            }
        });

        TableViewerColumn image_col = new TableViewerColumn(target_table, SWT.NONE);
        image_col.getColumn().setWidth(150);
        image_col.getColumn().setText("Image");
        image_col.setLabelProvider(new ColumnLabelProvider() {

            @Override
            public String getText(Object element) {
                TargetStats ts = (TargetStats) element;
                return ts.image;
            }

        });

        TableViewerColumn im_status_col = new TableViewerColumn(target_table, SWT.NONE);
        im_status_col.getColumn().setWidth(100);
        im_status_col.getColumn().setText("Status");
        // The image_status text is compared against the ProcessTask.JobState names. ON_SERVER is
        // grey, ON_TARGET keeps the default colour, and any other value, including the initial
        // one, is red.
        im_status_col.setLabelProvider(new ColumnLabelProvider() {

            @Override
            public String getText(Object element) {
                TargetStats ts = (TargetStats) element;
                return ts.image_status;
            }

            @Override
            public Color getForeground(Object element) {
                TargetStats ts = (TargetStats) element;
                if (ts.image_status.equals(ProcessTask.JobState.ON_SERVER.name())) {
                    return Display.getDefault().getSystemColor(SWT.COLOR_GRAY);
                } else if (ts.image_status.equals(ProcessTask.JobState.ON_TARGET.name())) {
                    return super.getForeground(element);
                }

                return Display.getDefault().getSystemColor(SWT.COLOR_RED);
            }

        });

        TableViewerColumn run_col = new TableViewerColumn(target_table, SWT.NONE);
        run_col.getColumn().setWidth(50);
        run_col.getColumn().setText("Runs Good/Bad");
        run_col.setLabelProvider(new ColumnLabelProvider() {

            @Override
            public String getText(Object element) {
                TargetStats ts = (TargetStats) element;
                // Shown as good/bad, for example "12/3".
                return "" + ts.good_runs + "/" + ts.bad_runs;
            }

        });

        TableViewerColumn radio_col = new TableViewerColumn(target_table, SWT.NONE);
        radio_col.getColumn().setWidth(100);
        radio_col.getColumn().setText("Radio Good/Bad");
        radio_col.setLabelProvider(new ColumnLabelProvider() {

            @Override
            public String getText(Object element) {
                TargetStats ts = (TargetStats) element;
                return "" + ts.good_radio + "/" + ts.bad_radio;
            }

            // Red when bad exceeds 10% of good, using integer math. With good 20 and bad 3, 300/20
            // is 15, which is red. With bad 2 it is 10, not above 10, so the default colour stays.
            // good 0 returns early and avoids division by zero.
            @Override
            public Color getForeground(Object element) {
                TargetStats ts = (TargetStats) element;
                if (ts.good_radio == 0) {
                    return super.getForeground(element);
                }
                if (ts.bad_radio * 100 / ts.good_radio > 10) {
                    return Display.getDefault().getSystemColor(SWT.COLOR_RED);
                }

                return super.getForeground(element);
            }

        });

        TableViewerColumn lastSeen_col = new TableViewerColumn(target_table, SWT.NONE);
        lastSeen_col.getColumn().setWidth(70);
        lastSeen_col.getColumn().setText("LastSeen");
        lastSeen_col.setLabelProvider(new ColumnLabelProvider() {

            @Override
            public String getText(Object element) {
                TargetStats ts = (TargetStats) element;
                return WpTimeUtils.secondsPrettyPrinter(ts.target.getLastSeen());
            }

        });

        TableViewerColumn battery_col = new TableViewerColumn(target_table, SWT.NONE);
        battery_col.getColumn().setWidth(70);
        battery_col.getColumn().setText("Battery");
        battery_col.setLabelProvider(new ColumnLabelProvider() {

            // A passive reading of 0 shows "-". Otherwise the passive value is followed by the
            // active value in brackets when that is non-zero. For example, 3000 and 2900 show as
            // "3000 (2900)".
            @Override
            public String getText(Object element) {
                TargetStats ts = (TargetStats) element;
                if (ts.target.getParams().getBatteryPassive() == 0) {
                    return "-";
                }

                String text = String.valueOf(ts.target.getParams().getBatteryPassive());
                if (ts.target.getParams().getBatteryActive() != 0) {
                    text += " (" + ts.target.getParams().getBatteryActive() + ")";
                }

                return text;
            }

            @Override
            public Color getForeground(Object element) {
                TargetStats ts = (TargetStats) element;
                // Display.getCurrent() is non-null here because label providers run on the UI
                // thread. Levels below 15 are red.
                if (ts.target.getParams().getBatteryLevel() < 15) {
                    return Display.getCurrent().getSystemColor(SWT.COLOR_RED);
                }

                return super.getForeground(element);
            }

        });

        TableViewerColumn field_strength_col = new TableViewerColumn(target_table, SWT.NONE);
        field_strength_col.getColumn().setWidth(70);
        field_strength_col.getColumn().setText("Fieldstrength");
        field_strength_col.setLabelProvider(new ColumnLabelProvider() {

            @Override
            public String getText(Object element) {
                TargetStats ts = (TargetStats) element;
                return String.valueOf(ts.target.getParams().getField());
            }

        });

        TableViewerColumn width_col = new TableViewerColumn(target_table, SWT.NONE);
        width_col.getColumn().setWidth(50);
        width_col.getColumn().setText("Width");
        width_col.setLabelProvider(new ColumnLabelProvider() {

            @Override
            public String getText(Object element) {
                TargetStats ts = (TargetStats) element;
                return String.valueOf(ts.width);
            }

        });
        // Width is editable only for display types that are not fixed size. Text that is not an
        // integer keeps the old width. The table is refreshed and saved either way, and the value
        // is persisted as part of "WxH".
        width_col.setEditingSupport(new EditingSupport(target_table) {
            @Override
            protected void setValue(Object element, Object value) {
                TargetStats ts = (TargetStats) element;
                try {
                    ts.width = Integer.parseInt(value.toString());
                } catch (NumberFormatException ex) {
                }
                target_table.refresh();
                view.save();
            }

            @Override
            protected Object getValue(Object element) {
                TargetStats ts = (TargetStats) element;
                return String.valueOf(ts.width);
            }

            @Override
            protected CellEditor getCellEditor(Object element) {
                return new TextCellEditor(target_table.getTable());
            }

            @Override
            protected boolean canEdit(Object element) {
                TargetStats ts = (TargetStats) element;
                return !ts.target.display.getType().fixedSize();
            }
        });

        TableViewerColumn height_col = new TableViewerColumn(target_table, SWT.NONE);
        height_col.getColumn().setWidth(50);
        height_col.getColumn().setText("Height");
        height_col.setLabelProvider(new ColumnLabelProvider() {

            @Override
            public String getText(Object element) {
                TargetStats ts = (TargetStats) element;
                return String.valueOf(ts.height);
            }

        });
        // Same rules as width: editable only when not fixed size, non-integer input ignored, and
        // saved as the second half of "WxH".
        height_col.setEditingSupport(new EditingSupport(target_table) {
            @Override
            protected void setValue(Object element, Object value) {
                TargetStats ts = (TargetStats) element;
                try {
                    ts.height = Integer.parseInt(value.toString());
                } catch (NumberFormatException ex) {
                }
                target_table.refresh();
                view.save();
            }

            @Override
            protected Object getValue(Object element) {
                TargetStats ts = (TargetStats) element;
                return String.valueOf(ts.height);
            }

            @Override
            protected CellEditor getCellEditor(Object element) {
                return new TextCellEditor(target_table.getTable());
            }

            @Override
            protected boolean canEdit(Object element) {
                TargetStats ts = (TargetStats) element;
                return !ts.target.display.getType().fixedSize();
            }
        });

        /* set the input */
        target_table.setContentProvider(ArrayContentProvider.getInstance());
        target_table.setInput(targets);

        return group;
    }

    /**
     * Create the images table.
     * 
     * @param top
     * @return
     */
    private Composite create_images_table(Composite top) {
        // Uses the same layout as the target group: a vertical toolbar on the left and the table
        // filling the right.
        Group file_table_frame = new Group(top, SWT.NONE);
        file_table_frame.setLayout(new GridLayout(2, false));
        file_table_frame.setText("Images");

        create_images_toolbar(file_table_frame).setLayoutData(new GridData(SWT.NONE, SWT.TOP, false, true));


        image_table = new TableViewer(file_table_frame, SWT.FULL_SELECTION | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        image_table.getTable().setHeaderVisible(true);
        image_table.getTable().setLinesVisible(true);
        image_table.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        TableViewerColumn name_col = new TableViewerColumn(image_table, SWT.NONE);
        name_col.getColumn().setWidth(150);
        name_col.getColumn().setText("Filename");
        name_col.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                SelectedContent obj = (SelectedContent) element;
                return obj.getShortPath();
            }
        });

        TableViewerColumn col_colors = new TableViewerColumn(image_table, SWT.NONE);
        col_colors.getColumn().setWidth(50);
        col_colors.getColumn().setText("Colors");
        col_colors.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                SelectedContent obj = (SelectedContent) element;
                return String.valueOf(obj.getColorDepth());
            }
        });
        // Color depth is always editable. Non-integer text is printed and ignored, and the old
        // depth stays.
        col_colors.setEditingSupport(new EditingSupport(image_table) {

            @Override
            protected boolean canEdit(Object element) {
                return true;
            }

            @Override
            protected CellEditor getCellEditor(Object element) {
                return new TextCellEditor(image_table.getTable());
            }

            @Override
            protected Object getValue(Object element) {
                SelectedContent obj = (SelectedContent) element;
                return String.valueOf(obj.getColorDepth());
            }

            @Override
            protected void setValue(Object element, Object value) {
                SelectedContent obj = (SelectedContent) element;
                try {
                    obj.setColorDepth(Integer.parseInt(value.toString()));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                image_table.refresh();
                view.save();
            }

        });

        TableViewerColumn col_size = new TableViewerColumn(image_table, SWT.NONE);
        col_size.getColumn().setWidth(100);
        col_size.getColumn().setText("Size");
        col_size.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                SelectedContent obj = (SelectedContent) element;
                return obj.getSize();
            }
        });

        TableViewerColumn col_file = new TableViewerColumn(image_table, SWT.NONE);
        col_file.getColumn().setWidth(200);
        col_file.getColumn().setText("File");
        col_file.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                SelectedContent obj = (SelectedContent) element;
                return obj.file.getAbsolutePath();
            }
        });

        /* set the input */
        image_table.setContentProvider(ArrayContentProvider.getInstance());
        // The viewer reads images directly, so additions need a refresh or setInput to show.
        image_table.setInput(images);

        return file_table_frame;
    }

    /**
     * Set the target status.
     * 
     * @param t
     * @param status
     */
    public void setTargetStatus(TargetStats t, String status) {
        // The field is written on the caller's thread, and the row refresh is posted to the UI
        // thread.
        t.image_status = status;
        refreshTargetTable(t);
    }

    /**
     * Stores the radio counters used by the "Radio Good/Bad" column and its 10% colouring rule.
     */
    public void setTargetRadio(TargetStats t, int good, int bad) {
        t.good_radio = good;
        t.bad_radio = bad;
        refreshTargetTable(t);
    }

    /**
     * Update the display.
     * 
     * @param ts
     */
    public void refreshTargetTable(final TargetStats ts) {
        // Safe to call from any thread. A null argument refreshes the whole table, and otherwise
        // only that element's row is redrawn.
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                if (ts == null) {
                    target_table.refresh();
                } else {
                    target_table.refresh(ts);
                }
            }
        });
    }

    /**
     * Set the current run.
     * 
     * @param num
     */
    public void setCurrentRun(final int num) {
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                // Shows run/total using the spinner text. For example, "3/10", or "3/-1" for an
                // infinite test.
                current_run.setText(String.valueOf(num) + "/" + number_of_runs.getText());
            }
        });
    }

    /**
     * Set the run time. 
     * 
     * @param mins
     */
    public void setRunTime(final int mins) {
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                // For example, 4 minutes of a 10-minute limit shows "4/10 mins".
                run_time.setText(String.valueOf(mins) + "/" + max_run_duration.getText() + " mins");
            }
        });
    }

    /**
     * Set the progress bar value.
     * 
     * @param finished
     * @param all
     */
    public void setProgress(final int finished, final int all) {
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                // Equal counts, including 0 of 0, go straight to the maximum, which avoids
                // dividing by zero in that case. Otherwise the value is an integer percentage
                // capped at 100. For example, 3 of 8 gives 37.
                if (finished == all) {
                    current_run_pbar.setSelection(current_run_pbar.getMaximum());
                } else {
                    current_run_pbar.setSelection(Math.min(100, finished * 100 / all));
                }
            }
        });
    }

    /**
     * Set the status.
     * 
     * @param msg
     */
    public void setStatus(final String msg) {
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                // Always paired with the OK icon. Error icons come only from testFinished.
                status.setText(msg);
                status.setImage(status_ok);
            }
        });
    }

    /**
     * Set run outcome.
     * 
     * @param outcome
     */
    public void setRunOutCome(final String outcome) {
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                // Only FINISHED and TIMEDOUT are counted. Any other or null outcome just redraws
                // the summary, for example "Runs Good: 3 Bad: 1".
                if (outcome != null && run_outcomes.containsKey(outcome)) {
                    run_outcomes.put(outcome, run_outcomes.get(outcome) + 1);
                }

                test_overview.setText(MessageFormat.format("Runs Good: {0} Bad: {1}",
                        run_outcomes.get("FINISHED"),
                        run_outcomes.get("TIMEDOUT")));
            }
        });
    }

    /**
     * Shows a modal OK/Cancel prompt on the UI thread after a run. Cancel calls enough() on the
     * task, and play() follows in both cases. The null check covers a test that was stopped while
     * the box was open.
     */
    public void askDoNext() {
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                MessageBox dialog = new MessageBox(view.getViewSite().getShell(), SWT.ICON_INFORMATION | SWT.OK
                        | SWT.CANCEL);
                dialog.setText("Run finished");
                dialog.setMessage("Run finished. Next?");
                int result = dialog.open();

                if (process_task != null) {
                    if (result == SWT.CANCEL) {
                        process_task.enough();
                    }
                    process_task.play();
                }
            }
        });
    }

    /**
     * Refresh everything.
     */
    private void refresh() {
        // Sorting rewrites the list in place, so it holds the lock to keep a running task from
        // iterating it meanwhile. It must be called on the UI thread because it touches the table.
        synchronized (targets) {
            Collections.sort(targets, new Comparator<TargetStats>() {
                @Override
                public int compare(TargetStats t1, TargetStats t2) {
                    return t1.target.getParams().getName().compareTo(t2.target.getParams().getName());
                }

            });
        }

        target_table.refresh();
        view.save();
    }

    /**
     * TESTRUN is finished.
     * 
     * @param msg
     */
    public void testFinished(final String msg, final boolean success) {
        
        // A null msg leaves the status text and icon unchanged and only resets the controls.
        if (msg != null) {
            Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {
                    // Runnables posted by asyncExec run in order, so the button is disabled and
                    // the message shown before the second runnable re-enables everything.
                    start_stop.setEnabled(false);
                    status.setText(msg);
                    status.setImage(success ? status_ok : status_err);
                }
            });
        }

        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                if (process_task != null) {
                    // enough() is followed by join() on the UI thread, so the UI blocks until the
                    // task's thread returns. Only then is process_task cleared.
                    process_task.enough(); // just to be sure!

                    try {
                        process_task.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    process_task = null;
                }

                // Restores exactly what the Start handler disabled. The progress bar also returns
                // to 0.
                start_stop.setText("Start");
                start_stop.setEnabled(true);
                number_of_runs.setEnabled(true);
                max_run_duration.setEnabled(true);
                log_file.setEnabled(true);
                current_run_pbar.setSelection(0);

                new_item.setEnabled(true);
                import_all.setEnabled(true);
                del_item.setEnabled(true);
            }
        });

    }

    /**
     * Returns the live synchronized list, not a copy. Callers that iterate it must synchronize on
     * it.
     */
    public List<TargetStats> targets() {
        return targets;
    }

    /**
     * Returns the live synchronized list of image entries, not a copy.
     */
    public List<SelectedContent> images() {
        return images;
    }

    /**
     * Set image for target on server site.
     * 
     * @param ts
     * @param content
     */
    public void setTargetImage(TargetStats ts, SelectedContent content) {
        // A null content is shown as a placeholder text in the Image column.
        if (content == null) {
            ts.image = "-- No Image found";
        } else {
            ts.image = content.getShortPath();
        }
        refreshTargetTable(ts);
    }

    /**
     * Save content.
     * 
     * @param settings
     */
    public void save(IDialogSettings settings) {
        // Creates the section on first save. Every value is rewritten on each call, so this runs
        // after each edit through view.save().
        IDialogSettings ds = settings.getSection(MY_SETTINGS);
        if (ds == null) {
            ds = settings.addNewSection(MY_SETTINGS);
        }

        // targets
        List<String> t = new LinkedList<String>();
        List<String> p = new LinkedList<String>();
        // Name and size lists are built in one pass under the lock, so they stay parallel. For
        // example, width 200 and height 100 is stored as "200x100".
        synchronized (targets) {
            for (TargetStats ts : targets) {
                t.add(ts.target.getParams().getName());
                p.add(ts.width + "x" + ts.height);
            }
        }
        ds.put(MEM_TARGETS, WpUtils.implode(MEM_LIST_SEP, t));
        ds.put(MEM_TARGET_SIZES, WpUtils.implode(MEM_LIST_SEP, p));

        // images
        List<String> i = new LinkedList<String>();
        synchronized (images) {
            for (SelectedContent content : images) {
                // Each entry becomes path;depth, which restore splits again on ';'.
                i.add(content.getPath() + ";" + content.getColorDepth());
            }
        }
        ds.put(MEM_IMAGES, WpUtils.implode(MEM_LIST_SEP, i));

        // options

        ds.put(MEM_NUMBER_OF_RUNS, number_of_runs.getSelection());
        ds.put(MEM_MAX_RUN_DURATION, max_run_duration.getSelection());
        ds.put(MEM_LOG_FILE, log_file.getText());
        ds.put(MEM_PAUSE_AFTER_EACH_RUN, pause_after_each_run.getSelection());
        ds.put(MEM_OVERLAY_RUN_NUMBER, overlay_run_number.getSelection());
        ds.put(MEM_RESTART_DISPATCHERS, restart_dispatchers.getSelection());
        ds.put(MEM_PAUSE_BETWEEN_RUNS, pause_between_runs.getSelection());
        ds.put(MEM_STOP_PANEL_AFTER_NR_BAD_RUNS, stop_panel_after_nr_bad_runs.getSelection());
        ds.put(MEM_DIFFERENT_IMAGES, different_images.getSelection());

        // Stored as an array, so restore reads it back with getArray.
        ds.put(MEM_SASH_SPLITTER_LEFT, WpUtils.int2str(left.getWeights()));
        ds.put(MEM_SASH_SPLITTER_RIGHT, WpUtils.int2str(left_n_right.getWeights()));
    }

    /**
     * Read content.
     * 
     * @param settings
     */
    public void restore(IDialogSettings settings) {
        // Appends to the current lists without clearing them, so it belongs right after
        // construction. A missing section leaves every default in place.
        IDialogSettings ds = settings.getSection(MY_SETTINGS);
        if (ds == null) {
            return;
        }

        String[] tmp = null;
        String p = ds.get(MEM_TARGET_SIZES);
        if (p != null) {
            tmp = p.split(MEM_LIST_SEP);
        }
        p = ds.get(MEM_TARGETS);
        if (p != null) {
            String[] t = p.split(MEM_LIST_SEP);
            // The index advances even when a name is skipped, so sizes stay paired with the right
            // name. A missing or malformed size keeps the TargetStats defaults.
            for (int i = 0; i < t.length; i++) {
                String n = t[i];
                Target tinner = DataManager.getManager().getTargetByName(n);
                if (tinner != null) {
                    TargetStats n_ts = new TargetStats(tinner);
                    if (tmp != null && i < tmp.length && !tmp[i].isEmpty()) {
                        String[] wh = tmp[i].split("x");
                        if (wh.length == 2) {
                            try {
                            int w = Integer.parseInt(wh[0]);
                            int h = Integer.parseInt(wh[1]);
                            n_ts.width = w;
                            n_ts.height = h;
                            } catch (NumberFormatException e) { /* ignore that */ }
                        }
                    }
                    // Targets are appended in stored order without sorting. save wrote them from
                    // the list, which refresh() keeps sorted by name.
                    targets.add(n_ts);
                }
            }
        }
        target_table.refresh();

        p = ds.get(MEM_IMAGES);
        if (p != null) {
            String[] i = p.split(MEM_LIST_SEP);
            for (String img : i) {
                String[] key_val = img.split(";");
                try {
                    SelectedContent n_i = null;
                    // Entries whose path ends in .zip are rebuilt as templates and all others as
                    // images. A constructor that throws drops just that entry.
                    if (key_val[0].endsWith(".zip")) {
                        n_i = new SelectedTemplate(key_val[0]);
                    } else {
                        n_i = new SelectedImage(key_val[0]);
                    }

                    if (key_val.length == 2) {
                        try {
                        n_i.setColorDepth(Integer.parseInt(key_val[1]));
                        } catch (NumberFormatException ex) { /* ignore that */ }
                    }
                    images.add(n_i);
                } catch (Exception e) {
                    /* ignore that */
                }
            }
        }
        image_table.refresh();

        // options
        try {
            // getInt throws NumberFormatException when the key is missing, so the spinner keeps
            // its default.
            number_of_runs.setSelection(ds.getInt(MEM_NUMBER_OF_RUNS));
        } catch (NumberFormatException e) { /* just ignore that (default is used as a fallback) */}

        try {
            max_run_duration.setSelection(ds.getInt(MEM_MAX_RUN_DURATION));
        } catch (NumberFormatException e) { /* just ignore that (default is used as a fallback) */}

        try {
            // A missing key returns null, and SWT's setText rejects null with
            // IllegalArgumentException, so the default log name stays.
            log_file.setText(ds.get(MEM_LOG_FILE));
        } catch (IllegalArgumentException ex) { /* just ignore that (default is used as a fallback) */}

        // getBoolean on a missing key yields false, so these checkboxes start unchecked.
        pause_after_each_run.setSelection(ds.getBoolean(MEM_PAUSE_AFTER_EACH_RUN));
        overlay_run_number.setSelection(ds.getBoolean(MEM_OVERLAY_RUN_NUMBER));
        restart_dispatchers.setSelection(ds.getBoolean(MEM_RESTART_DISPATCHERS));

        try {
            pause_between_runs.setSelection(ds.getInt(MEM_PAUSE_BETWEEN_RUNS));
        } catch (NumberFormatException ex) { /* just ignore that (default is used as a fallback) */}

        try {
            stop_panel_after_nr_bad_runs.setSelection(ds.getInt(MEM_STOP_PANEL_AFTER_NR_BAD_RUNS));
        } catch (NumberFormatException ex) { /* just ignore that (default is used as a fallback) */}

        different_images.setSelection(ds.getBoolean(MEM_DIFFERENT_IMAGES));

        String[] weights = ds.getArray(MEM_SASH_SPLITTER_LEFT);
        if (weights != null) {
            // setWeights needs as many entries as the sash has children, which is two for each
            // sash here.
            left.setWeights(WpUtils.str2int(weights));
        }
        weights = ds.getArray(MEM_SASH_SPLITTER_RIGHT);
        if (weights != null) {
            left_n_right.setWeights(WpUtils.str2int(weights));
        }
    }

    @Override
    public void targetChanged(Target target) {
        // May be called off the UI thread. It finds the row by object identity, which
        // managerChanged keeps current, and posts a refresh of that row only.
        synchronized (targets) {
            for (final TargetStats ts : targets) {
                if (ts.target == target) {
                    Display.getDefault().asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            target_table.refresh(ts);
                        }
                    });

                    // Stops at the first match, so only one row is refreshed per call.
                    return;
                }
            }
        }
    }

    @Override
    public void routerChanged(UpiRouterItem router) {
        /* ignore this event */
    }

    @Override
    public void managerChanged() {
        /*
         * update old references to outdated targets.
         */
        synchronized (targets) {
            // Replaces stale Target references with the manager's current object of the same id.
            // Targets the manager no longer has keep their old reference. The table is not
            // refreshed here.
            for (TargetStats ts : targets) {

                Target t = DataManager.getManager().getExistingTargetById(ts.target.getId());
                if (t != null && t != ts.target) {
                    /* found the target, but with different reference - update it! */
                    ts.target = t;
                }
            }
        }
    }

    /**
     * Is the test running?
     * 
     * @return
     */
    public boolean isDirty() {
        // Once the tab is disposed, it reports not dirty without touching the disposed button.
        if (start_stop.isDisposed()) {
            /* tab is closed */
            return false;
        }

        // A test counts as dirty exactly while a task exists, from Start until testFinished clears
        // it.
        if (process_task != null) {
            return true;
        }

        return false;
    }

}
