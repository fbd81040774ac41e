/*
 * Eclipse view that runs a repeated test against a chosen Target and lists one table row per run
 * with its status text. Picking a target in a tree dialog enables Run; Run starts a TestTaskNew
 * with the spinner's count and disables the other controls, and the same button then stops it. The
 * task reports through setResult and stop, which both post work to the UI thread and do nothing
 * once task is null. The run count is kept across sessions via the view memento and a static
 * field.
 */
package de.tordelia.wizepanel.ide.views.distancetest;

import de.tordelia.wizepanel.ide.model.DataManager;
import de.tordelia.wizepanel.ide.model.Target;
import de.tordelia.wizepanel.ide.views.server.ServerExplorerContentProvider;
import de.tordelia.wizepanel.ide.views.server.ServerExplorerLabelProvider;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;
import org.eclipse.ui.part.ViewPart;

public class DistanceTestView extends ViewPart {
	
	public static final String ID = "de.tordelia.wizepanel.ide.views.distancetest.DistanceTestView";
	
	private static final String MEM_NUMBER_OF_RUNS = "MEM_NUMBER_OF_RUNS";
	
	private Table table;
	/**
	 * Set when Run starts and cleared by stop or dispose; UI handlers check it to tell whether a
	 * run is still live.
	 */
	private TestTaskNew task = null;
	private Button run_stop;
	private Button sel_target;
	private Spinner number_of_runs;
	private Target target;
	/**
	 * Static, so the last count is shared by new view instances; init stores the restored value
	 * here before createPartControl seeds the spinner with it.
	 */
	private static int initial_number_of_runs = 50;
	
	public Target target() {
		return this.target;
	}
	
