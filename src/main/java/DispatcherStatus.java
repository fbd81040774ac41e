/**
 * Holds one dispatcher's decoded network settings, stored as strings plus a port. Ordering,
 * equality and hashing all depend on the IP string alone, so lists of these objects can be sorted
 * and de-duplicated by address.
 */
public class DispatcherStatus implements Comparable<DispatcherStatus>{
	
	private String ip;
	private String subnetMask;
	private int port;
	private String gateway;
	private String macAddress;
	private String dispatcherID;
	private String firmwareVersion;
	
	public DispatcherStatus (String ip, String subnetMask, int port, String gateway, String macAdress, String dispatcherID, String firmwareVersion) {
		this.ip = ip;
		this.subnetMask = subnetMask;
		this.port = port;
		this.gateway = gateway;
		this.macAddress = macAdress;
		this.dispatcherID = dispatcherID;
		this.firmwareVersion = firmwareVersion;
	}
	
	/**
	 * Builds multi-line text with one labelled field per line, which DispatcherLister.main prints.
	 */
	public String toString() {
		return "Address: " + ip + "\n" +
			   "Subnetmask: " + subnetMask + "\n"+
			   "Port: " + port + "\n"+
			   "Gateway: " + gateway + "\n"+
			   "MacAddress: " + macAddress + "\n"+
			   "DispatcherID: " + dispatcherID + "\n"+
			   "FirmwareVersion: " + firmwareVersion;
	}
	
	public String getIp() {
		return ip;
	}
	public String getSubnetMask() {
		return subnetMask;
	}
	public int getPort() {
		return port;
	}
	public String getGateway() {
		return gateway;
	}
	public String getMacAddress() {
		return macAddress;
	}
	public String getDispatcherID() {
		return dispatcherID;
	}
	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	/**
	 * Orders by String.compareTo on the IP text, so a null ip here throws NullPointerException.
	 */
	@Override
	public int compareTo(DispatcherStatus otherDispatcher) {
		return ip.compareTo(otherDispatcher.getIp());
	}
	
	/**
	 * Two objects are equal exactly when compareTo returns 0, meaning identical IP text, which
	 * keeps equals consistent with hashCode.
	 */
	@Override
	public boolean equals (Object obj) {
		if (((DispatcherStatus) obj).compareTo(this) == 0)
			return true;
		return false;
	}

	@Override
	public int hashCode() {
		return (ip != null) ? ip.hashCode() : 0;
	}

}
