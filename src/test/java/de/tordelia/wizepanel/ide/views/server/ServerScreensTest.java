package de.tordelia.wizepanel.ide.views.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.tordelia.wizepanel.ide.views.server.wizard.RouterFirmwareDialog;
import de.tordelia.wizepanel.ide.model.Target;
import de.tordelia.wizepanel.upi.routing.UpiRouterItem;
import de.tordelia.wizepanel.upi.routing.UpiTargetItem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Dialogs of the IDE's server explorer (router menu), opened on an SWT shell and driven through their widgets. */
class ServerScreensTest {

	@TempDir
	Path dir;

	static <T> List<T> find(Control c, Class<T> type, List<T> found) {
		if (type.isInstance(c))
			found.add(type.cast(c));
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren())
				find(child, type, found);
		return found;
	}

	/** Firmware Update: OK only for an existing file that names the router's dispatcher (a version without one means EM03_AMB8420). */
	@Test
	void firmwareFileMustMatchTheRouter() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		UpiRouterItem router = new UpiRouterItem("R1");
		router.getParams().setVersion("V2.15_EMJ0");
		RouterFirmwareDialog d = new RouterFirmwareDialog(shell, router);
		d.setBlockOnOpen(false);
		d.open();
		Text file = find(d.getShell(), Text.class, new ArrayList<>()).get(0);
		Button ok = find(d.getShell(), Button.class, new ArrayList<>()).stream().filter(b -> b.getText().equals("OK")).findFirst().get();
		String[][] cases = { { "EM03_AMB8420_v2.bin", "true" }, { "EM04_AMB8420_v2.bin", "false" }, { "missing/EM03_AMB8420.bin", "false" } };
		for (String[] c : cases) {
			if (!c[0].startsWith("missing"))
				Files.write(dir.resolve(c[0]), new byte[16]);
			file.setText(dir.resolve(c[0]).toString());
			assertEquals(Boolean.parseBoolean(c[1]), ok.getEnabled(), c[0]);
		}
		assertEquals(dir.resolve(cases[2][0]).toString(), d.firmwareFile());
		d.close();
		shell.dispose();
	}

	/** A target without a name (a routing table entry {} gives the name "") shows as id:<id> in the server tree. */
	@Test
	void targetWithoutNameShowsItsId() {
		Display.getDefault();
		Target target = new Target(new UpiRouterItem("R1"), new UpiTargetItem("23020"));
		assertEquals("id:23020", new ServerExplorerLabelProvider().getText(target));
	}
}
