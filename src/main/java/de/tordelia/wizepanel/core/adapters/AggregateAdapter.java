/*
 * Configures an adapter that merges events from other adapters into one target, EVENTS. Source
 * entries are stored as a list under one data option. Per-source arrows are stored as JSON object
 * text under a second option, which the accessors convert to and from a map. The static license
 * resolver splits each source entry at the first "#" to find source adapters by name and collect
 * their license ids.
 */
package de.tordelia.wizepanel.core.adapters;

import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.core.license.LicenseManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AggregateAdapter extends AbstractAdapterConfiguration
{
  public static final String TYPE = "aggregate";
  private static final String OPTION_SOURCE_ENTRIES = "source_entries";
  public static final String TARGET_NAME = "EVENTS";
  private static final String OPTION_SOURCE_ARROWS = "source_arrows";
  // Direction arrows a source can carry to the display; index 0 is no arrow.
  public static final String[] ARROWS = { "", "\u2190", "\u2191", "\u2192", "\u2193", "\u2196", "\u2197", "\u2198", "\u2199" };

  public AggregateAdapter(String name)
  {
    super(name, TYPE);
    // Stores an empty list up front, so a new adapter has a source list before any is set.
    setSourceEntries(new LinkedList<String>());
  }

  @SuppressWarnings("unchecked")
  public List<String> getSourceEntries()
  {
    return getDataAsList(OPTION_SOURCE_ENTRIES);
  }

  public void setSourceEntries(List<String> sourceEntries)
  {
    setData(OPTION_SOURCE_ENTRIES, sourceEntries);
  }

  /**
   * @return source key ("adapterName#eventTypeName") to arrow, stored as a JSON object
   */
  public Map<String, String> getSourceArrows()
  {
    Map<String, String> arrows = new HashMap<String, String>();
    String text = getDataAsString(OPTION_SOURCE_ARROWS);
    // Missing or empty text yields an empty map instead of a parse attempt.
    if (text == null || text.isEmpty())
      return arrows;
    // A JSONException stops reading and is swallowed; keys copied before it stay in the result, so
    // the map can be partial.
    try
    {
      JSONObject json = new JSONObject(text);
      Iterator<String> keys = json.keys();
      while (keys.hasNext())
      {
        String key = keys.next();
        arrows.put(key, json.getString(key));
      }
    }
    catch (JSONException e) {}
    return arrows;
  }

  public void setSourceArrows(Map<String, String> arrows)
  {
    // Kept as JSON text under one option so getSourceArrows can parse it back into a map.
    setData(OPTION_SOURCE_ARROWS, new JSONObject(arrows).toString());
  }

  @Override
  public List<String> targets()
  {
    return Collections.singletonList(TARGET_NAME);
  }

  @Override
  public boolean allowsSecondsInterval()
  {
    return true;
  }

  @Override
  public LicenseManager.LicensePackages requiredLicense()
  {
    return LicenseManager.LicensePackages.WZP_SOFT_BA;
  }

  @Override
  public Map<String, Object> details()
  {
    Map<String, Object> details = new TreeMap<String, Object>();
    List<String> sources = getSourceEntries();
    // Shows "0" when no sources are configured, otherwise the entries joined by ", ", e.g. [a#X,
    // b#Y] gives "a#X, b#Y".
    String sourceDetail = sources == null || sources.isEmpty() ? "0" : WpUtils.implode(", ", sources);
    details.put("Sources", sourceDetail);
    return details;
  }

  @Override
  public String getDescription()
  {
    return "Aggregator";
  }

  @Override
  public List<String> getErrors()
  {
    List<String> errors = new LinkedList<String>();
    List<String> sources = getSourceEntries();
    // Null and empty source lists both produce this one error; any non-empty list passes.
    if (sources == null || sources.isEmpty())
      errors.add("No source entries configured");
    return errors;
  }

  public static String sourceKey(String adapterName, String eventTypeName)
  {
    return adapterName + "#" + eventTypeName;
  }

  /**
   * Collects the license ids of the adapters referenced by an aggregate's source entries
   * ("adapterName#eventTypeName"); falls back to the adapter's own license if none resolve.
   */
  public static Set<String> resolveEffectiveLicenseIds(AbstractAdapterConfiguration aggregate,
      List<AbstractAdapterConfiguration> allAdapters)
  {
    Set<String> ids = new HashSet<String>();
    if (aggregate instanceof AggregateAdapter)
    {
      List<String> sourceEntries = ((AggregateAdapter) aggregate).getSourceEntries();
      if (sourceEntries != null)
      {
        // If two adapters share a name, the later one in allAdapters replaces the earlier in this
        // map.
        Map<String, AbstractAdapterConfiguration> adaptersByName = new HashMap<String, AbstractAdapterConfiguration>();
        for (AbstractAdapterConfiguration adapter : allAdapters)
          adaptersByName.put(adapter.getName(), adapter);
        for (String entry : sourceEntries)
        {
          // Splits at the first "#", so "pv#day#sum" names adapter "pv"; entries without "#" are
          // skipped.
          int sep = entry.indexOf("#");
          if (sep < 0)
            continue;
          String sourceAdapterName = entry.substring(0, sep);
          AbstractAdapterConfiguration source = adaptersByName.get(sourceAdapterName);
          // Unknown adapter names are ignored, and the set keeps each license id once even when
          // several sources share it.
          if (source != null)
            ids.add(source.requiredLicense().license_id);
        }
      }
    }
    // Non-aggregates, and aggregates whose sources resolve to no adapter, get their own license
    // id, so the returned set always holds at least one entry.
    if (ids.isEmpty())
      ids.add(aggregate.requiredLicense().license_id);
    return ids;
  }
}
