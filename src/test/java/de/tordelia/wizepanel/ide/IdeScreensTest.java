/*
 * Starts one server process from a copied home directory, logs in to it, and then opens the IDE's
 * dialogs, views and preference page on one parent shell, driving them by setting widget texts and
 * pressing buttons before checking what the managers or the server then hold. The static fields
 * are shared by every test: start sets them once and stop kills the process. A modal dialog opened
 * by a button press is handled through onNext, which must be registered before that press because
 * it runs from a timer inside the new dialog's event loop. Tests share one server state, so
 * several remove what they added, some in finally blocks.
 */
package de.tordelia.wizepanel.ide;

import de.tordelia.wizepanel.TestServer;

import static org.junit.jupiter.api.Assertions.*;

import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.core.groups.GroupManager;
import de.tordelia.wizepanel.core.users.UserData;
import de.tordelia.wizepanel.core.users.UserManager;
import de.tordelia.wizepanel.ide.base.WpIdeActivator;
import de.tordelia.wizepanel.ide.model.DataManager;
import de.tordelia.wizepanel.ide.model.Target;
import de.tordelia.wizepanel.ide.preferences.WPStudioPage;
import de.tordelia.wizepanel.ide.simple_events.SimpleEventsUtils;
import de.tordelia.wizepanel.ide.test.TabDB;
import de.tordelia.wizepanel.ide.test.TabHelp;
import de.tordelia.wizepanel.ide.test.TabTest;
import de.tordelia.wizepanel.ide.test.TestView;
import de.tordelia.wizepanel.ide.views.events.SimpleEventsView;
import de.tordelia.wizepanel.ide.views.server.EditServerDialog;
import de.tordelia.wizepanel.ide.wpserver.WPServer;
import de.tordelia.wizepanel.stub.dispatcher.StandInDispatcher;
import de.tordelia.wizepanel.upi.routing.UpiRouterItem;
import de.tordelia.wizepanel.upi.routing.UpiTargetItem;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.function.Consumer;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPartSite;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The IDE's dialogs opened directly with the real classes, logged in to the server (WPServer --nogui) in its own JVM. */
class IdeScreensTest {
	/**
	 * JUnit creates one directory for the whole class; TestServer copies the server home into it
	 * and starts the process there.
	 */
	@TempDir
	static Path dir;
	static Process server;
	static Display display;
	static Shell shell;
	static int port;

	@BeforeAll
	static void start() throws Exception {
		// The port is chosen before the home is copied so that the copied home and every later
		// login use the same number.
		port = TestServer.freePort();
		Path home = TestServer.copyHome(dir, port);
		server = TestServer.start(dir, home);
		// The plug-in outside OSGi: its constructor asks the platform, so it is made without one.
		var f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		// allocateInstance creates a Plugin without running any constructor, so WpIdeActivator's
		// own constructor never asks the platform; preference reads go to the static
		// PreferenceStore that the subclass returns.
		WpIdeActivator.plugin = (WpIdeActivator) ((sun.misc.Unsafe) f.get(null)).allocateInstance(Plugin.class);
		// Login is retried every 500 ms while the process starts up; attempts with i = 0 to 120
		// sleep after failing, and the failure at i = 121 is rethrown, which gives about a minute.
		for (int i = 0;; i++) {
			try {
				WPServer.login("127.0.0.1", port, "user", "");
				break;
			} catch (Exception e) {
				if (i > 120)
					throw e;
				Thread.sleep(500);
			}
		}
		// The thread that creates the default display becomes its UI thread, so every widget call
		// in these tests has to run on the thread that ran start.
		display = Display.getDefault();
		shell = new Shell(display);
		// A fault inside a dialog's event loop fails the test instead of leaving the dialog open.
		Window.setExceptionHandler(t -> { throw new RuntimeException(t); });
	}

	/**
	 * Overriding getPreferenceStore is what lets the plug-in work without OSGi; the store is
	 * static so a test can fill it directly before a page reads it.
	 */
	static class Plugin extends WpIdeActivator {
		static final IPreferenceStore store = new PreferenceStore();

		@Override
		public IPreferenceStore getPreferenceStore() {
			return store;
		}
	}

	@AfterAll
	static void stop() {
		// destroyForcibly ends the server process without waiting for it to shut down by itself.
		server.destroyForcibly();
	}

