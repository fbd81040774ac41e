/*
 * Shows a tree of attributes as a table: one JTree paints the tree column row by row, and column 1
 * shows and edits each attribute's value. A shared selection wrapper links the tree's paths and
 * the table's rows, so selecting a row in one selects the same row in the other. The two row
 * heights are pushed onto each other so that tree row i lines up with table row i. For column 1,
 * getCellEditor picks one of the editor instances by the attribute's editor type. List, color and
 * number editors are set up for the row before they are returned, because every row shares the
 * same instances.
 */
package de.tordelia.misc.treetable;

import de.tordelia.misc.FontChooser;
import de.tordelia.misc.treetable.attributes.AbstractAttribute;
import de.tordelia.misc.treetable.attributes.DashLineChooser;
import de.tordelia.misc.treetable.attributes.IntegerProperty;
import de.tordelia.wizepanel.core.WpTemplateUtils;
import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.core.app.WPApp;
import de.tordelia.wizepanel.templateeditor.MyDialog;
import de.tordelia.wizepanel.templateeditor.WPTemplates;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.text.ParseException;
import java.util.EventObject;
import java.util.Objects;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.LookAndFeel;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class JTreeTable extends JTable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Used by the font, image and dash-line editors to open dialogs, to switch undo on and off and
	 * to read the selected element.
	 */
	private final WPTemplates app;
	/**
	 * Serves as the renderer for the tree column and as the editor component returned by
	 * TreeTableCellEditor.
	 */
	protected TreeTableCellRenderer tree;
	/**
	 * One instance of each editor is built here and reused for every row.
	 */
	private final NodeEditorList list_editor;
	private final NodeFontEditor font_editor;
	private final NodeImageEditor image_editor;
	private final NodeBooleanEditor boolean_editor;
	private final SpinnerEditor number_editor;
	private final DashLineEditor dashline_editor;
	private final ColorEditor color_editor;

	public JTreeTable(WPTemplates _app, TreeTableModel treeTableModel)
	{
		app = _app;

		// The tree is built first because the model adapter takes it as an argument.
		tree = new TreeTableCellRenderer(treeTableModel);
		super.setModel(new TreeTableModelAdapter(treeTableModel, tree));

		// One wrapper is the tree's selection model, and its inner list model is the table's, so
		// both views always share one selection.
		ListToTreeSelectionModelWrapper selectionWrapper = new ListToTreeSelectionModelWrapper();
		tree.setSelectionModel(selectionWrapper);
		setSelectionModel(selectionWrapper.getListSelectionModel());

		setDefaultRenderer(TreeTableModel.class, tree);
		setDefaultRenderer(AbstractAttribute.class, new AttributeNodeRenderer());
		// The tree column's editor never really edits; it only passes mouse clicks on to the tree.
		setDefaultEditor(TreeTableModel.class, new TreeTableCellEditor());
		list_editor = new NodeEditorList();
		font_editor = new NodeFontEditor(new JLabel());
		image_editor = new NodeImageEditor(new JLabel());
		boolean_editor = new NodeBooleanEditor();
		number_editor = new SpinnerEditor();
		dashline_editor = new DashLineEditor(new JLabel());
		color_editor=new ColorEditor();
		// getCellEditor hands off to JTable for unknown editor types, which returns this column
		// editor, so plain text editing is the fallback.
		getColumnModel().getColumn(1).setCellEditor(new NodeEditorString());

		setShowGrid(true);
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		setIntercellSpacing(new Dimension(1, 1));

		// A table row height of 25 is set through the tree, so both heights stay equal.
		tree.setRowHeight(25);
		setRowHeight(tree.getRowHeight());

		tree.setShowsRootHandles(true);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		getTableHeader().setReorderingAllowed(false);
	}

	@Override
	public void updateUI()
	{
		super.updateUI();

		// Null check needed because JTable's constructor calls updateUI before the tree field is
		// assigned.
		if (tree != null)
			tree.updateUI();

		// The table takes its colors and font from the Tree UI defaults, so both views look alike.
		LookAndFeel.installColorsAndFont(this, "Tree.background", "Tree.foreground", "Tree.font");
	}

	@Override
	public int getEditingRow()
	{
		// Reports no editing row while the tree column is active, so the table keeps painting the
		// tree renderer in that cell instead of an editor component.
		return (getColumnClass(editingColumn) == TreeTableModel.class) ? -1 : editingRow;
	}

	@Override
	public void setRowHeight(int rowHeight)
	{
		super.setRowHeight(rowHeight);

		// The inequality check stops the loop with the tree's own setRowHeight, which calls back
		// here.
		if (tree != null && tree.getRowHeight() != rowHeight)
			tree.setRowHeight(getRowHeight());
	}

	public JTree getTree()
	{
		return tree;
	}
	
	@Override
	public TableCellEditor getCellEditor(int row, int column)
	{
		// Only the value column (index 1) chooses its editor per attribute.
		if (column!=1)
			return super.getCellEditor(row, column);

		// Assumes every row's node is a PropertyNode.
		Object node = ((TreeTableModelAdapter) getModel()).nodeForRow(row);
		AbstractAttribute prop = ((PropertyNode)node).getProperty();

		// A null editor makes JTable's editCellAt start no edit, so disabled attributes are
		// read-only.
		if (!prop.isEnabled())
			return null;

		switch (prop.getEditorType())
		{
			case LIST:
				// Each list attribute brings its own combo box, which must be swapped in before
				// the shared editor is returned.
				list_editor.setEditor(prop.getStringComboBox());
				return list_editor;
			case FONT:
				return font_editor;
			case IMAGE:
				return image_editor;
			case BOOLEAN:
				return boolean_editor;
			case NUMBER:
			{
				IntegerProperty p=((IntegerProperty)prop);
				// Bounds are reset for each row; for example, a property with min 0 and max 100
				// limits the shared spinner to that range until another number row is edited.
				number_editor.setMinMax(p.min(), p.max());
				return number_editor;
			}
			case DASHLINE:
				return dashline_editor;
			case COLOR:
				color_editor.setEditor(prop.getStringComboBox());
				return color_editor;
			default:
				return super.getCellEditor(row, column);
		}
	}
	
	public void expandAll()
	{
		// getRowCount grows as rows expand, so children shown by expanding row i are visited later
		// in the same loop, and the whole tree opens in one pass.
		for (int i = 0; i < tree.getRowCount(); i++) {
		     tree.expandRow(i);
		 }
	}

	/**
	 * Paints every cell of the tree column with one JTree: setBounds makes it as tall as the whole
	 * table, and paint shifts it up so only the row being drawn falls inside the cell's clip.
	 */
	private class TreeTableCellRenderer extends JTree implements TableCellRenderer
	{
		private static final long serialVersionUID = 1L;
		/**
		 * Last table/tree row asked to renderer.
		 */
		protected int visibleRow;
		/**
		 * Name of the last attribute rendered; getToolTipText uses it.
		 */
		private String attribute_name;
		private final Font plain_font, bold_font;

		public TreeTableCellRenderer(TreeModel model)
		{
			super(model);
			// Both fonts are taken from the tree's font when it is built, so they do not follow
			// later font changes.
			plain_font = getFont().deriveFont(Font.PLAIN);
			bold_font = plain_font.deriveFont(Font.BOLD);
			setRootVisible(false);
		}

		public void updateUI()
		{
			super.updateUI();

			TreeCellRenderer tcr = getCellRenderer();
			if (tcr instanceof DefaultTreeCellRenderer)
			{
				DefaultTreeCellRenderer dtr = ((DefaultTreeCellRenderer) tcr);

				// The selection colors come from the Table UI defaults and the node icons are
				// removed, so the tree cells match the value cells.
				dtr.setTextSelectionColor(UIManager.getColor("Table.selectionForeground"));
				dtr.setBackgroundSelectionColor(UIManager.getColor("Table.selectionBackground"));

				dtr.setOpenIcon(null);
				dtr.setClosedIcon(null);
				dtr.setLeafIcon(null);
			}
		}

		public void setRowHeight(int rowHeight)
		{
			// Zero or negative heights are ignored, so nothing reaches the table.
			if (rowHeight > 0)
			{
				super.setRowHeight(rowHeight);
				if (JTreeTable.this != null && JTreeTable.this.getRowHeight() != rowHeight)
					JTreeTable.this.setRowHeight(getRowHeight());
			}
		}

		public void setBounds(int x, int y, int w, int h)
		{
			// The y position and height passed in are ignored; the tree always starts at the top
			// and spans the full table height.
			super.setBounds(x, 0, w, JTreeTable.this.getHeight());
		}

		public void paint(Graphics g)
		{
			// With a row height of 25 and visibleRow 3, drawing moves up by 75 pixels, so tree row
			// 3 appears at the top of the cell.
			g.translate(0, -visibleRow * getRowHeight());
			super.paint(g);
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, 
																boolean hasFocus, int row, int column)
		{
			// Selected rows use the bold font and the table's selection colors; other rows use the
			// plain font.
			if(isSelected)
			{
				setFont(bold_font);
				setForeground(table.getSelectionForeground());
				setBackground(table.getSelectionBackground());
			}
			else
			{
				setFont(plain_font);
				setForeground(table.getForeground());
				setBackground(table.getBackground());
			}
			AbstractAttribute prop = (AbstractAttribute) value;
			if(prop==null)
				return this;
			// Attributes with children are always bold, selected or not.
			if(prop.getChildren() != null)
				setFont(bold_font);
			setEnabled(prop.isEnabled());
			attribute_name = prop.getName();
			// Stored last, because paint reads it right after this call to shift the drawing.
			visibleRow = row;
			return this;
		}
		
		@Override
		public String getToolTipText(MouseEvent event) 
		{
		    // The tooltip uses the last rendered attribute name, passed through the app's
		    // translation lookup.
		    return WPApp.tr(attribute_name);
		}
	}

	private class TreeTableCellEditor extends AbstractCellEditor implements TableCellEditor
	{
		private static final long serialVersionUID = 1L;

		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
		{
			return tree;
		}

		public boolean isCellEditable(EventObject e)
		{
			if (e instanceof MouseEvent)
			{
				// Finds the tree column, moves the click's x coordinate to be relative to that
				// column's left edge and sends the click to the tree, so expanding, collapsing and
				// selecting work inside the table.
				for (int counter = getColumnCount() - 1; counter >= 0; counter--)
				{
					if (getColumnClass(counter) == TreeTableModel.class)
					{
						MouseEvent me = (MouseEvent) e;
						MouseEvent newME = new MouseEvent(tree, me.getID(), me.getWhen(), me.getModifiersEx(),
								me.getX() - getCellRect(0, counter, true).x, me.getY(), me.getClickCount(), me.isPopupTrigger());
						tree.dispatchEvent(newME);
						break;
					}
				}
			}
			// Always false, so no editor is ever installed on the tree column.
			return false;
		}

		public Object getCellEditorValue()
		{
			return null;
		}

	}
	
	private class NodeEditorString extends AbstractCellEditor implements TableCellEditor
	{
		private static final long serialVersionUID = 1L;
		private JTextField field;
		private String value;
		
		NodeEditorString()
		{
			field = new JTextField();
		}
		
		public boolean stopCellEditing()
		{
			// The text is copied here because getCellEditorValue returns only what was copied at
			// the last stop.
			value = field.getText();
			return super.stopCellEditing();
		}
		
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
		{
			AbstractAttribute prop = (AbstractAttribute) value;
			// The field starts with the attribute's current value.
			field.setText(prop.getValue());
			return field;
		}

		public boolean isCellEditable(EventObject e)
		{
			if (e instanceof MouseEvent)
				return ((MouseEvent) e).getClickCount() >= 1;
			return true;
		}

		public Object getCellEditorValue()
		{
			return value;
		}
	}
	
	/** Panel-component wrapping a more-Button for editing its father JLabel.
	 * Display components: Font JLabel
	 *				 Image JLabel
	 *				 Dash line JLabel
	 */
	private abstract class NodeEditorMore extends AbstractCellEditor implements TableCellEditor, ActionListener 
	{
		private static final long serialVersionUID = 1L;
		private JPanel panel = new JPanel();
		private JButton more = new JButton(" ... ");
		/**
		 * The attribute of the row being edited; it is set when editing starts and passed to
		 * editCell when the button is pressed.
		 */
		private AbstractAttribute prop;
		private JComponent _display = null;

		public NodeEditorMore(JComponent display_component) 
		{
			create_gui(display_component);
		}


		private void create_gui(JComponent display_component) 
		{
			_display = display_component;
			// The label shows the value in the plain font and stays transparent, so the panel's
			// background shows through.
			_display.setFont(_display.getFont().deriveFont(Font.PLAIN));
			_display.setOpaque(false);
			more.addActionListener(this);

			panel = new JPanel();
			panel.setLayout(new BorderLayout());
			panel.add(_display, BorderLayout.CENTER);
			panel.add(more, BorderLayout.EAST);
		}

		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			prop = (AbstractAttribute) value;
			// The label shows the attribute's current value until a dialog replaces it.
			setCellEditorValue(prop.getValue());
			return panel;
		}

		public boolean isCellEditable(EventObject e)
		{
			if (e instanceof MouseEvent)
				return ((MouseEvent) e).getClickCount() >= 1;
			return true;
		}

		public Object getCellEditorValue()
		{
			// The edited value is whatever text the label holds; subclasses set it after a dialog
			// is confirmed.
			if(_display instanceof JLabel)
				return ((JLabel)_display).getText();
			return null;
		}

		public void setCellEditorValue(Object value) 
		{
			if(_display instanceof JLabel)
				((JLabel)_display).setText(value.toString());
		}

		// Open the correspondent Dialog for choosing the value
		public void actionPerformed(ActionEvent ae) 
		{
			editCell(prop);
		}

		protected abstract void editCell(AbstractAttribute attribute); 
	}
	
	/** Panel-component wrapping a more-Button for editing its 
	 * father JLabel using a Font dialog.
	 */
	private class NodeFontEditor extends NodeEditorMore
	{
		private static final long serialVersionUID = 1L;
		final FontChooser dlg;

		public NodeFontEditor(JComponent component)
		{
			super(component);
			dlg = new FontChooser(app);
		}

		protected void editCell(AbstractAttribute prop)
		{
			// Kept so that a cancel, or an undo step, can return to the value from before the
			// dialog.
			String initialValue = prop.getValue();

			dlg.setProperty(prop);
			dlg.setFontString(prop.getValue());

			// Undo stays off while the dialog runs, because the dialog gets the attribute and may
			// change it.
			app.setUndoEnabled(false);
			if (dlg.exec() == MyDialog.DIALOG_OK)
			{
				setCellEditorValue(dlg.fontString());
				fireEditingStopped();

				// When the value changed, the attribute is first put back to its old value with
				// undo off, then set to the new value with undo on, so exactly one undo step goes
				// from the old font to the new one.
				if (!Objects.equals(initialValue, dlg.fontString()))
				{
					// set the old value again, then the new one with undo enabled
					prop.setValue(initialValue);
					app.setUndoEnabled(true);
					prop.setValue(dlg.fontString());
				}
			}
			else
			{
				// Cancel puts back the old value, undoing anything the dialog changed.
				prop.setValue(initialValue);
				fireEditingCanceled();
			}
			app.setUndoEnabled(true);
			// The dialog lets go of the attribute, so later dialog changes no longer touch it.
			dlg.setProperty(null);
		}
	}

	private class NodeImageEditor extends NodeEditorMore
	{
		private static final long serialVersionUID = 1L;
		
		public NodeImageEditor(JComponent component)
		{
			super(component);
		}

		protected void editCell(AbstractAttribute prop)
		{
			try
			{
				// Any exception from the file chooser cancels the edit and leaves the value as it
				// was.
				String image_file=app.chooseImage();
				setCellEditorValue(image_file);
				fireEditingStopped();
			}
			catch (Exception e)
			{
				fireEditingCanceled();
			}
		}
	}
	
	private class DashLineEditor extends NodeEditorMore
	{
		private static final long serialVersionUID = 1L;
		
		public DashLineEditor(JComponent component)
		{
			super(component);
		}

		protected void editCell(AbstractAttribute prop)
		{
			int line_width=1;
			try
			{
			// The dash pattern preview uses the selected element's line width; text that does not
			// parse, or a null value, keeps the default of 1.
			line_width=Integer.parseInt(app.template.getSelectedElement().getAttribute("attr.line_width"));
			}
			catch (NumberFormatException ex)
			{
				// nothing to do
			}
			// Clamps the width to at least 1; for example "0" or "-3" both become 1.
			line_width=Math.max(1, line_width);
			DashLineChooser ed=new DashLineChooser(app.frame());
			ed.setDashLine(prop.getValue(), line_width);
			// The dialog starts from the attribute's current dash string.
			if (ed.exec() == MyDialog.DIALOG_OK)
			{
				setCellEditorValue(ed.dashLineString());
				fireEditingStopped();
			}
			else
			{
				fireEditingCanceled();
			}
		}
	}
	
	private class SpinnerEditor extends AbstractCellEditor implements TableCellEditor
	{
		private static final long serialVersionUID = 1L;
		final JSpinner spinner;
		final SpinnerNumberModel model;
		
		public SpinnerEditor()
		{
			spinner = new JSpinner();
			model=new SpinnerNumberModel();
			spinner.setModel(model);
			spinner.addChangeListener(new ChangeListener()
			{		
				public void stateChanged(ChangeEvent arg0)
				{
				}
			});
			
			JFormattedTextField tf=((JSpinner.NumberEditor)spinner.getEditor()).getTextField();
			// The Enter handler is added only if the spinner's text field has no key listener yet.
			if(tf.getKeyListeners().length==0)
			{
			    tf.addKeyListener(new KeyAdapter()
			    {
			        public void keyPressed(KeyEvent e)
					{
			        	// Enter commits the typed text to the spinner's value, so
			        	// getCellEditorValue returns it; text that does not parse keeps the
			        	// previous value.
			        	if(e.getKeyCode()==KeyEvent.VK_ENTER)
			        	{
			        		try {spinner.commitEdit();} 
							catch (ParseException e1) {/* do nothing*/}
			        	}
			            super.keyTyped(e);
			        }
			    });
			}
		}
		
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
		{
			IntegerProperty prop = (IntegerProperty) value;
			// The attribute's value must parse as an int; otherwise parseInt throws.
			spinner.setValue(Integer.parseInt(prop.getValue()));
			return spinner;
		}

		public boolean isCellEditable(EventObject e)
		{
			if (e instanceof MouseEvent)
				return ((MouseEvent) e).getClickCount() >= 1;
			return true;
		}

		public Object getCellEditorValue()
		{
			return spinner.getValue();
		}
		
		public void setMinMax(int min, int max)
		{
			model.setMinimum(min);
			model.setMaximum(max);
		}
		
	}

	
	private class ColorEditor extends AbstractCellEditor implements TableCellEditor
	{
		private static final long serialVersionUID = 1L;
		private JComboBox<String> cbox;
		private String value;
		private String initial_value;
		/**
		 * A single listener instance, so removing and then adding it keeps exactly one
		 * registration per combo, however often setEditor runs for the same combo.
		 */
		private final ActionListener cbox_listener = new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				// Picking an item ends the edit at once with that item as the value.
				value = cbox.getSelectedItem().toString();
				fireEditingStopped();
			}
		};

		public void setEditor(JComboBox<String> combo)
		{
			cbox = combo;
			cbox.setFont(combo.getFont().deriveFont(Font.PLAIN));
			cbox.removeActionListener(cbox_listener);
			cbox.addActionListener(cbox_listener);
		}

		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
		{
			AbstractAttribute prop = (AbstractAttribute) value;
			String str = prop.getValue().toString();
			// value and initial_value change only when the combo has a selection after this call;
			// otherwise they keep their earlier values.
			cbox.setSelectedItem(str);
			if (cbox.getSelectedItem() != null)
				this.initial_value = this.value = cbox.getSelectedItem().toString();
			return cbox;
		}

		public boolean isCellEditable(EventObject e)
		{
			if (e instanceof MouseEvent)
				return ((MouseEvent) e).getClickCount() >= 1;
			return true;
		}

		public Object getCellEditorValue()
		{
			return value;
		}

		public void cancelCellEditing()
		{
			// Cancelling brings back the value captured when editing started.
			value = initial_value;
			super.cancelCellEditing();
		}

	}
	
	private class NodeEditorList extends AbstractCellEditor implements TableCellEditor
	{
		private static final long serialVersionUID = 1L;
		private JComboBox<String> cbox;
		private String value;
		private String initial_value;

		public void setEditor(JComboBox<String> combo)
		{
			cbox = combo;
			cbox.setFont(combo.getFont().deriveFont(Font.PLAIN));
			
			// add the listener only once per combo box
			if(cbox.getActionListeners().length==0)
			{
				cbox.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent event)
					{
						// Picking an item ends the edit at once with that item as the value.
						value = cbox.getSelectedItem().toString();
						fireEditingStopped();
					}
				});
			}
		}

		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
		{
			AbstractAttribute prop = (AbstractAttribute) value;
			String str = prop.getValue().toString();
			cbox.setSelectedItem(str);
			
			// Both fields start at the combo's selected item; cancel later falls back to
			// initial_value.
			this.initial_value = this.value = cbox.getSelectedItem().toString();
			return cbox;
		}

		public boolean isCellEditable(EventObject e)
		{
			if (e instanceof MouseEvent)
				return ((MouseEvent) e).getClickCount() >= 1;
			return true;
		}

		public Object getCellEditorValue()
		{
			return value;
		}

		public void cancelCellEditing()
		{
			value = initial_value;
			super.cancelCellEditing();
		}

		public boolean stopCellEditing()
		{
			// Reads the combo's editor text, so text typed into an editable combo becomes the
			// value.
			value=cbox.getEditor().getItem().toString();
			return super.stopCellEditing();
		}
	}
	
	/**
	 * Draws the value column with three reused components: a check box for booleans, a color
	 * swatch for colors and a label for everything else.
	 */
	private class AttributeNodeRenderer implements TableCellRenderer 
	{
		private final JLabel _label = new JLabel();
		private final JCheckBox _check_box;
		private final ColorRenderer _color;
		private final Font default_font;
		private final Font bold_font;
		
		public AttributeNodeRenderer()
		{
			_label.setFont(getFont().deriveFont(Font.PLAIN));
			_label.setHorizontalAlignment(JLabel.LEFT);
			_label.setOpaque(true);
			_label.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
			
			_check_box=new JCheckBox();
			_check_box.setFont(getFont().deriveFont(Font.PLAIN));
			_check_box.setHorizontalAlignment(JLabel.LEFT);
			_check_box.setOpaque(true);
			_color=new ColorRenderer();
			default_font = _label.getFont();
			bold_font = default_font.deriveFont(Font.BOLD);
		}
		
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, 
													   boolean hasFocus, int row, int column) 
		{
			AbstractAttribute prop = (AbstractAttribute) value;

			if(prop==null)
			{
				// A null attribute shows a placeholder text.
				_label.setText("Loading...");
				return _label;
			}
			JComponent ret_comp;
			switch (prop.getRendererType())
			{
				case BOOLEAN:
					_check_box.setSelected(WpUtils.str2bool(prop.getValue()));
					ret_comp=_check_box;
					break;
				case COLOR:
					_color.setText(prop.getFormattedValue());
					_color.setColor(WpTemplateUtils.str2color(prop.getValue()));
					ret_comp=_color;
					break;
				default:
					_label.setText(prop.getFormattedValue());
					ret_comp=_label;
					break;
			}
			
			// A disabled attribute greys out whichever component was chosen, and the table's
			// selection colors are applied to it.
			ret_comp.setEnabled(prop.isEnabled());
			if(isSelected)
			{
				ret_comp.setForeground(table.getSelectionForeground());
				ret_comp.setBackground(table.getSelectionBackground());
			}
			else 
			{
				ret_comp.setForeground(table.getForeground());
				ret_comp.setBackground(table.getBackground());
			}
			
			// Only the label's font changes with the children check; the check box and color
			// renderer keep their own fonts.
			if(prop.getChildren()!=null)
				_label.setFont(bold_font);
			else 
				_label.setFont(default_font);
			
			return ret_comp;

		}
	}
	

	private class NodeBooleanEditor extends AbstractCellEditor implements TableCellEditor, ActionListener 
	{
		private static final long serialVersionUID = 1L;
		private JCheckBox _check_box = new JCheckBox();

		public NodeBooleanEditor() 
		{
			// Clicking the box ends the edit right away, so the new Boolean is committed with no
			// extra click.
			_check_box.addActionListener(this);
		}

		public Component getTableCellEditorComponent(JTable table, Object value,
				boolean isSelected, int row, int column) 
		{
			AbstractAttribute prop = (AbstractAttribute) value;
			_check_box.setSelected(WpUtils.str2bool(prop.getValue()));
			return _check_box;
		}

		public Object getCellEditorValue() 
		{
			return _check_box.isSelected();
		}

		public void actionPerformed(ActionEvent ae) 
		{
			stopCellEditing();
		}
	}

	/** Used to synchronize the tree selection with the table selection.
	 */
	private class ListToTreeSelectionModelWrapper extends DefaultTreeSelectionModel 
	{
		private static final long serialVersionUID = 1L;
		/** Set to true when we are updating the ListSelectionModel. */
		protected boolean updatingListSelectionModel;

		public ListToTreeSelectionModelWrapper() 
		{
			super();
			// listSelectionModel is the list model inherited from DefaultTreeSelectionModel; the
			// table uses it as its row selection model.
			getListSelectionModel().addListSelectionListener(createListSelectionListener());
		}

		/** Returns the list selection model. ListToTreeSelectionModelWrapper listens for changes to this model and updates the selected paths accordingly.
		 */
		ListSelectionModel getListSelectionModel() 
		{
			return listSelectionModel;
		}

		/** This is overridden to set <code>updatingListSelectionModel</code> and message super.
		 */
		public void 	resetRowSelection() 
		{
			// The flag blocks re-entry: resetting the row selection changes the list model, whose
			// listener would otherwise rebuild the tree paths in the middle of the reset.
			if (!updatingListSelectionModel) 
			{
				updatingListSelectionModel = true;
				try 
				{
					super.resetRowSelection();
				} 
				finally 
				{
					updatingListSelectionModel = false;
				}
			}
		}

		protected ListSelectionListener createListSelectionListener() 
		{
			return new ListSelectionHandler();
		}

		/** If <code>updatingListSelectionModel</code> is false, this will reset the selected paths from the selected rows in the list selection model.
		 */
		protected void updateSelectedPathsFromSelectedRows() 
		{
			if (!updatingListSelectionModel) 
			{
				updatingListSelectionModel = true;
				try 
				{
					// Rebuilds the tree selection from the selected list rows. With rows 2 and 4
					// selected, min is 2 and max is 4; the tree paths for rows 2 and 4 are added
					// and row 3 is skipped.
					int min = listSelectionModel.getMinSelectionIndex();
					int max = listSelectionModel.getMaxSelectionIndex();

					// The tree selection is cleared first, so rows that are no longer selected
					// drop out; an empty list selection (min -1) leaves it empty.
					clearSelection();
					if (min != -1 && max != -1) 
					{
						for (int counter = min; counter <= max; counter++) 
						{
							if (listSelectionModel.isSelectedIndex(counter)) 
							{
								TreePath selPath = tree.getPathForRow(counter);

								// Rows that have no tree path are skipped.
								if (selPath != null) 
									addSelectionPath(selPath);
							}
						}
					}
				} 
				finally 
				{
					updatingListSelectionModel = false;
				}
			}
		}

		// Listens for changes in the selection model and updates the
		// delegate accordingly.
		class ListSelectionHandler implements ListSelectionListener 
		{
			public void valueChanged(ListSelectionEvent e) 
			{
				// Any table selection change rebuilds the tree paths unless the wrapper itself is
				// updating the list.
				updateSelectedPathsFromSelectedRows();
			}
		}
	}
	
}
