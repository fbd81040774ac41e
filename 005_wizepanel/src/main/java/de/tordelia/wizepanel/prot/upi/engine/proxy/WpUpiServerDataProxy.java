package de.tordelia.wizepanel.prot.upi.engine.proxy;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.core.WizePanelExceptions.ErrorCodes;
import de.tordelia.wizepanel.prot.comm.ACommCommand;
import de.tordelia.wizepanel.prot.comm.CommCmDispGetFirmwareVer;
import de.tordelia.wizepanel.prot.comm.CommCmDispSetIpSettings;
import de.tordelia.wizepanel.prot.data.DispatcherItemType;
import de.tordelia.wizepanel.prot.data.WizePanelItemType;
import de.tordelia.wizepanel.prot.upi.engine.WpUpiServerConfig;
import de.tordelia.wizepanel.prot.upi.engine.WpUpiServerStaticFactory;
import de.tordelia.wizepanel.prot.upi.engine.dispatchers.DispatcherPool;
import de.tordelia.wizepanel.prot.upi.res.WpUpiDispatcherItem;
import de.tordelia.wizepanel.prot.upi.res.WpUpiProtocolFacade;
import de.tordelia.wizepanel.upi.UpiResDescrNaming.UpiResDescrIpAddress;
import de.tordelia.wizepanel.upi.UpiResDescrNaming.UpiResDescrRootEntry;
import de.tordelia.wizepanel.upi.UpiResDescrNaming.UpiResDescrStandardEntry;
import de.tordelia.wizepanel.upi.UpiResDescrNaming.UpiResDescrStandardParam;
import de.tordelia.wizepanel.upi.UpiResDescrNaming.UpiResDescrType;
import de.tordelia.wizepanel.upi.UpiUtils;
import de.tordelia.wizepanel.upi.WpUpiNaming.WpUpiParamsNames;
import de.tordelia.wizepanel.upi.routing.UpiRouterItem;
import de.tordelia.wizepanel.upi.routing.UpiRoutingHandler;
import de.tordelia.wizepanel.upi.routing.UpiServerItem;
import de.tordelia.wizepanel.upi.routing.UpiTargetItem;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;
import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Central proxy to WizePanel data. The proxy extracts all necessary data and forwards them
 * in a structured, homogenous way to the HTTP server facade. Currently all sending data to the server (e.g. image
 * upload) are handled by the DispatcherPool.
 */
public class WpUpiServerDataProxy {

	private final int JSON_PRETTY_PRINTER_INDENT = 4;
	private final WpUpiProtocolFacade wpUpiProtocolFacade;
	private final WpDataManager wpdata;
	private String m_system_info = null;

	public WpUpiServerDataProxy() {
		wpUpiProtocolFacade = new WpUpiProtocolFacade();
		wpdata = WpDataManager.getManager();
	}

	private static final String GET_INFO_FUNCTION = "getInfoDescription";
	
	/**
	 * Retrieve the firmware version of the dispatcher by its id.
	 * @param dispatcherId Id of the dispatcher/router
	 * @return Firmware version of the associated dispatcher
	 */
	public String getDispatcherVersion(String dispatcherId) {

		WpUpiDispatcherItem dis = wpUpiProtocolFacade.getRouter(dispatcherId);
		DispatcherItemType d = wpdata.getDispatcherByIpAndPort(dis.getIp(), dis.getPort());

		if (d == null) {

			// transaction
			ACommCommand cmdResp = new CommCmDispGetFirmwareVer();
			if (sendToDispatcher(dis.getIp(), dis.getPort(), cmdResp)) {

				// create
				d = new DispatcherItemType();

				// set values
				d.setId(dispatcherId);
				d.setIp(dis.getIp());
				d.setPort(dis.getPort());
				d.setVersion(((CommCmDispGetFirmwareVer) cmdResp).getDispFirmwareVer());

				// save
				wpdata.addDispatcher(d);
			}
		}
		return d.getVersion();
	}

	/**
	 * Get list of all dispatchers by their ID.
	 * 
	 * @return JSON Array of all dispatchers/routers (pretty printed)
	 */
	public String getDispatchers() {

		UpiRoutingHandler ro = WpUpiServerStaticFactory.getRoutingHandler();
		JSONArray p_res = new JSONArray();

		// only the routers of the first server are returned
		for (UpiRouterItem r : (List<UpiRouterItem>) (List) ((UpiServerItem) ro.getServers().get(0)).getRouters()) {
			p_res.put(r.getId());
		}

		return pretty(p_res);
	}

