/*
 * Wraps a routing target as an IDE model object tied to its owning router, with a Display built
 * from the target's type. Each send method builds a WpSession with three parts: a command named
 * for the action, with parameters keyed by standard resource-descriptor names; attributes with a
 * STUDIO originator and a fresh random UUID; and an event naming the target station. The session
 * is queued on WPServer, and the session log view is then reloaded. The class also builds the
 * label that group filtering matches on and offers a checked tree dialog for picking targets.
 */
package de.tordelia.wizepanel.ide.model;

import de.tordelia.wizepanel.core.WpFile;
import de.tordelia.wizepanel.core.displays.Display;
import de.tordelia.wizepanel.ide.base.Utils;
import de.tordelia.wizepanel.ide.sessionlog.view.SessionLogTableView;
import de.tordelia.wizepanel.ide.views.server.ServerExplorerContentProvider;
import de.tordelia.wizepanel.ide.views.server.ServerExplorerLabelProvider;
import de.tordelia.wizepanel.ide.wpserver.WPServer;
import de.tordelia.wizepanel.jms.session.WpSession;
import de.tordelia.wizepanel.jms.session.WpSessionAttributes;
import de.tordelia.wizepanel.jms.session.WpSessionAttributes.SESSION_ORIGINATOR;
import de.tordelia.wizepanel.jms.session.WpSessionCommand;
import de.tordelia.wizepanel.jms.session.WpSessionEvent;
import de.tordelia.wizepanel.upi.UpiResDescrNaming.UpiResDescrStandardParam;
import de.tordelia.wizepanel.upi.routing.UpiRouterItem;
import de.tordelia.wizepanel.upi.routing.UpiTargetItem;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.CheckedTreeSelectionDialog;

public class Target extends UpiTargetItem {

    /**
     * The router passed to the constructor, which DataManager sets to the model's own router
     * rather than the source item's.
     */
    private final UpiRouterItem router;

    public final Display display;

    public static final ImageDescriptor ICON = Utils.getAppImage("target.png");

    public static final ImageDescriptor ICON_BIG = Utils.getAppImage("target_big.png");

    public static final ImageDescriptor ICON_NEW = Utils.getAppImage("target_new.png");

    public static final ImageDescriptor ICON_SELECT = Utils.getAppImage("target_select.png");

    /**
     * super(tr) copies the source item, and the Display is created from the source's type
     * parameter.
     */
    public Target(final UpiRouterItem router, final UpiTargetItem tr) {
        super(tr);
        this.router = router;
        display = new Display(tr.getParams().getType());
    }

    /**
     * Integer division, so a wake-up of 150 seconds shows as 2 minutes.
     */
    public int getWakeUpTimeMins() {
        return this.getParams().getWakeup() / 60;
    }

    public UpiRouterItem getRouter() {
        return this.router;
    }

    /**
     * The image is encoded as PNG in memory; if the write fails, the stack trace is printed and
     * nothing is sent.
     */
    public void sendImage(BufferedImage myPicture, int color_depth, boolean scale) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            ImageIO.write(myPicture, "png", baos);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // The PNG bytes are uploaded first, and only the returned resource id travels in the
        // command.
        String resid = WPServer.resource_put(baos.toByteArray());

        Map<String, String> pars = new HashMap<String, String>();
        pars.put(UpiResDescrStandardParam.RESPAR_TARGET_IMAGE.toString(), resid);
        pars.put(UpiResDescrStandardParam.RESPAR_TARGET_CONTENTS_COLOR_DEPTH.toString(), String.valueOf(color_depth));
        // Scaling is requested only by adding this key; without scale the key is left out.
        if (scale) {
            pars.put(UpiResDescrStandardParam.RESPAR_TARGET_SCALE.toString(), "");
        }

        WpSessionCommand camc = new WpSessionCommand("wp_image", this.getId(), pars);

        WpSessionAttributes attributs = new WpSessionAttributes();
        attributs.setOriginator(SESSION_ORIGINATOR.STUDIO);
        // A new random id is made for every session, so repeated sends are never merged under one
        // id.
        attributs.setID(UUID.randomUUID().toString());

        WpSessionEvent event = new WpSessionEvent();
        // The station is named by the target's current display name, not by its id.
        event.setTargetStationName(this.getParams().getName());

        WpSession s = new WpSession();
        s.setAttributes(attributs);
        s.setCommand(camc);
        s.setEvent(event);

