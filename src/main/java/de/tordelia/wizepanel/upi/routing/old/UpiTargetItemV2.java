/*
 * Models one target below a router: an id from the base class, a name, a latency and an int type.
 * Values are filled by copying, from a JAXB TargetType or from JSON, and can be written back out
 * to either form. Equality, hashing and ordering look only at the target's own data, never at its
 * id. equals and hashCode use name, latency and type, while compareTo orders by name alone.
 */
package de.tordelia.wizepanel.upi.routing.old;

import de.tordelia.wizepanel.upi.IUpiJsonable;
import de.tordelia.wizepanel.upi.routing.AWpUpiRoutingItem;
import de.tordelia.wizepanel.upi.routing.UpiRoutingNaming.UpiRoutingTargetParams;
import de.tordelia.wizepanel.upi.routing.jaxb.ObjectFactory;
import de.tordelia.wizepanel.upi.routing.jaxb.TargetType;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ziel eines Routers mit Name, Latenz und Typ
 */
public class UpiTargetItemV2 extends AWpUpiRoutingItem implements IUpiJsonable, Comparable <UpiTargetItemV2> {
    private String name;
    private int    latency;
    private int    type;

    public UpiTargetItemV2() {
        super();
    }

    public UpiTargetItemV2( String target_id ) {
        super();
        this.setId( target_id );
    }

    public UpiTargetItemV2( UpiTargetItemV2 copy_parent ) {
        InitItemByCopy( copy_parent );
    }

    public UpiTargetItemV2( TargetType jaxb_target ) {
        InitItemByJaxbType( jaxb_target );
    }

    public UpiTargetItemV2( JSONObject json_target ) throws JSONException {
        fromJson( json_target );
    }

    @SuppressWarnings("unqualified-field-access")
    @Override
    public void InitItemByCopy( Object copy_parent ) {
        if ( ( null == copy_parent ) || !( copy_parent instanceof UpiTargetItemV2 ) )
            return;
        UpiTargetItemV2 copy_parent_cast = (UpiTargetItemV2)copy_parent;
        // All four values are copied. A null or foreign source returns early and leaves this
        // target as it was.
        name = copy_parent_cast.name;
        this.setId( copy_parent_cast.getId() );
        latency = copy_parent_cast.latency;
        type = copy_parent_cast.type;
    }

    @SuppressWarnings("unqualified-field-access")
    public void InitItemByJaxbType( TargetType source_type ) {
        if ( null == source_type )
            return;
        name = source_type.getName();
        this.setId( source_type.getId() );
        // A latency absent from the XML becomes 0.
        latency = ( source_type.getLatency() == null ) ? 0 : source_type.getLatency().intValue();
        type = source_type.getType();
    }

    @SuppressWarnings("unqualified-field-access")
    public TargetType assignItemValuesToJaxbTypeRoot() {
        ObjectFactory jf = new ObjectFactory();
        TargetType retval = jf.createTargetType();
        // Without an id the result is an empty TargetType, so a target with a null or empty id
        // writes no name, latency or type.
        if ( ( null == this.getId() ) || this.getId().isEmpty() )
            return retval;
        retval.setName( name );
        retval.setId( this.getId() );
        retval.setLatency( latency );
        retval.setType( type );
        return retval;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Built from latency, name and type, the same fields equals compares. Latency 5, no name
        // and type 2 give ((31+5)*31+0)*31+2 = 34598.
        result = prime * result + latency;
        result = prime * result + ( ( name == null ) ? 0 : name.hashCode() );
        result = prime * result + type;
        return result;
    }

    @SuppressWarnings("unqualified-field-access")
    @Override
    public boolean equals( Object other ) {
        if ( this == other )
            return true;
        if ( other == null )
            return false;
        if ( getClass() != other.getClass() )
            return false;
        final UpiTargetItemV2 other_cast = (UpiTargetItemV2)other;
        // The id is not compared, so two targets with different ids but the same latency, type and
        // name are equal.
        if ( latency != other_cast.latency )
            return false;
        if ( type != other_cast.type )
            return false;
        if ( name == null ) {
            if ( other_cast.name != null )
                return false;
        }
        else if ( !name.equals( other_cast.name ) )
            return false;
        return true;
    }

    public String getName() {
        return name;
    }

    public UpiTargetItemV2 setName( String target_name ) {
        this.name = target_name;
        return this;
    }

    public int getLatency() {
        return latency;
    }

    public int getType() {
        return type;
    }

    public void setType( int type ) {
        this.type = type;
    }

    public UpiTargetItemV2 setLatency( int target_latency ) {
        this.latency = target_latency;
        return this;
    }

    // IUpiJsonable

    @SuppressWarnings("unqualified-field-access")
    @Override
    public void fromJson( JSONObject source ) throws JSONException {
        // Id, latency and type are required and throw JSONException when absent. Fields read
        // before the failing key keep their new values.
        this.setId( source.getString( UpiRoutingTargetParams.ID.toString() ) );
        latency = source.getInt( UpiRoutingTargetParams.LATENCY.toString() );
        type = source.getInt( UpiRoutingTargetParams.TYPE.toString() );
        // The name is optional: a missing key is swallowed, and name keeps its previous value,
        // which is null on a freshly built target.
        try {
            name = source.getString( UpiRoutingTargetParams.NAME.toString() );
        }
        catch ( JSONException e ) {

        }
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject retval = new JSONObject();
        // Writes the four keys fromJson reads, so a target written here can be read back.
        retval.put( UpiRoutingTargetParams.NAME.toString() , this.name );
        retval.put( UpiRoutingTargetParams.ID.toString() , this.getId() );
        retval.put( UpiRoutingTargetParams.LATENCY.toString() , this.latency );
        retval.put( UpiRoutingTargetParams.TYPE.toString() , this.type );
        return retval;
    }

    @Override
    public int compareTo( UpiTargetItemV2 other ) {
        // Orders by name only; unnamed targets come first.
        return Comparator.nullsFirst( Comparator.<String>naturalOrder() ).compare( name, other.name );
    }
}