	/**
	 * Get WizePanels associated to a dispatcher.
	 * 
	 * @param dispatcherId Id of the router/dispatcher
	 * @return JSON Array of WizePanels (pretty printed)
	 */
	public String getWizepanels(String dispatcherId) {

		// check if dispatcher Id valid
		wpUpiProtocolFacade.getRouter(dispatcherId);

		UpiRoutingHandler ro = WpUpiServerStaticFactory.getRoutingHandler();
		JSONArray p_res = new JSONArray();

		for (UpiTargetItem t : (List<UpiTargetItem>) (List) ((UpiServerItem) ro.getServers().get(0))
				.getRouterById(dispatcherId).getTargets()) {
			p_res.put(t.getId());
		}

		return pretty(p_res);
	}

	/**
	 * Get current wakeup time interval for a WizePanel.
	 * 
	 * @param wizepanelId Id of the WizePanel
	 * @return String representation of wakeup time interval
	 */
	public String getWizepanelWakeuptime(int wizepanelId) {

		// get data
		WizePanelItemType w = getWizepanel(wizepanelId);

		// return field
		return Integer.toString(w.getWakeUpTime());
	}

	/**
	 * Set current wakeup time interval for a WizePanel.
	 * 
	 * @param wizepanelId Id of the WizePanel
	 * @return Completion status
	 */
	public String setWizepanelWakeuptime(int wizepanelId, String wp_wakeuptime) {

		// get data
		DispatcherItemType disp = getDispatcherByWizePanelID(wizepanelId);

		return DispatcherPool.getPool().sendWakeUpTime(disp.getId(), wizepanelId, wp_wakeuptime);
	}

	/**
	 * Set image. The image is converted to a binary BMP and sent to the
	 * WizePanel. This method supports images in JSON format (base64 or path)
	 * 
	 * @param json
	 *            JSON containing the image specific parameters
     *            
     * @return Completion status as string
	 */
	public String setWizepanelImage(int wizepanelId, String json) throws JSONException, FileNotFoundException, IOException,
			WizePanelExceptions {

		// get data
		DispatcherItemType disp = getDispatcherByWizePanelID(wizepanelId);

		// parse JSON object
		JSONObject jsonObj = new JSONObject(json);
		byte[] picture;
		String type = null;

		// get type, if not defined leave it null
		try {
			type = jsonObj.getString(UpiResDescrStandardParam.RESPAR_TARGET_IMAGE_TYPE.toString());
		} catch (JSONException e) {
			type = null;
		}

		// based on type parse the file
		if (type == null || !type.equals(UpiResDescrType.TYPE_BASE64.toString())) {
			String fname = jsonObj.getString(UpiResDescrStandardParam.RESPAR_TARGET_IMAGE.toString());
			File file = new File(fname);
			picture = new byte[(int) file.length()];
			try (FileInputStream fstream = new FileInputStream(file)) {
				fstream.read(picture);
			}
		}
		// now the base 64
		else {
			picture = UpiUtils.base642file(jsonObj.getString(UpiResDescrStandardParam.RESPAR_TARGET_IMAGE.toString()));
		}

		// now valid the input
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(picture));
		if (img == null)
			throw new WizePanelExceptions(ErrorCodes.WP_COMM_ERROR_ID_NO_IMAGE_FILE);

		// Convert type
		BufferedImage bmpImage = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
		Graphics2D g = bmpImage.createGraphics();
		g.drawImage(img, 0, 0, null);

		// compare size of image with size of wizepanel
		WizePanelItemType w = getWizepanel(wizepanelId);
		if (w != null)
			if (w.getWidth() != bmpImage.getWidth() || w.getHeight() != bmpImage.getHeight())
				throw new WizePanelExceptions(ErrorCodes.WP_COMM_ERROR_ID_WRONG_BMP_SIZE);
		
		// convert to array
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ImageIO.write(bmpImage, "bmp", baos);
		byte[] bmpInBytes = baos.toByteArray();

