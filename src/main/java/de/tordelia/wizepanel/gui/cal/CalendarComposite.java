/*
 * Shows one month as a seven-column grid of 42 day cells under a row of year and month buttons and
 * a "MMMM yyyy" label, and appends "*" to each day that has a matching event. The constructor
 * builds the widgets, pins `date` to midnight on day 1, and refreshes through `moveTo(0, 0)`. Each
 * navigation button, `setEvents` and `setSources` goes through `moveTo`. That method shifts
 * `date`, runs `reload_events` to refill `days_with_events` and widen the event manager's window,
 * then redraws the grid through `updateDisplayDay`.
 */
package de.tordelia.wizepanel.gui.cal;

import de.tordelia.wizepanel.core.Schadchen;
import de.tordelia.wizepanel.core.WpTimeUtils;
import de.tordelia.wizepanel.core.server.transfer.EventList;
import de.tordelia.wizepanel.core.server.transfer.EventListEntry;
import de.tordelia.wizepanel.ide.views.server.target.TargetEditor;
import de.tordelia.wizepanel.ide.wpserver.WPServer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

class CalendarComposite extends Composite {
	private static final String DATE_FMT_STRING = "MMMM yyyy";
	/**
	 * The month being shown. It is kept on day 1, so adding or subtracting a month never spills
	 * into the following month the way day 31 would.
	 */
	final private Calendar date = Calendar.getInstance();
	private CLabel current_date;
	/**
	 * Six weeks of seven columns. The worst case is a 31-day month that starts in the last column,
	 * which needs cells 6 to 36, so 42 covers every month.
	 */
	private CLabel[] days = new CLabel[42];
	/**
	 * Indexed directly by day of month, 1 to 31, so index 0 is never set.
	 */
	private boolean[] days_with_events = new boolean[32];
	private Button year_prev;
	private Button month_prev;
	private Button year_next;
	private Button month_next;
	private boolean week_starts_on_monday = true;
	final private TargetEditor editor;
	private EventList events = null;
	/**
	 * Keys have the form "adapter_name#entry" and are matched against
	 * "adapter_name#adapter_source" of each event.
	 */
	private final Set<String> my_sources = new HashSet<String>();
	

	public CalendarComposite(final Composite parent, final TargetEditor editor) {
		super(parent, SWT.NONE);
		this.editor = editor;
		// The widgets must exist before the refresh below, because `updateDisplayDay` writes into
		// `current_date` and `days`.
		create(this);
		date.set(Calendar.DATE, 1);
		date.set(Calendar.HOUR_OF_DAY,0);
		date.set(Calendar.MINUTE,0);
		date.set(Calendar.SECOND,0);
		this.moveTo(0, 0);
		this.updateDisplayDay();
	}
	
	/**
	 * `month` is 1-based and the Gregorian leap rule applies, so February 2000 has 29 days and
	 * February 1900 has 28.
	 */
	private int getMonthDays(final int year, final int month) {
		if (month==2) {
			if ((year%4==0 && year%100!=0) || year%400 == 0) return 29;
			else return 28;
		} else if (month==4||month==6||month==9||month==11) return 30;
		return 31;
	}

	/**
	 * A zero `value` skips the `add`, so `moveTo(0, 0)` only reloads and redraws the current
	 * month.
	 */
	private void moveTo(final int field, final int value) {
		if (value!=0) date.add(field, value);
		this.reload_events();
		this.updateDisplayDay();
	}
	
