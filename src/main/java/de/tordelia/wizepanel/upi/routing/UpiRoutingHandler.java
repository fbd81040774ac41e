package de.tordelia.wizepanel.upi.routing;

import de.tordelia.wizepanel.core.WpFileUtils;
import de.tordelia.wizepanel.core.locator.WpSystemLocator;
import de.tordelia.wizepanel.upi.IUpiJsonable;
import de.tordelia.wizepanel.upi.routing.old.UpiRouterItemV2;
import de.tordelia.wizepanel.upi.routing.old.UpiRoutingHandlerV2;
import de.tordelia.wizepanel.upi.routing.old.UpiServerItemV2;
import de.tordelia.wizepanel.upi.routing.old.UpiTargetItemV2;
import de.tordelia.wizepanel.upi.types.RouterParameters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXParseException;

/**
 * JAXB root: the same class is both the live routing table and its XML form. Loading unmarshals a
 * second instance and keeps only its router list.
 */
@XmlRootElement(name="UpiRoutingV3")
public class UpiRoutingHandler implements IUpiJsonable {
	
	/**
	 * Iterating a synchronized list needs the lock on the list itself, which is why the lookups
	 * below synchronize on routers. The field is reassigned on load and in setRouters, so the lock
	 * object changes with it.
	 */
	private List<UpiRouterItem> routers = Collections.synchronizedList( new LinkedList<UpiRouterItem>() );
	private String filename;
	
	/** Human-readable diagnosis of the last {@link #loadRoutingTable()} run. */
	private String load_problem = null;
	/** The last load failure as Throwable object. */
	private Throwable load_error = null;
	/** Set when a routing table contained characters not allowed in XML (e.g. NUL), which were removed
	 * before loading. The table still loaded, but should be checked.
	 */
	private String load_warning = null;
	/** Human-readable diagnosis of the last {@link #saveRoutingTable()} run, null if it worked. */
	private String save_problem = null;
	/** The last save error as a Throwable object. */
	private Throwable save_error = null;
	/** Extension of the temporary file (in the same folder as the routing table) used for saving. */
	private static final String TEMP_EXT = ".tmp";
	/** How often replacing the routing table is attempted before giving up. */
	private static final int MOVE_ATTEMPTS = 10;
	/**
	 * With 10 attempts there are at most 9 waits, so a busy file delays a save by about 450 ms
	 * before it fails.
	 */
	private static final long MOVE_RETRY_DELAY_MS = 50;
	/** Suffix of the copy that is made of an old V2 routing table on import. */
	private static final String OLD_ROUTING_TABLE_BACKUP_V2_EXT = ".v2.old";
	/** Infix of the backup that is made from a routing table, JAXB could not read. */
	private static final String UNREADABLE_ROUTING_TABLE_EXT = ".unreadable.";
	/**
	 * Null if the context could not be created; saveRoutingTableTo() then fails with a
	 * JAXBException.
	 */
	private static final JAXBContext jaxb_context = initContext();
	
	public UpiRoutingHandler() {
	}
	
	/**
	 * Reads the file at once; reached only through getInstance().
	 */
	private UpiRoutingHandler ( String filename) {
		this();
		this.filename=filename;
		loadRoutingTable();
	}
	
	public List<UpiRouterItem> getRouters() {
		return routers;
	}
	
	/**
	 * Re-runs validate_targets() so that targets already attached to the new router get a name and
	 * a required wakeup.
	 */
	public void addRouter( UpiRouterItem router ) {
		this.routers.add(router);
		validate_targets();
	}
	
	/**
	 * First case-sensitive match over all routers wins; a null name finds nothing.
	 */
	public UpiTargetItem getTargetByName (String target_name) {
		if (target_name==null) return null;
		synchronized(routers) {
			for (UpiRouterItem router:routers){
				for (UpiTargetItem target:router.getTargets()){
					if (target_name.equals(
						target.getParams().getName()
					))
						return target;
				}
			}
		}
		return null;
	}
	
	public UpiTargetItem getTargetById (String target_id) {
		if (target_id==null) return null;
		synchronized(routers) {
			for (UpiRouterItem router:routers){
				UpiTargetItem target =
					router.getTargetById(target_id);
				if (target!=null) return target;
			}
		}
		return null;
	}

	public UpiRouterItem getRouterByName (String routerName) {
		if (routerName==null) return null;
		synchronized(routers) {
			for (UpiRouterItem router:routers){
				if (routerName.equals(router.getParams().getName()))
					return router;
			}
		}
		return null;
	}
	
