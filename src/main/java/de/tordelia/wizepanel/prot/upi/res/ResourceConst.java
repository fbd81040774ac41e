package de.tordelia.wizepanel.prot.upi.res;

/**
 * Resource constants.
 */
public class ResourceConst {

	/**
	 * Resources.
	 */
	public enum Resources {

		/**
		 * Last seen.
		 */
		TARGET_LASTSEEN("lastseen"),

		/**
		 * Field strength.
		 */
		TARGET_FIELDSTRENGTH("fieldstrength"),

		/**
		 * Battery.
		 */
		TARGET_BATTERY("battery"),
		
			/**
			 * Battery Type.
			 */
			TARGET_BATTERY_TYPE("BatteryType"),
			
				/**
				 * Passive battery.
				 */
				TARGET_BATTERY_TYPE_PASSIVE("passive"),
			
				/**
				 * Active battery.
				 */
				TARGET_BATTERY_TYPE_ACTIVE("active");

		/**
		 * Textual value.
		 */
		private final String val;

		/**
		 * Constructor.
		 */
		Resources(String val) {
			this.val = val;
		}

		@Override
		public String toString() {
			// Returns the wire text, not the constant name; for example TARGET_BATTERY_TYPE yields
			// "BatteryType", the only mixed-case value here.
			return val;
		}
	}
}
