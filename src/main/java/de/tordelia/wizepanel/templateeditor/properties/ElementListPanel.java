/*
 * Shows several selected template elements in a single-selection list with an alignment toolbar
 * above it, and lets the user choose one of them as the template's reference element. setElements
 * fills the list in reverse order. The renderer marks the element the template currently holds as
 * reference with a bold label, a bracketed suffix and a filled square on its icon. A double left
 * click, or the popup item opened by a right click, passes the selected value to the template's
 * setReferenceElement. Toolbar buttons send their action command through actionPerformed to the
 * application's alignment handler.
 */
package de.tordelia.wizepanel.templateeditor.properties;

import de.tordelia.wizepanel.core.app.WPApp;
import de.tordelia.wizepanel.templateeditor.AppSettings;
import de.tordelia.wizepanel.templateeditor.Txt;
import de.tordelia.wizepanel.templateeditor.WPTemplates;
import de.tordelia.wizepanel.templates.elements.TemplateElement;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

public class ElementListPanel
	extends JPanel
	implements ActionListener
{
	private static final long		serialVersionUID	= 1L;
	private final JList<TemplateElement>		m_list;
	/**
	 * Holds a single item whose action command is SET_REF; the command is handled in
	 * actionPerformed together with the toolbar buttons.
	 */
	private final JPopupMenu		_popup;

	/**
	 * Separates the popup item from the alignment buttons, whose action commands are their
	 * alignment keys.
	 */
	static private final String		SET_REF							= "set.ref";

	private final WPTemplates				m_app;

	public ElementListPanel( WPTemplates app )
	{
		m_app = app;

		_popup = new JPopupMenu();
		JMenuItem mi;
		mi = new JMenuItem( WPTemplates.tr( "reference-object" ) );
		mi.setActionCommand( SET_REF );
		mi.addActionListener( this );
		_popup.add( mi );

		m_list = new JList<TemplateElement>( new DefaultListModel<TemplateElement>() );
		m_list.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
		m_list.setCellRenderer( new MyListRenderer() );
		m_list.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		m_list.addMouseListener( new MouseAdapter()
		{

			public void mouseClicked( MouseEvent e )
			{
				// A double left click makes the currently selected value the template's reference
				// element.
				if ( SwingUtilities.isLeftMouseButton( e ) && e.getClickCount() == 2 )
				{
					m_app.template.setReferenceElement( m_list.getSelectedValue() );
				}
				else if ( SwingUtilities.isRightMouseButton( e ) && !m_list.isSelectionEmpty() )
				{
					// A right click only acts when a row is already selected; it first moves the
					// selection to the row under the pointer, so the popup's action applies to
					// that row.
					m_list.setSelectedIndex( m_list.locationToIndex( e.getPoint() ) );
					_popup.show( m_list, e.getX(), e.getY() );
				}
			}
		} );

		// Each AlignButton pairs an action key with an icon path; the key is used both as the
		// action command and as the tooltip's translation key.
		LinkedList<AlignButton> buttons = new LinkedList<AlignButton>();
		buttons.add( new AlignButton( "edit.align.left", "small/align-horizontal-left.png" ) );

		buttons.add( new AlignButton( "edit.align.hcenter", "small/align-horizontal-center.png" ) );

		buttons.add( new AlignButton( "edit.align.right", "small/align-horizontal-right.png" ) );

		buttons.add( new AlignButton( "edit.align.top", "small/align-vertical-top.png" ) );

		buttons.add( new AlignButton( "edit.align.vcenter", "small/align-vertical-center.png" ) );

		buttons.add( new AlignButton( "edit.align.bottom", "small/align-vertical-bottom.png" ) );

		// Builds the JButton for each entry and stores it back in the holder, so the toolbar loop
		// below can add it.
		for ( AlignButton button : buttons )
		{
			final JButton btn = new JButton();
			btn.setIcon( WPApp.getIcon( button.icon ) );
			btn.setActionCommand( button.action );
			btn.addActionListener( this );
			btn.setToolTipText( WPApp.tr( button.action ) );
			button.button = btn;
		}

		JScrollPane scroll = new JScrollPane( m_list );

		JToolBar bar = new JToolBar();
		bar.setFloatable( false );
		for ( AlignButton button : buttons )
		{
			bar.add( button.button );
		}

		setLayout( new BorderLayout() );
		add( bar, BorderLayout.NORTH );
		add( scroll, BorderLayout.CENTER );
	}

	/**
	 * Clears the model and adds the elements from last to first, so the last element in the given
	 * list appears at the top. For example, [a, b, c] shows as c, b, a, and selecting index 0
	 * selects c.
	 */
	public void setElements( LinkedList<TemplateElement> elements )
	{
		@SuppressWarnings( "unchecked" )
		DefaultListModel<TemplateElement> model = (DefaultListModel<TemplateElement>) m_list.getModel();
		model.clear();

		for ( int i = elements.size() - 1; i >= 0; i-- )
		{
			model.addElement( elements.get( i ) );
		}
		m_list.setSelectedIndex( 0 );
	}

	class MyListRenderer
		extends JLabel
		implements ListCellRenderer<TemplateElement>
	{
		private static final long	serialVersionUID	= 1L;
		private final Font				default_font;
		private final Font				top_font;

		/**
		 * Both fonts are derived once from the label's initial font: plain for ordinary rows and
		 * bold for the reference row.
		 */
		public MyListRenderer()
		{
			default_font = getFont().deriveFont( Font.PLAIN );
			top_font = default_font.deriveFont( Font.BOLD );
		}

		public Component getListCellRendererComponent( JList<? extends TemplateElement> list, TemplateElement value, int index, boolean isSelected, boolean cellHasFocus )
		{
			// Uses an identity comparison, so a row counts as the reference only if it is the
			// exact object the template holds.
			boolean is_ref = value == m_app.template.getReferenceElement();
			ImageIcon icon = Txt.getTypeIcon( value.type() );

			if ( is_ref )
			{
				icon = add_reference_icon( icon );
			}
			setIcon( icon );
			setText( WPApp.tr( value.type() ) + ( is_ref ? " [" + WPApp.tr( "reference-object" ) + "]" : "" ) );
			if ( is_ref )
			{
				this.setFont( top_font );
			}
			else
			{
				this.setFont( default_font );
			}

			return this;
		}

		/**
		 * Draws the icon onto a new ARGB image of the same size and fills a 10x10 square centred
		 * on it. For a 16x16 icon the square covers x and y from 3 to 12. The original icon is
		 * left unchanged, and a new image is built on each render of the reference row.
		 */
		private ImageIcon add_reference_icon( ImageIcon icon )
		{
			BufferedImage bi = new BufferedImage( icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB );
			Graphics2D g = bi.createGraphics();
			g.drawImage( icon.getImage(), 0, 0, bi.getWidth(), bi.getHeight(), icon.getImageObserver() );
			g.setColor( AppSettings.referenceHandleColor() );
			g.fillRect( bi.getWidth() / 2 - 5, bi.getHeight() / 2 - 5, 10, 10 );

			return new ImageIcon( bi );
		}
	}

	@Override
	public void actionPerformed( ActionEvent e )
	{
		// The popup command sets the reference element; every other command comes from an
		// alignment button and is passed unchanged to do_edit_alignment.
		if ( SET_REF.equals( e.getActionCommand() ) )
		{
			m_app.template.setReferenceElement( m_list.getSelectedValue() );
		}
		else
		{
			m_app.do_edit_alignment( e.getActionCommand() );
		}
	}

	/**
	 * Holds one toolbar entry; the button field is filled in by the constructor loop after
	 * creation.
	 */
	private class AlignButton
	{
		public JButton	button;
		public String	action;
		public String	icon;

		private AlignButton( String action, String icon )
		{
			this.action = action;
			this.icon = icon;
		}
	}
}