	/** Opens a dialog of the IDE by class name (the dialogs are package-private; their handlers need the workbench). */
	static Window open(String name, Object... args) throws Exception {
		// The constructor signature is built from the arguments' runtime classes; a Shell argument
		// is matched as Shell, but any other argument only by its exact class, so a parameter
		// declared as a supertype or interface is not found and getDeclaredConstructor throws
		// NoSuchMethodException.
		Class<?>[] types = new Class<?>[args.length];
		for (int i = 0; i < args.length; i++)
			types[i] = args[i] instanceof Shell ? Shell.class : args[i].getClass();
		// The name is relative to the ide package, so "users.UsersConfigDialog" loads
		// de.tordelia.wizepanel.ide.users.UsersConfigDialog.
		var c = Class.forName("de.tordelia.wizepanel.ide." + name).getDeclaredConstructor(types);
		c.setAccessible(true);
		Window w = (Window) c.newInstance(args);
		// Without blocking, open returns once the shell exists, so the caller can press buttons at
		// once; a child dialog opened by such a press still runs its own modal loop, which is why
		// onNext exists.
		w.setBlockOnOpen(false);
		w.open();
		return w;
	}

	/** Drives the next dialog that opens, from inside its own event loop. */
	static void onNext(Consumer<Shell> job) {
		// before counts the windows open now; every 100 ms the timer checks again on the UI
		// thread, inside whatever modal loop is running, and reschedules itself until the count
		// grows. With one dialog open, before is 1; once "New" opens a child the count is 2 and
		// the last shell in the display's list goes to the job.
		int before = dialogs().size();
		display.timerExec(100, new Runnable() {
			public void run() {
				java.util.List<Shell> all = dialogs();
				if (all.size() <= before) {
					display.timerExec(100, this);
					return;
				}
				job.accept(all.get(all.size() - 1));
			}
		});
	}

	static java.util.List<Shell> dialogs() {
		// Only shells whose data is a JFace Window count, since Window stores itself as its
		// shell's data.
		return java.util.Arrays.stream(display.getShells()).filter(s -> s.getData() instanceof Window).toList();
	}

	/**
	 * Descendants are collected depth-first in child order, so callers' get(0), get(1) and get(2)
	 * depend on the order in which each dialog creates its widgets.
	 */
	static <T extends Control> java.util.List<T> all(Composite c, Class<T> type) {
		java.util.List<T> r = new java.util.ArrayList<>();
		for (Control k : c.getChildren()) {
			if (type.isInstance(k))
				r.add(type.cast(k));
			if (k instanceof Composite)
				r.addAll(all((Composite) k, type));
		}
		return r;
	}

	/** Presses the button with this text or tooltip. */
	static void press(Composite s, String label) {
		// The first button found depth-first wins; the Selection event is empty and does not
		// toggle the button's own checked state, and no match fails the test.
		for (Button b : all(s, Button.class))
			if (label.equals(b.getText()) || label.equals(b.getToolTipText())) {
				b.notifyListeners(SWT.Selection, new Event());
				return;
			}
		fail("no button " + label);
	}

	static String error(Shell s) {
		// Throws ClassCastException when the shell's window is not a TitleAreaDialog.
		return ((TitleAreaDialog) s.getData()).getErrorMessage();
	}

	@Test
	void usersNewSuperUserIsSavedOnTheServer() throws Exception {
		Window d = open("users.UsersConfigDialog", shell);
		// The callback presses OK with empty fields first to see the validation message, then
		// fills name and password, the first two Text widgets in tree order.
		onNext(s -> {
			press(s, "OK");
			assertEquals("Name cannot be empty.", error(s));
			all(s, Text.class).get(0).setText("ann");
			all(s, Text.class).get(1).setText("pw");
			// A sent Selection event does not change a radio or check state, so only "Super User"
			// is selected by hand and all others cleared before its handler runs.
			for (Button b : all(s, Button.class))
				b.setSelection(b.getText().equals("Super User"));
			press(s, "Super User");
			press(s, "OK");
		});
		press(d.getShell(), "New");
		press(d.getShell(), "OK");
		WPServer.loadUsers();
		assertEquals("pw", UserManager.getManager().getUser("ann").password);
		// The "Super User" choice is stored as the ADMIN role.
		assertEquals(UserData.UserRole.ADMIN, UserManager.getManager().getUser("ann").role);
	}