        WPServer.sendToCommandQueue(s);
        // The log view is reloaded after queuing, so it can list the command just sent.
        SessionLogTableView.reload();
    }

    public void sendData(WpFile file) {
        Map<String, String> pars = new HashMap<String, String>();
        // Only the resolved file name is sent; the file contents are not uploaded here.
        pars.put(UpiResDescrStandardParam.RESPAR_TARGET_DATA.toString(), file.getResolvedFileName());
        WpSessionCommand camc = new WpSessionCommand("wp_data", this.getId(), pars);

        WpSessionAttributes attributs = new WpSessionAttributes();
        attributs.setOriginator(SESSION_ORIGINATOR.STUDIO);
        attributs.setID(UUID.randomUUID().toString());

        WpSessionEvent event = new WpSessionEvent();
        event.setTargetStationName(this.getParams().getName());

        WpSession s = new WpSession();
        s.setAttributes(attributs);
        s.setCommand(camc);
        s.setEvent(event);

        WPServer.sendToCommandQueue(s);
        SessionLogTableView.reload();
    }

    public void sendSetwakeUpTime(String timeMin) {
        // The input is in minutes, so "5" is sent as 300; text that is not a number makes parseInt
        // throw before anything is queued.
        int timeInSec = Integer.parseInt(timeMin) * 60;
        Map<String, String> pars = new HashMap<String, String>();
        pars.put(UpiResDescrStandardParam.RESPAR_TARGET_VALUE.toString(), Integer.toString(timeInSec));

        WpSessionCommand camc = new WpSessionCommand("wp_latency", this.getId(), pars);
        WpSessionAttributes attributs = new WpSessionAttributes();
        attributs.setOriginator(SESSION_ORIGINATOR.STUDIO);
        attributs.setID(UUID.randomUUID().toString());

        WpSessionEvent event = new WpSessionEvent();
        event.setTargetStationName(this.getParams().getName());

        WpSession s = new WpSession();
        s.setAttributes(attributs);
        s.setCommand(camc);
        s.setEvent(event);

        WPServer.sendToCommandQueue(s);
        SessionLogTableView.reload();
    }

    public void sendScreenUpdateMethod(int method) {
        Map<String, String> pars = new HashMap<String, String>();
        // The method number is sent as a decimal string, for example 2 becomes "2".
        pars.put(UpiResDescrStandardParam.RESPAR_TARGET_VALUE.toString(), Integer.toString(method));

        WpSessionCommand camc = new WpSessionCommand("wp_screen_update_method", this.getId(), pars);
        WpSessionAttributes attributs = new WpSessionAttributes();
        attributs.setOriginator(SESSION_ORIGINATOR.STUDIO);
        attributs.setID(UUID.randomUUID().toString());

        WpSessionEvent event = new WpSessionEvent();
        event.setTargetStationName(this.getParams().getName());


        WpSession s = new WpSession();
        s.setAttributes(attributs);
        s.setCommand(camc);
        s.setEvent(event);

        WPServer.sendToCommandQueue(s);
        SessionLogTableView.reload();
    }

    public String getBatteryLevelAsString() {
        int bat = this.getParams().getBatteryLevel();
        // -1 means no reading and shows as "-"; a level of 87 shows as "87%".
        if (bat != -1) {
            return MessageFormat.format("{0}%", bat);
        }
        return "-";
    }

    public String getCurrentResourceId() {
        return "";
    }

    public int getFieldStrength() {
        return this.getParams().getRadioLevel();
    }

    public int getLastSeen() {
        return this.getParams().getLastSeen();
    }

    public Date getLastUpdate() {
        return new Date();
    }

    public boolean acceptImage(Image image) {
        return true;
    }

    /**
     * Opens a modal checked tree over the DataManager, with the given targets checked at the
     * start. It returns the names of the checked targets, or null if the dialog is not confirmed
     * with OK.
     */
    public static List<String> select_target_names(Shell shell, List<Target> targets) {
        final CheckedTreeSelectionDialog dialog = new CheckedTreeSelectionDialog(shell,
                new ServerExplorerLabelProvider(), new ServerExplorerContentProvider());

        dialog.setComparator(new ViewerComparator() {
            @Override
            public int compare(final Viewer viewer, final Object thisObject, final Object thatObject) {
                if (thisObject instanceof Target && thatObject instanceof Target) {
                    Target tx = (Target) thisObject;
                    Target ty = (Target) thatObject;
                    // Targets are sorted by name, with null names first; other elements fall back
                    // to the default viewer ordering.
                    return Comparator.nullsFirst(Comparator.<String>naturalOrder())
                            .compare(tx.getParams().getName(), ty.getParams().getName());
                }
                return super.compare(viewer, thisObject, thatObject);
            }
        });

        dialog.setInput(DataManager.getManager());
        dialog.setTitle("Select target(s)...");
        // Container mode makes checking a router check its children too.
        dialog.setContainerMode(true);
        dialog.setInitialElementSelections(targets);
        dialog.setExpandedElements(DataManager.getManager().getRouters().toArray());

        dialog.create();

        if (dialog.open() == CheckedTreeSelectionDialog.OK) {
            List<String> targetsS = new LinkedList<String>();
            for (Object o : dialog.getResult()) {
                // The result can also hold checked routers, so only Target entries add names.
                if (o instanceof Target) {
                    Target t = (Target) o;
                    targetsS.add(t.getParams().getName());
                }
            }

            return targetsS;
        }
        return null;
    }

    public String getFormattedLabel(boolean fullQuali) {
        // The ternary binds first, so a null or empty name gives "id:<id>" even when fullQuali is set.
        // Otherwise a target named T1 with id 42 gives "T1 / 42", or just "T1" without fullQuali.
        return this.getParams().getName() == null || this.getParams().getName().isEmpty() ? "id:" + this.getId() : this.getParams().getName()
                + (fullQuali ? " / " + getId() : "");
    }

}
