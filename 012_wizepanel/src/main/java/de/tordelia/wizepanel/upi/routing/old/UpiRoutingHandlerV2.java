/*
 * Holds the routing tree (servers, each with routers, each with targets) and saves it as XML by
 * marshalling the handler itself through JAXB. Building it with a storage path loads the tree at
 * once. The file is first read in the current format. If JAXB rejects it, the old format is
 * imported, the original is copied to a backup file, and a non-empty result is saved back over the
 * original. Lookup methods walk the tree in list order and return the first match or null. The
 * lock field serializes the import and every save within one instance.
 */
package de.tordelia.wizepanel.upi.routing.old;

import de.tordelia.wizepanel.core.WpFileUtils;
import de.tordelia.wizepanel.core.locator.WpSystemLocator;
import de.tordelia.wizepanel.upi.IUpiJsonable;
import de.tordelia.wizepanel.upi.routing.jaxb.RouterType;
import de.tordelia.wizepanel.upi.routing.jaxb.ServerType;
import de.tordelia.wizepanel.upi.routing.jaxb.TargetType;
import de.tordelia.wizepanel.upi.routing.jaxb.WpUpiRoutingType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * version: 2
 */
@XmlRootElement(name = "UpiRouting")
public class UpiRoutingHandlerV2<S extends UpiServerItemV2> implements IUpiJsonable {
	/**
	 * The list reference is replaced by the constructor, by loadRoutingTable and by setServers.
	 * getServers hands out this live list, not a copy.
	 */
	private List<S> servers = new LinkedList<S>();
	private String routingStoragePath;
	private final Object read_write_lock = new Object();
	private static final String OLD_ROUTING_TABLE_BACKUP_V1_EXT = ".v1.old";
	// older Routing-Tables didn't support multiple servers - so a Router had
	// only one server associated. This one will be the one to assign all
	// routers to, that have no server associated.
	private final static String OLD_ROUTING_TABLE_DUMMY_SERVER = "localhost";

	public UpiRoutingHandlerV2() {
		servers = new ArrayList<S>();
	}

	/**
	 * Loading runs inside the constructor, so the table is filled, or left empty, by the time it
	 * returns.
	 */
	public UpiRoutingHandlerV2(String routingStoragePath) {
		this();
		this.routingStoragePath = routingStoragePath;
		loadRoutingTable();
	}

	// ---------------------------------------- accessors

	public List<S> getServers() {
		return servers;
	}

	/**
	 * Returns the first match in list order. A later server with the same id is never returned.
	 */
	public S getServerById(String id) {
		for (S server : servers) {
			if (server.getId().equals(id)) {
				return server;
			}
		}
		return null;
	}

	/**
	 * Both ip and port must match. For example, two servers with the same ip and ports 80 and 81
	 * are told apart only by port.
	 */
	public S getServerByIpAndPort(String ip, int port) {
		for (S server : servers) {
			if ((server.getIp().equals(ip))
					&& (server.getPort() == port)) {
				return server;
			}
		}
		return null;
	}

