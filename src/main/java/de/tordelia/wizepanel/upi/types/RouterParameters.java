/*
 * Holds the settings of one router: ip, port, name, subnet, gateway, mac, version, maxwp,
 * last-seen value, status, time zone and a DHCP flag, each with a non-null default. Values come in
 * by copying another instance or from JSON, given either as a string or as a parsed object. They
 * go out through toJSON, whose keys match those importFrom reads. Parsing is lenient: each key is
 * read on its own, and a missing or wrongly typed one leaves that field at its current value.
 * equals and hashCode cover all twelve fields, while equalsCore compares only ip, port, subnet,
 * gateway and mac.
 */
package de.tordelia.wizepanel.upi.types;

import de.tordelia.wizepanel.upi.UpiResDescrNaming;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Die allesmöglichen Parameter eines WizeRouters
 */
@SuppressWarnings("javadoc")
public class RouterParameters {

    private String  ip          = "";
    private int     port        = 0;
    private String  name        = "";
    private String  subnet      = "";
    private String  gateway     = "";
    private String  mac         = "";
    /**
     * The version keeps this default until one is imported or set.
     */
    private String  version     = "v1.08";
    /**
     * Like last_seen, -1 stays in place when no number was imported.
     */
    private int     maxwp       = -1;
    private boolean dhcp        = false;
    private int     last_seen   = -1;
    private String  status      = "";
    private String  time_zone   = "";

    /**
     * Key names used directly in JSON; the other keys come from UpiResDescrNaming.
     */
    public static final String PARAM_MAXWP = "maxwp";
    public static final String PARAM_LASTSEEN = "lastseen";
    public static final String PARAM_STATUS = "status";
    public static final String PARAM_TIMEZONE = "timezone";
    public static final String PARAM_DHCP = "dhcp";
    public static final String PARAM_NAME = "name";

    public RouterParameters() {
        super();
    }

    public void importFrom( RouterParameters copy_parms ) {
        // Copies all twelve fields. Strings are shared, which is harmless since they are
        // immutable. A null argument throws NullPointerException on this first access.
        ip = copy_parms.ip;
        port = copy_parms.port;
        name = copy_parms.name;
        subnet = copy_parms.subnet;
        gateway = copy_parms.gateway;
        mac = copy_parms.mac;
        version = copy_parms.version;
        maxwp = copy_parms.maxwp;
        last_seen = copy_parms.last_seen;
        status = copy_parms.status;
        time_zone = copy_parms.time_zone;
        dhcp = copy_parms.dhcp;
    }

    public RouterParameters( String json_parms ) {
        JSONObject json_parms_jsonobj = null;
        // If the string is not valid JSON, the stack trace is printed and the object keeps all its
        // defaults.
        try {
            json_parms_jsonobj = new JSONObject( json_parms );
        } catch ( JSONException e ) {
            e.printStackTrace();
            return;
        }
        importFrom( json_parms_jsonobj );
    }

    public void importFrom( JSONObject json_parms_jsonobj ) {
        try {
            // Each key has its own try block, so one missing or mistyped value does not stop the
            // rest. A field whose key fails keeps its earlier value.
            ip = json_parms_jsonobj.getString( UpiResDescrNaming.UpiResDescrIpAddress.RESPAR_ROUTER_IP.toString() );
        } catch ( JSONException e ) {
        }
        try {
            port = json_parms_jsonobj.getInt( UpiResDescrNaming.UpiResDescrIpAddress.RESPAR_ROUTER_PORT.toString() );
        } catch ( JSONException e ) {
        }
        try {
            name = json_parms_jsonobj.getString( PARAM_NAME );
        } catch ( JSONException e ) {
        }
        try {
            mac = json_parms_jsonobj.getString( UpiResDescrNaming.UpiResDescrIpAddress.RESPAR_ROUTER_MAC.toString() );
        } catch ( JSONException e ) {
        }
        try {
            subnet = json_parms_jsonobj.getString( UpiResDescrNaming.UpiResDescrIpAddress.RESPAR_ROUTER_SUBNET.toString() );
        } catch ( JSONException e ) {
        }
        try {
            gateway = json_parms_jsonobj.getString( UpiResDescrNaming.UpiResDescrIpAddress.RESPAR_ROUTER_GATEWAY.toString() );
        } catch ( JSONException e ) {
        }
        try {
            // Goes through setVersion, so the imported version has control characters stripped and
            // surrounding whitespace trimmed.
            this.setVersion( json_parms_jsonobj.getString( UpiResDescrNaming.UpiResDescrStandardEntry.RESOURCE_ROUTER_VERSION.toString() ) );
        } catch ( JSONException e ) {
        }
        try {
            maxwp = json_parms_jsonobj.getInt( PARAM_MAXWP );
        } catch ( JSONException e ) {
        }
        try {
            last_seen = json_parms_jsonobj.getInt( PARAM_LASTSEEN );
        } catch ( JSONException e ) {
        }
        try {
            status = json_parms_jsonobj.getString( PARAM_STATUS );
        } catch ( JSONException e ) {
        }
        try {
            time_zone = json_parms_jsonobj.getString( PARAM_TIMEZONE );
        } catch ( JSONException e ) {
        }
        try {
            // org.json's getBoolean also accepts the strings true and false; anything else throws
            // and keeps the current flag.
            dhcp = json_parms_jsonobj.getBoolean( PARAM_DHCP );
        } catch ( JSONException e ) {
        }
    }

