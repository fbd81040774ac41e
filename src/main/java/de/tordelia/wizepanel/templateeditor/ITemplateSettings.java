/*
 * Contract for editing a template's settings, where open reports a boolean result.
 */
package de.tordelia.wizepanel.templateeditor;

import de.tordelia.wizepanel.templates.Template;

public interface ITemplateSettings {
	public boolean open(Template template);
}
