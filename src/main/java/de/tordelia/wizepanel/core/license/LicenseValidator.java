/*
 * Shares out the manager's license counts among adapter configurations. The constructor runs
 * process once. process copies the counts, then walks the adapters in list order and, for each
 * enabled adapter, either subtracts its required count from its package or records it as bad.
 * Earlier adapters therefore win when counts run short. The getters return the result, and the
 * manager's own map is not changed by the subtractions.
 */
package de.tordelia.wizepanel.core.license;

import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LicenseValidator {
    private final LicenseManager lman;
    private final List<AbstractAdapterConfiguration> adapters;
    /**
     * Working copy of the manager's counts, reduced as adapters claim them.
     */
    private Map<String, Integer> available_licenses = new HashMap<>();
    private List<AbstractAdapterConfiguration> available_adapters = new LinkedList<>();
    private List<AbstractAdapterConfiguration> bad_adapters = new LinkedList<>();
    /**
     * Adapter names that process skips; only the second constructor adds one.
     */
    private List<String> ignore_these_adapter = new LinkedList<>();

    public LicenseValidator(LicenseManager lman, List<AbstractAdapterConfiguration> adapters) {
        this.lman = lman;
        this.adapters = adapters;
        process();
    }


    public LicenseValidator(LicenseManager lman, String ignore_adapter, List<AbstractAdapterConfiguration> adapters) {
        ignore_these_adapter.add(ignore_adapter);
        this.lman = lman;
        this.adapters = adapters;
        process();
    }

    private void process() {
        for(String key : this.lman.getLicenses().keySet()) {
            available_licenses.put(key, this.lman.getLicenses().get(key));
        }

        for(AbstractAdapterConfiguration adapter : adapters) {
            if (!adapter.isEnabled() || ignore_these_adapter.contains(adapter.getName())) {
                continue;
            }
            // An adapter with a negative required count lands in neither list.
            if(adapter.requiredLicenseCount() < 0) {
                continue;
            }
            String license_name = adapter.requiredLicense().license_id;
            Integer value = available_licenses.get(license_name);
            // Example: a package has 10 and three adapters each need 4. The first two leave 6,
            // then 2, and the third is bad because 2 < 4. A count of 0 or below is not compared,
            // so the adapter is accepted and the count drops further, e.g. 0 becomes -4.
            if(value == null || (value > 0 && value < adapter.requiredLicenseCount())) {
                bad_adapters.add(adapter);
                continue;
            }
            available_licenses.put(license_name, value - adapter.requiredLicenseCount());
            available_adapters.add(adapter);
        }
    }

    /**
     * Returns -1 when the package has no entry, although a remaining count can itself be negative.
     */
    public int getAvailableLicenses(LicenseManager.LicensePackages name) {
        if(available_licenses.containsKey(name.license_id)) {
            return available_licenses.get(name.license_id);
        }
        return -1;
    }

    public List<AbstractAdapterConfiguration> getAvailableAdapters() {
        return available_adapters;
    }


    public List<AbstractAdapterConfiguration> getBadAdapters() {
        return bad_adapters;
    }

    /**
     * Lists the original counts, every adapter with its required count and package, the remaining
     * counts and the accepted adapters; bad adapters are not listed.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("All licenses\n");
        for(String key : this.lman.getLicenses().keySet()) {
            sb.append("  + ").append(key).append("\t").append(this.lman.getLicenses().get(key)).append("\n");
        }
        sb.append("\nAdapters before\n");
        for(AbstractAdapterConfiguration adapter : adapters)
            sb.append("  + ").append(adapter.getName()).append("\t[").append(adapter.getType()).append("]\t")
                    .append(adapter.requiredLicenseCount())
                    .append("\t").append(adapter.requiredLicense().name()).append("\n");
        sb.append("\nAvailable licenses\n");
        for(String key : available_licenses.keySet()) {
            sb.append("  + ").append(key).append("\t").append(available_licenses.get(key)).append("\n");
        }
        sb.append("\nAvailable adapters\n");
        for(AbstractAdapterConfiguration adapters : available_adapters)
            sb.append("  + ").append(adapters.getName()).append("\n");
        return sb.toString();
    }
}