    /**
     * Writes all twelve fields under the keys importFrom reads, so feeding this output back in
     * reproduces the values. A failing put is swallowed and only that key is missing.
     */
    public JSONObject toJSON() {
        JSONObject retval = new JSONObject();
        try {
            retval.put( UpiResDescrNaming.UpiResDescrIpAddress.RESPAR_ROUTER_IP.toString() , ip );
        } catch ( JSONException e ) {
        }
        try {
            retval.put( UpiResDescrNaming.UpiResDescrIpAddress.RESPAR_ROUTER_PORT.toString() , port );
        } catch ( JSONException e ) {
        }
        try {
            retval.put( UpiResDescrNaming.UpiResDescrIpAddress.RESPAR_ROUTER_MAC.toString() , mac );
        } catch ( JSONException e ) {
        }
        try {
            retval.put( UpiResDescrNaming.UpiResDescrIpAddress.RESPAR_ROUTER_SUBNET.toString() , subnet );
        } catch ( JSONException e ) {
        }
        try {
            retval.put( UpiResDescrNaming.UpiResDescrIpAddress.RESPAR_ROUTER_GATEWAY.toString() , gateway );
        } catch ( JSONException e ) {
        }
        try {
            retval.put( UpiResDescrNaming.UpiResDescrStandardEntry.RESOURCE_ROUTER_VERSION.toString(), version );
        } catch ( JSONException e ) {
        }
        try {
            retval.put( PARAM_MAXWP, maxwp );
        } catch ( JSONException e ) {
        }
        try {
            retval.put( PARAM_LASTSEEN, last_seen );
        } catch ( JSONException e ) {
        }
        try {
            retval.put( PARAM_STATUS, status );
        } catch ( JSONException e ) {
        }
        try {
            retval.put( PARAM_TIMEZONE, time_zone );
        } catch ( JSONException e ) {
        }
        try {
            retval.put( PARAM_DHCP, dhcp );
        } catch ( JSONException e ) {
        }
        try {
            retval.put( PARAM_NAME, name );
        } catch ( JSONException e ) {
        }
        return retval;
    }

