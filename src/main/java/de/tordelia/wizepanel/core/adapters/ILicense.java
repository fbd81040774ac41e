package de.tordelia.wizepanel.core.adapters;

import de.tordelia.wizepanel.core.license.LicenseManager;

/**
 * Licensing needs of an adapter configuration: which package and how many licenses.
 */
interface ILicense {

	/**
	 * Simple requested license.
	 *
	 * @return License or null for no requirement.
	 */
	public LicenseManager.LicensePackages requiredLicense();

	/**
	 * Get amount of required licenses for this adapter configuration.  
	 */
	public int requiredLicenseCount();

}
