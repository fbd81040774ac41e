/*
 * Draws a 35-pixel horizontal or vertical ruler whose tick spacing follows the canvas scale. The
 * drawing is shifted by the 100-unit template margin, so zero lines up with the template origin.
 * Only ticks inside the clip area are drawn. A short marker shows the current tick position.
 */
package de.tordelia.wizepanel.templateeditor.canvas;

import de.tordelia.wizepanel.templateeditor.Txt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JComponent;

public class CanvasRuler extends JComponent {
	private static final long serialVersionUID = 0L;
	private Orientation m_orientation;
	private int m_increment;
	private int m_units;
	private float m_scale = 1.0f;
	private int m_tick_pos = -1;
		
	public enum Orientation {
		HORIZONTAL,
		VERTICAL
	}
	
	public CanvasRuler(Orientation orientation) {
		m_orientation = orientation;
		setIncrementAndUnits();
	}
	
	/**
	 * Scale 2.5 gives units 200 and step 20; scale 0.5 gives units 50 and step 5; scale 0.25 gives
	 * units 25, and because 2 does not divide 25 the step falls back to 1.
	 */
	private void setIncrementAndUnits() {
        if (m_scale > 0.999f){
            m_units = ((int)(m_scale * 100)) / 100 * 100;
        } else {
            m_units = (int)(m_scale * 100);
        }

		m_increment = m_units / 10;
        if (m_increment == 0){
            m_increment = 1;
        }
		if (m_units % m_increment != 0){
			m_increment = 1;
			while ((m_units % m_increment) != 0) {
				m_increment++;
			}
		}
	}

	public void setPreferredHeight(int height) {
		setPreferredSize(new Dimension(35, height));
	}

	public void setPreferredWidth(int width) {
		setPreferredSize(new Dimension(width, 35));
	}
	
	public void setTickPosition(int tick_pos) {
		m_tick_pos = tick_pos;
		repaint();
	}
	
	public void setScale(float scale) {
		m_scale = scale;
		setIncrementAndUnits();
		revalidate();
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		if (m_orientation == Orientation.HORIZONTAL) {
			// Drawing is shifted by the 100-unit margin at the current scale.
			g2.translate(100.0f * m_scale, 0);
		} else {
			g2.translate(0, 100.0f * m_scale);
		}
		Rectangle rect = g.getClipBounds();
		Color bg = Txt.RULER_LABEL_COLOR;
		FontMetrics metrics = g2.getFontMetrics();
		int textWidth = 0;
		int tickLength = 0;
		int start = 0;
		int end = 0;
		String text = null;

		g2.setColor(bg);
		// Use clipping bounds to calculate first and last tick locations
		if (m_orientation == Orientation.HORIZONTAL) {
			// The clip bounds are read after the translation, so they are in shifted pixels; start
			// is rounded down and end is rounded up to whole steps.
			start = (rect.x / m_increment) * m_increment;
			end = ((rect.x + rect.width) / m_increment + 1) * m_increment;
		} else {
			start = (rect.y / m_increment) * m_increment;
			end = ((rect.y + rect.height) / m_increment + 1) * m_increment;
		}

		// Long labelled ticks at every unit, short ticks in between
		for (int i = start; i <= end; i += m_increment) {
			if (i % m_units == 0) {
				tickLength = 20;
				// Labels show template units, so at scale 2 the long tick at pixel 200 reads 100.
				text = Integer.toString((int)(i/m_scale));
				textWidth = metrics.stringWidth(text);
			} else {
				tickLength = 5;
				text = null;
			}

			if (m_orientation == Orientation.HORIZONTAL) {
				// Draw the tick marks and number
				g2.drawLine(i, 34, i, 35 - tickLength - 1);
				if (text != null) {
					g2.drawString(text, i + 1, 29);
				}
			} else {
				// Draw the tick marks and number
				g2.drawLine(34, i, 35 - tickLength - 1, i);
				if (text != null) {
					g2.drawString(text, 29 - textWidth, i + metrics.getHeight() - 2);
				}
			}
		}
		// Mark the current tick position
		if (m_orientation == Orientation.HORIZONTAL) {
			// The marker is 10 pixels long, at the edge away from the canvas.
			g2.drawLine((int)(m_tick_pos * m_scale), 0, (int)(m_tick_pos * m_scale), 10);
		} else {
			g2.drawLine(0, (int)(m_tick_pos * m_scale), 10, (int)(m_tick_pos * m_scale));
		}
		// Draw the edge line towards the canvas
		if (m_orientation == Orientation.HORIZONTAL) {
			g2.drawLine(rect.x, 34, rect.x + rect.width, 34);
		} else {
			g2.drawLine(34, rect.y, 34, rect.y + rect.height);
		}
	}
}