    @Override
    public String toString() {
        try {
            // Pretty-prints with an indent of four. If that throws, a fresh JSON object is built
            // and returned in compact form.
            return toJSON().toString( 4 );
        } catch ( JSONException e ) {
            return toJSON().toString();
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + ( dhcp ? 1231 : 1237 );
        // Covers every field equals compares, so equal objects get equal hashes.
        result = prime * result + ( ( gateway == null ) ? 0 : gateway.hashCode() );
        result = prime * result + ( ( name == null ) ? 0 : name.hashCode() );
        result = prime * result + ( ( ip == null ) ? 0 : ip.hashCode() );
        result = prime * result + last_seen;
        result = prime * result + ( ( mac == null ) ? 0 : mac.hashCode() );
        result = prime * result + maxwp;
        result = prime * result + port;
        result = prime * result + ( ( status == null ) ? 0 : status.hashCode() );
        result = prime * result + ( ( subnet == null ) ? 0 : subnet.hashCode() );
        result = prime * result + ( ( time_zone == null ) ? 0 : time_zone.hashCode() );
        result = prime * result + ( ( version == null ) ? 0 : version.hashCode() );
        return result;
    }

    @SuppressWarnings("unqualified-field-access")
    @Override
    public boolean equals( Object other_obj ) {
        if ( this == other_obj )
            return true;
        if ( other_obj == null )
            return false;
        if ( getClass() != other_obj.getClass() )
            return false;
        RouterParameters other = (RouterParameters)other_obj;
        // Compares all twelve fields; a null field equals only another null.
        if ( dhcp != other.dhcp )
            return false;
        if ( gateway == null ) {
            if ( other.gateway != null )
                return false;
        }
        else if ( !gateway.equals( other.gateway ) )
            return false;
        if ( name == null ) {
            if ( other.name != null )
                return false;
        }
        else if ( !name.equals( other.name ) )
            return false;
        if ( ip == null ) {
            if ( other.ip != null )
                return false;
        }
        else if ( !ip.equals( other.ip ) )
            return false;
        if ( last_seen != other.last_seen )
            return false;
        if ( mac == null ) {
            if ( other.mac != null )
                return false;
        }
        else if ( !mac.equals( other.mac ) )
            return false;
        if ( maxwp != other.maxwp )
            return false;
        if ( port != other.port )
            return false;
        if ( status == null ) {
            if ( other.status != null )
                return false;
        }
        else if ( !status.equals( other.status ) )
            return false;
        if ( subnet == null ) {
            if ( other.subnet != null )
                return false;
        }
        else if ( !subnet.equals( other.subnet ) )
            return false;
        if ( time_zone == null ) {
            if ( other.time_zone != null )
                return false;
        }
        else if ( !time_zone.equals( other.time_zone ) )
            return false;
        if ( version == null ) {
            if ( other.version != null )
                return false;
        }
        else if ( !version.equals( other.version ) )
            return false;
        return true;
    }

    @SuppressWarnings("unqualified-field-access")
    public String getIp() {
        return ip;
    }

    @SuppressWarnings("unqualified-field-access")
    public void setIp( String ip ) {
        this.ip = ip;
    }

    @SuppressWarnings("unqualified-field-access")
    public int getPort() {
        return port;
    }

    @SuppressWarnings("unqualified-field-access")
    public void setPort( int port ) {
        this.port = port;
    }

    @SuppressWarnings("unqualified-field-access")
    public String getSubnet() {
        return subnet;
    }

    @SuppressWarnings("unqualified-field-access")
    public void setSubnet( String subnet ) {
        this.subnet = subnet;
    }

    @SuppressWarnings("unqualified-field-access")
    public String getGateway() {
        return gateway;
    }

    @SuppressWarnings("unqualified-field-access")
    public void setGateway( String gateway ) {
        this.gateway = gateway;
    }

    @SuppressWarnings("unqualified-field-access")
    public String getMac() {
        return mac;
    }

    @SuppressWarnings("unqualified-field-access")
    public void setMac( String mac ) {
        this.mac = mac;
    }

    @SuppressWarnings("unqualified-field-access")
    public String getVersion() {
        return version;
    }

    @SuppressWarnings("unqualified-field-access")
    public void setVersion( String version ) {
        if ( version != null ) {
            // Removes every control character anywhere in the string, then trims. For example, a
            // leading tab and a trailing CR LF around v1.09 leave just v1.09. Null is stored as
            // given.
            version = version.replaceAll( "\\p{Cntrl}" , "" ).trim();
        }
        this.version = version;
    }

    @SuppressWarnings("unqualified-field-access")
    public int getMaxWP() {
        return maxwp;
    }

    @SuppressWarnings("unqualified-field-access")
    public void setMaxWP( int maxwp ) {
        this.maxwp = maxwp;
    }

    @SuppressWarnings("unqualified-field-access")
    public int getLastSeen() {
        return last_seen;
    }

    @SuppressWarnings("unqualified-field-access")
    public void setLastSeen( int last_seen ) {
        this.last_seen = last_seen;
    }

    @SuppressWarnings("unqualified-field-access")
    public String getStatus() {
        return status;
    }

    @SuppressWarnings("unqualified-field-access")
    public void setStatus( String status ) {
        this.status = status;
    }

    @SuppressWarnings("unqualified-field-access")
    public String getTimeZone() {
        return time_zone;
    }

    @SuppressWarnings("unqualified-field-access")
    public void setTimeZone( String time_zone ) {
        this.time_zone = time_zone;
    }

    @SuppressWarnings("unqualified-field-access")
    public boolean isDHCP() {
        return dhcp;
    }

    @SuppressWarnings("unqualified-field-access")
    public void setDHCP( boolean dhcp ) {
        this.dhcp = dhcp;
    }

    /**
     * Liefert den Namen des Routers zurueck, ohne Namen IP und Port.
     * @return Name des Routers.
     */
    @SuppressWarnings("unqualified-field-access")
    public String getName() {
        // An empty name falls back to ip and port joined by a colon. With the defaults, an empty
        // ip and port 0, the result is ":0".
        if ( name.length() < 1 )
            return getIp() + ":" + getPort();
        return name;
    }

    /**
     * Setzt den Namen des Routers.
     * @param name Name des Routers.
     */
    @SuppressWarnings("unqualified-field-access")
    public void setName( String name ) {
        this.name = name;
    }

    /**
     * Vergleicht nur die Kern-Eigenschaften des Routers.
     * @param params Parameterobjekt mit denen dieses Objekt verglichen werden soll
     * @return true, wenn alle elementaren Eingenschaften gleich sind
     */
    public boolean equalsCore(RouterParameters params) {
        // Only ip, port, subnet, gateway and mac are compared; name, version, status, time zone,
        // dhcp, maxwp and last_seen may differ. A null argument throws NullPointerException.
        if ( ip == null ) {
            if ( params.ip != null )
                return false;
        }
        else if ( !ip.equals( params.ip ) )
            return false;
        if ( port != params.port )
            return false;
        if ( subnet == null ) {
            if ( params.subnet != null )
                return false;
        }
        else if ( !subnet.equals( params.subnet ) )
            return false;
        if ( gateway == null ) {
            if ( params.gateway != null )
                return false;
        }
        else if ( !gateway.equals( params.gateway ) )
            return false;
        if ( mac == null ) {
            if ( params.mac != null )
                return false;
        }
        else if ( !mac.equals( params.mac ) )
            return false;
        return true;
    }
}
