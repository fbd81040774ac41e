/*
 * Holds one routing server as an id (kept by the base class), an address string and a port, plus a
 * checksum and a list of router items beneath it. The server's own three values can be built from,
 * and turned back into, both the JAXB ServerType and a JSON object. The checksum and the router
 * list take part in neither conversion, nor in equality. The router list is the shared state
 * behind the lookup helpers, which walk routers and then each router's targets in list order.
 */
package de.tordelia.wizepanel.upi.routing.old;

import de.tordelia.wizepanel.upi.IUpiJsonable;
import de.tordelia.wizepanel.upi.routing.AWpUpiRoutingItem;
import de.tordelia.wizepanel.upi.routing.jaxb.ObjectFactory;
import de.tordelia.wizepanel.upi.routing.jaxb.ServerType;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlTransient;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("javadoc")
public class UpiServerItemV2 extends AWpUpiRoutingItem implements IUpiJsonable {

    private String ip;
    private int port;

    /**
     * Copied by InitItemByCopy and reachable through getter and setter, but left out of JSON, JAXB
     * conversion, equals and hashCode.
     */
    private String checksum;

    /**
     * Starts empty and is replaced as a whole by setRouters. getRouters hands out this same list,
     * so changes made through it by callers show up here.
     */
    private List <UpiRouterItemV2> routers = new LinkedList <UpiRouterItemV2>();

    // JSON naming elements
    private static final String ID = "id";
    private static final String IP = "ip";
    private static final String PORT = "port";

    public UpiServerItemV2() {
        super();
    }

    public UpiServerItemV2( String server_id , String server_ip , int server_port ) {
        super( server_id );
        this.ip = server_ip;
        this.port = server_port;
    }

    public UpiServerItemV2( UpiServerItemV2 copy_parent ) {
        // Goes through InitItemByCopy, so a null source leaves id, ip and checksum null, port 0
        // and the router list empty.
        InitItemByCopy( copy_parent );
    }

    public UpiServerItemV2( ServerType jaxb_root ) {
        InitItemByJaxbType( jaxb_root );
    }

    public UpiServerItemV2( JSONObject json_parent ) throws JSONException {
        this.fromJson( json_parent );
    }

    @SuppressWarnings("unqualified-field-access")
    @Override
    public void InitItemByCopy( Object copy_parent ) {
        // A null or foreign object returns before anything is changed, including the base-class
        // copy.
        if ( ( null == copy_parent ) || !( copy_parent instanceof UpiServerItemV2 ) )
            return;
        UpiServerItemV2 copy_parent_cast = (UpiServerItemV2)copy_parent;
        super.InitItemByCopy( copy_parent );
        // Only id, ip, port and checksum are taken over here. The router list keeps whatever this
        // object already holds, which for the copy constructor is a new empty list.
        this.setId( copy_parent_cast.getId() );
        ip = copy_parent_cast.ip;
        port = copy_parent_cast.port;
        checksum = copy_parent_cast.checksum;
    }

    @SuppressWarnings("unqualified-field-access")
    public void InitItemByJaxbType( ServerType jaxb_root ) {
        if ( null == jaxb_root )
            return;
        // Only id, ip and port are read from the JAXB type; routers and checksum keep their
        // current values.
        this.setId( jaxb_root.getId() );
        ip = jaxb_root.getIp();
        port = jaxb_root.getPort();
    }

    @SuppressWarnings("unqualified-field-access")
    public ServerType assignItemValuesToJaxbTypeRoot() {
        ObjectFactory cFactory = new ObjectFactory();
        ServerType retval = cFactory.createServerType();
        // The result holds id, ip and port only; routers are not written into the ServerType.
        retval.setId( this.getId() );
        retval.setIp( ip );
        retval.setPort( port );
        return retval;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same three fields as equals, so equal servers hash alike. With id and ip null
        // and port 80 the result is 31*(31*(31+0)+0)+80 = 29871.
        result = prime * result + ( ( this.getId() == null ) ? 0 : this.getId().hashCode() );
        result = prime * result + ( ( ip == null ) ? 0 : ip.hashCode() );
        result = prime * result + port;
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
        UpiServerItemV2 other = (UpiServerItemV2)other_obj;
        // Null ids and ips count as equal to each other; checksum and routers are not compared.
        if ( this.getId() == null ) {
            if ( other.getId() != null )
                return false;
        }
        else if ( !this.getId().equals( other.getId() ) )
            return false;
        if ( ip == null ) {
            if ( other.ip != null )
                return false;
        }
        else if ( !ip.equals( other.ip ) )
            return false;
        if ( port != other.port )
            return false;
        return true;
    }

