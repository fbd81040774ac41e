/*
 * Lets the user choose which targets of the other configured adapters an aggregate adapter
 * collects events from, and give each chosen source an optional direction arrow. The constructor
 * loads an AggregateAdapter from an existing configuration. create_source_selection builds a
 * checkable two-level tree of adapter rows and target rows from the server's adapter list, and
 * adds red "unavailable" rows for saved selections that are no longer offered. Checkbox clicks
 * keep each parent's tri-state in step with its children, and selecting a target row opens a combo
 * in the Direction column. arrowMap is shared by that editor and verifyInput, which copies
 * selections, arrows and range into the adapter only once at least one source is checked.
 */
package de.tordelia.wizepanel.ide.views.adapters.wizard;

import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.adapters.AggregateAdapter;
import de.tordelia.wizepanel.ide.wpserver.WPServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

class AggregateWizardPage extends AdapterWizardPage
{
	/**
	 * The configuration being built and returned by getAdapter; verifyInput writes into it only
	 * while the page is complete.
	 */
	private final AggregateAdapter adapter;
	private Tree sourceTree;
	private Spinner range;
	private TreeEditor arrowEditor;
	private Font arrowFont;
	/**
	 * Maps a source key to its arrow string. A key with no arrow is removed rather than mapped to
	 * an empty string.
	 */
	private final Map<String, String> arrowMap = new HashMap<>();

	public AggregateWizardPage(AbstractAdapterConfiguration configuration)
	{
		super("aggregate");

		// The interval is set before importRawData, so it only stays 60 seconds if the imported
		// data does not replace it.
		this.adapter = new AggregateAdapter("");
		this.adapter.setIntervalSecs(60);
		if (configuration != null)
			this.adapter.importRawData(configuration.getData());
		// The page starts incomplete; verifyInput decides completion once the user changes
		// something.
		setPageComplete(false);
	}

	@Override
	public Control create_content(Composite base)
	{
		Composite composite = new Composite(base, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));

		create_source_selection(composite);
		create_options(composite);

