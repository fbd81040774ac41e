/*
 * Base for the values shown in the property tree: each attribute has a name, a string value, an
 * optional parent and an optional panel to notify. Edits go through setValue, which leaves the
 * parsing to the subclass and then reports the change; until setGUI sets a panel, change notices
 * are dropped.
 */
package de.tordelia.misc.treetable.attributes;

import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.templateeditor.properties.PropertiesPanel;

import javax.swing.JComboBox;

public abstract class AbstractAttribute {
	private AbstractAttribute parent = null;
	private String name;
	private PropertiesPanel props = null;
	private AbstractAttribute disable_if_prop = null;
	private Object disable_has_value = null;


	public enum EditorType {
		NONE,
		LIST,
		FONT,
		IMAGE,
		BOOLEAN,
		NUMBER,
		DASHLINE,
		COLOR;
	};

	public enum RendererType {
		STRING,
		BOOLEAN,
		COLOR;
	};


	public AbstractAttribute(String name) {
		this.name = name;
	}

	public AbstractAttribute(AbstractAttribute parent, String name) {
		this.name   = name;
		this.parent = parent;
	}


	public String  getName()    { return name; }
	public abstract boolean isProperty();

	public abstract String getValue();
	public String getFormattedValue() { return getValue(); }

	/**
	 * Notifies the panel for this attribute and then for its parent, each reported as its own
	 * caller, so a group row is told about a child edit too.
	 */
	public final void setValue(String new_value) {
		setInternalValue(new_value);
		fireAttributeChanged( this );
		if   ( parent != null )
			   parent.fireAttributeChanged( parent );
	}
	abstract protected void setInternalValue(String new_value);

	public AbstractAttribute[] getChildren() { return null; }

	public EditorType   getEditorType()   { return EditorType.NONE;   }
	public RendererType getRendererType() { return RendererType.STRING; }

	public JComboBox<String> getStringComboBox() { return null; }

	public final String getToolTip() {
		return "FIXME:getToolTip()";
	}

	/**
	 * Passes the same panel down through getChildren, recursively, so a whole group is wired by
	 * one call.
	 */
	public final void setGUI(PropertiesPanel props) {
		this.props = props;
		AbstractAttribute[] children = getChildren();
		if   (children != null) {
			for (int i = 0; i < children.length; ++i) {
				children[i].setGUI(props);
			}
		}
	}

	protected final void fireAttributeChanged(AbstractAttribute caller) {
		if   (props != null)
		      props.propertyModified(caller, false);
	}

	public boolean isEnabled() {
		// Disabled only when both condition fields are set and the watched property currently
		// holds the given value; e.g. after disableIf(flag, false) this returns false while flag
		// reads false.
		if   (disable_if_prop != null && disable_has_value != null) {
			if   (disable_if_prop instanceof BooleanProperty) {
				return !( WpUtils.str2bool(disable_if_prop.getValue()) == (Boolean)disable_has_value );
			} else if (disable_if_prop instanceof IntegerProperty) {
				return !( disable_if_prop.getValue().equals(disable_has_value.toString()) );
			}
		}
		return true;
	}

	public void disableIf(BooleanProperty prop, boolean has_value) {
		this.disable_if_prop = prop;
		this.disable_has_value = has_value;
	}

	public void disableIf(IntegerProperty prop, int has_value) {
		this.disable_if_prop = prop;
		this.disable_has_value = has_value;
	}
}
