/*
 * Gathers configuration and runtime problems of the server into one shared warning list and serves
 * that list as JSON or as a copy. reset empties the list and runs the checks in a fixed order:
 * locator file errors, adapter errors, license accounting, templates, rules and unused adapter
 * sources, then panels and dispatchers if asked. The license and rule checks also repair
 * configuration: they delete adapter parts or rules and save the result. Other code adds entries
 * through the public add* methods. Every add clears the static last_hash, so a caller holding an
 * old hash gets fresh JSON from toJSONString.
 */
package de.tordelia.wizepanel.server;

import de.tordelia.wizepanel.core.Schadchen;
import de.tordelia.wizepanel.core.WpTimeUtils;
import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.adapters.AggregateAdapter;
import de.tordelia.wizepanel.core.license.LicenseManager;
import de.tordelia.wizepanel.core.locator.WpSystemLocator;
import de.tordelia.wizepanel.core.warnings.WarningList;
import de.tordelia.wizepanel.core.warnings.WarningListEntry;
import de.tordelia.wizepanel.eventmanager.FileAdapterManager;
import de.tordelia.wizepanel.eventmanager.RulesLibrary;
import de.tordelia.wizepanel.prot.data.DispatcherItemType;
import de.tordelia.wizepanel.prot.data.WizePanelItemType;
import de.tordelia.wizepanel.ruleslib.Rule;
import de.tordelia.wizepanel.server.http.WpUpiServerLocator;
import de.tordelia.wizepanel.server.http.WpUpiServerStaticFactory;
import de.tordelia.wizepanel.templates.TemplateInfo;
import de.tordelia.wizepanel.upi.engine.dispatchers.DispatcherPool;
import de.tordelia.wizepanel.upi.routing.UpiRouterItem;
import de.tordelia.wizepanel.upi.routing.UpiRoutingHandler;
import de.tordelia.wizepanel.upi.routing.UpiTargetItem;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;

public class Warnings
{
    private static final Logger logger = LogManager.getLogger (Warnings.class);
    
    /**
     * Entries are appended only through add and removed only by reset and regularCleanup, all of
     * which are synchronized on the singleton.
     */
    private final WarningList warnings = new WarningList ();
    
    private Warnings ()
    {        
    }

    /**
     * Built eagerly when the class loads; with the constructor private, this is the only instance
     * and all callers share its list.
     */
    private static final Warnings _instance = new Warnings ();
    
    public static Warnings getInstance ()
    {
        return _instance;
    }
       
    /**
     * Clearing first means each run shows only problems that still exist. The panel and dispatcher
     * checks run only when the flag is true, as they are when toJSONString gets -1 or toList gets
     * true.
     */
    public synchronized void reset (boolean check_routers_and_panels)
    {
        warnings.entries ().clear ();                
        
        check_files ();
                
        check_adapters ();
        
        check_licenses ();
                                
        check_templates ();
        
        check_rules ();   
        
        check_unused_adapter_sources ();
        
        if (check_routers_and_panels)
        {
            regularCheckPanels ();
            
            regularCheckRouters ();
        }
    }
    
    /**
     * Asks the Schadchen which configured sources of each enabled adapter nobody uses and files
     * one Adapter warning per unused source, using the adapter name as details.
     */
    private void check_unused_adapter_sources ()
    {
        Schadchen schadchen = Services.app.eventManager ().getSchadchen ();
        
        List<AbstractAdapterConfiguration> adapters = FileAdapterManager.getManager ().getEnabledAdapters (LicenseManager.getManager ());
        
        Map <AbstractAdapterConfiguration, List<String>> unused_sources = schadchen.getUnusedSources (adapters);
        
        for (AbstractAdapterConfiguration c : unused_sources.keySet ())
        {
            for (String s : unused_sources.get (c))
            {
                addAdapterWarning (c, "Source not used: " + s);
            }
        }
    }
    
