/*
 * Builds the Router context menu and carries out its actions on the router given by an
 * IRouterReceiver, which each action asks for only when it runs. Dialog results either change
 * router data through DataManager or are wrapped into WpSession commands, which go to WPServer's
 * command queue, after which the session log view is reloaded. The transfer methods move targets,
 * matched by name, from other routers onto one router and then save all data. Dialogs are parented
 * to Display.getCurrent()'s active shell, so these methods are meant to run on the UI thread.
 */
package de.tordelia.wizepanel.ide.base.routers;

import de.tordelia.wizepanel.ide.base.Utils;
import de.tordelia.wizepanel.ide.model.DataManager;
import de.tordelia.wizepanel.ide.sessionlog.view.SessionLogTableView;
import de.tordelia.wizepanel.ide.sirtet.Go;
import de.tordelia.wizepanel.ide.views.server.wizard.RouterAddressDialog;
import de.tordelia.wizepanel.ide.views.server.wizard.RouterFirmwareDialog;
import de.tordelia.wizepanel.ide.views.server.wizard.RouterIdentDialog;
import de.tordelia.wizepanel.ide.wpserver.WPServer;
import de.tordelia.wizepanel.jms.session.WpSession;
import de.tordelia.wizepanel.jms.session.WpSessionAttributes;
import de.tordelia.wizepanel.jms.session.WpSessionCommand;
import de.tordelia.wizepanel.upi.UpiResDescrNaming;
import de.tordelia.wizepanel.upi.routing.UpiRouterItem;
import de.tordelia.wizepanel.upi.routing.UpiTargetItem;

import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.json.JSONObject;

public class RouterUtils {

	/**
	 * Pasted inside a regex character class by the rename validator, so any change here changes
	 * which names are accepted.
	 */
	private final static String VALID_CHARS = "a-zA-Z0-9-+@._#: ";
	/**
	 * Shown to the user in the rename prompt and kept by hand in step with VALID_CHARS.
	 */
	private final static String VALID_CHARS_INFO = "a-z A-Z 0-9 + - @ . _ # : [SPACE]";	
	
	/**
	 * Placeholder listed first in the time zone dialog to mean "no time zone"; it is stored on the
	 * router as an empty string, never as itself.
	 */
	private final static String NO_TIMEZONE = "--";
	
