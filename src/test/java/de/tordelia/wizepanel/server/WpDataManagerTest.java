package de.tordelia.wizepanel.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.tordelia.wizepanel.prot.data.DispatcherItemType;
import de.tordelia.wizepanel.prot.data.WizePanelItemType;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The server's panel store: a reload from the routing table leaves no reported panel behind as null (a router registers them). */
class WpDataManagerTest {

	@Test
	void reloadForgetsPanelsOutsideTheRoutingTable() {
		WpDataManager m = WpDataManager.getManager();
		DispatcherItemType router = new DispatcherItemType("127.0.0.1:18700");
		WizePanelItemType panel = new WizePanelItemType();
		panel.setSerialNo(23020);
		m.addWizePanels(new ArrayList<>(List.of(panel)), router);
		assertEquals(List.of(panel), m.getWizepanelsByDispatcher(router.getId()));
		m.reload();
		assertEquals(List.of(), m.getWizepanelsByDispatcher(router.getId()));
	}
}