    /**
     * Copies the error lists of the system locator and the server locator into General errors;
     * repeated messages collapse into one entry in add.
     */
    private void check_files ()
    {
        for (String errmsg : WpSystemLocator.getLocator ().getErrors ())
            add (WarningListEntry.Type.Error, WarningListEntry.Source.General, "Warnings", errmsg);

        for (String errmsg : WpUpiServerStaticFactory.getServerLocator ().getErrors ())
            add (WarningListEntry.Type.Error, WarningListEntry.Source.General, "Warnings", errmsg);
    }
    
    /**
     * Each enabled adapter reports its own error strings, and each one becomes an Adapter error
     * under that adapter's name.
     */
    private void check_adapters ()
    {
        Map <String, Object> panels_map = 
                new HashMap <String, Object> ();
        
        for (WizePanelItemType pit : WpDataManager.getManager ().getWizepanels ())
            panels_map.put (pit.params ().getName (), pit.getDisplay ());
        
        List<AbstractAdapterConfiguration> adapters = FileAdapterManager.getManager ().getEnabledAdapters (LicenseManager.getManager ());
        
        for (AbstractAdapterConfiguration adapter : adapters)
        {
            List<String> errors = adapter.getErrors ();
            
            for( String error : errors )
                addAdapterError (adapter, error);
        }
    }
    
    /**
     * Enforces license counts over every adapter part in the Schadchen configs. If a needed
     * license type has no licenses, the part is removed. Otherwise each config key takes one slot
     * of that type, and a key already holding a slot is not counted twice. Example with 2 licenses
     * of type T and keys A, B, C all using T: A creates [A], B fits since 2 > 1, C fails since 2 >
     * 2 is false, so C's part is removed.
     */
    private void check_licenses ()
    {       
        logger.info ("checking for bad adapter usage ...");
        
        // Name lookup for resolveLicenseTypes; if two adapters share a name, the later one wins.
        Map <String, AbstractAdapterConfiguration> all_adapters = new HashMap <String, AbstractAdapterConfiguration> ();
        for (AbstractAdapterConfiguration ac : FileAdapterManager.getManager ().getAllAdapters ())
            all_adapters.put (ac.getName (), ac);
        
        // License type mapped to the distinct config keys that have already been granted a slot of
        // it.
        Map <String, List <String>> license_usage_map = new HashMap <String, List <String>> ();
                
        Map <String, List <Schadchen.AdapterPart>>  configs = Services.app.eventManager ().getSchadchen ().getAllConfigs ();
        // Any removal sets this flag, which later triggers one summary warning and a save of the
        // config.
        boolean modified_something = false;
        for (Map.Entry <String, List <Schadchen.AdapterPart>> e : configs.entrySet ())
        {
            for (Schadchen.AdapterPart ap : e.getValue ())
            {
                // here we need to unravel aggregate adapters
                               
                List <String> needed_license_types = resolveLicenseTypes (ap, all_adapters);
                
                // iterate over every needed license
                for (String needed_license_type : needed_license_types)
                {
                                    
                    // A null count means the license manager knows no such type, and it is treated
                    // like a count of zero.
                    Integer available_license_count = 
                                LicenseManager.getManager ().getLicenses ().get (needed_license_type);

                    // With no license of this type at all, the part is dropped from its config key
                    // immediately.
                    if (available_license_count == null || available_license_count <= 0)
                    {
                        modified_something = true;
                        
                        List <Schadchen.AdapterPart> panels = Services.app.eventManager ().getSchadchen ().getConfig (e.getKey ());
                        panels.remove (ap);                    
                        Services.app.eventManager ().getSchadchen ().setConfig (e.getKey (), panels);                
                        
                    }
                    else
                    {
                        // Set only when a new key would push usage past the available count.
                        boolean bad_use_of_license = false;
                        if (license_usage_map.containsKey (needed_license_type))
                        {
                            // we have a license for this type, but maybe this is a double booking? check!

                            if (!license_usage_map.get (needed_license_type).contains (e.getKey ()))
                            {
                                // not a double booking, count up and check if this licese type is overused

                                if (available_license_count > license_usage_map.get (needed_license_type).size ())
                                    license_usage_map.get (needed_license_type).add (e.getKey ());
                                else
                                    bad_use_of_license = true;
                            }
                        }
                        else
                        {
                            // create list for this license type                    
                            List <String> new_list = new LinkedList <String> ();
                            // The first key for a type is always admitted, because this branch is
                            // reached only when the count is above zero.
                            new_list.add (e.getKey ());
                            license_usage_map.put (needed_license_type, new_list);
                        }

                        // An over-quota key loses this adapter part in the same way as an
                        // unlicensed one.
                        if (bad_use_of_license)
                        {
                            modified_something = true;
                            
                            List <Schadchen.AdapterPart> panels = Services.app.eventManager ().getSchadchen ().getConfig (e.getKey ());
                            panels.remove (ap);                    
                            Services.app.eventManager ().getSchadchen ().setConfig (e.getKey (), panels);                                        
                        }
                    }
                } // end for needed_license_types                
            } // end for
        } // end for
        
        // One General warning covers all removals, and the pruned config is written to the file
        // named by SCHADCHEN_CFG_FILE.
        if (modified_something)
        {        
            add (WarningListEntry.Type.Warning, WarningListEntry.Source.General, "Warnings", 
                    "there was some bad adapter usage, extra source usages has been deleted!");
            
            Services.app.eventManager ().getSchadchen ().save (
                WpUpiServerStaticFactory.getServerLocator ().getString (
                    WpUpiServerLocator.WpUpiServerLocatorPropType.SCHADCHEN_CFG_FILE));
        }
        else
            logger.info ("no bad adapter usage!");
    }
    
