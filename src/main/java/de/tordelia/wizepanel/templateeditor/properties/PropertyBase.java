/*
 * Base of the per-element property providers: each subclass fills an ordered map of attribute rows
 * for one template element and returns that element. The ATTR_ constants are map keys, which let a
 * subclass override or remove a row added elsewhere in the chain, as GraphicsElement and QRElement
 * do with ATTR_BACKGROUND.
 */
package de.tordelia.wizepanel.templateeditor.properties;

import de.tordelia.misc.treetable.attributes.AbstractAttribute;
import de.tordelia.wizepanel.templateeditor.WPTemplates;
import de.tordelia.wizepanel.templates.elements.TemplateElement;

import java.util.LinkedHashMap;

public abstract class PropertyBase
{
	public static final String	ATTR_GEOMETRY						= "prop_attr.geometry";
	public static final String	ATTR_LINE								= "prop_attr.line";
	public static final String	ATTR_LINEGEOMETRY						= "prop_attr.linegeometry";
	public static final String	ATTR_IMAGE							= "prop_attr.image";
	public static final String	ATTR_ALIGNMENT						= "prop_attr.alignment";
	public static final String	ATTR_TIMETABLE_EVENT				= "prop_attr.timetable_event";
	public static final String	ATTR_TIMETABLE_TIMELINE				= "prop_attr.timetable_timeline";
	public static final String	ATTR_TIMETABLE_EVENT_PADDING		= "prop_attr.event_padding";
	public static final String	ATTR_TIMETABLE_EVENT_ALIGNMENT		= "prop_attr.timetable_event_alignment";
	public static final String	ATTR_TIMETABLE_OPTIONS				= "prop_attr.timetable_options";
	public static final String	ATTR_TEXT							= "prop_attr.text";
	public static final String	ATTR_PLACEHOLDER					= "prop_attr.placeholder";
	public static final String	ATTR_BACKGROUND						= "prop_attr.background";
	public static final String	ATTR_TEXT_PADDING					= "prop_attr.text-padding";

	protected final WPTemplates	app;

	public PropertyBase( WPTemplates app )
	{
		this.app = app;
	}

	/**
	 * Adds rows to the given map; insertion order becomes the row order in the properties panel,
	 * and putting an existing key replaces the value in its original position.
	 */
	public abstract void getAttributes( LinkedHashMap<String, AbstractAttribute> map );

	/**
	 * The element that the panel reads changed attributes from and writes them back to.
	 */
	public abstract TemplateElement getElement();
}