	@Test
	void groupWithServerPreferencesIsSaved() throws Exception {
		Window d = open("groups.GroupsConfigDialog", shell);
		onNext(s -> {
			press(s, "OK");
			assertEquals("Name cannot be empty.", error(s));
			all(s, Text.class).get(0).setText("g1");
			// Registered inside the callback before "Set Server Preferences" is pressed, so the
			// third dialog is driven from within the second one's modal loop.
			onNext(p -> {
				all(p, Text.class).get(0).setText("7");
				press(p, "OK");
			});
			press(s, "Set Server Preferences");
			press(s, "OK");
		});
		press(d.getShell(), "New");
		press(d.getShell(), "OK");
		WPServer.forceLoadGroups();
		// The stored value is 7 × 86400000, not the typed "7".
		assertEquals("604800000", GroupManager.getManager().getGroupByName("g1").historyDuration);
	}

	/** A new group (name still "") opens its details dialog while another group holds items. */
	@Test
	void newGroupOpensItsDetailsWhileAnotherGroupHoldsItems() throws Exception {
		// g0 holds "t0" in its first list, so the dialog starts with a group that has items.
		GroupManager.getManager().add("g0", "", java.util.List.of("t0"), java.util.List.of(), java.util.List.of(), java.util.List.of(), "", "", "");
		Window d = open("groups.GroupsConfigDialog", shell);
		// A one-element array lets the callback hand the title out, since a lambda cannot assign a
		// local variable.
		String[] title = new String[1];
		onNext(s -> {
			onNext(p -> {
				title[0] = p.getText();
				press(p, "Cancel");
			});
			press(s, "Add Template");
			press(s, "Cancel");
		});
		press(d.getShell(), "New");
		d.close();
		// g0 is removed before the assertion so that a failing check still leaves the manager as
		// it was.
		GroupManager.getManager().remove("g0");
		assertEquals("Templates Config", title[0]);
	}

	/** Deleting a group and closing the window (not Cancel) keeps the group, as Cancel does. */
	@Test
	void groupDeletedThenWindowClosedIsKept() throws Exception {
		GroupManager.getManager().add("g9", "", java.util.List.of(), java.util.List.of(), java.util.List.of(), java.util.List.of(), "", "", "");
		WPServer.saveGroups();
		Window d = open("groups.GroupsConfigDialog", shell);
		all(d.getShell(), List.class).get(0).setSelection(new String[] { "g9" });
		press(d.getShell(), "Delete");
		// Closing the shell itself, not through a button, is the case under test.
		d.getShell().close();
		assertNotNull(GroupManager.getManager().getGroupByName("g9"));
		// Saving again after the removal leaves the server's groups as they were for later tests.
		GroupManager.getManager().remove("g9");
		WPServer.saveGroups();
	}

	@Test
	void simpleEventsRoomsAndEventAreSavedOnTheServer() throws Exception {
		// Precondition: the server has no simple events yet, so the assertion fails if an earlier
		// run left events behind.
		assertTrue(WPServer.getSimpleEventsManager().events().entries().isEmpty());
		Window d = open("simple_events.ServerConfigDialog", shell);
		// Each pass registers its own callback before pressing "New"; room is a fresh variable per
		// pass, so each lambda types its own name.
		for (String room : new String[] { "Hall1", "Hall2" }) {
			onNext(s -> {
				all(s, Text.class).get(0).setText(room);
				press(s, "OK");
			});
			press(d.getShell(), "New");
		}
		// Hall1 is selected in the list so that "Edit" opens Hall1's dialog, where Hall2 is added
		// as its subroom.
		all(d.getShell(), List.class).get(0).setSelection(new String[] { "Hall1" });
		onNext(s -> {
			all(s, List.class).get(0).setSelection(new String[] { "Hall2" });
			press(s, "Add subroom");
			press(s, "OK");
		});
		press(d.getShell(), "Edit");
		press(d.getShell(), "OK");
		assertEquals("[Hall2]", WPServer.getSimpleEvents().rooms().getSubRooms("Hall1").toString());

		onNext(s -> {
			press(s, "OK");
			assertEquals("Room is not selected", error(s));
			Combo room = all(s, Combo.class).get(0);
			room.select(room.indexOf("Hall1"));
			// The subject field is found by its current text "Subject" rather than by its index.
			all(s, Text.class).stream().filter(t -> t.getText().equals("Subject")).findFirst().get().setText("Talk");
			press(s, "OK");
		});
		SimpleEventsUtils.newEvent(shell);
		assertTrue(WPServer.simpleEvents(7, -1).getContent().contains("\"Talk\""));
	}

