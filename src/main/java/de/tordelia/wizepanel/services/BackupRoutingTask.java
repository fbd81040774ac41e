/*
 * Each run copies the data manager's current dispatcher and panel parameters into the routing
 * handler's routers and targets, then saves the routing table only if its JSON changed. Two fields
 * persist between runs: the hash of the last successfully saved table, and the last logged save
 * problem, so repeated identical problems are logged once and recovery is logged once.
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;

/**
 * Recurring task to periodically update and save routing table
 */
class BackupRoutingTask extends AWpRequest {
	
	private static final Logger logger = LogManager.getLogger(BackupRoutingTask.class);
	
	/**
	 * Starts at 0, so the first run saves unless the JSON hash happens to be 0.
	 */
	private int last_hashcode = 0;
	private String logged_save_problem = null;
	
	/**
	 * Constructs the recurring task to update and save the routing table. 
	 * @param interval : Countdown loop value
	 */
	public BackupRoutingTask(int interval) {
		super("WP-S-RoutingTable", interval);
	}

	@Override
	public void requestBody() {
		WpDataManager manager = WpDataManager.getManager();
		UpiRoutingHandler routingHandler = WpUpiServerStaticFactory.getRoutingHandler();

		for (UpiRouterItem router : (List<UpiRouterItem>) (List) routingHandler.getRouters()) {
			// Update dispatcher parameter
			DispatcherItemType dt = manager.getDispatcherById(router.getId());
			if (dt != null)
				router.getParams().importFrom( dt.params() );
			
			// Update target parameter
			for (UpiTargetItem target : (List<UpiTargetItem>) (List) router.getTargets()) {
				int wizeId;
				try {
					// Only numeric target ids are looked up as panels; an id like "abc" is
					// skipped.
					wizeId = Integer.parseInt( target.getId() );
				} catch (NumberFormatException e) {
					continue;	//	Not an WizePanel
				}
				WizePanelItemType wtype = manager.getWizepanelById( wizeId );
				if (wtype != null) {
					TargetParameters params = wtype.params();
					// Panel parameters with a lastSeen of -1 are not copied, leaving the target's
					// existing values.
					if (params.getLastSeen() != -1)
						target.getParams().copyFrom( params );
				}
			}
		}
		
		try {
			// Save routing table
			int hashcode = routingHandler.toJson().toString().hashCode();
			// The hash is stored only when the save returns true, so a failed save is retried next
			// run even if nothing changed; with an unchanged hash, save is not called.
			if ( (last_hashcode != hashcode) && routingHandler.saveRoutingTable() )
				last_hashcode = hashcode;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String problem =  routingHandler.getSaveProblem();
		if (problem == null) {
			if (logged_save_problem != null)
				logger.info("Routing table saved again.");
		} else if (!problem.equals(logged_save_problem)) {
			logger.error(problem,  routingHandler.getSaveError());
		}
		logged_save_problem = problem;
	}

}