    /**
     * Returns the license types an adapter part needs. For an aggregate adapter, each source entry
     * of the form name#rest is looked up by the part before '#', and that adapter's license id is
     * collected once, keeping first-seen order. Example: sources a#x, a#y, b#z, where a needs L1
     * and b needs L2, give [L1, L2]. Entries without '#', unknown names, null sources,
     * non-aggregate adapters and unknown adapter names all contribute nothing, and then the part's
     * own type is used.
     */
    private List <String> resolveLicenseTypes (Schadchen.AdapterPart ap, Map <String, AbstractAdapterConfiguration> all_adapters)
    {
        List <String> ret = new LinkedList <String> ();
                
        AbstractAdapterConfiguration aac = all_adapters.get (ap.adapter_name);

        if (aac instanceof AggregateAdapter)
        {
            List <String> sources = ((AggregateAdapter)aac).getSourceEntries ();
            
            if (sources == null)
                ; // ignore
            else
            {
                // every adapter, which is part of the aggregation, needs a license
                Set <String> licenses = new HashSet <String> ();
                
                for (String src : sources)
                {
                    // Only the text before the first '#' names the source adapter.
                    int hash_at = src.indexOf ("#");
                    
                    if (hash_at >= 0)
                    {
                        String src_adap_name = src.substring (0, hash_at);
                        
                        AbstractAdapterConfiguration src_adap = all_adapters.get (src_adap_name);

                        if (src_adap != null)
                        {
                            String license = src_adap.requiredLicense ().license_id;
                            
                            // HashSet.add returns false for a repeat, so each license id enters
                            // the result list once.
                            if (licenses.add (license))
                                ret.add (license);
                        }
                    }
                }                                
            }
        }
        
        // An empty result always falls back to ap.type, so the caller never gets an empty list.
        if (ret.isEmpty ())
        {
            // primitive adapter, need to account for its source itself
            ret.add (ap.type);
        }
        
        return ret;
    }    
    
    /**
     * Drops every rule whose TARGET_NAME placeholder names a target that the routing handler no
     * longer knows. Removal goes through the iterator so the loop over getRules() can continue.
     * Rules without that placeholder are kept. The library is saved once, and only if something
     * was removed.
     */
    private void check_rules ()
    {
        UpiRoutingHandler urh = WpUpiServerStaticFactory.getRoutingHandler ();
        
        boolean something_deleted = false;
        
        RulesLibrary rules_lib = RulesLibrary.getSingleton ();
        
        for (Iterator<Rule> i = rules_lib.getRules ().iterator (); i.hasNext ();)
        {
            Rule r = i.next ();
                        
            String targetName = r.getPlaceholderValue ("TARGET_NAME");

            if (targetName != null)
            {
                UpiTargetItem targetItem1 =
                    urh.getTargetByName (targetName);

                if (targetItem1 == null)
                {                    
                    // target does not exist anymore ...
                    
                    add (WarningListEntry.Type.Warning, WarningListEntry.Source.General, "Warnings", 
                        MessageFormat.format ("Removing rule: {0}", r.getRuleString ())
                    );

                    i.remove ();

                    something_deleted = true;
                }
            }
        }

        if (something_deleted)
            rules_lib.save ();    
    }
    
