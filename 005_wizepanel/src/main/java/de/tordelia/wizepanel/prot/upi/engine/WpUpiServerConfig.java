package de.tordelia.wizepanel.prot.upi.engine;

import de.tordelia.wizepanel.prot.upi.res.router.WpUpiRouterResAddress;
import de.tordelia.wizepanel.prot.upi.res.router.WpUpiRouterResDevices;
import de.tordelia.wizepanel.prot.upi.res.router.WpUpiRouterResVersion;
import de.tordelia.wizepanel.prot.upi.res.system.WpUpiSystemResDevices;
import de.tordelia.wizepanel.prot.upi.res.system.WpUpiSystemResInfo;
import de.tordelia.wizepanel.prot.upi.res.system.WpUpiSystemResRouting;
import de.tordelia.wizepanel.prot.upi.res.system.WpUpiSystemResRoutingChanged;
import de.tordelia.wizepanel.prot.upi.res.system.WpUpiSystemResVersion;
import de.tordelia.wizepanel.prot.upi.res.target.WpUpiTargetResContentImage;
import de.tordelia.wizepanel.prot.upi.res.target.WpUpiTargetResContents;
import de.tordelia.wizepanel.prot.upi.res.target.WpUpiTargetResParams;
import de.tordelia.wizepanel.prot.upi.res.target.WpUpiTargetResParamsMore;
import de.tordelia.wizepanel.prot.upi.res.transaction.WpUpiTransaction;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

/**
 * Resource classes served by WpUpiServer. A resource that is not added here is not reachable over
 * HTTP.
 */
public class WpUpiServerConfig extends Application {
	@Override
    public Set<Class<?>> getClasses() {
        // This is a set, so order does not matter and adding a class twice has no effect.
        Set<Class<?>> classes = new HashSet<Class<?>>();

        classes.add(WpUpiSystemResInfo.class);
        classes.add(WpUpiSystemResVersion.class);
        classes.add(WpUpiSystemResDevices.class);
        classes.add(WpUpiSystemResRouting.class);
        classes.add(WpUpiSystemResRoutingChanged.class);

        classes.add(WpUpiRouterResAddress.class);
        classes.add(WpUpiRouterResDevices.class);
        classes.add(WpUpiRouterResVersion.class);

        classes.add(WpUpiTargetResParams.class);
        classes.add(WpUpiTargetResParamsMore.class);
        classes.add(WpUpiTargetResContents.class);
        classes.add(WpUpiTargetResContentImage.class);

        classes.add(WpUpiTransaction.class);
        return classes;
    }
}
