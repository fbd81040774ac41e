/*
 * Builds the Target context menu and the dialogs behind its entries, each of which edits one
 * Target and then spreads the change. Menu actions ask an ITargetReceiver for the target only when
 * they run, and a menu listener re-checks which entries are enabled each time the menu opens. The
 * dialog helpers update the target's params, call inform_target_change_listeners on DataManager,
 * and push the new value to the target or to WPServer. Renaming also rewrites the target's name in
 * every group's wizpanels list and saves the groups through WPServer.
 */
package de.tordelia.wizepanel.ide.base.targets;

import de.tordelia.wizepanel.core.displays.DisplayUtils;
import de.tordelia.wizepanel.core.groups.GroupData;
import de.tordelia.wizepanel.core.groups.GroupManager;
import de.tordelia.wizepanel.ide.base.Utils;
import de.tordelia.wizepanel.ide.model.DataManager;
import de.tordelia.wizepanel.ide.model.Target;
import de.tordelia.wizepanel.ide.sirtet.Go;
import de.tordelia.wizepanel.ide.views.server.target.TargetEditorInput;
import de.tordelia.wizepanel.ide.views.wpdata.dialogs.CurrentResourceDialog;
import de.tordelia.wizepanel.ide.views.wpdata.dialogs.SendImageToTargetDialog;
import de.tordelia.wizepanel.ide.wpserver.WPServer;
import de.tordelia.wizepanel.templates.TemplateInfo;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

public class TargetUtils {
    /**
     * Lowest wake-up time, in minutes, that the wake-up dialog accepts.
     */
    private static final int MIN_WAKEUPTIME = 1;
    /**
     * Pasted inside a regex character class by the rename validator; VALID_CHARS_INFO is the
     * user-facing listing of the same set, so change both together.
     */
    private static final String VALID_CHARS = "a-zA-Z0-9-+@._# ";
    private static final String VALID_CHARS_INFO = "a-z A-Z 0-9 + - @ . _ # [SPACE]";

    public static final String RESOURCE_FILE_EXTENSION = "xml";
    public enum RESOURCE_TYPE { NONE, IMAGE, XML, CSV, DATA, ICALENDAR, TEMPLATE }

