/*
 * Configures an adapter that reads events from a CSV file, keeping the file location, a room list,
 * a column format and a text encoding in the inherited data store. The format object is stored as
 * JSON text and rebuilt from that text on every read, so a change made to a returned format only
 * takes effect once it is passed to setFormat again. Targets and the licence count come from the
 * "rooms" entry, while the file sits as the first element under "calendars". getErrors() reports a
 * missing file and any of the three required format columns left at 0.
 */
package de.tordelia.wizepanel.core.adapters;

import de.tordelia.wizepanel.core.WpFileUtils;
import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.core.adapters.types.CsvAdapterFormat;
import de.tordelia.wizepanel.core.license.LicenseManager;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CsvAdapter extends AbstractAdapterConfiguration
{
	public static final String TYPE = "csv";

	private static final String OPTION_ROOMS = "rooms";
	private static final String OPTION_FORMAT = "format";
	private static final String OPTION_ENCODING = "encoding";
	
	public CsvAdapter(String adapterName)
	{
		super(adapterName, TYPE);
		setRooms(new LinkedList<String>());
		setFormat(new CsvAdapterFormat());
		setEncoding("UTF-8");
	}
	
	public void setEncoding(String encoding)
	{
		setData(OPTION_ENCODING, encoding);
	}
	
	public String getEncoding()
	{
		return getDataAsString(OPTION_ENCODING);
	}
	
	public void setFormat(CsvAdapterFormat format)
	{
		try
		{
			// The format is stored as its JSON text, not as the object itself.
			setData(OPTION_FORMAT, format.toJSON().toString());
		}
		catch (JSONException e) {}
	}
	
	public CsvAdapterFormat getFormat()
	{
		try {
			// Each call parses the stored text into a new format; if the parse throws
			// JSONException, execution falls through to a new default format.
			return new CsvAdapterFormat(new JSONObject(this.getDataAsString(OPTION_FORMAT)));
		} catch (JSONException e) {}
		
		return new CsvAdapterFormat();
	}
	
	public String getCsvFile()
	{
		// Only the first entry of the "calendars" list is used as the file; an absent or empty
		// list yields null, which getErrors() then reports.
		List<String> list = this.getDataAsList("calendars");
		
		if(list==null || list.size()==0) return null;
		
		return list.get(0);
	}
	
	public void setCsvFile(String file)
	{
		this.setData("calendars", file);
	}

	@Override
	public List<String> targets()
	{
		return getRooms();
	}
	
	public List<String> getRooms()
	{
		return this.getDataAsList(OPTION_ROOMS);
	}
	
	public void setRooms(List<String> rooms)
	{
		this.setData(OPTION_ROOMS, rooms);
	}

	@Override
	public boolean allowsSecondsInterval()
	{
		// Second-based intervals are allowed exactly when WpFileUtils.isWeb accepts the configured
		// file location.
		return WpFileUtils.isWeb(getCsvFile());
	}

	@Override
	public LicenseManager.LicensePackages requiredLicense()
	{
		return LicenseManager.LicensePackages.WZP_SOFT_EXCEL;
	}

	@Override
	public int requiredLicenseCount()
	{
		List<String> calendars = targets();
		
		return calendars != null ? calendars.size() : 0;
	}

	@Override
	public Map<String, Object> details()
	{
		Map<String, Object> result = new TreeMap<>();
		
		result.put("CSV Files", getCsvFile());
		// With no rooms the entry shows "0" instead of an empty join.
		result.put("Rooms", requiredLicenseCount()==0 ? "0" : WpUtils.implode(", ", targets()));
		result.put("Encoding", getEncoding());
		
		return result;
	}

	@Override
	public String getDescription()
	{
		return "CSV / MS Excel";
	}

	@Override
	public List<String> getErrors()
	{
		List<String> result = new LinkedList<>();
		
		if(this.getCsvFile()==null)
		{
			result.add("CSV file not configured");
		}
		
		CsvAdapterFormat format = this.getFormat();
		// A column number of 0 means unset, so target, start and end must all be non-zero; a
		// format with target 2, start 3 and end 0 yields only "End is not set".
		if(format.getTargetCol()==0)
		{
			result.add("Target is not set");
		}
		if(format.getStartTimeDateCol()==0)
		{
			result.add("Start is not set");
		}
		if(format.getEndTimeDateCol()==0)
		{
			result.add("End is not set");
		}
		
		return result;
	}

	@Override
	public List<String> placeholders()
	{
		// The list is built from scratch, not from the base class: DTSTART and DTEND first, then
		// every key of the format's placeholder map, so the placeholders follow the configured
		// columns.
		List<String> result = new LinkedList<>();
		
		result.add("DTSTART");
		result.add("DTEND");
		result.addAll(this.getFormat().getPlaceholders().keySet());
		
		return result;
	}
}
