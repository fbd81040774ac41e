/*
 * Holds a firmware version string with its parsed major and minor numbers.
 */
package de.tordelia.wizepanel.prot.basic;

public class Version {

	private String raw_string = "";
	private int major = 0;
	private int minor = 0;
	private boolean valid = false;
	
	public Version(String version)
	{
		raw_string = version;
		// Drops the first character and turns non-digits into dots: "V2.15_EMJ0" gives major 2,
		// minor 15. "vx1" fails on the empty first part and stays invalid.
		String[] v = version.substring(1).replaceAll("[^\\d.]", ".").split("\\.");
		if (v.length >= 1)
		{
			try
			{
				major = Integer.parseInt(v[0]);
				if (v.length >= 2) {
					minor = Integer.parseInt(v[1]);
				}
				valid = true;
			}catch(NumberFormatException nfe)
			{
				// do nothing
			}
		}
	}
	
	public int major() {
		return major;
	}
	
	public int minor() {
		return minor;
	}
	
	public String rawString() {
		return raw_string;
	}
	
	public boolean isValid()
	{
		return this.valid;
	}
	
	public boolean fastModeSupported()
	{
		return (valid && raw_string!=null && raw_string.contains("_EMJ0"));
	}
}