    /**
     * For every target of every router, checks three things: the no-event template from the blank
     * rule, that at least one of the single-event and multiple-event templates is chosen, and each
     * chosen template. Only the event templates are checked against the target's source count.
     */
    private void check_templates ()
    {
        UpiRoutingHandler urh = WpUpiServerStaticFactory.getRoutingHandler ();
        
        RulesLibrary rules_lib = RulesLibrary.getSingleton ();
        
        for (UpiRouterItem router :  urh.getRouters ())
        {
            List <UpiTargetItem> targets = router.getTargets ();

            for (UpiTargetItem target : targets)
            {
                Rule blank_rule = rules_lib.blankRule (target.getParams ().getName ());
                
                // A missing blank rule and an empty template name give the same warning, and then
                // the type check is skipped.
                if (blank_rule == null || blank_rule.getTemplate ().isEmpty ())
                    addTargetWarning (target, "Missing no-event template");
                else
                    check_template_type (target, blank_rule.getTemplate (), false);
                                
                String singleEventTemplate = rules_lib.getSingleTemplate (target.getParams ().getName ());
                String multipleEventTemplate = rules_lib.getManyTemplate (target.getParams ().getName ());
                
                if (singleEventTemplate == null && multipleEventTemplate == null)
                    addTargetWarning (target, "Select either single-event or multiple-event template");
                
                if (singleEventTemplate != null)
                    check_template_type (target, singleEventTemplate, true);
                
                if (multipleEventTemplate != null)
                    check_template_type (target, multipleEventTemplate, true);
            }
        }
    }
    
    /**
     * Warns when the template cannot be loaded, when its display type id differs from the target's
     * type, or, if check_sources is set, when the template offers fewer sources than the target
     * has configured in the Schadchen.
     */
    private void check_template_type (UpiTargetItem target, String template_name, boolean check_sources)
    {
        TemplateInfo ti = Services.app.templateManager ().getInfo (template_name);

        if (ti == null)
        {
            // In MessageFormat a doubled apostrophe prints a literal quote; a single one would
            // start quoted text and swallow the {0}. The early return skips the type and source
            // checks, which need the TemplateInfo.
            addTargetWarning (target, MessageFormat.format ("Could not open template ''{0}''", template_name));
            return;
        }
        
        if (ti.display ().getType ().id != target.getParams ().getType ())
        {
            addTargetWarning (target, MessageFormat.format ("Template ''{0}'' has type ''{1}'' whereas target has type ''{2}''",
                    template_name,
                    ti.display ().getType ().id,
                    target.getParams ().getType ()));
        }
        
        if (check_sources)
        {
            // -1 stands for no source list; since it is below any non-negative template source
            // count, that case raises no warning.
            int target1_number_of_sources_in_config = 
                (Services.app.eventManager ().getSchadchen ().getSources (
                    target.getParams ().getName ()) == null) 
                    ? -1
                    : (Services.app.eventManager ().getSchadchen ().getSources (
                    target.getParams ().getName ()).size ())
                    ;
            
            // Example: a template with 2 sources on a target with 3 configured sources warns,
            // while 3 template sources against 2 configured ones do not.
            if (ti.numberOfSources () < target1_number_of_sources_in_config)
            {
                addTargetWarning (target, MessageFormat.format ("Template ''{0}'' has ''{1}'' sources whereas target has ''{2}'' sources",
                        template_name,
                        ti.numberOfSources (),
                        target1_number_of_sources_in_config));
            }
        }
    }
    
