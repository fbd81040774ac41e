/*
 * Side panel that shows either the editable property table for one selected template element or,
 * when several are selected, the ElementListPanel, switching between the two with a CardLayout. An
 * HTML help line sits above the cards and a lock checkbox below them. setElement picks a
 * PropertyBase subclass by the element's type key, collects its attribute rows into an ordered map
 * and loads them into the tree table. Edits come back through propertyModified, which writes the
 * value onto the element and reports it to the application. The m_ignore_changes flag blocks
 * reloading and write-backs while the panel is changing its own state.
 */
package de.tordelia.wizepanel.templateeditor.properties;

import de.tordelia.misc.treetable.JTreeTable;
import de.tordelia.misc.treetable.PropertiesModel;
import de.tordelia.misc.treetable.attributes.AbstractAttribute;
import de.tordelia.wizepanel.core.app.WPApp;
import de.tordelia.wizepanel.templateeditor.Txt;
import de.tordelia.wizepanel.templateeditor.WPTemplates;
import de.tordelia.wizepanel.templates.elements.TemplateElement;
import de.tordelia.wizepanel.templates.elements.TemplateElementEllipse;
import de.tordelia.wizepanel.templates.elements.TemplateElementGraphics;
import de.tordelia.wizepanel.templates.elements.TemplateElementLine;
import de.tordelia.wizepanel.templates.elements.TemplateElementQR;
import de.tordelia.wizepanel.templates.elements.TemplateElementRect;
import de.tordelia.wizepanel.templates.elements.TemplateElementText;
import de.tordelia.wizepanel.templates.elements.TemplateElementTimetable;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.table.TableCellEditor;

