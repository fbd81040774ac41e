/*
 * Keeps the in-memory routing table in step with the data manager and saves it to disk only when
 * it has changed. Each run copies parameters from the dispatcher with the same id to each router.
 * It then copies parameters from the matching panel to each router target whose id parses as an
 * integer. Finally it compares a hash of the table's JSON text with the hash from the last save.
 */
package de.tordelia.wizepanel.services;

import de.tordelia.wizepanel.prot.data.DispatcherItemType;
import de.tordelia.wizepanel.prot.data.WizePanelItemType;
import de.tordelia.wizepanel.server.AWpRequest;
import de.tordelia.wizepanel.server.WpDataManager;
import de.tordelia.wizepanel.server.http.WpUpiServerStaticFactory;
import de.tordelia.wizepanel.upi.routing.UpiRouterItem;
import de.tordelia.wizepanel.upi.routing.UpiRoutingHandler;
import de.tordelia.wizepanel.upi.routing.UpiTargetItem;
import de.tordelia.wizepanel.upi.types.TargetParameters;

import java.util.List;

import org.json.JSONException;

class BackupRoutingTask extends AWpRequest {
	/**
	 * Hash of the JSON text written by the last save; comparing against it keeps an unchanged
	 * table from being rewritten on every interval.
	 */
	private int last_hashcode = 0;

	public BackupRoutingTask(final int interval) {
		super("WP-S-RoutingTable", interval);
	}

	@Override
	public void requestBody() {
		WpDataManager datamanager = WpDataManager.getManager();
		UpiRoutingHandler handler = WpUpiServerStaticFactory.getRoutingHandler();
		for (UpiRouterItem router : handler.getRouters()) {
			DispatcherItemType d = datamanager.getDispatcherById(router
					.getId());
			// update parameter
			if (d != null) {
				router.getParams().importFrom(d.params());
			}

			for (UpiTargetItem target : router.getTargets()) {
				int gid;
				try {
					// A target id that is not a decimal integer cannot name a panel, so that
					// target is left unchanged.
					gid = Integer.parseInt(target.getId());
				} catch (NumberFormatException ex) {
					continue;
				}

				WizePanelItemType wp = datamanager.getWizepanelById(gid);
				if (wp == null)
					continue;

				// update parameter
				// no wakeup yet:
				final TargetParameters tp = wp.params();
				// While last-seen is -1 the copy is skipped, so the target keeps the parameters it
				// already had.
				if (tp.getLastSeen() != -1)
					target.getParams().copyFrom(tp);
			}
		}
		// check if we should save:
		try {
			// If building the JSON fails, nothing is saved this run and last_hashcode stays the
			// same, so the next interval tries again.
			int hash_code = handler.toJson().toString().hashCode();
			if (last_hashcode != hash_code) {
				handler.saveRoutingTable();
				last_hashcode = hash_code;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
