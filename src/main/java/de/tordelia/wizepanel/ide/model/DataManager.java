/*
 * Holds the IDE's copy of the routing model, routers and their targets, in a singleton that is
 * loaded from WPServer when first accessed. reload compares a RoutingTable with this model. If the
 * set of routers or targets differs, it rebuilds the model and fires managerChanged; otherwise it
 * copies changed parameters in place and fires routerChanged or targetChanged for each changed
 * item. Targets are kept as Target wrappers, and the lookup methods cast back to that type.
 * getRouters and importFrom see only routers filtered by the current server group, while the id
 * lookups search the whole model.
 */
package de.tordelia.wizepanel.ide.model;

import de.tordelia.wizepanel.core.groups.GroupData;
import de.tordelia.wizepanel.core.groups.GroupManager;
import de.tordelia.wizepanel.ide.wpserver.WPServer;
import de.tordelia.wizepanel.upi.routing.RoutingTable;
import de.tordelia.wizepanel.upi.routing.UpiRouterItem;
import de.tordelia.wizepanel.upi.routing.UpiRoutingHandler;
import de.tordelia.wizepanel.upi.routing.UpiTargetItem;
import de.tordelia.wizepanel.upi.types.RouterParameters;
import de.tordelia.wizepanel.upi.types.TargetParameters;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataManager {
    private final static Logger logger = LogManager.getLogger(DataManager.class);

    // Singleton instance...
    private static DataManager manager = null;

    private final UpiRoutingHandler xrouting = new UpiRoutingHandler();

    /**
     * A HashSet, so registering the same listener twice keeps one entry and fires one callback.
     */
    private final Set<ManagerListener> change_listeners = new HashSet<ManagerListener>();

    public void reload(RoutingTable table) {
        if (table == null) {
            return;
        }

        // The table is parsed into a separate handler first, so the held model stays as it is
        // until a structural change has been decided.
        UpiRoutingHandler xroute = new UpiRoutingHandler();
        boolean xchange = false;
        xroute.fromRoutingTable(table);

        // A change in router count is enough to force a rebuild, which skips the finer checks
        // below.
        xchange = table.getRouters().length != xrouting.getRouters().size();

        // do we have all routers that are supposed to be there?
        if (!xchange) {
            // The counts are equal here, so finding every table router id in the model means both
            // hold the same routers, unless the table repeats an id.
            for (String rid : table.getRouters()) {
                if (xrouting.getRouterById(rid) == null) {
                    xchange = true;
                    break;
                }
            }
        }

        // do we have all targets per router that are to be there?
        if (!xchange) {
            for (UpiRouterItem xritem : xrouting.getRouters()) {
                if (xritem.getTargets().size() != table.getRouterTargets(xritem.getId()).length) {
                    xchange = true;
                    break;
                }
                // This break only leaves the target loop; the check on xchange below carries it
                // out of the router loop as well.
                for (String tid : table.getRouterTargets(xritem.getId())) {
                    if (xritem.getTargetById(tid) == null) {
                        xchange = true;
                        break;
                    }
                }
                if (xchange) {
                    break;
                }
            }
        }

        logger.debug("Structure changed: {}", xchange);

        if (xchange) {
            // Each router from the fresh table is merged in by addRouter, which wraps its targets
            // as Target objects and fires managerChanged once per router, then once more below.
            xrouting.getRouters().clear();
            for (UpiRouterItem ri : xroute.getRouters()) {
                this.addRouter(ri);
            }
            this.inform_all_change_listeners();
            return;
        }

        // Only structure is unchanged here. The loop goes through getManager().getRouters(), so it
        // walks the singleton's group-filtered copies. Those copies share their parameter objects
        // with the model, so importFrom and fullCopyFrom update the model itself, and targets
        // hidden by the filter are not compared.
        for (UpiRouterItem r : this.getManager().getRouters()) {
            RouterParameters it = table.getRouterParameters(r.getId());
            if (!r.getParams().equals(it)) {
                r.getParams().importFrom(it);
                this.inform_router_change_listeners(r.getId());
            }
            for (UpiTargetItem t : r.getTargets()) {
                TargetParameters ti = table.getRouterTargetParameters(r.getId(), t.getId());
                if (!t.getParams().equals(ti)) {
                    t.getParams().fullCopyFrom(ti);
                    inform_target_change_listeners(t.getId());
                }
            }
        }
    }

    /**
     * Synchronized lazy creation. manager is assigned before reload runs, so the getManager() call
     * inside reload returns this same instance and does not create another.
     */
    public static synchronized DataManager getManager() {
        if (DataManager.manager == null) {
            DataManager.manager = new DataManager();
            DataManager.manager.reload(WPServer.getRouting(false));
        }

        return DataManager.manager;
    }

    /**
     * The cast holds for targets created by addRouter(UpiRouterItem), which wraps each one in a
     * Target.
     */
    public synchronized Target getTargetByName(String name) {
        return (Target) xrouting.getTargetByName(name);
    }

    public synchronized UpiRouterItem getRouterByName(String name) {
        return xrouting.getRouterByName(name);
    }

    /**
     * Only a real rename acts: the model is updated first, listeners are told, and then the server
     * gets the new name.
     */
    public void setRouterName(UpiRouterItem rr, String stname) {
        if (!rr.getParams().getName().equals(stname)) {
            rr.getParams().setName(stname);
            this.inform_router_change_listeners(rr.getId());
            WPServer.setRouterName(rr.getId(), stname);
            return;
        }
    }

    public void setTargetName(Target target, String stname) {
        String oldname = target.getParams().getName();
        if (!oldname.equals(stname)) {
            target.getParams().setName(stname);
            this.inform_target_change_listeners(target.getId());
            // The old name is passed along with the new one, which is why it was read before
            // setName.
            WPServer.setTargetName(target.getId(), oldname, stname);
            return;
        }
    }

    /**
     * Listeners are told first, and then the whole model is written to the server as one routing
     * table.
     */
    public void saveWpData() {
        this.inform_all_change_listeners();
        WPServer.setRouting(this.xrouting.toRoutingTable());
    }

    /**
     * Adds an empty router with no parameters copied and fires no listener.
     */
    public UpiRouterItem addRouter(String routerId) {
        UpiRouterItem rspec = new UpiRouterItem(routerId);
        this.xrouting.addRouter(rspec);
        return rspec;
    }

    /**
     * Merges by id. An existing router is reused; otherwise an empty one is added. Its parameters
     * are then imported, and each target of the given router is wrapped in a new Target bound to
     * the model's router, not to the given one.
     */
    public void addRouter(UpiRouterItem router) {
        UpiRouterItem rspec = this.xrouting.getRouterById(router.getId());
        if (rspec == null) {
            rspec = this.addRouter(router.getId());
        }

        rspec.getParams().importFrom(router.getParams());
        for (UpiTargetItem t : router.getTargets()) {
            Target tt = new Target(rspec, t);
            rspec.addTarget(tt);
        }

        xrouting.validate_targets();
        this.inform_all_change_listeners();
    }

    /**
     * dm.getRouters() is group-filtered, so only the targets visible in the current group are
     * copied into this model.
     */
    public synchronized void importFrom(DataManager dm) {
        this.xrouting.getRouters().clear();
        for (UpiRouterItem r : dm.getRouters()) {
            this.addRouter(r);
        }
        this.inform_all_change_listeners();
    }

    public void removeRouter(UpiRouterItem router) {
        this.xrouting.removeRouter(router.getId());
        // Unlike removeTargetById, removing a router is saved to the server straight away.
        this.saveWpData();
    }

    public List<UpiRouterItem> getRouters() {
        return filterByGroup(xrouting.getRouters());
    }

    /**
     * "superGroup" returns the list untouched. Otherwise the current group string is split on ",
     * ", e.g. "A, B" gives [A, B]. A target is removed only if some group lists it and none of
     * those groups is current; targets in no group stay. Each router is handed back as a copy that
     * shares its parameters and targets but holds its own target list, so the model keeps every
     * target.
     */
    public List<UpiRouterItem> filterByGroup(List<UpiRouterItem> routers) {
        String current_group = WPServer.getCurrentGroup();
        if (current_group.equals("superGroup")) {
            return routers;
        }

        List<String> current_groups = Arrays.asList(current_group.split(", "));
        List<UpiRouterItem> visible = new LinkedList<UpiRouterItem>();
        for (UpiRouterItem router : routers) {
            UpiRouterItem r = new UpiRouterItem(router).setTargets(new LinkedList<UpiTargetItem>(router.getTargets()));
            visible.add(r);
            Iterator<?> it = r.getTargets().iterator();
            while (it.hasNext()) {
                Target t = (Target) it.next();

                // Drop targets that belong to some group, but to none of the current groups
                boolean display_associated = false;
                boolean in_current_group = false;
                for (GroupData wpGroup : GroupManager.getManager().getGroups()) {
                    // Groups list targets by their short label, which is the name or "id:<id>"
                    // when the name is empty. For example, if group A lists "T1" and the current
                    // group is B, T1 is dropped.
                    if (wpGroup.wizpanels.contains(t.getFormattedLabel(false))) {
                        // Display part associated.
                        display_associated = true;
                        if (current_groups.contains(wpGroup.name)) {
                            in_current_group = true;
                        }
                    }
                }
                if (display_associated && !in_current_group) {// This display is in none of the current groups
                    it.remove();
                }
            }
        }

        return visible;
    }

    /**
     * Searches the whole model, ignoring the group filter.
     */
    public UpiRouterItem getRouterById(String routerId) {
        return xrouting.getRouterById(routerId);
    }

    @Override
    public String toString() {
        return xrouting.toString();
    }

    public void addChangeListener(final ManagerListener ml) {
        synchronized (this.change_listeners) {
            this.change_listeners.add(ml);
        }
    }

    public void removeChangeListener(final ManagerListener ml) {
        synchronized (this.change_listeners) {
            this.change_listeners.remove(ml);
        }
    }

    /**
     * Callbacks run while the listener set is locked and being iterated, so a listener must not
     * add or remove listeners from inside a callback.
     */
    private void inform_all_change_listeners() {
        synchronized (this.change_listeners) {
            for (ManagerListener ml : this.change_listeners) {
                ml.managerChanged();
            }
        }
    }

    /**
     * Replaces the model's routers without wrapping targets or telling any listener.
     */
    public void setRouters(List<UpiRouterItem> routers) {
        this.xrouting.setRouters(routers);
    }

    /**
     * Searches every router, ignoring the group filter, and returns the first target with a
     * matching id, or null.
     */
    public Target getExistingTargetById(String targetId) {
        UpiTargetItem result = null;
        for (UpiRouterItem r : xrouting.getRouters()) {
            if ((result = r.getTargetById(targetId)) != null) {
                return (Target) result;
            }
        }
        return null;
    }

    /**
     * Listeners are told, but nothing is sent to the server until saveWpData is called.
     */
    public void removeTargetById(String id) {
        this.xrouting.removeTargetById(id);
        this.inform_all_change_listeners();
    }

    /**
     * Does nothing if the id is not in the model, so no listener ever gets a null target.
     */
    public void inform_target_change_listeners(String targetId) {
        Target target = (Target) this.xrouting.getTargetById(targetId);
        if (target == null) {
            return;
        }
        synchronized (this.change_listeners) {
            for (ManagerListener ml : this.change_listeners) {
                ml.targetChanged(target);
            }
        }
    }

    private void inform_router_change_listeners(String routerId) {
        UpiRouterItem router = this.xrouting.getRouterById(routerId);
        if (router == null) {
            return;
        }
        synchronized (this.change_listeners) {
            for (ManagerListener ml : this.change_listeners) {
                ml.routerChanged(router);
            }
        }
    }

    /**
     * Only fires routerChanged for the router's id; the router passed in is not copied into the
     * model.
     */
    public void updateRouter(UpiRouterItem router) {
        this.inform_router_change_listeners(router.getId());
    }
}
