/*
 * Defines the WizePanel-Studio preference page and the keys under which its settings are kept in
 * the plugin's preference store. The workbench calls init first, which binds the page to that
 * store. It then calls createFieldEditors, whose four integer editors read and write the intervals
 * and history lengths under those keys. Pressing OK saves the edited values through the base
 * class, then reloads the session log and both event views so they pick up the new values. Other
 * classes read the same keys straight from the store, so a value saved under a key string stays
 * tied to that exact string.
 */
package de.tordelia.wizepanel.ide.preferences;

import de.tordelia.wizepanel.ide.base.WpIdeActivator;
import de.tordelia.wizepanel.ide.sessionlog.view.SessionLogTableView;
import de.tordelia.wizepanel.ide.views.events.EventView;
import de.tordelia.wizepanel.ide.views.events.SimpleEventsView;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class WPStudioPage extends FieldEditorPreferencePage implements
        IWorkbenchPreferencePage {

    public final static String ID = "de.tordelia.wizepanel.ide.preferences.WStudio";

    public final static String CHECK_RESPONSE_INTERVAL = "check.response.interval";
    public final static String SEND_GETWPPARAMS_INTERVAL = "send.getwpparams.interval";
    public final static String SESSION_HISTORY = "session.history";
    public final static String EVENTVIEW_SHOW_DAYS = "eventview_show_days";
    public final static String GROUP_SELECT = "groupselect";
    public final static String WIZEPANEL_LOCALE = "wizepanel.local";
    public final static String EVENT_HISTORY_DURATION = "eventHistoryDuration";
    public final static String TIMETABLE_START_DAY = "timetableStartDay";
    
    public WPStudioPage() {
        super();
    }

    public WPStudioPage(int style) {
        super(style);
    }

    public WPStudioPage(String title, int style) {
        super(title, style);
    }

    public WPStudioPage(String title, ImageDescriptor image, int style) {
        super(title, image, style);
    }

    /**
     * Field editors load and save through the page's preference store, so the store must be set
     * here, before createFieldEditors runs.
     */
    public void init(IWorkbench workbench) {
        IPreferenceStore store = WpIdeActivator.getDefault().getPreferenceStore();
        setPreferenceStore(store);
        setDescription("Properties used by the WizePanel-Studio");
    }

    protected void createFieldEditors() {
        addField(new IntegerFieldEditor(CHECK_RESPONSE_INTERVAL,
                "Check response interval (secs):", getFieldEditorParent()));
        addField(new IntegerFieldEditor(SEND_GETWPPARAMS_INTERVAL,
                "Send GETWPPARAMS interval (secs):", getFieldEditorParent()));
        addField(new IntegerFieldEditor(SESSION_HISTORY, 
                "Time to display session logs (mins):", getFieldEditorParent()));
        addField(new IntegerFieldEditor(EVENTVIEW_SHOW_DAYS,
                "Days to show in EventView:",getFieldEditorParent()));
    
    }
    /**
     * The saved values must be in the store before the reloads, because those views read the store
     * while refreshing. The base class's result is passed back unchanged.
     * SessionLogTableView.reload opens and activates that view if it is not already showing.
     */
    @Override
    public boolean performOk() {
        boolean ret = super.performOk();
        SessionLogTableView.reload();
        EventView.reload();
        SimpleEventsView.reload();
        return ret;
    }
}