		// send
		return DispatcherPool.getPool().sendImage(disp.getId(), wizepanelId, bmpInBytes);
	}

	/**
	 * Get time when the WizePanel was last seen. (Response parameter)
	 * 
	 * @param wizepanelId Id of the WizePanel
	 * @return Last seen time as string
	 */
	public String getWizepanelLastseen(int wizepanelId) {

		// get data
		WizePanelItemType w = getWizepanel(wizepanelId);

		// return field
		return Integer.toString(w.getLastSeen());
	}

	/**
	 * The battery power during a display update. (Response parameter)
	 * 
	 * @param wizepanelId Id of the WizePanel
	 * @return Battery power during display update
	 */
	public String getWizepanelBatteryUpdate(int wizepanelId) {

		// get data
		WizePanelItemType w = getWizepanel(wizepanelId);

		// return field
		return Integer.toString(w.getBatteryPowerDuringDisplayUpdate());
	}

	/**
	 * The current passive battery power (Response parameter)
	 * 
	 * @param wizepanelId Id of the WizePanel
	 * @return Current battery power of the WizePanel
	 */
	public String getWizepanelBatteryPassive(int wizepanelId) {

		// get data
		WizePanelItemType w = getWizepanel(wizepanelId);

		// return field
		return Integer.toString(w.getBatteryPowerPassive());
	}

	/**
	 * Get field strength (signal quality). (Response parameter)
	 * 
	 * @param wizepanelId Id of the WizePanel
	 * @return Current field strength
	 */
	public String getWizepanelFieldStrength(int wizepanelId) {

		// get data
		WizePanelItemType w = getWizepanel(wizepanelId);

		// return field
		return Integer.toString(w.getFieldStrength());
	}

	/**
	 * Return the number of successful transactions with the WizePanel.
	 * (Response parameter)
	 * 
	 * @param wizepanelId Id of the WizePanel
	 * @return Number of successful communication transactions
	 */
	public String getWizepanelSuccessfulTransactions(int wizepanelId) {

		// get data
		WizePanelItemType w = getWizepanel(wizepanelId);

		// return field
		return Integer.toString(w.getCompletedTransactions());
	}

	/**
	 * Return the number of unsuccessful transactions with the WizePanel.
	 * (Response parameter)
	 * 
	 * @param wizepanelId Id of the WizePanel
	 * @return Number of failed communication transactions
	 */
	public String getWizepanelFailedTransaction(int wizepanelId) {

		// get data
		WizePanelItemType w = getWizepanel(wizepanelId);

		// return field
		return Integer.toString(w.getFailedTransactions());
	}

	/**
	 * Internal helper method to get WizePanel by its ID.
	 * 
	 * @param wizepanelId Id of the WizePanel
	 * @return Instance of WizePanel
	 */
	private WizePanelItemType getWizepanel(int wizepanelId) {

		// get data
		WizePanelItemType w = wpdata.getWizepanelById(wizepanelId);
		if (w == null) {
			throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.entity(WizePanelExceptions.ErrorCodes.WP_SERV_NO_TARGET.name())
					.type(MediaType.TEXT_PLAIN)
					.build());
		}
		return w;
	}

	/**
	 * Help method to get communication router by its ID.
	 * 
	 * @param dispatcherId Id to search for, if it does not exist an exception
	 *                             will be thrown
	 *            
     * @return Instance of communication router/dispatcher
	 */
	private DispatcherItemType getDispatcher(String dispatcherId) {

		// get data
		DispatcherItemType d = wpdata.getDispatcherById(dispatcherId);
		if (d == null) {
			throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.entity(WizePanelExceptions.ErrorCodes.WP_SERV_NO_ROUTER.name())
					.type(MediaType.TEXT_PLAIN)
					.build());
		}
		return d;
	}

	/**
	 * Help method to get communication router by the WizePanel's ID which it is
	 * associated to.
	 * 
	 * @param wizepanelId ID of WizePanel
	 * @return Instance of communication router/dispatcher
	 */
	private DispatcherItemType getDispatcherByWizePanelID(int wizepanelId) {

		// get data
		DispatcherItemType d = wpdata.getDispatcherByWizepanelId(wizepanelId);

		if (d == null) {
			throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.entity(WizePanelExceptions.ErrorCodes.WP_SERV_NO_ROUTER.name())
					.type(MediaType.TEXT_PLAIN)
					.build());
		}
		return d;
	}

	/**
	 * Set dispatcher address. This method will instantly change the IP address
	 * of the upi+ communication router/dispatcher.
	 * 
	 * @param dispatcherId Id of the communication router/dispatcher
	 * @param ip Dispatchers push IP address
	 * @param port Dispatchers push port
	 * @param subnet Clients subnet
	 * @param gateway Clients gateway
	 */
	public void setDispatcherAddress(String dispatcherId, String ip, int port, String subnet, String gateway) {

		// get data
		DispatcherItemType d = getDispatcher(dispatcherId);

		// transaction
		boolean success = false;
		ACommCommand cmdResp = new CommCmDispSetIpSettings(ip, port, subnet, gateway);
		success = sendToDispatcher(d.getIp(), d.getPort(), cmdResp);

		// assign
		d.setIp(ip);
		d.setPort(port);
		d.setSubnetMask(subnet);
		d.setGateway(gateway);
		d.setLastUpdate(new Date());
		d.setLastUpdateSuccessful(success);
	}

	/**
	 * Get dispatchers (push) address. It might have been changed via
	 * function setDispatcherAddress.
	 * 
	 * @param dispatcherId Id of dispatcher/communication router 
	 * @return JSON Array (pretty printed) of dispatcher's push address (IP address, port, subnet and gateway)
	 */
	public String getDispatcherAddress(String dispatcherId) throws JSONException {

		// get data
		DispatcherItemType d = getDispatcher(dispatcherId);

		// build JSON
		JSONArray p_res = new JSONArray();
		p_res.put(new JSONObject().put(UpiResDescrIpAddress.RESPAR_ROUTER_IP.toString(), d.getIp()));
		p_res.put(new JSONObject().put(UpiResDescrIpAddress.RESPAR_ROUTER_PORT.toString(), d.getPort()));
		p_res.put(new JSONObject().put(UpiResDescrIpAddress.RESPAR_ROUTER_SUBNET.toString(), d.getSubnetMask()));
		p_res.put(new JSONObject().put(UpiResDescrIpAddress.RESPAR_ROUTER_GATEWAY.toString(), d.getGateway()));

		return pretty(p_res);
	}

	/**
	 * Helper method. This is to avoid the ugly TRY / CATCHs every time the JSON
	 * object needs to be printed.
	 * 
	 * @param array JSONArray to pretty print
	 * @return string containing the pretty-printed JSON array representation
	 */
	private String pretty(JSONArray array) {
		try {
			return array.toString(JSON_PRETTY_PRINTER_INDENT);
		} catch (JSONException e) {
			throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.entity(e.getMessage())
					.type(MediaType.TEXT_PLAIN)
					.build());
		}
	}

	/**
	 * Helper method. This is to avoid the ugly TRY / CATCHs every time the JSON
	 * object needs to be printed.
	 * 
	 * @param object JSONObject to pretty print
	 * @return string containing the pretty-printed JSON object representation
	 */
	private String pretty(JSONObject object) {
		try {
			return object.toString(JSON_PRETTY_PRINTER_INDENT);
		} catch (JSONException e) {
			throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.entity(e.getMessage())
					.type(MediaType.TEXT_PLAIN)
					.build());
		}
	}

	/**
	 * Create the JSON structure describing the HTTP root
	 * 
	 * @return JSON root structure
	 */
	public String getSystemInfo() {

		if (m_system_info == null) {

			try {
				// create obj and arrays for system, targets, routers
				// and transactions
				JSONObject obj = new JSONObject();
				obj.put(UpiResDescrRootEntry.RESOURCE_SYSTEM.toString(), new JSONArray());
				obj.put(UpiResDescrRootEntry.RESOURCE_ROUTER.toString(), new JSONArray());
				obj.put(UpiResDescrRootEntry.RESOURCE_TARGET.toString(), new JSONArray());
				obj.put(UpiResDescrRootEntry.RESOURCE_TRANSACTION.toString(), new JSONArray());

				// get config with all classes
				for (Class<?> c : new WpUpiServerConfig().getClasses()) {

					// get annotation
					for (Annotation a1 : c.getAnnotations()) {
						if (a1 instanceof Path) {

							// first segment of the resource path
							String path_t = ((Path) a1).value();
							String[] path = path_t.split("/");

							// check if the descriptor mentions an existing
							// field - because we might add static fields
							// which should not be shown in the root
							JSONArray fi = null;
							try {
								fi = obj.getJSONArray(path[0]);
							} catch (JSONException e) {
								System.err.println("WARNING: No @Path annotation in " + c.getName());
								continue;
							}

							// method getInfoDescription mandatory
							try {
								Method method = c.getMethod(GET_INFO_FUNCTION);
								Object val = method.invoke(null);
								if (val != null)
									fi.put((JSONObject) val);
							} catch (SecurityException e) {
							} catch (NoSuchMethodException e) {
								System.err.println(
										"WARNING: Method \"" + GET_INFO_FUNCTION + "\" not found in " + c.getName());
							} catch (IllegalArgumentException e) {
							} catch (IllegalAccessException e) {
							} catch (InvocationTargetException e) {
							}
						}
					}
				}

				m_system_info = pretty(obj);
			} catch (JSONException e) {
				throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR)
						.entity(e.getMessage())
						.type(MediaType.TEXT_PLAIN)
						.build());
			}
		}

		// return
		return m_system_info;
	}

	/**
	 * Method to create the JSON structure showing additional WizePanel
	 * parameters on the Web UI.
	 * 
	 * @param wizepanelId Id of WizePanel
	 * @return Object representing WizePanel
	 */
	public String getWizepanelParams(int wizepanelId) {

		// get data
		WizePanelItemType w = getWizepanel(wizepanelId);

		// create object
		JSONArray p_res = new JSONArray();

		// create response
		try {
			p_res.put(new JSONObject().put(WpUpiParamsNames.RESPAR_TARGET_FIELD.toString(), w.getFieldStrength()));
			p_res.put(new JSONObject().put(WpUpiParamsNames.RESPAR_TARGET_COMPLETED.toString(),
					w.getCompletedTransactions()));
			p_res.put(new JSONObject().put(WpUpiParamsNames.RESPAR_TARGET_FAILED.toString(),
					w.getFailedTransactions()));
			p_res.put(new JSONObject().put(WpUpiParamsNames.RESPAR_TARGET_LASTSEEN.toString(), w.getLastSeen()));
			p_res.put(new JSONObject().put(UpiResDescrStandardEntry.RESOURCE_TARGET_PARAMS_LATENCY.toString(),
					w.getWakeUpTime()));
			p_res.put(new JSONObject().put(WpUpiParamsNames.RESPAR_TARGET_BAT_PASSIVE.toString(),
					w.getBatteryPowerPassive()));
			p_res.put(new JSONObject().put(WpUpiParamsNames.RESPAR_TARGET_BAT_UPDATE.toString(),
					w.getBatteryPowerDuringDisplayUpdate()));
		} catch (JSONException e) {
			return "";
		}

		return pretty(p_res);
	}

	/**
	 * Method to create the JSON structure showing the current routing configuration.
	 * 
     * @return Routing description as pretty-printed JSON string
	 */
	public String getSystemRouting() {

		// create response
		try {
			return pretty(WpDataManager.getManager().toJSON());
		} catch (JSONException e) {
			throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.entity(WizePanelExceptions.ErrorCodes.WP_SERV_NO_ROUTING_DESCRIPTION.name()).type(MediaType.TEXT_PLAIN).build());
		}
	}

	/**
	 * Check if the current routing table has changed.
	 * Throws a WebApplicationException (NOT_MODIFIED) if the given ETag matches the MD5 of the routing description.
	 *             
     * @return Value for ETag header of HTTP response.
	 */
	public String getSystemRoutingChanged(String etag) throws NoSuchAlgorithmException, JSONException, UnsupportedEncodingException {
		MessageDigest m = MessageDigest.getInstance("MD5");
	    m.update(getSystemRouting().getBytes("UTF-8"));
	    BigInteger bi = new BigInteger(1, m.digest());
	    String strMD5 = bi.toString(16);
	    if (strMD5.length() % 2 != 0)
	    	strMD5 = "0" + strMD5;
	    if (null == etag || etag.isEmpty()) {
	    	return strMD5;
	    }
	    else if (strMD5.equals(etag)) {
	    	throw new WebApplicationException(Response.status(Response.Status.NOT_MODIFIED).build());
	    }
	    else {
	    	return strMD5;
	    }
	}

	/**
	 * Simple method to send a command to a dispatcher. Throws a WebApplicationException if it failed
	 * 
	 * @param dispatcherIP IP address of the dispatcher
	 * @param dispatcherPort Port of the dispatcher
	 * @param cmdResp Command to send
     * @return True if sending was successful 
	 */
	@Deprecated
	private boolean sendToDispatcher(String dispatcherIP, int dispatcherPort, ACommCommand cmdResp) {

		try {
			if (wpUpiProtocolFacade.send(dispatcherIP, dispatcherPort, cmdResp)) {
				return true;
			}

		} catch (WizePanelExceptions e) {
			if (null != e.getMessage())
				throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR)
						.entity(e.getMessage())
						.type(MediaType.TEXT_PLAIN)
						.build());
		}

		// by default throw an exception
		throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR)
				.entity(WizePanelExceptions.ErrorCodes.WP_SERV_CMD_FAILED.name())
				.type(MediaType.TEXT_PLAIN)
				.build());
	}
}
