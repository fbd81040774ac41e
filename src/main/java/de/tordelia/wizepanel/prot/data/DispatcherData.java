/*
 * Holds a dispatcher's network details together with an optional display name and an online flag,
 * and renders them as one-line, multi-line or HTML text. The seven-argument constructor marks a
 * dispatcher online with full details. The (name, ip, port) constructor marks it offline with only
 * address data, and the text methods then print just name, address and port. Identity rests on ip
 * alone, since compareTo, equals and hashCode all use only that field.
 */
package de.tordelia.wizepanel.prot.data;

// all needed information of a dispatcher
public class DispatcherData implements Comparable<DispatcherData> {

    private String ip;
    private String subnetMask;
    private int port;
    private String gateway;
    private String macAddress;
    private String dispatcherID;
    private String version;
    /**
     * Null means no name has been assigned; the text methods then print "not assigned".
     */
    private String name = null;
    private boolean online = false;

    public DispatcherData(String ip, int port, String subnetMask, String gateway, String macAddress, String dispatcherID, String version) {
        this.ip = ip;
        this.subnetMask = subnetMask;
        this.port = port;
        this.gateway = gateway;
        this.macAddress = macAddress;
        this.dispatcherID = dispatcherID;
        this.version = version;
        this.online = true;
    }



    public DispatcherData(String name, String ip, int port) {
        this.ip = ip;
        this.port = port;
        this.name = name;
        this.online = false;
    }

    /**
     * Copies the network fields but not name or online, so the copy starts unnamed and offline
     * even when the source was online.
     */
    public DispatcherData(final DispatcherData source) {

        this.ip = source.ip;
        this.subnetMask = source.subnetMask;
        this.port = source.port;
        this.gateway = source.gateway;
        this.macAddress = source.macAddress;
        this.dispatcherID = source.dispatcherID;
        this.version = source.version;
    }

    /**
     * Leaves every field unset, ip included; an object built this way needs setIp before compareTo
     * or equals run, since both dereference ip.
     */
    DispatcherData() {

    }

    @Override
    public String toString() {
        return "Address: " + this.ip + ", DispatcherID: " + this.dispatcherID;
    }

    /**
     * Branches on online. For example, new DispatcherData(null, ip, 4000) gives "Status:
     * dispatcher is not connected, Name: not assigned, Address: " followed by ip and ", Port:
     * 4000".
     */
    public String toStringLine() {
        if(isOnline()) {

            return "Status: dispatcher is online, Name: " + ((name != null) ? name : "not assigned") +
                    ", Address: " + this.ip +
                    ", Port: " + this.port +
                    ", Subnetmask: " + this.subnetMask +
                    ", Gateway: " + this.gateway +
                    ", MacAddress: " + this.macAddress +
                    ", DispatcherID: " + this.dispatcherID +
                    ", FirmwareVersion: " + this.version;
        }
        else {
            return "Status: dispatcher is not connected, Name: " + ((name != null) ? name : "not assigned") +
                    ", Address: " + this.ip + ", Port: " + this.port;
        }
    }


    public String toStringCR() {

        if(isOnline()) {
            return "Status: dispatcher is online\n" +
                    "Name: " + ((name != null) ? name : "not assigned") +
                    "\nAddress: " + this.ip +
                    "\nPort: " + this.port +
                    "\nSubnetmask: " + this.subnetMask +
                    "\nGateway: " + this.gateway +
                    "\nMacAddress: " + this.macAddress +
                    "\nDispatcherID: " + this.dispatcherID +
                    "\nFirmwareVersion: " + this.version;
        }
        else {
            return "Status: dispatcher is not connected\n" +
                    "Name: " + ((name != null) ? name : "not assigned") +
                    "\nAddress: " + this.ip + "\nPort: " + this.port;
        }
    }


    public String toStringHTML() {

        if(isOnline()) {

            return "<html>Status: dispatcher is online<br>" +
                    "Name: " + ((name != null) ? name : "not assigned") +
                    "<br>Address: " + this.ip +
                    "<br>Port: " + this.port +
                    "<br>Subnetmask: " + this.subnetMask +
                    "<br>Gateway: " + this.gateway +
                    "<br>MacAddress: " + this.macAddress +
                    "<br>DispatcherID: " + this.dispatcherID +
                    "<br>FirmwareVersion: " + this.version +
                    "</html>";
        }
        else {
            return "<html>Status: dispatcher is not connected<br>" +
                    "Name: " + ((name != null) ? name : "not assigned") +
                    "<br>Address: " + this.ip + "<br>Port: " + this.port + "</html>";
        }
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

    public String getVersion() {
        return this.version;
    }

    public DispatcherData setIp(String ip) {
        this.ip = ip;
        return this;
    }

    public DispatcherData setPort(int port) {
        this.port = port;
        return this;
    }

    public DispatcherData setSubnetMask(String subnetMask) {
        this.subnetMask = subnetMask;
        return this;
    }

    public DispatcherData setGateway(String gateway) {
        this.gateway = gateway;
        return this;
    }


    public String getName() {
        return name;
    }

    public DispatcherData setName(String name) {
        this.name = name;
        return this;
    }

    public boolean isOnline() {
        return online;
    }

    /**
     * Only flips the flag and leaves the detail fields as they are, so an item built offline and
     * then set online prints null for subnet mask, gateway, MAC, id and version.
     */
    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public int compareTo(DispatcherData o) {

        // Plain string order of ip, so ordering is character by character rather than numeric per
        // octet.
        return this.ip.compareTo(o.getIp());
    }

    @Override
    public boolean equals(Object obj) {
        // Delegates to compareTo, so two objects count as equal whenever their ip matches,
        // whatever their name, online state or other fields; this agrees with hashCode, which also
        // uses only ip.
        return ((DispatcherData) obj).compareTo(this) == 0;
    }

    @Override
    public int hashCode() {
        return (ip != null) ? ip.hashCode() : 0;
    }
}