    /**
     * Holds the hash the last toJSONString call received. 0 means none is held, and add, toList
     * and removals in regularCleanup all set it back to 0 so the next JSON request is answered in
     * full.
     */
    private static int last_hash = 0;    
    
    /**
     * Entries are unique by type, source, details and message, found by a linear scan. A repeat
     * only gets its timestamp refreshed, which keeps it alive through regularCleanup and leaves
     * the log quiet. A new entry is logged once: Warning as WARN, Information as INFO, any other
     * type as ERROR.
     */
    private synchronized void add (WarningListEntry.Type type, WarningListEntry.Source source, String source_details, String message)
    {                
        WarningListEntry wle = null;
        
        for (WarningListEntry item : warnings.entries ())
        {
            if (
                item.source == source &&
                item.source_details.equals (source_details) &&
                item.message.equals (message) &&
                item.type == type
                )
            {
                wle = item;
                break;
            }
        }
        
        if (wle == null)
        {
            Level level = Level.ERROR;
            
            if (type == WarningListEntry.Type.Warning)
                level = Level.WARN;
            else if (type == WarningListEntry.Type.Information)
                level = Level.INFO;
            
            logger.log (level, "[{}:{}] {}", source, source_details, message);
            
            warnings.add (type, source, source_details, System.currentTimeMillis (), message);
        }
        else
        {
            wle.timestamp = System.currentTimeMillis ();
        }

        // Cleared even when only a timestamp changed, so a polling client sees the refreshed
        // entry.
        Warnings.last_hash = 0;                
    }
    
    /**
     * Target entries use the target's name as details, so one target's messages deduplicate
     * against each other.
     */
    public void addTargetWarning (String target_name, String message)
    {
        add (WarningListEntry.Type.Warning, WarningListEntry.Source.Target, target_name, message);
    }
    
    public void addTargetError (UpiTargetItem target, String message)
    {
        add (WarningListEntry.Type.Error, WarningListEntry.Source.Target, target.getParams ().getName (), message);
    }
    
    public void addTargetError (String target_name, String message)
    {
        add (WarningListEntry.Type.Error, WarningListEntry.Source.Target, target_name, message);
    }    

    /**
     * Lets the template checks pass a target object; it files the entry under the target's name.
     */
    private void addTargetWarning (UpiTargetItem target, String message)
    {
        addTargetWarning (target.getParams ().getName (), message);
    }
    
    public void addTargetInfo (String target_name, String message)
    {
        add (WarningListEntry.Type.Information, WarningListEntry.Source.Target, target_name, message);
    }
    
    public void addAdapterWarning (AbstractAdapterConfiguration aac, String message)
    {
        add (WarningListEntry.Type.Warning, WarningListEntry.Source.Adapter, aac.getName (), message);
    }
    
    public void addAdapterError (AbstractAdapterConfiguration aac, String message)
    {
        add (WarningListEntry.Type.Error, WarningListEntry.Source.Adapter, aac.getName (), message);
    }
    
    /**
     * General warning with a caller-chosen details string as the dedup key.
     */
    public void addWarning (String details, String message)
    {
        add (WarningListEntry.Type.Warning, WarningListEntry.Source.General, details, message);
    }
    
    /**
     * regularCheckRouters passes the dispatcher id as details, keeping one entry per dispatcher
     * and message.
     */
    public void addRouterError (String details, String message)
    {
        add (WarningListEntry.Type.Error, WarningListEntry.Source.Router, details, message);
    }
    
    /**
     * Example: a call with 42 returns the JSON and stores 42. A second call with 42 and no add
     * between them returns an empty string. After any add the stored value is 0, so 42 gets the
     * JSON again. Passing 0 never gets an empty answer, because 0 means no hash is stored.
     */
    public synchronized String toJSONString (int force_last_hash) throws JSONException
    {      
        // -1 forces a fresh check; an unchanged hash yields an empty string
        
        if (force_last_hash == -1)
        {
            reset (true);
        }
        else
        {
            if (last_hash != 0 && force_last_hash == last_hash)
                return "";
        }
        
        // The list is serialized after any reset, so a -1 request reflects the checks just run.
        String ret = warnings.toJSONString ();
 
        Warnings.last_hash = force_last_hash;
                
        return ret;        
    }
    
