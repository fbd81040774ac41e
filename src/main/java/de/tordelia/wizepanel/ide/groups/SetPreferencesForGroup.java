/*
 * Edits three settings for one group: the language used for date and time format, the history
 * range, and the weekday timetables start on. The constructor takes the stored values,
 * createDialogArea builds the widgets and preselects them, and callers read the results back
 * through the getters. History is stored in milliseconds but shown and typed in whole days,
 * converted through WpTimeUtils.MILLIS_PER_DAY in both directions. Each combo shows display names
 * and maps them to stored codes through a table of name/code pairs. Language and start day change
 * only when the user picks a combo entry.
 */
package de.tordelia.wizepanel.ide.groups;

import de.tordelia.wizepanel.core.WpTimeUtils;
import de.tordelia.wizepanel.core.locator.WpSystemLocator;
import de.tordelia.wizepanel.ide.base.Utils;
import de.tordelia.wizepanel.ide.wpserver.WPServer;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

class SetPreferencesForGroup extends TitleAreaDialog {

	private Text txtHistoryRange;
	private Combo localLang_cb,startDay_cb;
	/**
	 * historyDuration is a decimal string of milliseconds, localeLang a key of
	 * WPServer.availiableLanguages, and startDay a Calendar weekday number from "1" (Sunday) to
	 * "7".
	 */
	private String historyDuration, localeLang, startDay;
	/**
	 * Each row is {display name, stored value}.
	 */
	private String[][] localeArray, daysArray;
	private final String title;
	private final Image new_icon;

	public SetPreferencesForGroup(Shell parentShell, String title, String history, String localLang, String startDay) {
		super(parentShell);
		this.title = title;
		this.historyDuration = history;
		this.localeLang = localLang;
		this.startDay = startDay;
		new_icon = Utils.ICON_NEW.createImage();
	}

	@Override
	public boolean close() {
		new_icon.dispose();
		return super.close();
	}
	
