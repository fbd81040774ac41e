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
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JAXB root element. Loading unmarshals a separate instance of this class and takes over only its
 * server list.
 */
@XmlRootElement(name = "UpiRouting")
public class UpiRoutingHandlerV2<S extends UpiServerItemV2> implements IUpiJsonable {
	
	private List<S> servers = new LinkedList<>();
	
	private String routingStoragePath;
	
	/**
	 * Guards only the v1 import and file saving. Reads and changes to the server list are not
	 * synchronized.
	 */
	private final Object read_write_lock = new Object();
	
	private static final String OLD_ROUTING_TABLE_BACKUP_V1_EXT = ".v1.old";
	private static final String OLD_ROUTING_TABLE_DUMMY_SERVER = "localhost";
	
	/**
	 * JAXB needs this no-argument constructor when unmarshalling. Every constructor replaces the
	 * initializer's LinkedList with an ArrayList.
	 */
	public UpiRoutingHandlerV2() {
		super();
		this.servers = new ArrayList<>();
	}
	
	public UpiRoutingHandlerV2(String routingStoragePath) {
		this();
		this.routingStoragePath = routingStoragePath;
		// Loading happens during construction. A file that does not parse in v2 form is imported
		// as v1 and rewritten at once.
		this.loadRoutingTable();
	}

	public List<S> getServers() {
		return this.servers;
	}
	
	public S getServerById(String id)
	{
		for( UpiServerItemV2 server : this.servers ) {
			if( server.getId().equals( id ) )
				return (S)server;
		}
		
		return null;
	}
	
	public S getServerByIpAndPort(String ip, int port)
	{
		for( UpiServerItemV2 server : this.servers ) {
			if( server.getIp().equals(ip) && server.getPort() == port )
				return (S)server;
		}
		
		return null;
	}
	
	public S getServerByTargetName(String targetName) {
		// Get all servers
		for( UpiServerItemV2 server : this.servers ) {
			// Get all routers of single server
			for( UpiRouterItemV2 router : server.getRouters() ) {
				// Get all targets of single router
				for( UpiTargetItemV2 target : router.getTargets() ) {
					// A null targetName throws NullPointerException here, while getTargetByName
					// returns null for it.
					if( targetName.equals( target.getName() ) ) {
						return (S)server;
					}
				}
			}
		}
		
		return null;
	}

	public UpiTargetItemV2 getTargetByName(String targetName) {
		
		if( null == targetName )
			return null;
		
		// Get all servers
		for( UpiServerItemV2 server : this.servers ) {
			// Get all routers of single server
			for( UpiRouterItemV2 router : server.getRouters() ) {
				// Get all targets of single router
				for( UpiTargetItemV2 target : router.getTargets() ) {
					if( targetName.equals( target.getName() ) ) {
						return target;
					}
				}
			}
		}
		
		return null;
	}

	public void addServer( S server ) {
		this.servers.add(server);
	}
	
	public void removeServer( UpiServerItemV2 server ) {
		this.servers.remove( server );
	}
	
	private void loadRoutingTable() {
		
		// Cleanup servers list
		this.servers.clear();
		
		if( null == this.routingStoragePath ) {
			return;
		}
		
		try {
			JAXBContext jc = JAXBContext.newInstance(UpiRoutingHandlerV2.class);
			Unmarshaller unmarshaller = jc.createUnmarshaller();
			// Any JAXBException, not only a v1 layout, leads to the import-and-save path.
			UpiRoutingHandlerV2 rh = (UpiRoutingHandlerV2)unmarshaller.unmarshal( new File(this.routingStoragePath) );
			this.servers = rh.getServers();
			
		} catch (JAXBException e) {
			// This might be an old routing.xml in v1
			this.importOldRoutingTableV1();
			// Save routing table right now!
			// Otherwise we will get wrong servers in subsequent iteration
			if( !this.servers.isEmpty() )
				this.saveRoutingTable();
		}
	}
	
