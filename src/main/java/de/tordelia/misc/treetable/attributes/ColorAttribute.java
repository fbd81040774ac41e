/*
 * Holds an editable color and owns the combo box used to edit it, filled with the template's
 * common colors. The value travels as a string through color2str and str2color; the combo lists
 * color strings and draws each one in its color.
 */
package de.tordelia.misc.treetable.attributes;

import de.tordelia.misc.treetable.ColorRenderer;
import de.tordelia.wizepanel.core.WpTemplateUtils;
import de.tordelia.wizepanel.core.app.WPApp;
import de.tordelia.wizepanel.templateeditor.WPTemplates;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class ColorAttribute extends AbstractAttribute {
	private Color color;
	private final WPTemplates app;
	private JComboBox<String> editor;


	public ColorAttribute(WPTemplates templates, String name, Color color) {
		super(name);
		this.color = color;
		this.app = templates;
		this.create_editor();
	}

	public ColorAttribute(WPTemplates templates, AbstractAttribute parent, String name, Color color) {
		super(parent, name);
		this.color = color;
		this.app = templates;
		this.create_editor();
	}

	/**
	 * Built once per attribute; the list comes from getCommonColors called with the color held at
	 * construction time.
	 */
	private void create_editor() {
		editor = new JComboBox<String>( app.template.getCommonColors(           // TODO allgemein für Editoren ein eigenes Model
		                                   WpTemplateUtils.color2str( this.color  )
		                                ));
		editor.setEditable(false);
		editor.setRenderer(new ComboBoxRenderer());

		editor.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				// Only SELECTED events act; each assigns the color field directly, not through
				// setValue, so no change notice goes out from here.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					// The entry " ... " opens the full color chooser instead of naming a color;
					// cancelling it returns null and keeps the old color.
					if   (e.getItem().toString().equals(" ... ")) {
					/* Benutzer wünscht die "Volle Auswahl" der gewünschten Farbe.
					*/
						Color user_color = JColorChooser.showDialog(app.frame(), WPApp.tr("color_chooser"), color);
						if   (user_color != null) {
							color = user_color;
						}
					} else {
					/* Benutzer wählte eine der häufigeren Farben.
					*/
						color = WpTemplateUtils.str2color( e.getItem().toString() );
					}
				}
			}
		});
	}
	

	public String  getValue()      { return WpTemplateUtils.color2str(color); }
	public boolean isProperty()    { return true; }
	protected void setInternalValue(String new_value) {
		Color new_color = WpTemplateUtils.str2color(new_value);
		// Text that str2color can't parse gives null and leaves the current color in place.
		if   (new_color != null) {
		      color = new_color;
		}
	}

	public EditorType getEditorType() {
		return EditorType.COLOR;
	}

	public JComboBox<String> getStringComboBox() {
		// Syncs the selection with the stored color each time before the editor is handed out.
		editor.setSelectedItem(WpTemplateUtils.color2str(color));
		return editor;
	}

	public RendererType getRendererType() {
		return RendererType.COLOR;
	}


	/** Renderer für die Darstellung der Farbauswahlliste.
	  */
	private class ComboBoxRenderer extends ColorRenderer implements ListCellRenderer<String> {
		private static final long serialVersionUID = 1L;

		public ComboBoxRenderer() {
			super();
			// Opaque so the background set below is actually painted.
			setOpaque(true);
		}

		public Component getListCellRendererComponent
		 (JList<? extends String> list, String o, int index, boolean isSelected, boolean cellHasFocus
		 ) {
			 // Uses the list's selection colors for the highlighted row so the swatch renderer
			 // matches the list look.
			 if   (isSelected) {
			       setBackground(list.getSelectionBackground());
			       setForeground(list.getSelectionForeground());
			 } else {
			       setBackground(list.getBackground());
			       setForeground(list.getForeground());
			 }
			 if   (o != null) {
			       setColor( WpTemplateUtils.str2color( o ));
			       setText( o );
			 }
			 return this;
		}
	}
}