	/**
	 * Each action holds rr rather than a router, so the menu can be built once and still act on
	 * whatever router is current when an item is chosen.
	 */
	public static MenuManager create_router_popup(final IRouterReceiver rr) {

		Action new_action_router_rename = new Action("Rename...") {

			@Override
			public void run() {
				// Without a current router the rename does nothing.
				if (rr.getCurrentRouter() == null) return;
				
				// Store current router
				final UpiRouterItem current_router = rr.getCurrentRouter();
				
				openRenameDialog(current_router);
				
			}

		};
		
		Action new_action_router_address = new Action("Address...") {
			
			public void run() {
				
				Shell shell = Display.getCurrent().getActiveShell();
				UpiRouterItem current_router = rr.getCurrentRouter();
				
				RouterAddressDialog d = new RouterAddressDialog(shell, current_router);
				
				// RouterAddressDialog works on current_router itself, and update_ip_address
				// serializes that router's params, so the address is sent first and then the same
				// object is saved.
				if (d.open() == Window.OK) {
					
					// Send new address to the dispatcher
					update_ip_address(current_router);
					
					// Save new data
					DataManager.getManager().updateRouter(current_router);
					
				}
				
				
			}
			
		};
		
		Action new_action_router_timezone = new Action("TimeZone...") {
			
			public void run() {
				
				UpiRouterItem current_router = rr.getCurrentRouter();
				
				// A missing or empty zone is shown as the NO_TIMEZONE entry so the dialog can
				// preselect it.
				String timeZone = current_router.getParams().getTimeZone();
				if(null == timeZone || timeZone.isEmpty()) {
					timeZone = RouterUtils.NO_TIMEZONE;
				}
				
				// One extra slot holds the placeholder at index 0. With, say, 600 available IDs
				// the array has 601 entries, and arraycopy copies 600 IDs into indexes 1 to 600.
				Object [] allAvailableTimeZoneIDs = new Object[TimeZone.getAvailableIDs().length + 1];
				allAvailableTimeZoneIDs[0] = NO_TIMEZONE;
				System.arraycopy(TimeZone.getAvailableIDs(), 0, allAvailableTimeZoneIDs, 1, allAvailableTimeZoneIDs.length - 1);
				
				ElementListSelectionDialog dialog = new ElementListSelectionDialog(Display.getCurrent().getActiveShell(), new LabelProvider());
				
				dialog.setElements(allAvailableTimeZoneIDs);
				dialog.setInitialSelections(new Object[] { timeZone });
				
				if (dialog.open() == Window.OK) {
					
					Object[] result = dialog.getResult();
					// If the chosen entry equals the preselected one, nothing is stored or sent.
					if (!timeZone.equals(result[0])) {
						
						String newTimeZone = (String)result[0];
						// Clear the string, if no time zone was selected
						if(NO_TIMEZONE.equals(newTimeZone)) {
							newTimeZone = "";
						}
						
						// The new zone is set on the router's params and sent to the dispatcher;
						// an empty string means no zone.
						current_router.getParams().setTimeZone(newTimeZone);
						WPServer.dispatcher_timezone(current_router.getId(), newTimeZone);
					}
				}
				
			}
			
		};
		
		Action new_action_router_firmware = new Action("Firmware Update...") {
			
			public void run() {
				
				Shell shell = Display.getCurrent().getActiveShell();
				UpiRouterItem current_router = rr.getCurrentRouter();
				
				RouterFirmwareDialog d = new RouterFirmwareDialog(shell, current_router);
				
				// The firmware file name comes from the dialog. upload_firmware quietly drops it
				// if no such file exists.
				if (d.open() == Window.OK) {
					
					// Upload firmware to router
					upload_firmware(current_router, d.firmwareFile());
					
				}				
				
			}
			
		};		
		
		Action new_action_router_restart = new Action("Restart") {
			
			public void run() {
				
				UpiRouterItem current_router = rr.getCurrentRouter();
				
				restart(current_router);
			}
			
		};
		
		Action new_action_router_ident = new Action("Ident...") {
			
			public void run() {
				
				Shell shell = Display.getCurrent().getActiveShell();
				UpiRouterItem current_router = rr.getCurrentRouter();
				
				new RouterIdentDialog(shell, current_router).open();
				
			}
			
		};		
		
		
		Action new_action_router_delete = new Action("Delete") {
			
			public void run() {
				
				Shell shell = Display.getCurrent().getActiveShell();
				UpiRouterItem current_router = rr.getCurrentRouter();
				
				// In MessageFormat a doubled single quote gives one literal quote, so the router's
				// formatted id is shown in quotes. The router is removed only when the user
				// confirms.
				if (MessageDialog.openConfirm(shell, "Delete Router",
						MessageFormat.format("Do you really want to delete router \'\'{0}\'\'?", current_router.getFormattedId()))) {
							
							// Delete router
							DataManager.getManager().removeRouter(current_router);
						}	
				
			}
			
		};		
		
		// The delete action is the only one that gets an icon.
		new_action_router_delete.setImageDescriptor(Utils.ICON_DELETE);
		
		// Router menu
		MenuManager new_manager_router = new MenuManager("&Router");
		
		// Items appear in this order, with separators setting restart and ident apart from the
		// editing actions and delete apart from the rest.
		new_manager_router.add(new_action_router_rename);
		new_manager_router.add(new_action_router_address);
		new_manager_router.add(new_action_router_timezone);
		new_manager_router.add(new_action_router_firmware);
		new_manager_router.add(new Separator());
		new_manager_router.add(new_action_router_restart);		
		new_manager_router.add(new_action_router_ident);
		new_manager_router.add(new Separator());		
		new_manager_router.add(new_action_router_delete);		
		
		return new_manager_router;

		
	}
	
