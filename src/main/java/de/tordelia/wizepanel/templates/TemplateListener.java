package de.tordelia.wizepanel.templates;

/**
 * Receives the changes of a template.
 */
public interface TemplateListener {

	enum TemplateEvent {
		/** A template was created or opened. */
		NEW_TEMPLATE,
		/** The selection or the reference element changed. */
		NEW_SELECTED,
		/** Elements or settings of the template changed. */
		MODIFIED
	}

	void templateModified(Template source, TemplateEvent event);
}