    /**
     * Static synchronized, so concurrent callers serialise on the TargetUtils class. The actions
     * hold no target of their own; each asks selectionReceiver when run, so one menu serves
     * whatever is currently selected.
     */
    public static synchronized MenuManager create_target_popup(final IWorkbenchPartSite site, final ITargetReceiver selectionReceiver) {
        Action openAction = new Action("Open") {
            public void run() {
                TargetEditorInput tei = new TargetEditorInput(selectionReceiver.getCurrentTarget());
                try {
                    site.getPage().openEditor(tei, "de.tordelia.wizepanel.ide.views.server.target.TargetEditor");
                } catch (PartInitException e) {
                    // Action.run cannot declare PartInitException, so a failure to open the editor
                    // is rethrown unchecked.
                    throw new RuntimeException(e);
                }
            };
        };

        Action renameAction = new Action("Rename...") {
            public void run() {
                if (selectionReceiver.getCurrentTarget() == null)
                    return;
                openRenameDialog(selectionReceiver.getCurrentTarget());
            };
        };

        Action wakeUpAction = new Action("WakeUp Time...") {
            public void run() {
                if (selectionReceiver.getCurrentTarget() == null)
                    return;
                openWakeupDialog(selectionReceiver.getCurrentTarget());
            };
        };

        Action rotationAction = new Action("Rotation...") {
            public void run() {
                if (selectionReceiver.getCurrentTarget() == null)
                    return;
                openRotationDialog(selectionReceiver.getCurrentTarget());
            };
        };

        Action screenUpdateAction = new Action("Screen Update Method...") {
            public void run() {
                if (selectionReceiver.getCurrentTarget() == null)
                    return;
                openScreenUpdateMethodDialog(selectionReceiver.getCurrentTarget());
            };
        };

        Action sendImageAction = new Action("Send Image...") {
            public void run() {
                if (selectionReceiver.getCurrentTarget() != null)
                    openSendImageDialog(selectionReceiver.getCurrentTarget(), null);
            };
        };

        

        
        Action currentImageAction = new Action("Current Image...") {
            public void run() {
                if (selectionReceiver.getCurrentTarget() == null)
                    return;
                show_current_image(selectionReceiver.getCurrentTarget());
            };
        };
        
        
        Action deleteAction = new Action("Delete") {
            public void run() {
                if (selectionReceiver.getCurrentTarget() == null)
                    return;
                if (MessageDialog
                        .openConfirm(
                                Display.getCurrent().getActiveShell(),
                                "Delete Target",
                                MessageFormat
                                        .format("Do you really want to delete target ''{0}''?",
                                                selectionReceiver
                                                        .getCurrentTarget()
                                                        .getParams().getName()))) {
                    DataManager.getManager().removeTargetById(
                            selectionReceiver.getCurrentTarget().getId());
                    DataManager.getManager().saveWpData();
                }
            };
        };
        deleteAction.setImageDescriptor(Utils.ICON_DELETE);
        // Evaluated once when the menu is built, not in the menu listener, so a later change of
        // WPServer's current group does not alter it.
        deleteAction.setEnabled(WPServer.getCurrentGroup().equals("superGroup"));





        MenuManager manager = new MenuManager("&Target");
        manager.addMenuListener(new IMenuListener() {

            @Override
            public void menuAboutToShow(IMenuManager arg0) {
                // Runs before each display so that enablement follows the current selection;
                // rename and rotation are not touched here and rely on the null checks in their
                // run methods.
                Target target = selectionReceiver.getCurrentTarget();
                boolean result = target != null ? true : false;
                wakeUpAction.setEnabled(result);
                sendImageAction.setEnabled(result);
                // The && chain stops at result, so target is never dereferenced when it is null;
                // an empty resource id disables Current Image just as a missing one does.
                currentImageAction.setEnabled(result && target.getCurrentResourceId() != null && !target.getCurrentResourceId().isEmpty());
                // Only display types flagged with has_display_update_method_command get the Screen
                // Update Method entry.
                screenUpdateAction.setEnabled(result && target.display.getType().has_display_update_method_command);
            }
        });
        manager.add(openAction);
        manager.add(new Separator());
        manager.add(renameAction);
        manager.add(wakeUpAction);
        manager.add(rotationAction);
        manager.add(screenUpdateAction);
        manager.add(new Separator());
        manager.add(sendImageAction);
        manager.add(currentImageAction);
        manager.add(new Separator());
        manager.add(deleteAction);
        return manager;
    }

    /**
     * The validator returns null to accept the text. It accepts any int of at least
     * MIN_WAKEUPTIME: "0" gets the lower-bound message and "abc" gets "Not a number". No upper
     * limit is checked.
     */
    public static InputDialog createWakeUpTimeDialog(final String promptMessage, int initialWakeupTime) {
        return new InputDialog(Display.getCurrent().getActiveShell(), "Set WakeUpTime", promptMessage, String.valueOf(initialWakeupTime), new IInputValidator() {
            public String isValid(String newText) {
                try {
                    int value = Integer.parseInt(newText);
                    if (value >= MIN_WAKEUPTIME) {
                        return null;
                    } else {
                        return "Cannot be smaller than " + MIN_WAKEUPTIME;
                    }
                } catch (NumberFormatException e) {
                    return "Not a number";
                }
            }
        });
    }

    public static void openWakeupDialog(Target target) {
        InputDialog input = createWakeUpTimeDialog(MessageFormat.format("WakeUpTime for {0} [mins]", target.getParams()
                .getName()), target.getWakeUpTimeMins());
        if (input.open() == Window.OK) {
            // The params store seconds, while the target is sent the entered minutes string
            // unchanged: entering 5 stores 300 and sends "5". parseInt cannot fail here because
            // the validator already accepted the text.
            target.getParams().setRequiredWakeup(Integer.parseInt(input.getValue()) * 60);
            target.sendSetwakeUpTime(input.getValue());
            DataManager.getManager().inform_target_change_listeners(target.getId());
        }
    }