		return composite;
	}

	private void create_source_selection(Composite base)
	{
		Group group = new Group(base, SWT.NONE);
		group.setText("Sources");
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		group.setLayout(new GridLayout(1, false));

		Label label = new Label(group, SWT.NONE);
		label.setText("Select sources to aggregate events from:");

		sourceTree = new Tree(group, SWT.BORDER | SWT.V_SCROLL | SWT.CHECK | SWT.FULL_SELECTION);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.heightHint = 200;
		sourceTree.setLayoutData(gd);
		sourceTree.setHeaderVisible(true);

		TreeColumn sourceColumn = new TreeColumn(sourceTree, SWT.NONE);
		sourceColumn.setText("Source");
		sourceColumn.setWidth(300);

		TreeColumn directionColumn = new TreeColumn(sourceTree, SWT.NONE);
		directionColumn.setText("Direction");
		directionColumn.setWidth(80);

		// The arrow font is the tree font made 6 points larger, changing only the first FontData
		// entry. It is an operating-system resource, so it is disposed together with the tree.
		FontData[] fontData = sourceTree.getFont().getFontData();
		fontData[0].setHeight(fontData[0].getHeight() + 6);
		arrowFont = new Font(Display.getCurrent(), fontData);
		sourceTree.addDisposeListener(new DisposeListener()
		{
			public void widgetDisposed(DisposeEvent e)
			{
				arrowFont.dispose();
			}
		});

		// The row height is the arrow font's height plus 4 pixels of padding. The MeasureItem
		// listener raises any shorter row to this height so the enlarged arrows are not clipped.
		GC gc = new GC(sourceTree);
		gc.setFont(arrowFont);
		final int rowHeight = gc.getFontMetrics().getHeight() + 4;
		gc.dispose();

		sourceTree.addListener(SWT.MeasureItem, new Listener()
		{
			public void handleEvent(Event event)
			{
				if (event.height < rowHeight)
					event.height = rowHeight;
			}
		});

		Color unavailableColor = Display.getCurrent().getSystemColor(SWT.COLOR_RED);
		Color disabledColor = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY);

		// selectedSet holds the saved entries, and availableSet collects every key that current
		// adapters offer. Saved entries missing from availableSet are shown as unavailable later.
		List<String> selectedEntries = this.adapter.getSourceEntries();
		Set<String> selectedSet = new HashSet<>();
		Set<String> availableSet = new HashSet<>();
		if (selectedEntries != null)
			selectedSet.addAll(selectedEntries);

		this.arrowMap.putAll(this.adapter.getSourceArrows());

		Map<String, TreeItem> adapterNodes = new HashMap<>();

		// The adapter list is copied into a new list before sorting by name, ignoring case.
		List<AbstractAdapterConfiguration> known_adapters = new ArrayList<AbstractAdapterConfiguration>(WPServer.adapterManager().getAllAdapters());
		Collections.sort(known_adapters, new Comparator<AbstractAdapterConfiguration>()
		{
			@Override
			public int compare(AbstractAdapterConfiguration o1, AbstractAdapterConfiguration o2)
			{
				return o1.getName().compareToIgnoreCase(o2.getName());
			}
		});

		for (AbstractAdapterConfiguration adapter: known_adapters)
		{
			// Other aggregate adapters and adapters without targets get no row.
			if ("aggregate".equals(adapter.getType()))
				continue;

			List<String> targets = adapter.targets();
			if (targets == null || targets.isEmpty())
				continue;

			List<String> sortedTargets = new ArrayList<String>(targets);
			Collections.sort(sortedTargets, String.CASE_INSENSITIVE_ORDER);

			TreeItem parentItem = new TreeItem(sourceTree, SWT.NONE);
			if (adapter.isEnabled())
			{
				parentItem.setText(0, adapter.getName());
			}
			else
			{
				parentItem.setText(0, adapter.getName() + " (disabled)");
				parentItem.setForeground(disabledColor);
			}
			// Remembers each adapter's row so that unavailable targets of a known adapter are
			// placed under it.
			adapterNodes.put(adapter.getName(), parentItem);

			for (String target : sortedTargets)
			{
				// This key is stored as the child row's data and is the value that verifyInput
				// saves as a source entry.
				String sourceKey = AggregateAdapter.sourceKey(adapter.getName(), target);
				availableSet.add(sourceKey);

				TreeItem item = new TreeItem(parentItem, SWT.NONE);
				item.setText(0, target);
				item.setData(sourceKey);

				if (!adapter.isEnabled())
					item.setForeground(disabledColor);

				if (selectedSet.contains(sourceKey))
					item.setChecked(true);

				String arrow = this.arrowMap.get(sourceKey);
				if (arrow != null && !arrow.isEmpty())
				{
					item.setText(1, arrow);
					item.setFont(1, arrowFont);
				}
			}
		}

		for (String entry : selectedSet)
		{
			if (!availableSet.contains(entry))
			{
				// A saved key is split at its first '#': "Hall#Door" gives parent "Hall" and
				// target "Door". A key without '#' uses the whole string for both.
				int hash = entry.indexOf("#");
				String parentName = hash >= 0 ? entry.substring(0, hash) : entry;
				String targetName = hash >= 0 ? entry.substring(hash + 1) : entry;

				TreeItem parentItem = adapterNodes.get(parentName);
				// If the adapter itself no longer exists, a red parent row is created once and
				// reused for its other leftover entries.
				if (parentItem == null)
				{
					parentItem = new TreeItem(sourceTree, SWT.NONE);
					parentItem.setText(0, parentName + " (unavailable)");
					parentItem.setForeground(unavailableColor);
					adapterNodes.put(parentName, parentItem);
				}

				TreeItem item = new TreeItem(parentItem, SWT.NONE);
				item.setText(0, targetName + " (unavailable)");
				item.setData(entry);
				item.setForeground(unavailableColor);
				// Unavailable entries stay checked, so they are saved again unless the user
				// unchecks them.
				item.setChecked(true);

				String arrow = this.arrowMap.get(entry);
				if (arrow != null && !arrow.isEmpty())
				{
					item.setText(1, arrow);
					item.setFont(1, arrowFont);
				}
			}
		}

		// Sets each parent's checked and grayed state from its children, and expands only parents
		// that have at least one checked child.
		for (TreeItem parentItem : sourceTree.getItems())
		{
			updateParentCheck(parentItem);

			boolean hasChecked = false;
			for (TreeItem child : parentItem.getItems())
			{
				if (child.getChecked())
				{
					hasChecked = true;
					break;
				}
			}
			parentItem.setExpanded(hasChecked);
		}

		// A single editor is shared by all rows; showArrowEditor places a new combo into it for
		// each selected row.
		this.arrowEditor = new TreeEditor(sourceTree);
		this.arrowEditor.horizontalAlignment = SWT.LEFT;
		this.arrowEditor.grabHorizontal = true;
		this.arrowEditor.minimumWidth = 60;

		sourceTree.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// A checkbox toggle sets check states; any other selection opens or closes the
				// arrow editor.
				if (e.detail == SWT.CHECK)
				{
					TreeItem item = (TreeItem) e.item;
					boolean checked = item.getChecked();

					// Toggling a parent applies its state to every child, so no child differs from
					// it and the parent cannot stay grayed.
					if (item.getItemCount() > 0)
					{
						for (TreeItem child : item.getItems())
							child.setChecked(checked);
						item.setGrayed(false);
					}
					else
					{
						updateParentCheck(item.getParentItem());
					}

					verifyInput();
				}
				else
				{
					TreeItem[] selected = sourceTree.getSelection();
					// Only target rows carry data, so selecting a parent row or several rows
					// closes the editor instead.
					if (selected.length == 1 && selected[0].getData() != null)
						showArrowEditor(selected[0]);
					else
						disposeEditor();
				}
			}
		});
	}

	private void showArrowEditor(final TreeItem item)
	{
		// Any previous combo is disposed first, so only one exists at a time.
		disposeEditor();

		final CCombo combo = new CCombo(sourceTree, SWT.BORDER | SWT.READ_ONLY);
		combo.setFont(arrowFont);
		for (int i = 0; i < AggregateAdapter.ARROWS.length; i++)
		{
			String arrow = AggregateAdapter.ARROWS[i];
			// The combo's indices match ARROWS, and an empty arrow is shown as "(none)".
			combo.add(arrow.isEmpty() ? "(none)" : arrow);
		}

		String sourceKey = (String) item.getData();
		String currentArrow = this.arrowMap.get(sourceKey);
		// Index 0 is selected when the source has no arrow or its stored arrow is not in ARROWS.
		int selectedIndex = 0;
		if (currentArrow != null && !currentArrow.isEmpty())
		{
			for (int i = 0; i < AggregateAdapter.ARROWS.length; i++)
			{
				if (AggregateAdapter.ARROWS[i].equals(currentArrow))
				{
					selectedIndex = i;
					break;
				}
			}
		}
		combo.select(selectedIndex);

		combo.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				int idx = combo.getSelectionIndex();
				String key = (String) item.getData();
				// Index 0 clears the arrow by removing the key and resetting the column font. Any
				// other index stores ARROWS[idx] for the row.
				if (idx > 0)
				{
					String arrow = AggregateAdapter.ARROWS[idx];
					arrowMap.put(key, arrow);
					item.setText(1, arrow);
					item.setFont(1, arrowFont);
				}
				else
				{
					arrowMap.remove(key);
					item.setText(1, "");
					item.setFont(1, null);
				}
				verifyInput();
			}
		});

		arrowEditor.setEditor(combo, item, 1);
	}

	private void disposeEditor()
	{
		Control old = arrowEditor.getEditor();
		if (old != null && !old.isDisposed())
			old.dispose();
	}

	private void updateParentCheck(TreeItem parent)
	{
		// Top-level rows have no parent item, so null is ignored here, as are rows without
		// children.
		if (parent == null || parent.getItemCount() == 0)
			return;

		int checkedCount = 0;
		for (TreeItem child : parent.getItems())
		{
			if (child.getChecked())
				checkedCount++;
		}

		// For three children with one checked, the parent is checked and grayed; with all three
		// checked it is checked and not grayed; with none it is unchecked.
		parent.setChecked(checkedCount > 0);
		parent.setGrayed(checkedCount > 0 && checkedCount < parent.getItemCount());
	}

	private void create_options(Composite base)
	{
		Composite options = new Composite(base, SWT.NONE);
		options.setLayout(new GridLayout(3, false));
		options.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));

		Label rangeLabel = new Label(options, SWT.NONE);
		rangeLabel.setText("Range (days):");

		range = new Spinner(options, SWT.BORDER);
		range.setMinimum(1);
		range.setIncrement(1);
		range.setMaximum(365);
		// Falls back to 30 days when the adapter reports no positive range. The spinner allows
		// values from 1 to 365.
		range.setSelection(this.adapter.range().getDays() > 0 ? this.adapter.range().getDays() : 30);
		range.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				verifyInput();
			}
		});

		// Empty label that fills the third cell of the grid.
		Label rangeHint = new Label(options, SWT.NONE);
		rangeHint.setText("");
	}

	@Override
	protected void verifyInput()
	{
		WizardError error = new WizardError();

		if (error.notSet())
		{
			List<String> checked = getSelectedEntries();
			if (checked.isEmpty())
				error.setError("Select at least one source.");
		}

		setPageComplete(error);

		// Only a complete page copies the checked entries, the arrows and the range into the
		// adapter. While the page is incomplete, the adapter keeps the last values that passed.
		if (isPageComplete())
		{
			this.adapter.setSourceEntries(getSelectedEntries());
			this.adapter.setSourceArrows(this.arrowMap);
			this.adapter.setRangeDays(range.getSelection());
		}
	}

	/**
	 * Collects the data of checked child rows under each top-level row. Returns an empty list
	 * before the tree is created.
	 */
	private List<String> getSelectedEntries()
	{
		List<String> checked = new ArrayList<>();
		if (sourceTree != null)
		{
			for (TreeItem group : sourceTree.getItems())
			{
				for (TreeItem child : group.getItems())
				{
					if (child.getChecked())
						checked.add((String) child.getData());
				}
			}
		}
		return checked;
	}

	@Override
	public AbstractAdapterConfiguration getAdapter()
	{
		return this.adapter;
	}
}