	public UpiRouterItem getRouterByTargetId(String target_id) {
		if (target_id==null) return null;
		synchronized(routers) {
			for (UpiRouterItem router:routers){
				UpiTargetItem target =
					router.getTargetById(target_id);
				if (target!=null) return router;
			}
		}
		return null;
	}

	/**
	 * Reads the routing table. A broken table must not take down the whole UPI core. So that problem does not
	 * stay silent: a broken file is backed up beside itself (see
	 * {@link UpiRoutingHandler#backupUnreadableRoutingTable(File)}) and {@link #load_problem} tells
	 * what went wrong.
	 */
	private void loadRoutingTable() {
        // Cleared first, so a failed load leaves an empty table rather than the previous one.
        // Without a filename the table stays empty and no file is touched.
        this.routers.clear();
        if (filename==null) return;
		final File routing_file = new File(filename);
		try {
			final byte[] table_data;
			try {
				table_data = Files.readAllBytes(routing_file.toPath());
			} catch (final IOException e) {
				// No table yet (e.g. first start): start with the empty table and save it
				if (!routing_file.exists()) {
					saveRoutingTable();
					return;
				}
				// Keep the file path in the exception
				throw new IllegalArgumentException(
					routing_file.getAbsolutePath(), e);
			}
			// Strip characters not allowed in XML (e.g. NUL) before parsing
			final byte[] routing_data = removeInvalidXmlChars(table_data);
			// The length difference is the number of removed bytes: 1000 read and 997 kept reports
			// 3 characters.
			if (routing_data.length != table_data.length) {
				load_warning = "Routing table " +
					routing_file.getAbsolutePath() + " contained " +
					(table_data.length - routing_data.length) +
					" character(s) not allowed in XML (e.g. NUL), removed them.";
			}
			Unmarshaller unmarshaller = jaxb_context.createUnmarshaller();
			UpiRoutingHandler loaded_handler =
				(UpiRoutingHandler) unmarshaller.unmarshal(
					new ByteArrayInputStream(routing_data));
			// The unmarshalled list is a plain list and is wrapped again so the locking rule above
			// still holds.
			this.routers = Collections.synchronizedList(
				loaded_handler.getRouters());
		} catch (final JAXBException e) {
			load_error = e;
			load_problem = "Routing table could not be read: " +
				routing_file.getAbsolutePath() + " " +
				describeLoadProblem(routing_file, e) +
				// Keep a copy of the broken file beside it for analysis
				backupUnreadableRoutingTable(routing_file) +
				" Continuing with an empty routing table.";
			// The order matters here. The unreadable copy is made first, then the V2 import (which
			// also keeps a .v2.old copy), and only then does the save overwrite the file in V3
			// format.
			importOldRoutingTableV2();
			saveRoutingTable();
		}
		validate_targets();
	}
	
	/** @return Human-readable note of why loading the routing table succeeded with reservations
	 * (e.g. invalid characters were removed), or null. */
	@XmlTransient
	public String getLoadWarning() {
		return load_warning;
	}
	
	/**
	 * Removes the bytes of characters that are not allowed in XML 1.0.
	 * @return The given data, minus the invalid characters. The very same object if there was nothing
	 * to remove.
	 */
	static byte[] removeInvalidXmlChars(byte[] data) {
		// Only data starting like XML is cleaned; anything else is handed over untouched
		if (data.length == 0 || data[0] != '<') return data;
		// Keeps every byte at 0x20 or above, tab, LF and CR, plus all bytes with the high bit set.
		// So "<a>", NUL, "</a>" (8 bytes) becomes 7 bytes.
		ByteArrayOutputStream clean = new ByteArrayOutputStream(data.length);
		for (byte current: data) {
			if (current < 0 || current >= 0x20 ||  // negative bytes belong to multi-byte UTF-8 characters
				current == 0x9 || current == 0xA || current == 0xD) {
				clean.write(current);
			}
		}
		// Returning the same array lets callers detect "nothing removed" by comparing lengths.
		if (clean.size() == data.length) return data;
		return clean.toByteArray();
	}
	
	/** @return Human-readable diagnosis of the last load failure or null, if none occurred. */
	@XmlTransient
	public String getLoadProblem() {
		return load_problem;
	}
	
	/** @return The last load failure or null, if none occurred. */
	@XmlTransient
	public Throwable getLoadError() {
		return load_error;
	}
	
