/*
 * Starts a server process from a copied home, logs in, and then builds TemplateDialog,
 * AdapterWizard and SummaryPage on one shell. Each test fills widgets found by a tree search and
 * checks validation messages, the wizard's page flow, and the adapter entry that the explorer's
 * save writes under the temporary home. Dlg opens the wizard without blocking and exposes
 * nextPressed, so pages are advanced straight from the test thread. Outside OSGi, a login whose
 * last step throws NoClassDefFoundError or NullPointerException is treated as done.
 */
package de.tordelia.wizepanel.ide.views.adapters.wizard;

import de.tordelia.wizepanel.TestServer;

import static org.junit.jupiter.api.Assertions.*;

import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.adapters.ICalendarAdapter;
import de.tordelia.wizepanel.ide.views.adapters.AdapterExplorer;
import de.tordelia.wizepanel.ide.views.templates.TemplateDialog;
import de.tordelia.wizepanel.ide.wpserver.WPServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The IDE's TemplateDialog and AdapterWizard (each type's page, summary, save) logged in to the server program in its own JVM. */
class TemplateAdapterScreensTest {
	@TempDir
	static Path dir;
	static Process server;
	static Shell shell;

	@BeforeAll
	static void start() throws Exception {
		// The port stays local here, since only the login needs it.
		int port = TestServer.freePort();
		Path home = TestServer.copyHome(dir, port);
		server = TestServer.start(dir, home);
		for (int i = 0;; i++) {
			try {
				WPServer.login("127.0.0.1", port, "user", "");
				break;
			} catch (NoClassDefFoundError | NullPointerException e) {
				break; // login's last step, a preference default in the plug-in's store, needs the OSGi platform
			} catch (Exception e) {
				// As in the other login loop: 122 attempts about 500 ms apart, roughly a minute.
				if (i > 120) throw e;
				Thread.sleep(500);
			}
		}
		shell = new Shell(Display.getDefault());
	}

	@AfterAll
	static void stop() {
		WPServer.haltUpdates();
		server.destroyForcibly();
	}

	/**
	 * Unlike a search over children only, the root control itself is added when it matches.
	 */
	static <T> List<T> find(Control c, Class<T> cls, List<T> out) {
		if (cls.isInstance(c)) out.add(cls.cast(c));
		if (c instanceof Composite)
			for (Control k : ((Composite) c).getChildren()) find(k, cls, out);
		return out;
	}

	/**
	 * Table.setSelection sends no event, so Selection is sent by hand for the page's listener to
	 * react.
	 */
	static void select(Table t, int i) {
		t.setSelection(i);
		t.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
	}

	/**
	 * Opening in the constructor without blocking leaves the dialog on screen for the test; next
	 * exists because nextPressed is protected.
	 */
	static class Dlg extends WizardDialog {
		Dlg(AdapterWizard w) {
			super(shell, w);
			setBlockOnOpen(false);
			open();
		}
		void next() {
			nextPressed();
		}
	}

	@Test
	void templateDialogChecksNameAndType() {
		TemplateDialog d = new TemplateDialog(shell);
		d.setBlockOnOpen(false);
		d.open();
		Text name = find(d.getShell(), Text.class, new ArrayList<>()).get(0);
		Button ok = find(d.getShell(), Button.class, new ArrayList<>()).stream()
				.filter(b -> IDialogConstants.OK_LABEL.equals(b.getText())).findFirst().get();
		// setText fires the dialog's modify handling, so the error message updates without a
		// separate event; the slash is refused.
		name.setText("bad/name");
		assertEquals("Template name contains invalid characters.", d.getErrorMessage());
		name.setText("lobby");
		assertEquals("No template type selected.", d.getErrorMessage());
		assertFalse(ok.isEnabled());
		org.eclipse.swt.widgets.List types = find(d.getShell(), org.eclipse.swt.widgets.List.class, new ArrayList<>()).get(0);
		// select also sends no event; the third type in the list is chosen and the listener is
		// notified by hand.
		types.select(2);
		types.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
		assertNull(d.getErrorMessage());
		ok.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
		assertEquals("lobby", d.getFilename());
		assertEquals("800x600x4xWizePanel 6.0", d.templateDisplay().toString());
	}

	/** The general page refuses an empty name, then leads to the page of each type, whose adapter carries that type name. */
	@Test
	void wizardHasAPageForEachType() {
		// One fresh wizard and dialog for each type the server's adapter manager lists.
		for (String type : WPServer.adapterManager().getAdapterTypes()) {
			AdapterWizard w = new AdapterWizard(null);
			Dlg d = new Dlg(w);
			assertEquals("Adapter name must be specified.", d.getCurrentPage().getMessage());
			assertFalse(d.getCurrentPage().isPageComplete());
			find(d.getShell(), Text.class, new ArrayList<>()).get(0).setText("a1");
			Table t = find(d.getShell(), Table.class, new ArrayList<>()).get(0);
			for (int i = 0; i < t.getItemCount(); i++)
				if (((AbstractAdapterConfiguration) t.getItem(i).getData()).getType().equals(type)) select(t, i);
			d.next();
			// The type is the failure message, naming the type whose page did not show.
			assertSame(w.getSelectedAdapterPage(), d.getCurrentPage(), type);
			assertEquals(type, w.getSelectedAdapterPage().getAdapter().getType());
			d.close();
		}
	}

	/** The summary of an adapter that allows seconds shows its 30 s interval, not the spinner's earlier minimum of 60. */
	@Test
	void summaryShowsAnIntervalBelowAMinute() {
		SummaryPage sum = new SummaryPage();
		sum.createControl(shell);
		// A no-op listener, since the page is tested here without a wizard.
		sum.setGroupListener(groups -> { });
		ICalendarAdapter cal = new ICalendarAdapter("cal2");
		cal.setIntervalSecs(30);
		sum.setAdapter(cal, "cal2");
		assertEquals(30, find(sum.getControl(), Spinner.class, new ArrayList<>()).get(0).getSelection());
	}

	/** New iCal adapter with two sources through its page and the summary; the explorer's save stores it on the server. */
	@Test
	void newAdapterIsSavedOnTheServer() throws Exception {
		AdapterWizard w = new AdapterWizard(null);
		Dlg d = new Dlg(w);
		find(d.getShell(), Text.class, new ArrayList<>()).get(0).setText("cal1");
		Table t = find(d.getShell(), Table.class, new ArrayList<>()).get(0);
		for (int i = 0; i < t.getItemCount(); i++)
			if (((AbstractAdapterConfiguration) t.getItem(i).getData()).getType().equals("icalendar")) select(t, i);
		d.next();
		AdapterWizardPage p = w.getSelectedAdapterPage();
		find(p.getControl(), Text.class, new ArrayList<>()).get(0).setText(dir.toString());
		// The sources are added directly, so verifyInput is called to bring the page's completion
		// state up to date before Next.
		p.sources.add("room1");
		p.sources.add("room2");
		p.verifyInput();
		d.next();
		assertEquals("SummaryPage", d.getCurrentPage().getName());
		assertTrue(w.canFinish() && w.performFinish());
		d.close();
		new AdapterExplorer().saveAdap(w, null);
		// The adapters file in the copied home is read as JSON; "rooms" holds the two sources as a
		// JSON array written into a string.
		JSONObject a = new JSONObject(Files.readString(dir.resolve("home/conf/adapters.properties")))
				.getJSONObject("adapters").getJSONObject("cal1");
		assertEquals("icalendar", a.getString("type"));
		assertEquals("[\"room1\",\"room2\"]", a.getString("rooms"));
	}
}