	@Test
	void licenceDialogAndTestViewBehindItsLicenceCheck() throws Exception {
		Window d = open("base.LicenseDialog", shell);
		// The message shows that no licence file is found in this setup; TestView then reports
		// itself disabled.
		assertEquals("License file not found.", ((TitleAreaDialog) d).getMessage());
		d.close();
		assertFalse(new TestView().isEnabled());
		new TabHelp(shell);
		new TabTest(shell, new TestView() {
			@Override
			public IWorkbenchPartSite getSite() {
				// The proxy returns null from every method, which is enough for TabTest to be
				// constructed; a method with a primitive return type would throw
				// NullPointerException.
				return (IWorkbenchPartSite) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IViewSite.class }, (o, m, a) -> null);
			}
		});
		TabDB db = new TabDB(shell);
		press(db, "Update");
		// The second argument prints the whole text when the check fails.
		assertTrue(all(db, Text.class).get(0).getText().contains("status.ON_TARGET"), all(db, Text.class).get(0).getText());
	}

	/** A group user deletes a target of their group (as the target menu does); the routing saved keeps the other group's target. */
	@Test
	void groupUserSavesTheRoutingWithTheOtherGroupsTargets() throws Exception {
		WPServer.loadUsers();
		UserManager.getManager().add("gu", "", UserData.UserRole.INTERNAL, "G1", "G1", "0");
		WPServer.saveUsers();
		// G1 holds target id:23020 and G2 holds id:23021; router R9 gets both and is saved while
		// still logged in as "user".
		GroupManager.getManager().add("G1", "", java.util.List.of(), java.util.List.of(), java.util.List.of("id:23020"), java.util.List.of(), "", "", "");
		GroupManager.getManager().add("G2", "", java.util.List.of(), java.util.List.of(), java.util.List.of("id:23021"), java.util.List.of(), "", "", "");
		WPServer.saveGroups();
		DataManager dm = DataManager.getManager();
		UpiRouterItem r = dm.addRouter("R9");
		r.addTarget(new Target(r, new UpiTargetItem("23020")));
		r.addTarget(new Target(r, new UpiTargetItem("23021")));
		dm.saveWpData();
		// the periodic update and the IDE's check for a changed group (which ends the IDE) wait meanwhile
		WPServer.haltUpdates();
		Thread.sleep(1000);
		try {
			WPServer.oldGp = "none";
			WPServer.login("127.0.0.1", port, "gu", "");
			// the server tree shows the group's target only
			assertEquals(1, dm.getRouters().stream().filter(x -> x.getId().equals("R9")).findFirst().get().getTargets().size());
			dm.removeTargetById("23020");
			dm.saveWpData();
			// After gu removes 23020 and saves, the server's routing for R9 still has G2's 23021,
			// which gu never saw.
			assertEquals("[23021]", java.util.Arrays.toString(WPServer.getRouting(true).getRouterTargets("R9")));
		} finally {
			// Logs back in as "user" and removes R9, G1 and G2 so later tests run as before;
			// resumeUpdates comes last and pairs with haltUpdates.
			WPServer.oldGp = "none";
			WPServer.login("127.0.0.1", port, "user", "");
			dm.removeRouter(dm.getRouterById("R9"));
			GroupManager.getManager().remove("G1");
			GroupManager.getManager().remove("G2");
			WPServer.saveGroups();
			WPServer.resumeUpdates();
		}
	}

	/** Server explorer edit: OK declined at the zombie question, then the panel unchecked and OK again; the dialog's data has no router left. */
	@Test
	void editServerAfterADeclinedZombieTakesTheCurrentChecks() throws Exception {
		StandInDispatcher router = new StandInDispatcher(0, java.util.List.of(23040));
		router.start();
		DataManager dm = DataManager.getManager();
		UpiRouterItem r = dm.addRouter("R7");
		r.getParams().setName("R7");
		r.getParams().setIp("127.0.0.1");
		r.getParams().setPort(router.getPort());
		dm.saveWpData();
		try {
			// Waits up to 120 × 250 ms = 30 s for the dynamic routing to list 23040 under R7, and
			// carries on without failing if it never does.
			for (int i = 0; i < 120 && !java.util.Arrays.asList(WPServer.upi_dynamic_routing().getRouterTargets("R7")).contains("23040"); i++)
				Thread.sleep(250);
			// The dialog gets its own R7 with target 99999, one the running router does not
			// report.
			UpiRouterItem old = new UpiRouterItem("R7");
			old.addTarget(new Target(old, new UpiTargetItem("99999")));
			EditServerDialog d = new EditServerDialog(shell, new java.util.ArrayList<>(java.util.List.of(old)));
			d.setBlockOnOpen(false);
			d.open();
			Grid table = all(d.getShell(), Grid.class).get(0);
			table.getItem(0).setChecked(0, true);
			// Each OK opens a question dialog that the callback declines with Cancel; the second
			// OK must use the current, unchecked state, which leaves no routers.
			onNext(z -> press(z, "Cancel"));
			press(d.getShell(), "OK");
			table.getItem(0).setChecked(0, false);
			onNext(z -> press(z, "Cancel"));
			press(d.getShell(), "OK");
			assertEquals(0, d.getServerData().getRouters().size());
			d.close();
		} finally {
			dm.removeRouter(dm.getRouterById("R7"));
			router.close();
		}
	}

	/** A closed simple events view hears no more changes (its viewer would refuse the new input). */
	@Test
	void closedSimpleEventsViewHearsNoChanges() throws Exception {
		// Only getToolBarManager, getActionBars and getShell answer; every other proxy call
		// returns null.
		IActionBars bars = (IActionBars) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IActionBars.class },
				(o, m, a) -> m.getName().equals("getToolBarManager") ? new ToolBarManager() : null);
		IViewSite site = (IViewSite) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IViewSite.class },
				(o, m, a) -> m.getName().equals("getActionBars") ? bars : m.getName().equals("getShell") ? shell : null);
		SimpleEventsView view = new SimpleEventsView();
		view.init(site);
		Composite parent = new Composite(shell, SWT.NONE);
		view.createPartControl(parent);
		// Runs all pending events so that work queued while the part was created is done before it
		// is disposed.
		while (display.readAndDispatch())
			;
		view.dispose();
		parent.dispose();
		WPServer.getSimpleEventsManager().addEvent("e9", "Talk", new java.util.Date(), new java.util.Date(), new java.util.Date());
		WPServer.getSimpleEventsManager().removeEvent("e9");
		// There is no assertion: the test fails only if handling the queued changes throws.
		while (display.readAndDispatch())
			;
	}

	/** The game dialog of the router and target menus: the board has the focus and its keys play (the score shows after a key). */
	@Test
	void gameBoardTakesTheKeys() throws Exception {
		Window d = open("sirtet.Go", shell);
		// Runs pending events so that focus has settled before it is checked.
		while (display.readAndDispatch())
			;
		assertEquals("Playground", display.getFocusControl().getClass().getSimpleName());
		Event space = new Event();
		space.type = SWT.KeyDown;
		space.character = ' ';
		space.keyCode = SWT.SPACE;
		// Both the character and the keyCode are set, so a key listener reading either one sees
		// SPACE.
		display.getFocusControl().notifyListeners(SWT.KeyDown, space);
		java.util.List<org.eclipse.swt.widgets.Label> labels = all(d.getShell(), org.eclipse.swt.widgets.Label.class);
		// The score is the label that follows "Points:" in tree order.
		assertEquals("0", labels.get(labels.indexOf(labels.stream().filter(l -> l.getText().equals("Points:")).findFirst().get()) + 1).getText());
		d.close();
	}

	@Test
	void preferencePageShowsTheStoreAndRefusesANonNumber() {
		// The value is set before the page is created so that the page reads 60 from the store.
		Plugin.store.setValue(WPStudioPage.SESSION_HISTORY, 60);
		WPStudioPage page = new WPStudioPage();
		page.init(null);
		page.createControl(shell);
		// The history field is the third Text in tree order.
		Text history = all((Composite) page.getControl(), Text.class).get(2);
		assertEquals("60", history.getText());
		history.setText("x");
		// KeyUp is what triggers the page's check; "x" is not a number, so the page becomes
		// invalid.
		history.notifyListeners(SWT.KeyUp, new Event());
		assertFalse(page.isValid());
		assertNotNull(page.getErrorMessage());
	}
}