	/** Finds the error that actually started it all (skipping JAXB's nesting) and puts it into
	 * a readable sentence. */
	private static String describeLoadProblem (File routing_file, JAXBException jaxb_error) {
		if (!routing_file.exists()) return "(file not found)";
		final String file_facts = "(" + routing_file.length() + " bytes, " +
			"last modified " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
				new Date(routing_file.lastModified())) + "): ";
		if (routing_file.length() == 0) return file_facts + "file is empty.";
		// JAXBException buries the root cause under chains of wrapper exceptions...
		Throwable root = jaxb_error;
		// Follows getCause(), falling back to the linked exception of a JAXBException. It stops
		// where there is no further cause or where a cause points to itself.
		for (;;) {
			Throwable next = root.getCause();
			if (next == null && root instanceof JAXBException) {
				next = ((JAXBException) root).getLinkedException();
			}
			if (next == null || next == root) break;
			root = next;
		}
		if (root instanceof SAXParseException) {
			final SAXParseException xml_error = (SAXParseException) root;
			return file_facts + "broken XML at line " + xml_error.getLineNumber() +
				", column " + xml_error.getColumnNumber() + ": " +
				sentence(xml_error.getMessage());
		}
		return file_facts + root.getClass().getName() + ": " +
			sentence(root.getMessage());
	}
	
	/**
	 * Null gives "(no message)."; otherwise the text is trimmed and gets exactly one final period.
	 */
	private static String sentence (String text) {
		if (text == null) return "(no message).";
		text = text.trim();
		return text.endsWith(".") ? text : text + ".";
	}
	
	/**
	 * Copies a routing table that could not be read for later analysis, without disturbing the original one.
	 * @param routing_file The broken routing table on disk.
	 * @return Human-readable sentence telling where the copy was placed (or why it could not be copied),
	 * so it can be appended to {@link #load_problem}.
	 */
	private String backupUnreadableRoutingTable (File routing_file) {
		// Missing, non-regular and empty files get no copy. The copy is named after the table plus
		// ".unreadable." and a yyyyMMdd-HHmmss time stamp.
		if (!routing_file.isFile()) return " Nothing to back up.";
		if (routing_file.length() == 0) return " Nothing to back up.";
		final String file_time = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
		final File backup = new File(filename + UNREADABLE_ROUTING_TABLE_EXT + file_time);
		try {
			WpFileUtils.copyFile(routing_file, backup);
			return " Copy saved to: " + backup.getAbsolutePath() + ".";
		} catch (final IOException copy_error) {
			return " Copy to " + backup.getAbsolutePath() + " FAILED: " + copy_error.getMessage() + ".";
		}
	}
	
	/**
	 * Imports a V2 routing table: the routers of the first server on port 8182 (or 0) become the
	 * routers of this table, together with their targets.
	 */
	private void importOldRoutingTableV2() {
		this.routers.clear();
		final UpiRoutingHandlerV2<UpiServerItemV2> old_loaded_handler = new
			UpiRoutingHandlerV2<>(filename);
		List<UpiServerItemV2> web_servers=old_loaded_handler.getServers();
		for (UpiServerItemV2 server:web_servers){
			// Only servers on port 8182 or 0 count, and the break below stops after the first of
			// them.
			if (server.getPort()!=8182 && server.getPort()!=0) continue;
			List<UpiRouterItemV2> subrouters=server.getRouters();
			for (UpiRouterItemV2 sr:subrouters){
				UpiRouterItem r=new UpiRouterItem(sr.getId());
                r.getParams().importFrom(new RouterParameters(sr.getRouterParams()));
				// The router is added before its targets, so the validate_targets() call after the
				// loop is what names them.
				this.addRouter(r);
				List<UpiTargetItemV2> subtargets=sr.getTargets();
				for (UpiTargetItemV2 st:subtargets){
					UpiTargetItem t=new
						UpiTargetItem(st.getId());
                    t.getParams().setName(st.getName());
                    t.getParams().setType(st.getType());
                    // V2 latency becomes the wakeup; validate_targets() then copies it into a zero
                    // required wakeup.
                    t.getParams().setWakeup(st.getLatency());
					r.addTarget(t);
				}
			}
			break;
		}
		validate_targets();
		// Keep a copy of the old file
		final File old_routing_table = new File(filename);
		final File old_routing_table_backup = new File(filename+OLD_ROUTING_TABLE_BACKUP_V2_EXT);
		// A failed backup is only printed; the imported routers are kept anyway.
		try{
			WpFileUtils.copyFile(
					old_routing_table,
					old_routing_table_backup);
		}catch(IOException ioe){
			ioe.printStackTrace();
		}
	}
	
	/**
	 * Synchronized, so the routing table is not marshalled from multiple threads at once.
	 */
	public synchronized boolean saveRoutingTable(){
		// Without a filename there is nothing to write, and this counts as success.
		if (filename==null) return true;
		try {
			saveRoutingTableTo(filename);
			// A successful save clears the diagnosis of an earlier failed one.
			save_problem = null;
			save_error = null;
			return true;
		} catch (JAXBException | IOException e) {
			save_problem = "Routing table could not be saved: " +
				new File(filename).getAbsolutePath() + ": " +
				e.getClass().getName() + ": " + sentence(e.getMessage());
			save_error = e;
			return false;
		}
	}
	
	/** @return Human-readable diagnosis of the last save failure or null, if none occurred (anymore). */
	@XmlTransient
	public String getSaveProblem() {
		return save_problem;
	}
	
	/** @return The last save failure or null, if none occurred (anymore). */
	@XmlTransient
	public Throwable getSaveError() {
		return save_error;
	}
	
	private static JAXBContext initContext() {
		try {
			return JAXBContext.newInstance(UpiRoutingHandler.class);
		} catch (final JAXBException e) {
			e.printStackTrace();
			return null; // saveRoutingTableTo() reports a null context as JAXBException
		}
	}
	
	private void saveRoutingTableTo(String filename) throws JAXBException, IOException{
		if (jaxb_context == null) throw new JAXBException("JAXB context could not be created");
		Marshaller m = jaxb_context.createMarshaller();
		m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		m.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
		// Serialize into memory first, so a failing marshaller never touches the file on disk
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		// The list lock keeps other threads from changing routers while they are being marshalled.
		synchronized(routers) {
			m.marshal(this, xml);
		}
		// Strip characters not allowed in XML 1.0 from the result as well
		final byte[] xml_data = removeInvalidXmlChars(xml.toByteArray());
		final Path routing_path = new File(filename).getAbsoluteFile().toPath();
		// Write into a temporary file beside the routing table first, then replace the table with it
		final Path routing_temp = routing_path.resolveSibling(routing_path.getFileName() + TEMP_EXT);
		try (final FileOutputStream temporary_stream = new FileOutputStream(routing_temp.toFile())) {
			temporary_stream.write(xml_data);
			// Flushes the temporary file to the device before it replaces the routing table.
			temporary_stream.getFD().sync();
		}
		// Then try to replace the routing table, retrying while the file is busy
		int attempt = 1;
		while (true) {
			try {
				replaceFile(routing_temp, routing_path);
				return;
			} catch (final FileSystemException fse) {
				// Ten attempts in all. After the last failure the temporary file is removed and
				// the existing table stays untouched.
				if (attempt++ >= MOVE_ATTEMPTS) {
					Files.deleteIfExists(routing_temp);
					throw fse;
				}
			}
			try {
				Thread.sleep(MOVE_RETRY_DELAY_MS);
			} catch (final InterruptedException e) {
				// Restores the interrupt flag so callers can still see it.
				Thread.currentThread().interrupt();
				Files.deleteIfExists(routing_temp);
				throw new IOException("Interrupted while saving "+routing_path,e);
			}
		}
	}

	private static void replaceFile (Path temp, Path target) throws IOException {
		try {
			Files.move(temp, target,
				StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (final AtomicMoveNotSupportedException renaming_under_harddisk_not_possible) {
			// Fall back to a plain replace where atomic moves are not supported
			Files.move(temp, target,
				StandardCopyOption.REPLACE_EXISTING);
		}
	}
	
	// compares the tree structure: same routers and targets by id
	public boolean equals(UpiRoutingHandler h2){
		// Overloads rather than overrides Object.equals, so collections never call it. Only ids
		// and target counts are compared, never parameters.
		if (h2.getRouters().size()!=this.routers.size()) return false;
		synchronized(routers) {
			for (UpiRouterItem r:this.routers){
				UpiRouterItem oh2=h2.getRouterById(r.getId());
				if (oh2==null) return false;
				if (oh2.getTargets().size()!=r.getTargets().size()) return false;
				Iterator<UpiTargetItem> ti=r.getTargets().iterator();
				while (ti.hasNext()){
					UpiTargetItem t=ti.next();
					UpiTargetItem ot=oh2.getTargetById(t.getId());
					if (ot==null) return false;
				}
			}
		}
		return true;
	}
	
	// --- interface ---

	@Override
	public void fromJson(JSONObject j) {
		// Input is ignored; the table cannot be set from JSON.
		System.err.println("WpUpiRoutingHandler#fromJson() disabled.");
	}

	@Override
	public JSONObject toJson() throws JSONException {
		return toRoutingTable().toJSON();
	}

	
	public RoutingTable toRoutingTable() {
		RoutingTable rt= new RoutingTable();
		// iterate over routers
		synchronized(routers) {
		for (UpiRouterItem router: routers) {
			rt.addRouter(router.getId());
			rt.setRouterParameter(
				router.getId(),
				router.getParams());
			
			// iterate over targets
			for (UpiTargetItem target: router.getTargets()) {
			rt.addRouterTarget(
				router.getId(),
				target);
			}
		}
		}
		return rt;
	}
	
	/**
	 * Clears first; a table without routers leaves this handler empty.
	 */
	public void fromRoutingTable(RoutingTable rt) {
		this.routers.clear();
		if (rt.getRouters()==null){
			return;
		}
		// iterate over routers
		for (String routerId: rt.getRouters()) {
			UpiRouterItem router =
				new UpiRouterItem(routerId);
			router.getParams().importFrom(rt.getRouterParameters(routerId));
			this.addRouter(router);

			if (rt.getRouterTargets(routerId)!=null){
			// iterate over targets
			for (String targetId: rt.getRouterTargets(routerId)) {
				UpiTargetItem target =
						new UpiTargetItem(targetId);
				target.getParams().fullCopyFrom(rt.getRouterTargetParameters(routerId, targetId));
				router.addTarget(target);
				}
			}
		}
		validate_targets();
	}
	
	// --- Util ---
	
	@Override
	public String toString(){
		String r="";
		synchronized(routers) {
    		for (UpiRouterItem router:routers){
    			r+="    + "+router.getId()+" | "+router.getParams()+"\n";
    			for (UpiTargetItem target:router.getTargets()){
    				r+="        + "+target.getId()+" (name: "+target.getParams()+")\n";
    			}
    		}
		}
		return r;
	}
	
	// --- JAXB ---

	@XmlElementWrapper (name = "routerList")
	@XmlElement (name = "router")
	public void setRouters(List<UpiRouterItem> router) {
		// Used by JAXB; the given list is wrapped to keep the locking rule.
		this.routers = Collections.synchronizedList( router );
	}

	public static UpiRoutingHandler getInstance() {
		// Every call builds a new handler and reads the file again.
		return new UpiRoutingHandler(WpSystemLocator.getLocator().getProperty(WpSystemLocator.WpSystemLocatorPropType.UPI_ROUTING_FILE));
	}

	public UpiRouterItem getRouterById(String routerId) {
		if (routerId==null) return null;
		synchronized(routers) {
			for (UpiRouterItem cur:this.routers){
				if (cur.getId().equals(routerId)) return cur;
			}
		}
		return null;
	}

	/**
	 * Removes only the first router with this id and does not save.
	 */
	public void removeRouter(String id) {
		synchronized(routers) {
			Iterator<UpiRouterItem> ri=routers.iterator();
			while (ri.hasNext()){
				if (ri.next().getId().equals(id)){
					ri.remove();
					return;
				}
			}
		}
	}

	/**
	 * Removes only the first target with this id, searching all routers, and does not save.
	 */
	public void removeTargetById(String id) {
		synchronized(routers) {
    		for (UpiRouterItem router:routers){
    			Iterator<UpiTargetItem> ti=router.getTargets().iterator();
    			while (ti.hasNext()){
    				if (ti.next().getId().equals(id)){
    					ti.remove();
    					return;
    				}
    			}
    		}
		}
	}

	/**
	 * Appends "#2", "#3"… until no target in any router has the name. If "t1" and "t1#2" are
	 * taken, the result is "t1#3".
	 */
	private String make_name_unique(String name) {
		int c=2;
		String result=name;
		while (getTargetByName(result)!=null){
			result=name+"#"+c;
			c++;
		}
		
		return result;
	}

	public void validate_targets(){
		synchronized(routers) {
    		for (UpiRouterItem router:routers){
    			for (UpiTargetItem target:router.getTargets()){
    				// A missing or empty name is replaced by the target id, made unique.
    				if (target.getParams().getName()==null ||
    						target.getParams().getName().isEmpty()){
    					target.getParams().setName(make_name_unique(
    							target.getId()));
    				}
    				// Zero means unset; the wakeup value is used instead.
    				if (target.getParams().getRequiredWakeup()==0){
    					target.getParams().setRequiredWakeup(target.getParams().getWakeup());
    				}
    			}
    		}
		}
	}
}