    /**
     * Returns a new list holding the current entries, so callers can add to or remove from it
     * without touching the shared list; the entry objects themselves are shared. Clearing
     * last_hash makes the next toJSONString call send content.
     */
    public synchronized List <WarningListEntry> toList (boolean force_new_reset)
    {
        Warnings.last_hash = 0;
        
        if (force_new_reset)
            reset (true);
        
        List <WarningListEntry> ret = new LinkedList <WarningListEntry> ();
        
        ret.addAll (warnings.entries ());
        
        return ret;
    }
    
    public synchronized void regularCleanup ()
    {
        // this will throw out all warnings which are older than 24 hours        
        
        long oldest_allowed_time = System.currentTimeMillis () - (1000 * 60 * 60 * 24);
        
        for (Iterator<WarningListEntry> i = warnings.entries ().iterator (); i.hasNext ();)
        {
            if (i.next ().timestamp < oldest_allowed_time)
            {
                i.remove ();
                
                // The hash is cleared only when at least one entry is removed.
                Warnings.last_hash = 0;
            }
        }
    }
    
    /**
     * Reports a dispatcher as offline when four things hold: its last update failed, it has an
     * update time (0 is skipped), that time is more than 300,000 ms (five minutes) ago, and its IP
     * is not 0.0.0.0. Ids the data manager does not know are ignored.
     */
    public void regularCheckRouters ()
    {
        long drop_time = 1000 * 60 * 5; // report as offline after five minutes

        WpDataManager wpdm = WpDataManager.getManager ();
        
        long time_of_drop = System.currentTimeMillis () - drop_time;

        for (String id : DispatcherPool.getPool ().getDispatchers ())
        {
            DispatcherItemType dit = wpdm.getDispatcherById (id);

            if (dit != null &&
                !dit.isLastUpdateSuccessful () 
                && dit.getLastUpdate () != 0 && dit.getLastUpdate () < time_of_drop
                && !dit.params ().getIp ().equals ("0.0.0.0"))
            {
                // Keyed by dispatcher id, so repeated checks refresh one entry rather than adding
                // new ones. Because the message embeds the last update time, a dispatcher whose
                // update time changes gets a second entry.
                this.addRouterError (
                    dit.getId (), 
                    "Dispatcher is offline: " 
                        + dit.params ().getIp ()
                        + ":"
                        + dit.params ().getPort ()
                        + " (last update: "
                        + WpTimeUtils.date2str (new Date (dit.getLastUpdate ())) 
                        + ")"
                    );
            }
        }
    }
    
    /**
     * For every target of every router, raises an error when the battery level is 1 to 14, with 0
     * or below not reported. It also raises one when the last-seen value exceeds ten wakeup
     * intervals. Example: a wakeup of 60 gives a limit of 600, printed by secondsPrettyPrinter.
     */
    public void regularCheckPanels ()
    {
        UpiRoutingHandler urh = WpUpiServerStaticFactory.getRoutingHandler ();
        
        List <UpiRouterItem> routers =  urh.getRouters ();

        for (UpiRouterItem router : routers)
        {
            List <UpiTargetItem> targets = router.getTargets ();

            for (UpiTargetItem target : targets)
            {   
                if (target.getParams ().getBatteryLevel () > 0 &&
                    target.getParams ().getBatteryLevel () < 15)
                {
                    // Warnings.getInstance() is this same singleton, so these entries join the
                    // list that reset just cleared.
                    Warnings.getInstance ().addTargetError (target, "Low battery level < 15%");
                }
                
                // The limit is passed to secondsPrettyPrinter, so it and getLastSeen are compared
                // as seconds.
                int max_time_interval = 10 * target.getParams ().getWakeup ();
                
                if (target.getParams ().getLastSeen () > max_time_interval)
                    Warnings.getInstance ().addTargetError (target, "Last seen > " + WpTimeUtils.secondsPrettyPrinter (max_time_interval));
            }
        }
    }
}
