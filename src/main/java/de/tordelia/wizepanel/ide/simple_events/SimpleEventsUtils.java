/*
 * Static entry points for creating, editing and deleting simple events. Create and edit both open
 * EventDialog and, when the user confirms, store the event and reload the events manager.
 */
package de.tordelia.wizepanel.ide.simple_events;

import de.tordelia.wizepanel.core.server.transfer.SimpleEventsListEntry;
import de.tordelia.wizepanel.ide.wpserver.WPServer;

import java.text.MessageFormat;

import net.fortuna.ical4j.model.component.VEvent;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class SimpleEventsUtils {

    public static void newEvent(Shell parent) {
        if (open_new_event_dialog(parent, null)) {
            WPServer.getSimpleEventsManager().reload();
        }
    }

    /**
     * A null event opens an empty dialog for a new event. The result tells the caller whether the
     * user confirmed and something was stored.
     */
    private static boolean open_new_event_dialog(Shell parent, VEvent vevent) {
        EventDialog dlg = new EventDialog(parent, vevent);
        if (dlg.open() == Window.OK) {
            WPServer.getSimpleEvents().putEvent(dlg.getEvent());
            return true;
        }
        return false;
    }

    public static void editEvent(Shell parent, SimpleEventsListEntry selected) {
        if (selected == null)
            return;

        // The event is looked up by the entry's id, so the dialog starts from the stored event and
        // not from the list entry.
        if (open_new_event_dialog(parent, WPServer.getSimpleEvents().getEvent(selected.id))) {
            WPServer.getSimpleEventsManager().reload();
        }

    }

    public static void deleteEvent(Shell parent, SimpleEventsListEntry selected) {
        if (selected == null)
            return;

        if (MessageDialog.openConfirm(parent, "Delete Event", MessageFormat.format("Do you really want to delete ''{0}''?", selected.subject))) {
            // Deletion goes through the manager and only happens after the user confirms.
            WPServer.getSimpleEventsManager().removeEvent(selected.id);
        }
    }
}