	private void updateDisplayDay() {
		final SimpleDateFormat fmt_display_date = new SimpleDateFormat(DATE_FMT_STRING);
		this.current_date.setText(fmt_display_date.format(date.getTime()));
		final Calendar display_date = Calendar.getInstance();
		display_date.setTime(this.date.getTime());
		final int dom = display_date.get(Calendar.DAY_OF_MONTH);
		// Rewinds to day 1 by subtracting (day - 1) days.
		display_date.add(Calendar.DAY_OF_MONTH, -(display_date.get(Calendar.DAY_OF_MONTH)-1));
		// `DAY_OF_WEEK` runs from Sunday = 1 to Saturday = 7, so this gives a Sunday-based column
		// from 0 to 6. With a Monday start, a month that begins on Sunday goes 0 → -1 → 6 and
		// lands in the last column.
		int dom_start = display_date.get(Calendar.DAY_OF_WEEK) - 1;
		if (this.week_starts_on_monday) {
			dom_start--;
			if (dom_start==-1) dom_start = 6;	
		}
		// `Calendar.MONTH` is zero-based, hence the +1. Example: start column 6 and a 31-day month
		// give a last column of 36.
		final int dom_end = dom_start+this.getMonthDays(display_date.get(Calendar.YEAR), display_date.get(Calendar.MONTH)+1)-1;
		int current_day = 1;
		for (int i=0; i<42; i++) {
		}
		for (int i=0; i<42; i++) {
			// Cells outside the month are hidden instead of blanked, so they keep their grid
			// slots.
			if (i>=dom_start && i<=dom_end) {
				this.days[i].setText( current_day + ( this.days_with_events[current_day] ? "*" : "" ) );
				current_day++;
				this.days[i].setVisible(true);
			} else this.days[i].setVisible(false);
		}
	}

