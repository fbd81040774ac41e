package de.tordelia.wizepanel.upi.routing;

/**
 * Base of the routing table items (servers, routers, targets): each is known by its id.
 */
public abstract class AWpUpiRoutingItem {
    private String id;

    public AWpUpiRoutingItem() {
        this.id = "";
    }

    public AWpUpiRoutingItem(String id) {
        this.id = id;
    }

    /**
     * Copies the id of another item.
     */
    public void InitItemByCopy(Object other) {
        if (other instanceof AWpUpiRoutingItem) {
            this.id = ((AWpUpiRoutingItem) other).id;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
