/*
 * Lets a caller hand the router it currently has selected to the actions built in RouterUtils.
 */
package de.tordelia.wizepanel.ide.base.routers;

import de.tordelia.wizepanel.upi.routing.UpiRouterItem;

public interface IRouterReceiver {
	public UpiRouterItem getCurrentRouter(); 
}