	/**
	 * `GridLayout` fills its cells in creation order. The first row is Y<, M<, the label spanning
	 * 3 columns, M>, Y> (7 columns), then seven weekday headers, then the 42 day cells filling six
	 * rows.
	 */
	private void create(final Composite parent) {
		final Display display = Display.getDefault();
		
		final GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 7;
		parent.setLayout(gridLayout);
		
		GridData gridData = new GridData( GridData.FILL_HORIZONTAL );
		gridData.horizontalSpan = 1;
		year_prev = new Button( parent, SWT.PUSH | SWT.FLAT );
		year_prev.setText("Y<");
		year_prev.setLayoutData(gridData);
		year_prev.addSelectionListener( new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent event) {
				moveTo(Calendar.YEAR, -1);
			}
		});		

		gridData = new GridData( GridData.FILL_HORIZONTAL );
		gridData.horizontalSpan = 1;
		month_prev = new Button( parent, SWT.PUSH | SWT.FLAT );
		month_prev.setText("M<");
		month_prev.setLayoutData(gridData);
		month_prev.addSelectionListener( new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				moveTo( Calendar.MONTH, -1);
			}
		});		

		gridData = new GridData( GridData.FILL_HORIZONTAL );
		gridData.horizontalSpan = 3;
		this.current_date = new CLabel(parent, SWT.CENTER | SWT.SHADOW_OUT );
		current_date.setLayoutData( gridData );
		current_date.setText("===");
		
		gridData = new GridData( GridData.FILL_HORIZONTAL );
		gridData.horizontalSpan = 1;
		this.month_next = new Button( parent, SWT.PUSH | SWT.FLAT );
		this.month_next.setText("M>");
		month_next.setLayoutData(gridData);
		this.month_next.addSelectionListener( new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				moveTo( Calendar.MONTH, 1);
			}
		});	
		
		gridData = new GridData( GridData.FILL_HORIZONTAL );
		gridData.horizontalSpan = 1;
		this.year_next = new Button( parent, SWT.PUSH | SWT.FLAT );
		this.year_next.setText("Y>");
		year_next.setLayoutData(gridData);
		this.year_next.addSelectionListener( new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				moveTo( Calendar.YEAR, 1);
			}
		});	

		final Calendar day_of_week = Calendar.getInstance();
		// Moves to the chosen first weekday of the current week. Pattern "E" formats each day's
		// short name in the default locale, and the loop steps one day at a time.
		day_of_week.set(Calendar.DAY_OF_WEEK, this.week_starts_on_monday?Calendar.MONDAY:Calendar.SUNDAY);
		final SimpleDateFormat fmt_day_of_week = new SimpleDateFormat("E");
		for (int i=0; i<7; i++) {
			final CLabel dow_label = new CLabel(parent, SWT.CENTER | SWT.SHADOW_OUT );
			gridData = new GridData( GridData.FILL_BOTH );
			gridData.widthHint = 22;
			gridData.heightHint = 22;
			dow_label.setLayoutData( gridData );
			dow_label.setText( fmt_day_of_week.format(day_of_week.getTime() ) );
			day_of_week.add(Calendar.DAY_OF_WEEK, 1);
		}
		
		for (int i=0; i<42; i++) {
			this.days[i] = new CLabel(parent, SWT.CENTER | SWT.FLAT );
			gridData = new GridData( GridData.FILL_BOTH );
			this.days[i].setLayoutData( gridData );
			this.days[i].setBackground(display.getSystemColor(SWT.COLOR_WHITE));
		}
	}

	/**
	 * Replaces the event list and recomputes the markers for the shown month.
	 */
	public void setEvents(final EventList events) {
		this.events = events;
		this.moveTo(0, 0);
	}

	/**
	 * A null or empty list leaves the set empty, so `reload_events` skips every entry and no day
	 * is marked.
	 */
	public void setSources(final List<Schadchen.AdapterPart> sources) {
		this.my_sources.clear();
		if (sources != null && sources.size() != 0) {
			for (final Schadchen.AdapterPart ap : sources) {
				this.my_sources.add(ap.adapter_name + "#" + ap.entry);
			}
		}
		this.moveTo(0, 0);
	}

	/**
	 * Clears every flag first, so days from a previous month or source set never stay marked. With
	 * no event list it returns right after clearing.
	 */
	private void reload_events() {
		for (int i=0; i<this.days_with_events.length; i++) this.days_with_events[i] = false;
		if (this.events == null) return;

		Calendar display_dt_start = Calendar.getInstance();
		display_dt_start.setTime(this.date.getTime());
		// Starting one second early lets an event at exactly the month's first moment pass the
		// strict after() test. The end is the next month's first moment, which before() excludes.
		display_dt_start.add(Calendar.SECOND, -1);
		
		final Calendar display_dt_end = Calendar.getInstance();
		display_dt_end.setTime(this.date.getTime());
		display_dt_end.add(Calendar.MONTH, 1);
		
		// request events far enough ahead to cover the displayed month, in blocks of 31 days
		final Calendar display_days = Calendar.getInstance();
		// When the end of the shown month lies in the future, the window is requested in 31-day
		// blocks. Example: 40 days ahead gives 40/31 = 1, +1 = 2 blocks, so 62 days. Otherwise 0
		// is passed.
		if (display_dt_end.getTimeInMillis() > display_days.getTimeInMillis()) {
			final long ms_interval = display_dt_end.getTimeInMillis() - display_days.getTimeInMillis();
			final int days = (int)(ms_interval/WpTimeUtils.MILLIS_PER_DAY/31)+1;
			if (days > 0) {
				WPServer.getEventManager().updateListener(this.editor, days*31);
			}
		} else {
			WPServer.getEventManager().updateListener(this.editor, 0);
		}
		
		for (final EventListEntry entry : events.entries() ) {
			// Unlike the list view, an empty `adapter_name` gets no exemption here: only listed
			// sources count.
			if (! this.my_sources.contains(entry.adapter_name + "#" + entry.adapter_source) ) continue;
			if (entry.display_on.after(display_dt_start.getTime())  && entry.display_on.before(display_dt_end.getTime())) {
				final Calendar eday = Calendar.getInstance();
				eday.setTime(entry.display_on);
				// The event's day of month (1 to 31) flags the matching cell. The range check
				// above ensures it belongs to the shown month.
				this.days_with_events[eday.get(Calendar.DAY_OF_MONTH)] = true;
			}
		}
		this.updateDisplayDay();
	}
}
