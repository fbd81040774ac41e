/*
 * Holds a named adapter configuration with no type. It requires no license and returns null for
 * its details and description, so callers must expect those nulls.
 */
package de.tordelia.wizepanel.core.adapters;

import de.tordelia.wizepanel.core.license.LicenseManager;

import java.util.Map;

/**
 * Raw adapter configuration without a specific type.
 * 
 */
public class RawAdapter extends AbstractAdapterConfiguration {

	public RawAdapter(String name) {
		super(name);
	}

	@Override
	public LicenseManager.LicensePackages requiredLicense() {
		return null;
	}

	@Override
	public Map<String, Object> details() {
		return null;
	}

	@Override
	public String getDescription() {
		return null;
	}

}