	@Override
	public void create() {
		super.create();
		setTitle(title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);

		GridLayout gl = new GridLayout(2, false);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		container.setLayout(gl);
		
		GridData gd2 = new GridData();
		gd2.grabExcessHorizontalSpace = true;
		gd2.horizontalAlignment = GridData.FILL;

		Label text = new Label(container, SWT.NONE);
		text.setText("Properties used for this group");
		text = new Label(container, SWT.NONE);
		text.setText("");
		
		Label label = new Label(container, SWT.NONE);
		label.setText("Language to use for DateTime format:");
		localLang_cb = new Combo(container, SWT.READ_ONLY);
		localLang_cb.setLayoutData(gd2);

		label = new Label(container, SWT.NONE);
		label.setText("History Range (days):");
		txtHistoryRange = new Text(container, SWT.BORDER);
		txtHistoryRange.setLayoutData(gd2);
		Long hist = 0L;
		try {
			// Integer division drops any part day, so a stored range of three and a half days'
			// milliseconds is shown as 3.
			hist = (Long.valueOf(historyDuration) / WpTimeUtils.MILLIS_PER_DAY);
		} catch (NumberFormatException nfe) {
			// keep 0 when the stored duration is not a number
		}
		txtHistoryRange.setText(hist.toString());
		
		txtHistoryRange.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent arg0) {
				try {
					// Runs on each keystroke: "10" stores ten times MILLIS_PER_DAY. Text that is
					// not an integer, including an empty field, sets the error message and keeps
					// the last valid duration, and verifyInput then disables OK.
					Long value = (Long.valueOf(txtHistoryRange.getText()) * WpTimeUtils.MILLIS_PER_DAY);
					SetPreferencesForGroup.this.historyDuration = value.toString();
					setErrorMessage(null);
				} catch (NumberFormatException nfe) {
					setErrorMessage("Value must be an integer");
				}
				verifyInput();
			}
		});

		label = new Label(container, SWT.NONE);
		label.setText("Start day for timetables:");		
		startDay_cb = new Combo(container, SWT.READ_ONLY);
		startDay_cb.setLayoutData(gd2);
		
		text = new Label(container, SWT.NONE);
		text.setText("");
		
		Map<String, String> aLang = WPServer.availiableLanguages;
		// localeArray keeps name and code together so a picked name can be turned back into its
		// code.
		localeArray = new String[aLang.size()][2];
		String[] languageNames = new String[aLang.size()];
		int i = 0;
		for (Map.Entry<String, String> entry : aLang.entrySet()) {
			languageNames[i] = entry.getValue();
			localeArray[i][0] = entry.getValue();
			localeArray[i][1] = entry.getKey();
			i++;
		}
		
		// Both arrays are sorted by display name so the combo order matches localeArray; lookups
		// still go by name, not by position.
		Arrays.sort(localeArray, new Comparator<String[]>() {
		    @Override
		    public int compare(final String[] entry1, final String[] entry2) {
		        final String name1 = entry1[0];
		        final String name2 = entry2[0];
		        return name1.compareTo(name2);
		    }
		});
		
		Arrays.sort(languageNames, new Comparator<String>() {
		    @Override
		    public int compare(final String entry1, final String entry2) {
		        return entry1.compareTo(entry2);
		    }
		});

		// getWeekdays gives eight entries: index 0 is empty and 1 to 7 follow the Calendar
		// constants from Sunday to Saturday, so both tables get seven rows.
		String[] daysOfWeek = new DateFormatSymbols(new Locale(WpSystemLocator.getLocator().getDateTimeLocale())).getWeekdays();
		
		// weekday names start at index 1 (Sunday); list Monday first and Sunday last
		daysArray = new String[daysOfWeek.length-1][2];
		String[] weekDays = new String[daysOfWeek.length-1];
		// Indices 2 to 7 fill slots 0 to 5 and keep their Calendar number as the value, so Monday
		// becomes {"Monday", "2"}.
		for(i = 2; i < daysOfWeek.length; i++) {
			weekDays[i-2] = daysOfWeek[i];
			daysArray[i-2][0] = daysOfWeek[i];
			daysArray[i-2][1] = String.valueOf(i);
		}

		// Sunday keeps the value "1" even though it sits in the last slot.
		weekDays[daysOfWeek.length - 2] = daysOfWeek[1];
		daysArray[daysOfWeek.length -2][0] = daysOfWeek[1];
		daysArray[daysOfWeek.length - 2][1] = String.valueOf(1);
		
		localLang_cb.setItems(languageNames);
		startDay_cb.setItems(weekDays);
		
		// Preselects both combos from the values passed to the constructor.
		updateComboForValue(localLang_cb, localeArray, localeLang);
		updateComboForValue(startDay_cb, daysArray, startDay);
		
		// These listeners fire only on selection by the user, not on the setText calls above, so
		// an untouched combo leaves its field as it was passed in.
		startDay_cb.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				startDay = getValueForName(startDay_cb.getText(), daysArray);
			}
		});

		localLang_cb.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				localeLang = getValueForName(localLang_cb.getText(), localeArray);
			}
		});
		
		return area;
	}
	
	/**
	 * Shows the name whose stored value equals value, which must not be null. An unmatched value
	 * shows the first row's name, while the field keeps the unmatched value until the user picks
	 * an entry.
	 */
	public void updateComboForValue(Combo cb, String[][] array, String value) {
		for (int i = 0; i < array.length; i++) {
			if (value.equals(array[i][1])) {
				cb.setText(array[i][0]);
				return;
			}
		}
		if (array.length > 0) {
			cb.setText(array[0][0]);
		}
	}
	
	/**
	 * Turns a display name back into its stored value; a name not in the table gives the first
	 * row's value.
	 */
	private String getValueForName(String sText, String[][] array) {
		for (int i = 0; i < array.length; i++) {
			if (sText.equals(array[i][0])) {
				return array[i][1];
			}
		}
		return array[0][1];
	}
	
	public String getHistoryDuration() { return this.historyDuration; }

	public String getLocaleLang() { return this.localeLang; }

	public String getStartDay() { return this.startDay; }
	
	/**
	 * Enables OK unless a non-empty error message, such as the one set for history text that is
	 * not an integer, is showing; it skips the update when the OK button does not exist yet.
	 */
	private void verifyInput() {
		
		Button ok = getButton(IDialogConstants.OK_ID);
		if (ok != null) {
			ok.setEnabled(!(getErrorMessage() != null && !getErrorMessage().isEmpty()));
		}
	}

}
