/*
 * Declares the JAX-RS application for the HTTP server by naming the classes the runtime should
 * register. getClasses builds a new HashSet on each call. It adds a session handler from this
 * package, then the resource classes in four groups: system, router, target and transaction. It
 * returns the set with no state shared between calls and no required call order.
 */
package de.tordelia.wizepanel.server.http;

import de.tordelia.wizepanel.upi.res.router.WpUpiRouterResAddress;
import de.tordelia.wizepanel.upi.res.router.WpUpiRouterResDevices;
import de.tordelia.wizepanel.upi.res.router.WpUpiRouterResIdentify;
import de.tordelia.wizepanel.upi.res.router.WpUpiRouterResParams;
import de.tordelia.wizepanel.upi.res.router.WpUpiRouterResParamsMore;
import de.tordelia.wizepanel.upi.res.router.WpUpiRouterResRestart;
import de.tordelia.wizepanel.upi.res.router.WpUpiRouterResStatus;
import de.tordelia.wizepanel.upi.res.router.WpUpiRouterResUpdateJobs;
import de.tordelia.wizepanel.upi.res.router.WpUpiRouterResUpdateStats;
import de.tordelia.wizepanel.upi.res.router.WpUpiRouterResVersion;
import de.tordelia.wizepanel.upi.res.system.WpUpiSystemResDBDump;
import de.tordelia.wizepanel.upi.res.system.WpUpiSystemResDBStats;
import de.tordelia.wizepanel.upi.res.system.WpUpiSystemResDevices;
import de.tordelia.wizepanel.upi.res.system.WpUpiSystemResDynamicRouting;
import de.tordelia.wizepanel.upi.res.system.WpUpiSystemResInfo;
import de.tordelia.wizepanel.upi.res.system.WpUpiSystemResLicense;
import de.tordelia.wizepanel.upi.res.system.WpUpiSystemResRouting;
import de.tordelia.wizepanel.upi.res.system.WpUpiSystemResRoutingChanged;
import de.tordelia.wizepanel.upi.res.system.WpUpiSystemResSettings;
import de.tordelia.wizepanel.upi.res.system.WpUpiSystemResVersion;
import de.tordelia.wizepanel.upi.res.target.WpUpiTargetResContentData;
import de.tordelia.wizepanel.upi.res.target.WpUpiTargetResContentImage;
import de.tordelia.wizepanel.upi.res.target.WpUpiTargetResContents;
import de.tordelia.wizepanel.upi.res.target.WpUpiTargetResFirmwareUpdate;
import de.tordelia.wizepanel.upi.res.target.WpUpiTargetResParams;
import de.tordelia.wizepanel.upi.res.target.WpUpiTargetResParamsMore;
import de.tordelia.wizepanel.upi.res.transaction.WpUpiTransaction;
import de.tordelia.wizepanel.upi.res.transaction.WpUpiTransactionCancel;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

/**
 * Resource classes served by HTTPServer. A resource that is not added here is not reachable over
 * HTTP.
 */
public class WpUpiServerConfig extends Application {
	/**
	 * The JAX-RS runtime calls this to find the application's classes. Each call builds and
	 * returns a separate mutable set, so a caller that changes the returned set does not affect
	 * later calls.
	 */
	@Override
    public Set<Class<?>> getClasses() {
        // This is a set, so order does not matter and adding a class twice has no effect.
        Set<Class<?>> classes = new HashSet<Class<?>>();

        // SessionHandler lives in this package, so it needs no import. It is registered through
        // the same set as the resources, so leaving it out drops it from the application.
        classes.add(SessionHandler.class);

        // System-level resources, from the upi.res.system package.
        classes.add(WpUpiSystemResDBDump.class);
        classes.add(WpUpiSystemResDBStats.class);
        classes.add(WpUpiSystemResDevices.class);
        classes.add(WpUpiSystemResDynamicRouting.class);
        classes.add(WpUpiSystemResInfo.class);
        classes.add(WpUpiSystemResLicense.class);
        classes.add(WpUpiSystemResRouting.class);
        classes.add(WpUpiSystemResRoutingChanged.class);
        classes.add(WpUpiSystemResSettings.class);
        classes.add(WpUpiSystemResVersion.class);

        // Router resources, from the upi.res.router package.
        classes.add(WpUpiRouterResAddress.class);
        classes.add(WpUpiRouterResDevices.class);
        classes.add(WpUpiRouterResIdentify.class);
        classes.add(WpUpiRouterResParams.class);
        classes.add(WpUpiRouterResParamsMore.class);
        classes.add(WpUpiRouterResRestart.class);
        classes.add(WpUpiRouterResStatus.class);
        classes.add(WpUpiRouterResUpdateJobs.class);
        classes.add(WpUpiRouterResUpdateStats.class);
        classes.add(WpUpiRouterResVersion.class);

        // Target resources, from the upi.res.target package, listed in a different order than
        // their imports, which makes no difference in a set.
        classes.add(WpUpiTargetResContents.class);
        classes.add(WpUpiTargetResContentImage.class);
        classes.add(WpUpiTargetResContentData.class);
        classes.add(WpUpiTargetResFirmwareUpdate.class);
        classes.add(WpUpiTargetResParams.class);
        classes.add(WpUpiTargetResParamsMore.class);

        // Transaction resources, from the upi.res.transaction package.
        classes.add(WpUpiTransaction.class);
        classes.add(WpUpiTransactionCancel.class);
        // All 29 added classes are distinct (1 handler plus 10, 10, 6 and 2 resources), so the
        // returned set has size 29.
        return classes;
    }
}