    public static void openRotationDialog(Target target) {
        MessageDialog input = new MessageDialog(Display.getCurrent().getActiveShell(), "Rotation", null,
                "Rotation (degrees)", MessageDialog.QUESTION, new String[] { "0", "90", "180", "270" },
                target.getParams().getRotation() / 90);
        int dialogResult = input.open();
        // -1 means the dialog closed without a button being pressed; otherwise the button index
        // times 90 is the new angle, e.g. index 2 gives 180.
        if (dialogResult == -1) {
            return;
        }
        target.getParams().setRotation(dialogResult * 90);
        DataManager.getManager().inform_target_change_listeners(target.getId());
        WPServer.setTargetRotation(target.getId(), dialogResult * 90);

    }

    /**
     * Same update, notify and push sequence as the rotation dialog, but with no dialog and no
     * validation of the comment.
     */
    public static void setComment(Target target, String comment) {
        target.getParams().setComment(comment);
        DataManager.getManager().inform_target_change_listeners(target.getId());
        WPServer.setTargetComment(target.getId(), comment);

    }

    /**
     * Returns the chosen method id, or -1 on cancel or empty selection;
     * openScreenUpdateMethodDialog treats -1 as no change.
     */
    public static int createScreenUpdateMethodDialog(String title, Target target) {
        // The descriptions of all methods, in enum order, form the list; the selected description
        // is mapped back to an id below.
        String[] elements = new String[DisplayUtils.ScreenUpdateMethod.values().length];
        for (int i = 0; i < elements.length; i++)
            elements[i] = DisplayUtils.ScreenUpdateMethod.values()[i].desc;
        
        DisplayUtils.ScreenUpdateMethod currentMethod = null;
        // With no target, or an id that id2method does not resolve, the list opens without a
        // preselection.
        if (target != null)
            currentMethod = DisplayUtils.id2method(target.getParams().getScreenUpdateMethod());
        
        ElementListSelectionDialog dialog = new ElementListSelectionDialog(Display.getCurrent().getActiveShell(),
                new LabelProvider());
        dialog.setElements(elements);
        dialog.setTitle(title);
        dialog.setMultipleSelection(false);
        if (currentMethod != null) dialog.setInitialSelections(new Object[] { currentMethod.desc });
        if (Window.OK == dialog.open()) {
            Object[] result = dialog.getResult();
            // return the only one selected
            if (result == null || result.length == 0)
                return -1;
            // Matches by description text, so if two methods shared a desc the first in enum order
            // would win; -1 stays if nothing matches.
            int methodID = -1;
            for (DisplayUtils.ScreenUpdateMethod method : DisplayUtils.ScreenUpdateMethod.values())
                if (method.desc.equals(result[0].toString())) {
                    methodID = method.id;
                    break;
                }
            return methodID;
        } else
            return -1;
    }

    public static void openScreenUpdateMethodDialog(Target target) {
        int screen_update_method = createScreenUpdateMethodDialog("Screen update method", target);
        if (screen_update_method != -1) {
            target.getParams().setScreenUpdateMethod(screen_update_method);
            target.sendScreenUpdateMethod(screen_update_method);
            DataManager.getManager().inform_target_change_listeners(target.getId());
        }
    }