	/**
	 * targetName must not be null, since equals is called on it. Returns the server owning the
	 * first router that holds a target with that name.
	 */
	public S getServerByTargetName(String targetName) {
		for (S server : servers) {
			for (UpiRouterItemV2 router : server.getRouters()) {
				for (UpiTargetItemV2 tgt : router.getTargets()) {
					if (targetName.equals(tgt.getName())) {
						return server;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Same walk as getServerByTargetName, but returns the target itself. A null name yields null
	 * before any walking.
	 */
	public UpiTargetItemV2 getTargetByName(String targetName) {
		if (null == targetName) {
			return null;
		}
		for (S server : servers) {
			for (UpiRouterItemV2 router : server.getRouters()) {
				for (UpiTargetItemV2 tgt : router.getTargets()) {
					if (targetName.equals(tgt.getName())) {
						return tgt;
					}
				}
			}
		}
		return null;
	}

	// ----------------------------------------

	public void addServer(S serverItem) {
		servers.add(serverItem);
	}

	/**
	 * Removal goes through List.remove, so which entry is removed depends on the server class's
	 * equals.
	 */
	public void removeServer(UpiServerItemV2 serverItem) {
		servers.remove(serverItem);
	}

	// ---------------------------------------- implement UpiJsonable

	@Override
	public void fromJson(JSONObject jsonObj) {
		// JSON conversion is switched off. The input is ignored, and toJson below returns an empty
		// object.
		System.err
				.println("WpUpiRoutingHandler#fromJson() disabled.");
	}

	@Override
	public JSONObject toJson() throws JSONException {
		System.err
				.println("WpUpiRoutingHandler#toJson() disabled.");
		return new JSONObject();
	}

	/**
	 * Automatically called during creation time to initialize the routing
	 * information, read from disk.
	 */
	private void loadRoutingTable() {
		// Clearing first means a null storage path leaves an empty table.
		servers.clear();

		if (null == this.routingStoragePath) {
			return;
		}

		UpiRoutingHandlerV2<S> routing = null;
		JAXBContext jContext;

		try {
			// The file is read as a whole UpiRoutingHandlerV2 and only its server list is kept.
			// Any JAXBException here is taken to mean the file is in the old format.
			jContext = JAXBContext.newInstance(UpiRoutingHandlerV2.class);
			routing = (UpiRoutingHandlerV2<S>) jContext.createUnmarshaller()
					.unmarshal(new File(routingStoragePath));
			this.servers = routing.getServers();
		} catch (JAXBException e) {
			// try to import old V1 xml routing file
			importOldRoutingTableV1();
			// An empty result (the V1 read found nothing) is not written over the file.
			if (!servers.isEmpty())
				saveRoutingTable();
		}
	}

	/**
	 * read routing table from old wp routing disk storage
	 */
	private void importOldRoutingTableV1() {
		synchronized (read_write_lock) {
			// Reads the file through the old-format proxy. A null root value ends the import
			// before anything is added or backed up.
			AWpPersistWithJaxb<?> oldRoutingTable = new WpUpiRoutingJaxbProxy(
					routingStoragePath);
			oldRoutingTable.readItemFromFile();

			WpUpiRoutingType val = (WpUpiRoutingType) oldRoutingTable.getRootValue();
			if (null == val) {
				return;
			}

			// import servers
			if (null != val.getServers()) {
				for (ServerType srv : val.getServers().getServer()) {
					// Imported servers are appended to the list that loadRoutingTable cleared
					// beforehand.
					servers.add((S) new UpiServerItemV2(srv));
				}
			}

			// import routers and targets, consider explicitly set servers.

			// routers
			Map<String, UpiRouterItemV2> routerItemById = new HashMap<String, UpiRouterItemV2>();
			// The dummy server is created only when no servers were imported and at least one
			// router exists. For example, a file with two routers and no servers yields one dummy
			// server holding both routers.
			if (null!=val.getRouters()&&!val.getRouters().getRouter().isEmpty()){
				UpiServerItemV2 dummyServer = null;
				// create dummy server
				if (0 == servers.size()) {
					dummyServer = new UpiServerItemV2(
							OLD_ROUTING_TABLE_DUMMY_SERVER, "0",
							0);
					servers.add((S) dummyServer);
				}
				// A router whose server id is not found falls back to the dummy. When real servers
				// were imported, dummyServer is null, so such a router is logged and left out.
				for (RouterType jaxbRouter : val.getRouters().getRouter()) {
					UpiServerItemV2 parent = getServerById(jaxbRouter
							.getServerid());
					if (null == parent) {
						// assign dummy server
						parent = dummyServer;
					}
					if (null != parent) {
						UpiRouterItemV2 routerItem = new UpiRouterItemV2(
								jaxbRouter);
						parent.addRouter(routerItem);
						// This map lets targets find their router by id. If two routers share an
						// id, the later one receives the targets.
						routerItemById.put(jaxbRouter.getId(), routerItem);
					} else {
						System.out
								.println("WpUpiRoutingHandler#importOldRoutingTable(): Could not import router"
										+ " with ID '"
										+ jaxbRouter.getId()
										+ "'");
					}
				}
			}

			// targets
			if (null != val.getTargets()) {
				for (TargetType jaxbTarget : val.getTargets().getTarget()) {
					// Targets whose router id was not imported are logged and dropped.
					UpiRouterItemV2 parent = routerItemById.get(jaxbTarget
							.getRouterid());
					if (null != parent) {
						parent.addTarget(new UpiTargetItemV2(jaxbTarget));
					} else {
						System.out
								.println("WpUpiRoutingHandler#importOldRoutingTable(): Could not import target"
										+ " with ID '"
										+ jaxbTarget.getId()
										+ "'");
					}
				}
			}

			// backup old file
			File src = new File(routingStoragePath);
			// The backup is taken before loadRoutingTable saves the converted table over the
			// original path, so the old content survives at the path plus .v1.old. A failed copy
			// is only printed.
			File dest = new File(routingStoragePath + OLD_ROUTING_TABLE_BACKUP_V1_EXT);
			try {
				WpFileUtils.copyFile(src, dest);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Without a storage path nothing is written, so handlers built with the no-argument
	 * constructor must use saveRoutingTableTo instead.
	 */
	public void saveRoutingTable() {
		if (null == this.routingStoragePath) {
			return;
		}
		saveRoutingTableTo(routingStoragePath);
	}

	public void saveRoutingTableTo(String fullQualifiedFileName) {
		synchronized (read_write_lock) {
			try {
				// A new JAXB context is built on every save, and this handler is marshalled as the
				// UpiRouting root element.
				Marshaller marshaller = JAXBContext.newInstance(
						UpiRoutingHandlerV2.class)
						.createMarshaller();
				marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT,
						Boolean.TRUE);
				// try-with-resources closes the stream even when marshal throws.
				try (FileOutputStream out = new FileOutputStream(fullQualifiedFileName)) {
					marshaller.marshal(this, out);
				}
			} catch (JAXBException e) {
				// Failures are only printed, so callers cannot tell a failed save from a
				// successful one.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Compares the structure by ids only: server, router and target counts must match, and each
	 * local id must be found in the other tree; names and params are not compared. For example,
	 * local server s1 with routers r1 and r2 against foreign s1 with r1 and r3: the counts match,
	 * r2 is not found, so the result is false. Because this is an overload, it is chosen only when
	 * the argument's static type is UpiRoutingHandlerV2.
	 */
	public boolean equals(UpiRoutingHandlerV2<? extends UpiServerItemV2> routing) {
		// servers
		if (routing.getServers().size() != servers.size()) {
			return false;
		}
		for (S localServer : servers) {
			UpiServerItemV2 foreignServer = routing.getServerById(localServer
					.getId());
			if (null == foreignServer) {
				return false;
			}
			// routers
			if (foreignServer.getRouters().size() != localServer.getRouters()
					.size()) {
				return false;
			}
			for (UpiRouterItemV2 localRouter : localServer.getRouters()) {
				UpiRouterItemV2 foreignRouter = foreignServer
						.getRouterById(localRouter.getId());
				if (null == foreignRouter) {
					return false;
				}
				// targets
				if (foreignRouter.getTargets().size() != localRouter
						.getTargets().size()) {
					return false;
				}
				for (UpiTargetItemV2 localTgt : localRouter.getTargets()) {
					if (null == foreignRouter.getTargetById(localTgt.getId())) {
						return false;
					}
				}
			}
		}
		return true;
	}

	@Override
	public String toString() {
		// Builds an indented tree, one line per item. For example, one server, router and target
		// give "s1\n    + r1\n        + t1 (name: x)\n".
		String result = "";
		for (S server : servers) {
			result += server.getId() + "\n";
			for (UpiRouterItemV2 router : server.getRouters()) {
				result += "    + " + router.getId() + "\n";
				for (UpiTargetItemV2 target : router.getTargets()) {
					result += "        + " + target.getId() + " (name: "
							+ target.getName() + ")" + "\n";
				}
			}
		}
		return result;
	}

	// ---------------------------------------- JAXB accessors

	// wrap XML elements
	@XmlElementWrapper(name = "serverList")
	@XmlElement(name = "server")
	public void setServers(List<S> servers) {
		this.servers = servers;
	}

	// ---------------------------------------- init helpers

	public static <S extends UpiServerItemV2> UpiRoutingHandlerV2<S> getInstance() {
		// Takes the file path from the system locator's UPI_ROUTING_FILE property and loads it
		// through the path constructor.
		return new UpiRoutingHandlerV2<S>(WpSystemLocator.getLocator()
				.getProperty(WpSystemLocator.WpSystemLocatorPropType.UPI_ROUTING_FILE));
	}

	public static <S extends UpiServerItemV2> UpiRoutingHandlerV2<S> getInstance(
			String fpath) {
		return new UpiRoutingHandlerV2<S>(fpath);
	}

	/**
	 * Only the targets inside each router are reordered. Servers and routers keep their order.
	 */
	public void sort() {
		for (S server : servers) {
			for (UpiRouterItemV2 router : server.getRouters()) {
				router.sort();
			}
		}
	}
}
