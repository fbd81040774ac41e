/*
 * Persists the routing document as a JAXBElement. File and string reading and writing go to a
 * per-instance context handler bound to the JAXB package path. Each read stores its result in the
 * inherited item_root, which getRootValue uses as a cache, loading from file on first access.
 * Writes leave item_root untouched.
 */
package de.tordelia.wizepanel.upi.routing.old;

import de.tordelia.wizepanel.upi.routing.jaxb.WpUpiRoutingType;

import javax.xml.bind.JAXBElement;

class WpUpiRoutingJaxbProxy extends AWpPersistWithJaxb <JAXBElement<WpUpiRoutingType>> {
    /**
     * Package that the context handler is created for; it holds the generated routing types.
     */
    private final static String                          JAXB_CONTEXT_INSTANCE_PATH = "de.tordelia.wizepanel.upi.routing.jaxb";

    /**
     * One per instance. The constructor points it to this proxy's own file.
     */
    private final JaxbContextHandler<WpUpiRoutingType> jaxbContextHandler         = new JaxbContextHandler <WpUpiRoutingType>( JAXB_CONTEXT_INSTANCE_PATH );

    public WpUpiRoutingJaxbProxy( String storage_filename ) {
        this.setItemStorageName( storage_filename );
        // The storage name has to be set first, because the handler is given the value read back
        // through getItemStorageName.
        jaxbContextHandler.setStorageFile( this.getItemStorageName() );
    }

    @Override
    public JAXBElement<WpUpiRoutingType> readItemFromFile() {
        item_root = jaxbContextHandler.readFromFile();
        return this.item_root;
    }

    @Override
    public void writeItemToFile( JAXBElement<WpUpiRoutingType> content_to_write ) {
        // Writing does not refresh item_root, so getRootValue keeps returning the last value that
        // was read.
        jaxbContextHandler.writeToFile( content_to_write );
    }

    @Override
    public JAXBElement<WpUpiRoutingType> readItemFromString( String content_to_read ) {
        item_root = jaxbContextHandler.readFromString( content_to_read );
        return this.item_root;
    }

    @Override
    public String writeItemToString( JAXBElement<WpUpiRoutingType> content_to_write ) {
        return jaxbContextHandler.writeToString( content_to_write );
    }

    @Override
    public WpUpiRoutingType getRootValue() {
        // Lazy load: the file is read only while nothing is cached. If the read still yields null,
        // null is returned rather than an exception.
        if ( item_root == null )
            readItemFromFile();
        if ( item_root != null )
            return this.item_root.getValue();
        return null;
    }

}
