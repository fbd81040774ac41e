/*
 * Describes one display by its type, pixel size and colour depth, with an optional title and
 * description. toString joins the four key values with SEP, and equals compares those same four
 * values, so both treat the title and description as irrelevant.
 */
package de.tordelia.wizepanel.core.displays;

import java.awt.Color;

public class Display {
	public static final String SEP = "x";

	private final String type;

	private int width;
	private int height;
	private int color_depth;

	private String title = "";
	private String description = "";

	public Display(String type, int width, int height, int color_depth) {
		this.type = type;
		this.width = width;
		this.height = height;
		this.color_depth = color_depth;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getColorDepth() {
		return color_depth;
	}

	public void setColorDepth(int color_depth) {
		this.color_depth = color_depth;
	}

	@Override
	public String toString() {
		// The result puts the type last, after width, height and colour depth. For example, 800,
		// 480, 16 and "abc" give "800x480x16xabc".
		return width + SEP + height + SEP + color_depth + SEP + type;
	}

	public void setTitle(String title) {
		// A null title is stored as "", so getTitle never returns null; setDescription below
		// follows the same rule.
		this.title = title == null ? "" : title;
	}

	public String getTitle() {
		return title;
	}

	public void setDescription(String description) {
		this.description = description == null ? "" : description;
	}

	public String getDescription() {
		return description;
	}

	public String getType() {
		return type;
	}

	public Color defaultBackground() {
		return Color.WHITE;
	}

	public boolean canBeTransparent() {
		// Only depths above 8 count: a depth of 8 gives false and a depth of 16 gives true.
		return color_depth > 8;
	}

	@Override
	public boolean equals(Object obj) {
		// Two displays are equal when width, height and depth match and both types are equal, or
		// both types are null. Title and description are ignored.
		if (obj instanceof Display) {
			Display other = (Display) obj;
			if (other.getWidth() == this.width
					&& other.getHeight() == this.height
					&& other.getColorDepth() == this.color_depth
					&& ((other.getType() != null && this.type != null && other
							.getType().equals(this.type)) || (other.getType() == null && this.type == null))) {
				return true;
			}
		} else {
			// An object that is not a Display goes to Object.equals, which compares identity and
			// so yields false here.
			return super.equals(obj);
		}
		return false;
	}
}
