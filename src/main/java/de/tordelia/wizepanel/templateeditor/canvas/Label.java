/*
 * A text tag placed at a baseline point, with a filled box around it that is also used for hit
 * testing. The tag is linked to one template element. More text can be appended, separated by a
 * bar, and the box is resized to fit.
 */
package de.tordelia.wizepanel.templateeditor.canvas;

import de.tordelia.wizepanel.templates.elements.TemplateElement;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

public class Label {
	private final TemplateElement m_elem;
	private String text;
	private final Color fill_color;
	private final Color text_color;
	private final int x;
	private final int y;
	private Rectangle bbox;
	
	public Label(TemplateElement elem, String text,
			Color fill_color, Color text_color,
			int x, int y,
			FontMetrics met){
		m_elem = elem;
		this.text = text;
		this.fill_color = fill_color;
		this.text_color = text_color;
		this.x = x;
		this.y = y;
		int w = met.stringWidth(text);
		int h = met.getMaxAscent();
		// y is the text baseline, so the box rises by the maximum ascent and adds 5 pixels of
		// padding on every side.
		bbox = new Rectangle(x - 5, y - h - 5, w + 10, h + 10);
	}
	
	public void draw(Graphics2D g, boolean selected){
		g.setColor(fill_color);
		g.fill(bbox);
		g.setColor(text_color);
		g.drawString(text, x, y);
		g.draw(bbox);
		if (selected){
			// A selected label gets a second outline inset by 2 pixels.
			g.drawRect(bbox.x + 2, bbox.y + 2, bbox.width - 4, bbox.height - 4);
		}
	}
	
	public TemplateElement getElement(){
		return m_elem;
	}
	
	public boolean contains(int x, int y){
		return bbox.contains(x, y);
	}

	public void addText(String text, FontMetrics met) {
		this.text += " | " + text;
		int w = met.stringWidth(this.text);
		int h = met.getMaxAscent();
		// The box is rebuilt from the original anchor point so that it fits the longer text.
		bbox = new Rectangle(x - 5, y - h - 5, w + 10, h + 10);
	}
}
