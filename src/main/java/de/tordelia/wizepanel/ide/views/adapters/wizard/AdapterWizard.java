/*
 * Builds a wizard that creates a new adapter configuration or edits an existing one. The
 * constructor maps each adapter type key to a page class and creates the general page. For a new
 * adapter it then creates one page per type the adapter manager reports; for an existing one, only
 * the page for that configuration's type. These pages go between the general page and a summary
 * page. getNextPage routes from the general page to the page of the chosen type, remembering that
 * type, and from there to the summary page, which it primes with the adapter and a listener that
 * stores the chosen groups.
 */
package de.tordelia.wizepanel.ide.views.adapters.wizard;

import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.ide.wpserver.WPServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;

/**
 * Wizard for creating/editing an adapter.
 *
 *
 */
public class AdapterWizard extends Wizard {
    
    private GeneralWizardPage general_wpage;
    /**
     * Set in getNextPage when leaving the general page; while null, getSelectedAdapterPage returns
     * null.
     */
    private String selected_adapter = null;
    /**
     * Stays empty for a new adapter; when editing it holds the configuration's current name for
     * the summary page.
     */
    private String adapter_name = "";
    /**
     * Holds only types that have a page class and whose page could be constructed.
     */
    private final Map<String, AdapterWizardPage> adapter2page = new HashMap<>();
    /**
     * Replaced by whatever list the summary page's listener reports.
     */
    private List<String> groups = new ArrayList<>();
    private Map<String, Class<? extends AdapterWizardPage>> available_adapter_pages = new HashMap<>();
    
    public AdapterWizard(final AbstractAdapterConfiguration adapter_cfg) {
        super();
        
        available_adapter_pages.put("ms-email", ExchangeAAAWizardPage.class);
        available_adapter_pages.put("ms-ews", ExchangeWSWizardPage.class);
        available_adapter_pages.put("ms-ews-online", ExchangeEWSOnlineWizardPage.class);
        available_adapter_pages.put("ms-exchange-graph", ExchangeGraphWizardPage.class);
        available_adapter_pages.put("google-calendar", GoogleCalendarPage.class);
        available_adapter_pages.put("csv", CsvWizardPage.class);
        available_adapter_pages.put("xml", XMLWizardPage.class);
        available_adapter_pages.put("icalendar", ICalendarWizardPage.class);
        available_adapter_pages.put("http-general", HttpGeneralPage.class);
        available_adapter_pages.put("dea-ems", DeaEmsPage.class);
        available_adapter_pages.put("asc-timetables", AscTimeTablesWizardPage.class);
        available_adapter_pages.put("webuntis", WebUntisWizardPage.class);
        available_adapter_pages.put("tordelia-simple-events", TordeliaSimpleEventsPage.class);
        available_adapter_pages.put("energy-saver", EnergySaverPage.class);
        available_adapter_pages.put("system-monitor", SystemMonitorPage.class);
        available_adapter_pages.put("aggregate", AggregateWizardPage.class);
        
        general_wpage = new GeneralWizardPage(adapter_cfg);
        
        // A null configuration means a new adapter, so every known type gets a page.
        if (adapter_cfg == null) {
            // add all pages
            for (String type_name : (Set<String>) (Set) WPServer.adapterManager().getAdapterTypes()) {
                // Types without a registered page class yield null and are left out of the wizard.
                AdapterWizardPage page = get_adapter_page(type_name, null);
                if (page != null) {
                    adapter2page.put(type_name, page);
                }
            }
        } else {
            // only add given page
            adapter_name = adapter_cfg.getName();
            AdapterWizardPage page = get_adapter_page(adapter_cfg.getType(), adapter_cfg);
            if (page != null) {
                adapter2page.put(adapter_cfg.getType(), page);
            }
        }
                
        // The general page is added first and the summary page last. The adapter pages between
        // them follow HashMap order, which navigation does not depend on, since getNextPage picks
        // by type.
        addPage(general_wpage);
        for (WizardPage page: adapter2page.values()) {
            addPage(page);
        }
        addPage(new SummaryPage());
        setNeedsProgressMonitor(false);
    }
    
    /**
     * Looks up the page class for the type and calls its constructor that takes an
     * AbstractAdapterConfiguration, passing null for a new adapter. Any reflection failure is
     * printed and returns null, so the type simply gets no page.
     */
    private AdapterWizardPage get_adapter_page(final String type_name, final AbstractAdapterConfiguration config) {
        try {
            Class<? extends AdapterWizardPage> cls = this.available_adapter_pages.get(type_name);
            if (cls == null) {
                return null;
            }
            return cls.getConstructor(AbstractAdapterConfiguration.class).newInstance(config);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    @Override
    public IWizardPage getNextPage(final IWizardPage page) {
        if (page instanceof GeneralWizardPage) {
            GeneralWizardPage wpage = (GeneralWizardPage) page;
            String id = null;
            // The matching page's name serves as the key for getPage.
            for (String key : adapter2page.keySet()) {
                if (wpage.getAdapterType().equals(key)) {
                    selected_adapter = key;
                    id = adapter2page.get(key).getName();
                }
            }
            // If the chosen type has no page, control falls through. With no selected adapter
            // page, null is returned and there is no next page.
            if (id != null) {
                return getPage(id);
            }
        }
        
        // The summary page is the end of the sequence.
        if (page instanceof SummaryPage || getSelectedAdapterPage() == null) {
            return null;
        }
        // The name "SummaryPage" must match the summary page's own name; canFinish relies on the
        // same string.
        SummaryPage sum = (SummaryPage) getPage("SummaryPage");
        sum.setGroupListener(new GroupChangeListener() {
            @Override
            public void groupsChanged(final List<String> group_names) {
                groups = group_names;
            }
        });
        // Hands over the adapter of the selected page together with its original name, which is
        // empty for a new adapter.
        sum.setAdapter(getSelectedAdapterPage().getAdapter(), adapter_name);
        return sum;
    }
    
    @Override
    public IWizardPage getPreviousPage(final IWizardPage page) {
        return super.getPreviousPage(page);
    }
    
    public AdapterWizardPage getSelectedAdapterPage() {
        return adapter2page.get(selected_adapter);
    }
    
    public List<String> getAdapterGroups() {
        return groups;
    }
    
    @Override
    public boolean performFinish() {
        // Only reachable from the summary page, which getNextPage returns only once an adapter
        // page is selected, so getSelectedAdapterPage is not null here. The name typed on the
        // general page overwrites the adapter's name.
        getSelectedAdapterPage().getAdapter().setName(general_wpage.getAdapterName());
        return true;
    }
    
    @Override
    public boolean canFinish() {
        // Finishing is possible only while the summary page is showing.
        return this.getContainer().getCurrentPage().getName().equals("SummaryPage");
    }
}
