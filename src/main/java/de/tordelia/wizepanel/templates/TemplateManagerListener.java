package de.tordelia.wizepanel.templates;

/**
 * Told when the list of templates of a TemplateManager changes.
 */
public interface TemplateManagerListener {
	void templateManagerModified();
}
