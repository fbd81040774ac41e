/*
 * Holds a dash pattern as the raw string it was given, edited with the dash line editor type;
 * setValue stores the text unchanged, without parsing or checking it.
 */
package de.tordelia.misc.treetable.attributes;

public class DashProperty extends AbstractAttribute {
	private String dashes;
	
 
	public DashProperty(String name, String dashes) {
		super(name);
		this.dashes = dashes;
	}
	
	public DashProperty(AbstractAttribute parent, String name, String dashes) {
		super(parent, name);
		this.dashes = dashes;
	}
 
	public String  getValue()      { return dashes; }
	public boolean isProperty()    { return true;   }
	
	// TODO: in Template ändern, da Attribute Sache dieser Klasse sein sollten
	public void setInternalValue(String dashes) { this.dashes = dashes; }
	
	public EditorType getEditorType() { return EditorType.DASHLINE; }
}