	private void importOldRoutingTableV1() {

		// Grab object monitor to force exclusive read/write operation
		// to WP routing table file
		synchronized (read_write_lock) {
			
			AWpPersistWithJaxb jaxb = new WpUpiRoutingJaxbProxy( this.routingStoragePath );
			jaxb.readItemFromFile();
			
			// On a null root nothing is imported and no backup is made, and the caller does not
			// save an empty server list.
			WpUpiRoutingType root = (WpUpiRoutingType)jaxb.getRootValue();
			if( null == root )
				return;
			
			// Read all servers from file
			if( null != root.getServers() ) {
				for( ServerType srv : root.getServers().getServer() ) {
					UpiServerItemV2 itm = new UpiServerItemV2( srv );
					this.servers.add( (S)itm );	
				}
			}
			
			// Read all routers from file
			Map<String, UpiRouterItemV2> imported_routers = new HashMap<String, UpiRouterItemV2>();
			if( null != root.getRouters() && !root.getRouters().getRouter().isEmpty() ) {
				
				// In case of a WP database migration, the user might not have
				// servers cause V1 routing table doesn't have servers but
				// routers and targets
				// -> For exactly this reason we have to create a dummy server where to
				// put all imported routers and respectively there targets into ...
				UpiServerItemV2 dummy_server = null;
				// A dummy server is added only when the file lists no servers. If servers exist, a
				// router whose server id has no match is dropped.
				if( this.servers.size() == 0 ) {
					dummy_server = new UpiServerItemV2( OLD_ROUTING_TABLE_DUMMY_SERVER, "0", 0 );
					this.servers.add( (S)dummy_server );
				}
				
				for( RouterType itm : root.getRouters().getRouter() ) {
					UpiServerItemV2 usi = this.getServerById( itm.getServerid() );
					if( null == usi && dummy_server != null )
						usi = dummy_server;
					if( null != usi ) {
						UpiRouterItemV2 uii = new UpiRouterItemV2( itm );
						usi.addRouter( uii );
						// Keyed by v1 router id. With duplicate ids the last router wins and
						// receives all of their targets.
						imported_routers.put( itm.getId(), uii );		
					}
					else {
						System.out.println("WpUpiRoutingHandler#importOldRoutingTable(): Could not import router with ID '" + itm.getId() + "'");
						continue;
					}
				}
			}
			
			// Read all targets from file
			if( null != root.getTargets() ) {
				for( TargetType itm : root.getTargets().getTarget() ) {
					
					// Targets whose router was dropped or missing are dropped as well.
					UpiRouterItemV2 uii = imported_routers.get( itm.getRouterid() );
					if( null != uii ) {
						uii.addTarget( new UpiTargetItemV2( itm ) );
					}
					else {
						System.out.println("WpUpiRoutingHandler#importOldRoutingTable(): Could not import target with ID '" + itm.getId() + "'");
						continue;
					}
				}
			}
			
			// Keep a backup copy of the old routing table
			File old_routing_table = new File(this.routingStoragePath);
			File backup_routing_table = new File(this.routingStoragePath + OLD_ROUTING_TABLE_BACKUP_V1_EXT);
			try {
				WpFileUtils.copyFile(old_routing_table, backup_routing_table);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	public void saveRoutingTable() {
		
		if( null == this.routingStoragePath ) {
			return;
		}
		
		// Write routing table as semi-static file
		this.saveRoutingTableTo( this.routingStoragePath );
	}
	
	public void saveRoutingTableTo(String filename) {
		
		// Grab object monitor to force exclusive read/write operation
		// to WP routing table file
		synchronized (read_write_lock) {
			// Try to persist the routing table to the given file
			try {
				// A new context is built on every save.
				JAXBContext jContext = JAXBContext.newInstance(UpiRoutingHandlerV2.class);
				Marshaller marshaller = jContext.createMarshaller();
				marshaller.setProperty( Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE );
			
				try (FileOutputStream out = new FileOutputStream(filename)){
					marshaller.marshal(this, out);
				}
			} catch (JAXBException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * This overloads rather than overrides Object.equals, so collections and equals(Object) calls
	 * never use it. Only counts and ids are compared, not names, addresses or ports.
	 */
	public boolean equals( UpiRoutingHandlerV2<? extends UpiServerItemV2> other )
	{
		if( other.getServers().size() != this.servers.size() )
			return false;
		
		for( UpiServerItemV2 srv : this.servers )
		{
			UpiServerItemV2 oSrv = other.getServerById( srv.getId() );
			
			if( null == oSrv )
				return false;
			
			if( oSrv.getRouters().size() != srv.getRouters().size() )
				return false;
			
			for( UpiRouterItemV2 router : srv.getRouters() )
			{
				UpiRouterItemV2 oRouter = oSrv.getRouterById( router.getId() );
				
				if( null == oRouter )
					return false;
				
				if( oRouter.getTargets().size() != router.getTargets().size() )
					return false;
				
				for( UpiTargetItemV2 target : router.getTargets() )
				{
					UpiTargetItemV2 oTarget = oRouter.getTargetById( target.getId() );
					
					if( null == oTarget )
						return false;
				}
			}
		}
		
		return true;
	}

	@Override
	public void fromJson(JSONObject jsonObj)
	{
		// Intentionally a no-op. toJson likewise returns an empty object.
		System.err.println("WpUpiRoutingHandler#fromJson() disabled.");
	}

	@Override
	public JSONObject toJson() throws JSONException
	{
		System.err.println("WpUpiRoutingHandler#toJson() disabled.");
		
		return new JSONObject();
	}
	
	@Override
	public String toString() {
		
		String result = "";
		
		for( UpiServerItemV2 server : this.servers ) {
			
			result += server.getId() + "\n";
			
			for( UpiRouterItemV2 router : server.getRouters() ) {
				
				result += "    + " + router.getId() + "\n";
				
				for( UpiTargetItemV2 target : router.getTargets() ) {
					result += "        + " + target.getId() + " (name: " + target.getName() + ")" + "\n";
				}
			}
		}
		
		return result;
	}

	/**
	 * These annotations define the stored XML shape: servers wrapped in serverList, each written
	 * as server.
	 */
	@XmlElementWrapper(name = "serverList")
	@XmlElement(name = "server")
	public void setServers(List<S> servers) {
		this.servers = servers;
	}
	
	
	/**
	 * Creates an instance loaded from the configured
	 * default routing table file
	 */
	public static <S extends UpiServerItemV2> UpiRoutingHandlerV2<S> getInstance() {
		// If the locator returns no path, the handler starts empty and never touches a file.
		return new UpiRoutingHandlerV2<>( WpSystemLocator.getLocator().getProperty( WpSystemLocator.WpSystemLocatorPropType.UPI_ROUTING_FILE ) );
	}
	
	/**
	 * Returns instance of UpiRoutingHandlerV2<S> from given filePath
	 * @param filePath
	 */
	public static <S extends UpiServerItemV2> UpiRoutingHandlerV2<S> getInstance(String filePath) {
		return new UpiRoutingHandlerV2<>( filePath );
	}
	
	/**
	 * Sorts the contents of every router of every server
	 */
	public void sort() {
		
		// Sorts in place. The server order itself is left unchanged.
		for( UpiServerItemV2 srv : this.servers ) {
			
			for( UpiRouterItemV2 rtr : srv.getRouters() ) {
				rtr.sort();
			}
		}
	}
}
