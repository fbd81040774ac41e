/*
 * Supplies service settings read from conf/wpservice.properties under the system locator's
 * application home. The file is watched for changes with a 30-second interval. The values are
 * built in the base-class constructor from the defaults of WpServiceLocatorPropType.
 */
package de.tordelia.wizepanel.core.locator;

public class WpServiceLocator extends AWpLocator {

	private static final String SERVICE_PROPERTIES_FILE = "conf/wpservice.properties";
	private static final int SERVICE_PROPERTIES_FILE_WATCH_INTERVAL_SEC = 30;

	private WpSystemLocator systemLocator = null;

	public WpServiceLocator(final WpSystemLocator systemLocatorRef) {

		super(SERVICE_PROPERTIES_FILE, systemLocatorRef.getApplHome(), WpServiceLocatorPropType.values());

		// Registration happens only after the base constructor has loaded the initial values, so a
		// reported change starts from a complete map.
		addFileChangeListener(this, SERVICE_PROPERTIES_FILE_WATCH_INTERVAL_SEC);
		// Assigned after the base constructor, so getApplHome would fail if it were reached during
		// that constructor; see the rule at isFileOrDirectory.
		this.systemLocator = systemLocatorRef;
	}

	@Override
	protected String getApplHome() {
		return systemLocator.getApplHome();
	}

	public enum WpServiceLocatorPropType implements IWpLocatorPropertyType {
		/**
		 * Each constant pairs a key in the properties file with its default value, given as a
		 * string.
		 */
		WP_REQUESTSERVICE_GET_PARAMS_INTERVAL("wp.service.requestservice.get_params_interval_sec", "10"), WP_RESPONSEFILTER_SMALL_IMAGE_MAX_WIDTH("wp.service.responsefilter.small_image_max_width", "128"), WP_RESPONSEFILTER_SMALL_IMAGE_MAX_HEIGHT("wp.service.responsefilter.small_image_max_height", "128"), WP_REQUESTSERVICE_GET_ROUTING_INTERVAL("wp.service.requestservice.get_routing_interval_sec", "300");

		private final String name;
		private final String value;

		WpServiceLocatorPropType(final String name, final String value) {
			this.name = name;
			this.value = value;
		}

		@Override
		public String getName() {
			return this.name;
		}

		@Override
		public String getValue() {
			return this.value;
		}

		@Override
		public boolean isFileOrDirectory() {
			// This is false for every constant, so initProps never calls getApplHome while
			// systemLocator is still null.
			return false;
		}
	}
}
