/*
 * Keeps parsed templates by name and parses a template's file again only when its modification
 * time changes. getTemplate resolves the file once into file_cache and records the last seen time
 * in mtime_cache. The parsed TemplateInfo is kept in tpl_cache, and that cached value is what
 * every call returns.
 */
package de.tordelia.wizepanel.eventmanager;

import de.tordelia.wizepanel.core.WpFile;
import de.tordelia.wizepanel.templates.TemplateInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

class EventProcessorTemplateManager
{
	private final Map<String, File> file_cache = new HashMap<>();
	private final Map<String, Long> mtime_cache = new HashMap<>();
	private final Map<String, TemplateInfo> tpl_cache = new HashMap<>();

    public TemplateInfo getTemplate(String template_name)
    {
        if (!file_cache.containsKey(template_name)) {
            WpFile tpl_file = new WpFile(template_name, WpFile.WpFileType.TEMPLATE_FILE);
            file_cache.put(template_name, tpl_file.getJavaFile());
            // Seeding 0 forces a parse on the first call. File.lastModified also returns 0 for a
            // missing file, so a missing template is never parsed and yields null until the file
            // appears.
            mtime_cache.put(template_name, 0L);
        }
        
        long m_time = file_cache.get(template_name).lastModified();
        if (mtime_cache.get(template_name) != m_time) {
            // The time is stored before parsing, so a file that fails to parse is not retried
            // until it changes again, and any earlier template stays cached.
            mtime_cache.put(template_name, m_time);
            
            WpFile file = new WpFile(template_name, WpFile.WpFileType.TEMPLATE_FILE);
            if (file.exists()) {
                try {
                    TemplateInfo template = new TemplateInfo(file.getResolvedFileName());
                    tpl_cache.put(template_name, template);
                } catch (Exception ex) {
                }
            }
        }

        // Null when the template has never been parsed successfully.
        return tpl_cache.get(template_name);
    }
}