    public String getIp() {
        return ip;
    }

    public UpiServerItemV2 setIp( String server_ip ) {
        this.ip = server_ip;
        return this;
    }

    public int getPort() {
        return port;
    }

    public UpiServerItemV2 setPort( int server_port ) {
        this.port = server_port;
        return this;
    }

    public List <UpiRouterItemV2> getRouters() {
        return routers;
    }

    /**
     * JAXB binds the router list through this setter, nesting each entry as a router element
     * inside a routerList wrapper element.
     */
    @XmlElementWrapper( name = "routerList" )
    @XmlElement( name = "router" )
    public UpiServerItemV2 setRouters( List <UpiRouterItemV2> routers ) {
        this.routers = routers;
        return this;
    }

    public String getChecksum() {
        return this.checksum;
    }

    /**
     * Keeps the checksum out of the XML mapping.
     */
    @XmlTransient
    public UpiServerItemV2 setChecksum( String checksum ) {
        this.checksum = checksum;
        return this;
    }

    // ------------------ IUpiJsonable

    @SuppressWarnings("unqualified-field-access")
    @Override
    public void fromJson( JSONObject json_parent ) throws JSONException {
        // Every key is required: getString and getInt throw JSONException when one is missing, and
        // fields read before the failing key keep their new values.
        this.setId( json_parent.getString( ID ) );
        ip = json_parent.getString( IP );
        port = json_parent.getInt( PORT );
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Writes the same three keys fromJson reads, so the output can be read back into an equal
        // server.
        JSONObject retval = new JSONObject();
        retval.put( ID , this.getId() );
        retval.put( IP , this.ip );
        retval.put( PORT , this.port );
        return retval;
    }

    // ------------------ ROUTERS

    @SuppressWarnings("synthetic-access")
    public void addRouter( UpiRouterItemV2 router_to_add ) {
        // Duplicates are judged by the router type's equals, so a router equal to one already
        // listed is not added again.
        if ( routers.contains( router_to_add ) )
            return;
        routers.add( router_to_add );
    }

    public void removeRouter( UpiRouterItemV2 router_to_remove ) {
        // Removes the first equal element only; a router not in the list is ignored.
        routers.remove( router_to_remove );
    }

    public UpiRouterItemV2 getRouterById( String router_id ) {
        // Linear scan in list order. The first router whose id equals the argument is returned, or
        // null if none matches.
        for ( UpiRouterItemV2 next_router : routers ) {
            if ( next_router.getId().equals( router_id ) )
                return next_router;
        }
        return null;
    }

    public UpiTargetItemV2 getTargetById( String target_id ) {
        // Searches every target of every router in order; the first id match is returned,
        // otherwise null.
        for ( UpiRouterItemV2 next_router : routers ) {
            for ( UpiTargetItemV2 next_target : next_router.getTargets() ) {
                if ( next_target.getId().equals( target_id ) )
                    return next_target;
            }
        }
        return null;
    }

    public void removeTargetById( String target_id ) {
        for ( UpiRouterItemV2 next_router : routers ) {
            // Removes through the iterator, so the target can be dropped during the walk. The
            // method returns after the first match, so later targets with the same id stay.
            for ( Iterator <UpiTargetItemV2> it_targets = next_router.getTargets().iterator(); it_targets.hasNext(); ) {
                UpiTargetItemV2 next_target = it_targets.next();
                if ( next_target.getId().equals( target_id ) ) {
                    it_targets.remove();
                    return;
                }
            }
        }
    }

}
