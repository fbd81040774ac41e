/*
 * Panel that shows a small colour swatch to the left of a text label, with the colour set through
 * setColor and the text through setText.
 */
package de.tordelia.misc.treetable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class ColorRenderer extends JPanel
{

	private class ColorLabel extends JPanel
	{
		private static final long serialVersionUID = 1L;
		public Dimension getPreferredSize()
		{
			return new Dimension(20,20);
		}

		public Dimension getMinimumSize()
		{
			return super.getPreferredSize();
		}
		
		@Override
		protected void paintComponent(Graphics g)
		{
			// The square's side is the shorter dimension minus 4, centred: in a 30 by 20 area the
			// side is 16 at offset 7, 2. The fill uses the background colour and the outline the
			// foreground.
			int size;
			if (getWidth() > getHeight())
				size = getHeight();
			else
				size = getWidth();
			size = size -4;
			g.setColor(getBackground());
			g.fillRect(((getWidth() - size) / 2), ((getHeight() - size) / 2), size, size);
			g.setColor(getForeground());
			g.drawRect(((getWidth() - size) / 2), ((getHeight() - size) / 2), size, size);
		}
	}

	private static final long	serialVersionUID	= 1L;
	private final ColorLabel	_color				= new ColorLabel();
	private final JLabel		_text				= new JLabel();

	public ColorRenderer()
	{
		_color.setOpaque(true);
		_text.setHorizontalAlignment(SwingConstants.LEFT);
		_text.setFont(getFont().deriveFont(Font.PLAIN));
		_text.setOpaque(false);
		setLayout(new BorderLayout(5, 5));
		add(_color, BorderLayout.WEST);
		add(_text, BorderLayout.CENTER);
	}

	public void setText(String c)
	{
		// Text must not be null; the swatch is hidden only when the text is exactly " ... ".
		_color.setVisible(!c.equals(" ... "));
		_text.setText(c);
	}

	public void setColor(Color c)
	{
		_color.setBackground(c);
	}
	
	@Override
	public void setEnabled(boolean b)
	{
		// Only the label is greyed out; the panel's own enabled state is left unchanged.
		_text.setEnabled(b);
	}
}