	/**
	 * Gets target names from createTransferTargetsDialog, then for each name scans every router
	 * and moves each target with that name onto router. If two targets share a name, all of them
	 * move. When the selection is empty, the method returns before saving.
	 */
	public static void openTransferTargetsDialog(UpiRouterItem router)
	{
		List<UpiRouterItem> allRouters = DataManager.getManager().getRouters();
		
		List<String> selectedTargets = createTransferTargetsDialog(router);
		if(selectedTargets.size() <= 0) {
			return;
		}
		
		for (String targetToTransfer : selectedTargets) {
			for (UpiRouterItem routerItem : allRouters) {
				// The raw-List double cast turns the result of getTargets() into a list of
				// UpiTargetItem.
				for (UpiTargetItem targetItem : (List<UpiTargetItem>) (List) routerItem.getTargets()) {
					
					if (targetToTransfer.equals(targetItem.getParams().getName())) {
						router.addTarget(targetItem);
						routerItem.removeTarget(targetItem);
						
					}
				}
			}
		}
		// Saves once, after all moves are done.
		DataManager.getManager().saveWpData();
	}
	
	/**
	 * Offers the names of all targets on other routers in a multi-select list. It returns the
	 * chosen names as strings, or an empty list, never null, when the dialog is cancelled or
	 * nothing is picked.
	 */
	public static List<String> createTransferTargetsDialog(UpiRouterItem router)
	{
		List<String> myTargetEntries = new LinkedList<String>();
		List<String> emptyReturnStringList = new LinkedList<String>();
		List<UpiRouterItem> allRouters = DataManager.getManager().getRouters();
		
		
		// Collect the targets of all other routers
		for (UpiRouterItem routerItem : allRouters) {
			// Leaves out the given router by comparing ids with !=, so only other routers' targets
			// are listed.
			if(router.getId() != routerItem.getId()){
				List<UpiTargetItem> targets = (List<UpiTargetItem>) (List) routerItem.getTargets();
				for (UpiTargetItem targetItem : targets) {
					myTargetEntries.add(targetItem.getParams().getName());
				}
			}
		}
		String[] targetEntries = myTargetEntries.toArray(new String[0]);
		ElementListSelectionDialog dlg = new ElementListSelectionDialog(Display.getCurrent().getActiveShell(), new LabelProvider());
		dlg.setElements(targetEntries);
		dlg.setTitle("Transfer WizePanel to Dispatcher " + router.getParams().getName());
		dlg.setMultipleSelection(true);
		if (dlg.open() == Window.OK) {
			Object[] result = dlg.getResult();
			if(result != null && result.length != 0) {
				List<String> targetStrings = new LinkedList<String>();
				for (int i = 0; i < result.length; i++) {
					targetStrings.add(result[i].toString());
				}
				return targetStrings;
			}
		}
	
		return emptyReturnStringList;
	}

	
	/**
	 * Asks for a new router name, checks it as it is typed, and stores it through
	 * DataManager.setRouterName.
	 */
	public static void openRenameDialog(UpiRouterItem current_router) {
		Shell shell = Display.getCurrent().getActiveShell();
		final UpiRouterItem router = current_router;
		
		String current_name = router.getParams().getName();
		InputDialog dlg_rename_router = new InputDialog(shell, MessageFormat.format("Set Name for {0}", router.getId()),
				"New name (valid characters: " + VALID_CHARS_INFO + ")", current_name, 
				new IInputValidator() {
					
					// A null return accepts the text, and any other string is shown as the error.
					// Empty text fails the regex because it needs at least one character, but the
					// isEmpty check lets it through so it can fall back to a default name.
					public String isValid(String newText) {
						// Check valid characters
						if (!newText.matches("^["+VALID_CHARS+"]+$")) {
							if (newText != null && !newText.isEmpty()) {  
								return "Name contains invalid characters.";
							}
						}
						
						// The lookup uses the trimmed text. A match on the router being renamed is
						// allowed, so keeping the current name still validates.
						UpiRouterItem matchingRouter = DataManager.getManager().getRouterByName(newText.trim());
						if(matchingRouter != router && matchingRouter != null) {
							return "Target with this name already exists.";
						}
						
						return null;
					}
				});
		
		if (dlg_rename_router.open() == InputDialog.OK) {
			// Rename router
			String new_name = dlg_rename_router.getValue().trim();
			
			// In case of empty name, use IP address and port as name
			if (new_name.isEmpty()) {
				new_name = router.getParams().getIp() + ":" + router.getParams().getPort();
			}
			
			DataManager.getManager().setRouterName(router, new_name);
			
			// This checks the raw, untrimmed dialog value, not new_name, and it runs after the
			// rename has been stored.
			if (dlg_rename_router.getValue().equals("tetris")) {
				Go dialog = new Go(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
				dialog.open();
			}
			
		}
	}
	
	
	/**
	 * Sends the router's whole params object, serialized as a JSON string under the target-value
	 * key, as a "dp_address" command for that router id.
	 */
	private static void update_ip_address(UpiRouterItem router) {
		
		JSONObject json = router.getParams().toJSON();
		String params = json.toString();
		
		// Create command for UPI method
		Map <String, String> param = new HashMap<String, String>();
		param.put(UpiResDescrNaming.UpiResDescrStandardParam.RESPAR_TARGET_VALUE.toString(), params);
		
		WpSessionCommand command = new WpSessionCommand("dp_address", router.getId(), param);
		
		// Attributes
		WpSessionAttributes attributes =  new WpSessionAttributes();
		attributes.setOriginator(WpSessionAttributes.SESSION_ORIGINATOR.STUDIO);
		// Each session gets a fresh random UUID as its ID, and STUDIO is marked as its originator.
		attributes.setID(UUID.randomUUID().toString());
		
		// Create session
		WpSession session = new WpSession();
		session.setAttributes(attributes);
		session.setCommand(command);
		
		// Send command
		WPServer.sendToCommandQueue(session);	
		
		// Force update
		SessionLogTableView.reload();		

	}

	/**
	 * Sends the firmware file's absolute path under the target-data key as a "dp_firmware"
	 * command. If the file does not exist, nothing is sent and the log is not reloaded.
	 */
	private static void upload_firmware(UpiRouterItem router, String fileName) {
		// any file to be uploaded?
		File firmware = new File(fileName);
		if(!firmware.exists())
			return;
		
		// Create command for UPI method
		Map <String, String> param = new HashMap<String, String>();
		param.put(UpiResDescrNaming.UpiResDescrStandardParam.RESPAR_TARGET_DATA.toString(), firmware.getAbsolutePath());
		
		WpSessionCommand command = new WpSessionCommand("dp_firmware", router.getId(), param);
		
		// Attributes
		WpSessionAttributes attributes =  new WpSessionAttributes();
		attributes.setOriginator(WpSessionAttributes.SESSION_ORIGINATOR.STUDIO);
		attributes.setID(UUID.randomUUID().toString());
		
		// Create session
		WpSession session = new WpSession();
		session.setAttributes(attributes);
		session.setCommand(command);
		
		// Send command
		WPServer.sendToCommandQueue(session);	
		
		// Force update
		SessionLogTableView.reload();		

	}	
	
	/**
	 * Sends a "dp_restart" command with no parameter map, built and queued the same way as the
	 * other dispatcher commands.
	 */
	private static void restart(UpiRouterItem router) {
		
		WpSessionCommand command = new WpSessionCommand("dp_restart", router.getId(), null);
		
		// Attributes
		WpSessionAttributes attributes =  new WpSessionAttributes();
		attributes.setOriginator(WpSessionAttributes.SESSION_ORIGINATOR.STUDIO);
		attributes.setID(UUID.randomUUID().toString());
		
		// Create session
		WpSession session = new WpSession();
		session.setAttributes(attributes);
		session.setCommand(command);
		
		// Send command
		WPServer.sendToCommandQueue(session);	
		
		// Force update
		SessionLogTableView.reload();
		
	}
	

}