	/**
	 * Callable from any thread, as the table update is posted with asyncExec. Reuses the row at
	 * run_number when it exists, otherwise appends one at the end and scrolls to it; labels are
	 * 1-based, so run 0 shows "1".
	 */
	public void setResult(final int run_number, final String status_text) {
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				// Results arriving after Stop or dispose are dropped.
				if (task == null) return;
				TableItem ti;
				if (run_number < table.getItemCount()) {
					ti = table.getItem(run_number);
				}
				else {
					ti = new TableItem(table, SWT.NONE);
					table.showItem(ti);
				}
				ti.setText(0, String.valueOf(run_number + 1));
				ti.setText(1, status_text);
			}
		});
	}

	@Override
	public void dispose() {
		// Ends a running task before the view's widgets go away.
		if (task != null) {
			task.enough();
			task = null;
		}
		super.dispose();
	}

	@Override
	public void createPartControl(Composite parent) {
		Composite panel = new Composite(parent, 4);
		
		// Spinner, Run/Stop and target buttons share the first row; the table below spans all
		// three columns.
		GridLayout layout = new GridLayout(3,false);
		
		panel.setLayout(layout);
		panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		this.number_of_runs = new Spinner(panel, SWT.BORDER);
		
		this.number_of_runs.setMinimum(1);
		this.number_of_runs.setMaximum(Integer.MAX_VALUE);
		this.number_of_runs.setSelection(initial_number_of_runs);
		this.number_of_runs.addSelectionListener(
			new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Keeps the static default in step with the spinner so a newly opened view
					// starts with the same count.
					initial_number_of_runs = number_of_runs.getSelection();
				}
			}
		);
		
		this.run_stop = new Button(panel,SWT.PUSH);
		this.run_stop.setText("Run");
		// Run stays disabled until a target has been selected.
		this.run_stop.setEnabled(false);
		this.run_stop.addSelectionListener(
			new SelectionAdapter() {
				
				
				@Override
				public void widgetSelected(SelectionEvent e) {
					if (target == null) return;
					
					// One button toggles: with no task it starts a run, otherwise it stops the
					// current one.
					if (task == null) {
						// Clears old rows so row indices match the new run numbers.
						table.removeAll();
						run_stop.setText("Stop");
						sel_target.setEnabled(false);
						number_of_runs.setEnabled(false);
						
						task = new TestTaskNew(DistanceTestView.this, number_of_runs.getSelection());
						task.start();
					}
					else {
						stop();
					}
				}
			}
		);
		
		this.sel_target = new Button(panel, SWT.PUSH);
		this.sel_target.setText("Select...");
		this.sel_target.addSelectionListener(new SelectionAdapter() {
			
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Null means the dialog was cancelled; on OK the validator and single selection
				// leave one name in the list.
				List<String> x = select_target_name(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), null, null);
				if (x == null) return;
				
				target = DataManager.getManager().getTargetByName(x.get(0));
				// An unknown name leaves the previous target and button state unchanged.
				if (target != null) {
					sel_target.setText(target.getParams().getName());
					sel_target.pack();
					run_stop.setEnabled(true);
				}
			}
		});
		
		table = new Table(panel, SWT.BORDER | SWT.V_SCROLL);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL,true,true,3,1));
		
		TableColumn column = new TableColumn(table, SWT.NONE);
		column.setText("Run");
		column.setWidth(100);
		
		column = new TableColumn(table, SWT.NONE);
		column.setText("Status");
		column.setWidth(100);
		
		
	}
	
	/**
	 * Posted to the UI thread so the task's own thread may call it; when no task is running it
	 * does nothing, otherwise it ends the task and re-enables the controls.
	 */
	public void stop() {
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (task == null) return;
				task.enough();
				task = null;
				run_stop.setText("Run");
				sel_target.setEnabled(true);
				number_of_runs.setEnabled(true);
			}
		});
	}
		
	@Override
	public void setFocus() {

	}

	@Override
	public void saveState(IMemento memento) {
		super.saveState(memento);
		// Saves the spinner value that init reads back on the next start.
		memento.putInteger(MEM_NUMBER_OF_RUNS, number_of_runs.getSelection());
	}
	
	@Override
	public void init(IViewSite site, IMemento memento) throws PartInitException, NullPointerException {
		try {
		// Eclipse passes a null memento when no state was saved; getInteger then throws, the catch
		// absorbs it, and initial_number_of_runs keeps its current value.
		super.init(site, memento);
		Integer i = memento.getInteger(MEM_NUMBER_OF_RUNS);
		
			if (i != null) {
				initial_number_of_runs = i.intValue();
			}
		}
		catch (NullPointerException e) {
			
		}
	}

	/**
	 * Opens a single-selection tree dialog over DataManager's content, with targets sorted by
	 * name, and returns the chosen names minus not_to_selectable, or null on cancel.
	 */
	private List<String> select_target_name(Shell shell, String pre_selection, Object[] not_to_selectable) {

		ElementTreeSelectionDialog selection = new ElementTreeSelectionDialog(shell ,
				new ServerExplorerLabelProvider(),new ServerExplorerContentProvider());
		selection.setComparator(new ViewerComparator() {
			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				if (e1 instanceof Target && e2 instanceof Target) {
					Target o1 = (Target)e1;
					Target o2 = (Target)e2;
					return o1.getParams().getName().compareTo(o2.getParams().getName());
				}
				return super.compare(viewer, e1, e2);
			}
		});
		selection.setInput(DataManager.getManager());
		selection.setAllowMultiple(false);
		selection.setTitle("Select target...");
		selection.setInitialSelection(pre_selection);
		selection.create();
		// OK starts disabled until the validator accepts a selection.
		selection.getOkButton().setEnabled(false);
	
		final IStatus err_status = new Status(IStatus.ERROR, Target.class.getCanonicalName() ,null);
		
		selection.setValidator(new ISelectionStatusValidator() {
			@Override
			public IStatus validate(Object[] elements) {
				boolean is_err = false;
				// An empty selection is an error.
				if (!is_err && (elements == null || elements.length == 0)) {
					is_err = true;
				}
				if (!is_err) {
					// the last selected element decides
					for (Object o : elements) {
						if (o instanceof Target) {
							Target x = (Target)o;
							// A target whose display width or height is -1 is rejected.
							is_err = x.display.getWidth() == -1 || x.display.getHeight() == -1;
						}
						else {
							// Any element that is not a Target is rejected.
							is_err = true;
						}
					}
				}
					
				if (is_err) {
					return err_status;
				}
				return Status.OK_STATUS;
			}
		});
		
		if (selection.open() == Window.OK) {
			List<String> sel = new LinkedList<String>();
			for (Object a : selection.getResult()) {
				// The validator accepts only Target elements, so each result casts to Target.
				sel.add(((Target)a).getParams().getName());
			}
			if (not_to_selectable != null) {
				if (not_to_selectable.length != 0) {
					for (Object a : not_to_selectable) {
						// remove(Object) drops the first equal element, so entries must be names
						// to match.
						sel.remove(a);
					}
				}
			}
			return sel;
		}
		return null;
	}
}
