/*
 * Describes a session resource by key, name, template and string template parameters, converts it
 * to and from JSON, and can produce a filled WpTemplateFile. getImageInFile creates the template
 * file from the template and a time zone and opens it. It then lets assignPHs fill placeholders
 * from the parameter map, and a failure in either step gives null.
 */
package de.tordelia.wizepanel.jms.session;

import de.tordelia.wizepanel.jms.system.WpTemplateFile;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WpSessionResource
{
    private String key = "";
    private String name = "";
    private String template = "";
    private final Map<String, String> templateParams = new HashMap<>();

    private static final String JSON_KEY_KEY = "key";
    private static final String JSON_KEY_NAME = "name";
    private static final String JSON_KEY_TEMPLATE = "template";
    private static final String JSON_KEY_TEMPLATE_PARAMS = "template_params";

    public WpSessionResource()
    {
    }

    public WpSessionResource(JSONObject jsonObject) throws JSONException
    {
        if( jsonObject.has(JSON_KEY_KEY) )
            this.key = jsonObject.getString(JSON_KEY_KEY);
        if( jsonObject.has(JSON_KEY_NAME) )
            this.name = jsonObject.getString(JSON_KEY_NAME);
        if( jsonObject.has(JSON_KEY_TEMPLATE) )
            this.template = jsonObject.getString(JSON_KEY_TEMPLATE);
        if( jsonObject.has(JSON_KEY_TEMPLATE_PARAMS) )
        {
            // An empty object is skipped because getNames returns null for it.
            JSONObject params = jsonObject.getJSONObject(JSON_KEY_TEMPLATE_PARAMS);
            if( params.length() > 0 )
            {
                String[] paramNames = JSONObject.getNames(params);
                for(String paramName : paramNames)
                {
                    String paramValue = params.getString(paramName);
                    this.templateParams.put(paramName, paramValue);
                }
            }
        }
    }

    public JSONObject toJSON() throws JSONException
    {
        JSONObject jsonObject = new JSONObject();
        if(key != null)
            jsonObject.put(JSON_KEY_KEY, this.key);
        if(name != null)
            jsonObject.put(JSON_KEY_NAME, this.name);
        if(template != null)
            jsonObject.put(JSON_KEY_TEMPLATE, this.template);

        // template_params is always present in the output, as an empty object when there are no
        // parameters, so readers can rely on the key.
        JSONObject params = new JSONObject();
        for(String key : this.templateParams.keySet())
            params.put(key, this.templateParams.get(key));
        jsonObject.put(JSON_KEY_TEMPLATE_PARAMS, params);

        return jsonObject;
    }

    /**
     * Returns the opened and filled template file, or null. Because && short-circuits,
     * placeholders are assigned only after open succeeds. A resource with a non-empty key always
     * gets null here, since assignPHs then returns false.
     */
    public WpTemplateFile getImageInFile(final String imageFileName, final String timeZoneId)
    {
        final WpTemplateFile templateFile = new WpTemplateFile(getTemplate(), timeZoneId);
        if( templateFile.open() && assignPHs(templateFile, imageFileName) )
            return templateFile;
        return null;
    }

    // Placeholders are filled from the template parameters only when no key is set.
    public boolean assignPHs(final WpTemplateFile templateFile, final String imageFileName)
    {
        // Stays false for a non-empty key; otherwise it takes the result of
        // assignPlaceholdersFromMap, which receives the live parameter map.
        boolean assigned = false;
        if( getKey().isEmpty() )
        {
            if( templateFile.assignPlaceholdersFromMap(imageFileName, getTemplateParams()) )
                assigned = true;
        }
        return assigned;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    /**
     * The live map; edits through it change later serialization and placeholder filling.
     */
    public Map<String, String> getTemplateParams() {
        return templateParams;
    }

    /**
     * Replaces all parameters; null clears them.
     */
    public void setTemplateParams(final Map<String, String> params) {
        this.templateParams.clear();
        if(params != null)
            this.templateParams.putAll(params);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