public class PropertiesPanel
	extends JPanel
	implements PropertyListener
{

	private static final long		serialVersionUID		= 0L;
	/**
	 * While true, set_properties and propertyModified return early. Each section that sets it
	 * saves the previous value and restores it afterwards, so a nested section never clears an
	 * outer true.
	 */
	private boolean							m_ignore_changes		= false;

	private WPTemplates						m_app;

	/**
	 * Attribute provider for m_elem; it is replaced only when a different element is shown.
	 */
	private PropertyBase				m_elem_props	= null;
	private TemplateElement					m_elem			= null;
	static final String						ELEMENT_CARD		= "element.card";
	static final String						ELEMENT_LIST_CARD	= "element.list.card";
	private final JPanel					m_cards;
	private final ElementListPanel	m_elements_list;
	private final JPanel					m_elem_panel;
	private final JTreeTable				m_props_tree;
	private final PropertiesModel			prop_model;
	private JEditorPane						m_help;
	private JLabel							m_type;
	private JLabel							m_type_icon;
	private JLabel							m_type_is_new;
	private JCheckBox						m_locked_all;

	public enum Type
	{
		TEXT, IMAGE, LINECLOSE, LINE, PLACEHOLDER, RECT_GEOMETRY, LINE_GEOMETRY, ROUNDCORNER
	}

	public PropertiesPanel( WPTemplates app )
	{
		super();
		m_app = app;

		setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );

		m_help = new JEditorPane( "text/html", "" );
		m_help.setEditable( false );
		m_help.setOpaque( true );
		m_help.setBackground( UIManager.getColor( "ToolTip.background" ) );
		m_help.setForeground( UIManager.getColor( "ToolTip.foreground" ) );
		m_help.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );

		m_type = new JLabel();
		m_type_icon = new JLabel();
		m_type_is_new = new JLabel();
		m_type_is_new.setFont( m_type_is_new.getFont().deriveFont( Font.ITALIC ) );

		m_locked_all = new JCheckBox( WPApp.tr( "edit.lock" ) );
		m_locked_all.setActionCommand( "edit.lock-all" );
		// Toggling the box sends the command edit.lock-all to the application's action listener;
		// this panel does not apply the lock itself.
		m_locked_all.addActionListener( m_app );
		m_locked_all.setAlignmentX( Component.LEFT_ALIGNMENT );

		m_elements_list = new ElementListPanel( m_app );

		prop_model = new PropertiesModel();
		m_props_tree = new JTreeTable( app, prop_model );

		JScrollPane tbl_scroller = new JScrollPane( m_props_tree );

		JPanel lblpnl = new JPanel( new BorderLayout( 5, 5 ) );
		lblpnl.add( m_type_icon, BorderLayout.WEST );
		lblpnl.add( m_type, BorderLayout.CENTER );
		lblpnl.add( m_type_is_new, BorderLayout.EAST );

		m_elem_panel = new JPanel( new BorderLayout() );
		m_elem_panel.setLayout( new BorderLayout( 5, 5 ) );
		m_elem_panel.add( lblpnl, BorderLayout.NORTH );
		m_elem_panel.add( tbl_scroller, BorderLayout.CENTER );

		m_cards = new JPanel( new CardLayout() );

		m_cards.add( m_elem_panel, ELEMENT_CARD );
		m_cards.add( m_elements_list, ELEMENT_LIST_CARD );

		JPanel alpnl = new JPanel( new BorderLayout( 5, 5 ) );
		alpnl.add( new JLabel( WPApp.getFactoryIcon( "small/document-encrypt.png" ) ), BorderLayout.WEST );
		alpnl.add( m_locked_all, BorderLayout.CENTER );

		setLayout( new BorderLayout( 5, 5 ) );
		add( m_help, BorderLayout.NORTH );
		add( m_cards, BorderLayout.CENTER );
		add( alpnl, BorderLayout.SOUTH );
	}

	/**
	 * Preferred and minimum sizes are both fixed at 200x200, whatever the content.
	 */
	@Override
	public Dimension getPreferredSize()
	{
		return new Dimension( 200, 200 );
	}

	@Override
	public Dimension getMinimumSize()
	{
		return new Dimension( 200, 200 );
	}

	/**
	 * No elements clears the panel, one element shows its property table, and two or more show the
	 * list card. The list case reads isMoveable from the template's reference element to set the
	 * lock box, so a reference element must exist before that call.
	 */
	public void setElements( LinkedList<TemplateElement> elements )
	{
		CardLayout layout = (CardLayout) m_cards.getLayout();

		switch ( elements.size() )
		{
			case 0:
				setElement( null );
				break;
			case 1:
				setElement( elements.get( 0 ) );
				break;
			default:
				m_locked_all.setVisible( true );
				m_locked_all.setSelected( !m_app.template.getReferenceElement().isMoveable() );
				m_elements_list.setElements( elements );
				layout.show( m_cards, ELEMENT_LIST_CARD );
		}
	}

	public void setElement( TemplateElement elem )
	{
		((CardLayout) m_cards.getLayout()).show( m_cards, ELEMENT_CARD );
		TableCellEditor e = m_props_tree.getCellEditor();
		if ( e != null )
		{
			e.stopCellEditing();
		}

		// With no element, the help text asks for a selection, the table and header are hidden or
		// cleared, and the lock box is disabled.
		if ( elem == null )
		{
			setHelp( WPApp.tr( "select_an_element" ) );

			m_elem_panel.setVisible( false );
			m_props_tree.setVisible( false );
			m_locked_all.setEnabled( false );
			m_type_icon.setIcon( null );
			m_type.setText( null );
			m_type_is_new.setText( null );
			m_elem = null;
		}
		else if ( m_elem != null && m_elem == elem )
		{
			// When the same element is shown again, fresh attribute values are pushed into the
			// existing rows through update_properties; the model is not cleared and no new
			// provider is created.
			LinkedHashMap<String, AbstractAttribute> map = new LinkedHashMap<String, AbstractAttribute>();
			m_elem_props.getAttributes( map );
			update_properties( map );
		}
		else
		{
			m_elem = elem;

			// The provider is chosen by the element's type key; each key maps to one subclass and
			// a cast to the matching element class.
			if ( m_elem.type().equals( "tool.rect" ) )
			{
				m_elem_props = new RectElement( m_app, (TemplateElementRect) m_elem );
			}
			else if ( m_elem.type().equals( "tool.line" ) )
			{
				m_elem_props = new LineElement( m_app, (TemplateElementLine) m_elem );
			}
			else if ( m_elem.type().equals( "tool.ellipse" ) )
			{
				m_elem_props = new EllipseElement( m_app, (TemplateElementEllipse) m_elem );
			}
			else if ( m_elem.type().equals( "tool.text" ) )
			{
				m_elem_props = new TextElement( m_app, (TemplateElementText) m_elem );
			}
			else if ( m_elem.type().equals( "tool.graphics" ) )
			{
				m_elem_props = new GraphicsElement( m_app, (TemplateElementGraphics) m_elem );
			}
			else if ( m_elem.type().equals( "tool.qr" ) )
			{
				m_elem_props = new QRElement( m_app, (TemplateElementQR) m_elem );
			}
			else if ( m_elem.type().equals( "tool.timetable" ) )
			{
				m_elem_props = new TimetableElement( m_app, (TemplateElementTimetable) m_elem );
			}

			m_type.setText( WPApp.tr( m_elem.type() ) );
			m_type_icon.setIcon( Txt.getTypeIcon( m_elem.type() ) );
			// An element whose isValid is false gets the "new" tag, the drawing help text and a
			// disabled lock box.
			m_type_is_new.setText( m_elem.isValid() ? null : WPApp.tr( "new" ) );

			LinkedHashMap<String, AbstractAttribute> map = new LinkedHashMap<String, AbstractAttribute>();
			m_elem_props.getAttributes( map );
			set_properties( map );

			m_props_tree.expandAll();
			m_props_tree.setVisible( true );

			if ( m_elem.isValid() )
			{
				setHelp( WPApp.tr( "move_resize_element" ) );
			}
			else
			{
				setHelp( WPApp.tr( "draw_new_element" ) );
			}

			m_elem_panel.setVisible( true );
			// The lock box shows the inverse of isMoveable; the flag is raised while the box is
			// updated and restored afterwards.
			boolean old = m_ignore_changes;
			m_ignore_changes = true;
			{
				m_locked_all.setVisible( true );
				m_locked_all.setSelected( !m_elem.isMoveable() );
				m_locked_all.setEnabled( m_elem.isValid() );
			}
			m_ignore_changes = old;
		}
	}

	/**
	 * Wraps non-empty text in strong tags for the HTML pane and clears the pane for empty text;
	 * the argument must not be null, since length() is called on it.
	 */
	private void setHelp( String what )
	{
		if ( what.length() > 0 )
		{
			m_help.setText( "<strong>" + what + "</strong>" );
		}
		else
		{
			m_help.setText( "" );
		}
	}

	/**
	 * Replaces every row: it clears the model, then hands each non-null attribute this panel
	 * through setGUI and adds it in the map's insertion order. It does nothing while changes are
	 * being ignored.
	 */
	private void set_properties( LinkedHashMap<String, AbstractAttribute> attr )
	{
		if ( m_ignore_changes )
			return;

		boolean old = m_ignore_changes;
		m_ignore_changes = true;
		{
			prop_model.clear();
			for ( AbstractAttribute item : attr.values() )
			{
				if ( item != null )
				{
					item.setGUI( this );
					prop_model.addProperty( item );
				}
			}
		}
		m_ignore_changes = old;
	}

	/**
	 * Passes each value to setProperty without clearing the model; unlike set_properties, null
	 * entries are not filtered out here.
	 */
	private void update_properties( LinkedHashMap<String, AbstractAttribute> attr )
	{
		for ( AbstractAttribute item : attr.values() )
		{
			prop_model.setProperty( item );
		}
	}

	public ElementListPanel getElementsList()
	{
		return m_elements_list;
	}

	/**
	 * Writes one edited attribute back to the element, keyed by the row's own name. It returns
	 * early while changes are being ignored, or when the element's current string equals the new
	 * one (for example "10" edited to "10"). A null old value always leads to a write. Rebuild and
	 * notification happen only when setAttribute returns true, and the rebuild only for an element
	 * with a name. The application call runs with the ignore flag raised, so any reload it
	 * triggers through set_properties is skipped.
	 */
	@Override
	public void propertyModified( AbstractAttribute what, boolean resync )
	{
		TemplateElement elem = m_elem_props.getElement();
		if ( m_ignore_changes )
		{
			return;
		}
		String old_val = elem.getAttribute( what.getName() );
		if ( old_val != null && old_val.equals( what.getValue() ) )
		{
			return;
		}
		if ( elem.setAttribute( what.getName(), what.getValue() ) )
		{
			if ( elem.name() != null )
			{
				// we need the rebuild!
				elem.rebuild();
			}
			boolean old = m_ignore_changes;
			m_ignore_changes = true;
			{
				m_app.elementModified( m_elem_props.getElement(), what.getName(), old_val, resync );
			}
			m_ignore_changes = old;
		}
	}
}
