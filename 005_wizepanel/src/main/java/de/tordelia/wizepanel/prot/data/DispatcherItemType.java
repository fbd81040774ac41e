/*
 * Describes one dispatcher by address, port, subnet mask, gateway, MAC, id and firmware version,
 * plus the time and outcome of its last update. Setters return this so calls can be chained, and
 * the copy constructor, InitItemByCopy and copyFrom all end in one field-by-field copy. The three
 * text methods render the same fields as one line, as newline-separated lines or as HTML, and each
 * starts with the status "online". Ordering uses only ip, while equals and hashCode use every
 * field.
 */
package de.tordelia.wizepanel.prot.data;

import java.util.Date;

public class DispatcherItemType implements Comparable<DispatcherItemType> {


    private String ip;
    private int port;
    private String subnetMask;
    private String gateway;
    private String id;
    private String mac;
    /**
     * Null until set; it takes part in copyFrom, equals and hashCode.
     */
    private Date last_update = null;
    private boolean last_update_success = false;
    private String version;


    public DispatcherItemType() {

    }

    public DispatcherItemType(String ip, int port, String subnetMask, String gateway,
                              String mac, String id, String version) {

        this.ip = ip;
        this.subnetMask = subnetMask;
        this.port = port;
        this.gateway = gateway;
        this.mac = mac;
        this.id = id;
        this.version = version;
    }

    /**
     * Routed through InitItemByCopy, so it copies every field, including the last-update time and
     * success flag.
     */
    public DispatcherItemType(DispatcherItemType init) {
        InitItemByCopy(init);
    }

    public void InitItemByCopy(Object init1) {

        DispatcherItemType init = (DispatcherItemType) init1;
        copyFrom(init);
    }

    public void copyFrom(DispatcherItemType init) {
        this.ip = init.getIp();
        this.port = init.getPort();
        this.subnetMask = init.getSubnetMask();
        this.gateway = init.getGateway();
        this.id = init.getId();
        this.mac = init.getMac();
        // The Date object itself is shared with the source rather than cloned, so changing it
        // through one item also changes the other.
        this.last_update = (init.getLastUpdate() == null) ? null : init.getLastUpdate();
        this.last_update_success = init.isLastUpdateSuccessful();
        this.version = init.getVersion();
    }

    /**
     * Unset fields print as null and an unset port as 0, e.g. an item built with the no-argument
     * constructor gives "Address: null, Port: 0, ...".
     */
    public String toStringLine() {
        return "Status: dispatcher is online, " +
                    "Address: " + ip +
                    ", Port: " + port +
                    ", Subnetmask: " + subnetMask +
                    ", Gateway: " + gateway +
                    ", MacAddress: " + mac +
                    ", DispatcherID: " + id +
                    ", FirmwareVersion: " + version;
    }

    public String toStringCR() {
        return "Status: dispatcher is online\n" +
                    "Address: " + this.ip +
                    "\nPort: " + this.port +
                    "\nSubnetmask: " + this.subnetMask +
                    "\nGateway: " + this.gateway +
                    "\nMacAddress: " + this.mac +
                    "\nDispatcherID: " + this.id +
                    "\nFirmwareVersion: " + this.version + "\n";
    }

    /**
     * Same fields as toStringCR, with <br> in place of newlines and the whole text wrapped in
     * <html> ... </html>.
     */
    public String toStringHTML() {
        return   "<html>Status: dispatcher is online<br>" +
                "Address: " + this.ip +
                "<br>Port: " + this.port +
                "<br>Subnetmask: " + this.subnetMask +
                "<br>Gateway: " + this.gateway +
                "<br>MacAddress: " + this.mac +
                "<br>DispatcherID: " + this.id +
                "<br>FirmwareVersion: " + this.version +
                "<br></html>";
    }


    public String getVersion() {
        return this.version;
    }

    /**
     * Returning this allows chains such as new DispatcherItemType().setIp(ip).setPort(port).
     */
    public DispatcherItemType setVersion(String version) {
        this.version = version;
        return this;
    }

    public String getIp() {
        return ip;
    }

    public DispatcherItemType setIp(String ip) {
        this.ip = ip;
        return this;
    }

    public int getPort() {
        return port;
    }

    public DispatcherItemType setPort(int port) {
        this.port = port;
        return this;
    }

    public String getSubnetMask() {
        return subnetMask;
    }

    public DispatcherItemType setSubnetMask(String subnetMask) {
        this.subnetMask = subnetMask;
        return this;
    }

    public String getGateway() {
        return gateway;
    }

    public DispatcherItemType setGateway(String gateway) {
        this.gateway = gateway;
        return this;
    }

    public String getId() {
        return id;
    }

    public DispatcherItemType setId(String id) {
        this.id = id;
        return this;
    }

    public String getMac() {
        return mac;
    }

    public DispatcherItemType setMac(String mac) {
        this.mac = mac;
        return this;
    }

    @Override
    public int compareTo(DispatcherItemType o) {
        return this.ip.compareTo(o.getIp());
    }

    @Override
    public int hashCode() {
        // Combines every field that equals checks with the usual multiplier 31, so equal items get
        // equal hashes; 1231 and 1237 stand for true and false of the success flag.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((gateway == null) ? 0 : gateway.hashCode());
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((ip == null) ? 0 : ip.hashCode());
        result = prime * result + ((last_update == null) ? 0 : last_update.hashCode());
        result = prime * result + (last_update_success ? 1231 : 1237);
        result = prime * result + ((mac == null) ? 0 : mac.hashCode());
        result = prime * result + port;
        result = prime * result + ((subnetMask == null) ? 0 : subnetMask.hashCode());
        result = prime * result + ((version == null) ? 0 : version.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares field by field, with null equal only to null; the getClass check keeps
        // subclasses from matching. Because the last-update time and success flag are included,
        // the same dispatcher seen at two update times counts as two distinct items, which affects
        // the duplicate check in DispatcherDataList.add.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DispatcherItemType other = (DispatcherItemType) obj;
        if (gateway == null) {
            if (other.gateway != null)
                return false;
        } else if (!gateway.equals(other.gateway))
            return false;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        if (ip == null) {
            if (other.ip != null)
                return false;
        } else if (!ip.equals(other.ip))
            return false;
        if (last_update == null) {
            if (other.last_update != null)
                return false;
        } else if (!last_update.equals(other.last_update))
            return false;
        if (last_update_success != other.last_update_success)
            return false;
        if (mac == null) {
            if (other.mac != null)
                return false;
        } else if (!mac.equals(other.mac))
            return false;
        if (port != other.port)
            return false;
        if (subnetMask == null) {
            if (other.subnetMask != null)
                return false;
        } else if (!subnetMask.equals(other.subnetMask))
            return false;
        if (version == null) {
            if (other.version != null)
                return false;
        } else if (!version.equals(other.version))
            return false;
        return true;
    }


    public Date getLastUpdate() {
        return last_update;
    }

    public DispatcherItemType setLastUpdate(Date last_update) {
        this.last_update = last_update;
        return this;
    }

    public boolean isLastUpdateSuccessful() {
        return last_update_success;
    }

    public DispatcherItemType setLastUpdateSuccessful(boolean last_update_success) {
        this.last_update_success = last_update_success;
        return this;
    }



}
