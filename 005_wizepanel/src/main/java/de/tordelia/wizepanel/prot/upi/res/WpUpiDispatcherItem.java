package de.tordelia.wizepanel.prot.upi.res;

import de.tordelia.wizepanel.upi.IUpiJsonable;
import de.tordelia.wizepanel.upi.routing.UpiRouterItem;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WP UPI dispatcher descriptor.
 */
public class WpUpiDispatcherItem implements IUpiJsonable {
	
	/**
	 * Default port.
	 */
	private static final int DEFAULT_PORT = 8000;
	
	/**
	 * Contained data.
	 */
	
	private String ip;
	/**
	 * A port of 8000 stays in place when the JSON has no port or an empty port string.
	 */
	private int port = DEFAULT_PORT;
	private String subnet;
	private String gateway;
	private String mac;
	
	/**
	 * Dispatcher specific params.
	 */
	public enum WpUpiDispatcherParamsNames {
		IP("ip"),      
		PORT("port"),
		SUBNET("subnet"),
		GATEWAY("gateway"), 
		MAC("mac");
		
		private final String textValue;
		
		WpUpiDispatcherParamsNames(String enumTextValue) {
			this.textValue = enumTextValue;
		}

		@Override
		public String toString() {
			return textValue;
		}

		/**
		 * Reverse lookup keyed by the wire text. It is filled once at class initialisation, after
		 * all constants exist.
		 */
		private static final Map<String,WpUpiDispatcherParamsNames> stringToEnum = new HashMap<String, WpUpiDispatcherParamsNames>();
		static {
			for (WpUpiDispatcherParamsNames setting : values()) {
				stringToEnum.put(setting.toString(), setting);
			}
		}

		/**
		 * Returns null for null or unknown text, never a default constant.
		 */
		public static WpUpiDispatcherParamsNames fromString(String textValue) {
			return stringToEnum.get(textValue);
		}
	}
	
	/**
	 * Constructor.
	 */
	public WpUpiDispatcherItem() {}
	
	/**
	 * Constructor from JSON encoded string.
	 * 
	 * @param jsonStr - JSON encoded router string
	 */
	public WpUpiDispatcherItem(String jsonStr) {
		this();
		
		// Null or empty input leaves the defaults: ip, subnet, gateway and mac null, and port
		// 8000.
		if (null == jsonStr || true == jsonStr.isEmpty()) {
			return;
		}
		
		try {
			// A parse failure is swallowed, so the item keeps its defaults instead of failing
			// construction.
			fromJson(new JSONObject(jsonStr));
		} catch (JSONException e) {
		}
	}
	
	/**
	 * Constructor from generic router descriptor.
	 * 
	 * @param itemFrom - generic router
	 */
	public WpUpiDispatcherItem(UpiRouterItem itemFrom) {
		this();
		
		if (null == itemFrom) {
			return;
		}
		
		// Null params keep the defaults. An empty string fails JSONObject parsing and likewise
		// keeps them.
		String jsonStr = itemFrom.getRouterParams();
		if (null == jsonStr) {
			return;
		}
		
		try {
			fromJson(new JSONObject(jsonStr));
		} catch (JSONException e) {
		}
	}
	
	/**
	 * Parameter from JSON object.
	 * 
	 * @param jobjFrom - JSON object
	 * @param name - parameter name
	 * @return String value
	 */
	private String getParamFromJson(JSONObject jobjFrom, String name) {
		// Never returns null. A null object or a missing or unreadable key gives "".
		String value;
		
		if (null != jobjFrom) {
			try {
				value = jobjFrom.getString(name);
			} catch (JSONException e) {
				value = ""; // in case there is anything failing
			}
		} else {
			value = "";
		}
		
		return value;
	}
	
	/**
	 * Getter IP.
	 * 
	 * @return IP address
	 */
	public String getIp() {
		return ip;
	}

	/**
	 * Setter IP.
	 * 
	 * @param ip - IP address
	 * @return Own reference
	 */
	public WpUpiDispatcherItem setIp(String ip) {
		this.ip = ip;
		return this;
	}

	/**
	 * Getter port.
	 * 
	 * @return Port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * Setter port.
	 * 
	 * @param port - Port
	 * @return Own reference
	 */
	public WpUpiDispatcherItem setPort(int port) {
		this.port = port;
		return this;
	}

	/**
	 * Getter subnet.
	 * 
	 * @return Subnet
	 */
	public String getSubnet() {
		return subnet;
	}

	/**
	 * Setter subnet.
	 * 
	 * @param subnet - Subnet
	 * @return Own reference
	 */
	public WpUpiDispatcherItem setSubnet(String subnet) {
		this.subnet = subnet;
		return this;
	}

	/**
	 * Getter gateway.
	 * 
	 * @return Gateway
	 */
	public String getGateway() {
		return gateway;
	}

	/**
	 * Setter gateway.
	 * 
	 * @param gateway - Gateway
	 * @return Own reference
	 */
	public WpUpiDispatcherItem setGateway(String gateway) {
		this.gateway = gateway;
		return this;
	}

	/**
	 * Getter router's MAC.
	 * 
	 * @return Router MAC.
	 */
	public String getMac() {
		return mac;
	}

	/**
	 * Setter router's MAC.
	 * 
	 * @param mac - Router MAC
	 * @return Own reference
	 */
	public WpUpiDispatcherItem setMac(String mac) {
		this.mac = mac;
		return this;
	}

	@Override
	public void fromJson(JSONObject jsonObjFrom) throws JSONException {
		String str;
		
		// After this, string fields are "" rather than null when the key is absent. This differs
		// from the no-argument constructor.
		ip = getParamFromJson(jsonObjFrom, WpUpiDispatcherParamsNames.IP.toString());
		str = getParamFromJson(jsonObjFrom, WpUpiDispatcherParamsNames.PORT.toString());
		// The port travels as a string (see toJson), so "8080" becomes 8080. When the port is
		// absent, "" keeps the current value.
		if (null != str && false == str.isEmpty()) {
			port = Integer.parseInt(str);
		}
		subnet = getParamFromJson(jsonObjFrom, WpUpiDispatcherParamsNames.SUBNET.toString());
		gateway = getParamFromJson(jsonObjFrom, WpUpiDispatcherParamsNames.GATEWAY.toString());
		mac = getParamFromJson(jsonObjFrom, WpUpiDispatcherParamsNames.MAC.toString());
	}

	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject jsonObj = new JSONObject();
		
		jsonObj.put(WpUpiDispatcherParamsNames.IP.toString(), ip);
		// The port is written as a string so that fromJson's getString reads it back. With
		// org.json, putting a null field removes its key, so it reads back as "".
		jsonObj.put(WpUpiDispatcherParamsNames.PORT.toString(), Integer.toString(port));
		jsonObj.put(WpUpiDispatcherParamsNames.SUBNET.toString(), subnet);
		jsonObj.put(WpUpiDispatcherParamsNames.GATEWAY.toString(), gateway);
		jsonObj.put(WpUpiDispatcherParamsNames.MAC.toString(), mac);
		
		return jsonObj;
	}
}