    public static void openRenameDialog(final Target target) {
        InputDialog input = new InputDialog(Display.getCurrent().getActiveShell(), MessageFormat.format(
                "Set Name for {0}", target.getId()), "New name (valid characters: " + VALID_CHARS_INFO + ")", target
                .getParams().getName(), new IInputValidator() {
            public String isValid(String newText) {
                // Empty text fails the + in the pattern but is let through by isEmpty, and then
                // goes on to the duplicate check.
                if (newText.matches("^[" + VALID_CHARS + "]+$") || newText == null || newText.isEmpty()) {
                    Target t = DataManager.getManager().getTargetByName(newText.trim());
                    // The lookup uses the trimmed text; finding the target itself means its name
                    // is unchanged, which is allowed.
                    if (t == target || t == null) {
                        return null;
                    }
                    return "Target with this name already exists.";
                } else {
                    return "Name contains invalid characters.";
                }
            }
        });

        if (input.open() == Window.OK) {
            // The old name is captured before setTargetName so that the group entries can still be
            // found by it.
            String oldName = target.getParams().getName().toString();
            String newName = input.getValue().trim();
            // A blank name falls back to the target id for the group lists.
            if (newName.isEmpty()) {
                newName = target.getId();
            }
            DataManager.getManager().setTargetName(target, input.getValue().trim());
            renameTargetFromGroups(oldName, newName);
            // The untrimmed input is compared, so only exactly "tetris" opens the Go dialog on the
            // workbench shell.
            if (input.getValue().equals("tetris")) {
                Go tetrisDialog = new Go(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
                tetrisDialog.open();
            }

        }
    }

    /**
     * Every group is rebuilt and re-added, whether or not it held the old name, with "0" as the
     * second constructor argument. Its wizpanels list is edited in place and that same list is
     * passed to the new GroupData.
     */
    private static void renameTargetFromGroups(String oldTarget, String newTarget) {
        System.out.println(oldTarget + " |my tag| " + newTarget); 
        List<GroupData> changedGroups = new LinkedList<GroupData>();

        for (GroupData gd : GroupManager.getManager().getGroups()) {
            List<String> wpTargets = gd.wizpanels;

            // remove wpset entry
            Iterator<String> iter = wpTargets.iterator();

            boolean changed = false;
            // All occurrences of the old name are removed, but the new name is appended only once:
            // renaming A to C turns [A, B, A] into [B, C].
            while (iter.hasNext()) {
                String wpset = iter.next();

                if (wpset.equals(oldTarget)) {
                    iter.remove();
                    changed = true;
                }
            }

            if (changed) {
                wpTargets.add(newTarget);
            }

            // add to list
            changedGroups.add(new GroupData(gd.name, "0", gd.templates, gd.adapters, wpTargets, gd.simpleRooms,
                    gd.historyDuration, gd.timeTableStart, gd.localeLang));
        }

        // now really apply changes
        for (GroupData gd : changedGroups) {
            // Adding only after the loop keeps the manager's groups unchanged while getGroups() is
            // being iterated.
            GroupManager.getManager().add(gd);
        }

        // Saves once, after every group has been updated.
        WPServer.saveGroups();
    }

    /**
     * A non-null template switches the dialog to TEMPLATE mode; the menu's Send Image action
     * passes null, which gives IMAGE.
     */
    public static void openSendImageDialog(Target target, String template) {
        RESOURCE_TYPE type = RESOURCE_TYPE.IMAGE;
        if (template != null) {
            type = RESOURCE_TYPE.TEMPLATE;
        }
        SendImageToTargetDialog dialog = new SendImageToTargetDialog(Display.getCurrent().getActiveShell(), target,
                type);
        dialog.setTemplate(template);

        if (dialog.open() != Window.OK)
            return;
        // Nothing is sent when the dialog is cancelled or yields no preview image; the colour
        // depth and scaling come from the choices made in the dialog.
        if (dialog.getPreviewImage() != null)
            target.sendImage(dialog.getPreviewImage(), dialog.getColorDepth(), dialog.getDoScale());
    }

    

    private static void show_current_image(Target target) {
        CurrentResourceDialog dialog = new CurrentResourceDialog(Display.getCurrent().getActiveShell(), target);
        dialog.open();
    }
    
    /**
     * Returns normally only when the template exists and its display type is the same object as
     * the target's; the types are compared with !=, not equals.
     */
    public static void check_template(Target target, String fnTemplate) throws Exception {
        TemplateInfo info = WPServer.getTemplateManager().getInfo(fnTemplate);
        if (info == null)
            throw new Exception("Could not open template: " + fnTemplate);
        else if (info.display().getType() != target.display.getType())
            throw new Exception(MessageFormat.format("Template ''{0}'' of type ''{1}'' does not match target type ''{2}''.", fnTemplate, info.display().getType().description, target.display.getType().description));
        
    }
    

    

}
