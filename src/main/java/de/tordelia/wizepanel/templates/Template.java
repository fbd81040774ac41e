package de.tordelia.wizepanel.templates;

import de.tordelia.wizepanel.core.WpDisplayUtils;
import de.tordelia.wizepanel.core.WpGraphicsUtils;
import de.tordelia.wizepanel.core.WpTemplateUtils;
import de.tordelia.wizepanel.core.displays.Display;
import de.tordelia.wizepanel.templates.TemplateListener.TemplateEvent;
import de.tordelia.wizepanel.templates.elements.TemplateElement;
import de.tordelia.wizepanel.templates.elements.TemplateElementEllipse;
import de.tordelia.wizepanel.templates.elements.TemplateElementGraphics;
import de.tordelia.wizepanel.templates.elements.TemplateElementLine;
import de.tordelia.wizepanel.templates.elements.TemplateElementQR;
import de.tordelia.wizepanel.templates.elements.TemplateElementRect;
import de.tordelia.wizepanel.templates.elements.TemplateElementText;
import de.tordelia.wizepanel.templates.elements.TemplateElementTimetable;
import de.tordelia.wizepanel.templates.elements.TemplateElementsListener;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A template: a display type, a background and a list of elements drawn from the lowest layer up.
 * <p>
 * The template file is a zip that holds the entry {@value #ENTRY_TEMPLATE} (a JSON object with the
 * header keys title, description, type ("WxHxDEPTHxname"), background (colour, empty when
 * transparent) and default ("true"/"false"), and the array elements: each element's attribute map
 * in layer order) and the embedded images under {@value #ENTRY_IMAGES}.
 */
public class Template implements Printable {
	static final String ENTRY_TEMPLATE = "template.json";
	static final String ENTRY_IMAGES = "images/";
	static final String KEY_TITLE = "title";
	static final String KEY_DESCRIPTION = "description";
	static final String KEY_TYPE = "type";
	static final String KEY_BACKGROUND = "background";
	static final String KEY_DEFAULT = "default";
	static final String KEY_ELEMENTS = "elements";

	private static final String[] IMAGE_EXTENSIONS = { "png", "jpg", "jpeg", "gif", "bmp" };

	private String m_filename = null;
	private String m_title = "";
	private String m_description = "";
	/** A new template has the size the new-template dialog offers for a custom display. */
	private String m_type = "320x240x1xcustom";
	private Display m_display = WpDisplayUtils.getDisplay(m_type);
	/** Null means transparent. */
	private Color m_background = Color.WHITE;
	private String m_is_default = "false";
	private TimeZone m_time_zone = null;
	private boolean m_modified = false;
	private String m_last_error = "";

	/** All elements, index = layer, 0 is drawn first. */
	private final LinkedList<TemplateElement> m_elements = new LinkedList<TemplateElement>();
	private final LinkedList<TemplateElement> m_selected = new LinkedList<TemplateElement>();
	private TemplateElement m_reference = null;
	/** Embedded images by name, as the bytes of their files. */
	private final Map<String, byte[]> m_images = new HashMap<String, byte[]>();
	/** Images an element no longer shows; saved only if another element still uses them. */
	private final Set<String> m_images_to_remove = new HashSet<String>();

	private final Set<TemplateListener> m_listeners = new LinkedHashSet<TemplateListener>();
	private TemplateElementsListener m_elements_listener = null;

	/**
	 * Starts an empty template, dropping elements, images and file name.
	 * @param type Display type "WxHxDEPTHxname".
	 * @param background Background colour, null for transparent.
	 * @param is_default "true" if this is a default template.
	 * @return False if the type is invalid.
	 */
	public boolean createNew(String title, String description, String type, Color background, String is_default) {
		Display display = WpDisplayUtils.getDisplay(type);
		if (display == null) {
			m_last_error = "invalid type: " + type;
			return false;
		}
		clear();
		m_title = title;
		m_description = description;
		m_type = type;
		m_display = display;
		m_background = background;
		m_is_default = is_default;
		informTemplateListeners(TemplateEvent.NEW_TEMPLATE);
		return true;
	}

	private void clear() {
		m_elements.clear();
		m_selected.clear();
		m_reference = null;
		m_images.clear();
		m_images_to_remove.clear();
		m_filename = null;
		m_modified = false;
	}

	/** Reads the header entry of a template file. */
	static JSONObject readHeader(ZipFile zip) throws IOException {
		ZipEntry entry = zip.getEntry(ENTRY_TEMPLATE);
		if (entry == null) {
			throw new IOException("not a template file: " + zip.getName());
		}
		return new JSONObject(new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
	}

	/**
	 * Opens a template file.
	 * @return False on error, see getLastError().
	 */
	public boolean open(String filename) {
		try (ZipFile zip = new ZipFile(filename)) {
			JSONObject header = readHeader(zip);
			Display display = WpDisplayUtils.getDisplay(header.getString(KEY_TYPE));
			if (display == null) {
				throw new IOException("invalid type: " + header.getString(KEY_TYPE));
			}
			JSONArray elements = header.getJSONArray(KEY_ELEMENTS);
			List<TemplateElement> loaded = new ArrayList<TemplateElement>();
			List<Map<String, String>> values = new ArrayList<Map<String, String>>();
			for (int i = 0; i < elements.length(); i++) {
				JSONObject attributes = elements.getJSONObject(i);
				loaded.add(createElement(attributes.getString(TemplateElement.ELEM_TYPE)));
				Map<String, String> attrs = new LinkedHashMap<String, String>();
				for (String key : attributes.keySet()) {
					attrs.put(key, attributes.getString(key));
				}
				values.add(attrs);
			}
			Map<String, byte[]> images = new HashMap<String, byte[]>();
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				if (entry.getName().startsWith(ENTRY_IMAGES) && !entry.isDirectory()) {
					images.put(entry.getName().substring(ENTRY_IMAGES.length()), zip.getInputStream(entry).readAllBytes());
				}
			}
			clear();
			m_images.putAll(images);
			m_title = header.getString(KEY_TITLE);
			m_description = header.getString(KEY_DESCRIPTION);
			m_type = header.getString(KEY_TYPE);
			m_display = display;
			m_background = WpTemplateUtils.str2color(header.getString(KEY_BACKGROUND));
			m_is_default = header.getString(KEY_DEFAULT);
			for (int i = 0; i < loaded.size(); i++) {
				// The images are in place now: a graphics element looks its image up by name.
				TemplateElement element = loaded.get(i);
				for (Map.Entry<String, String> attr : values.get(i).entrySet()) {
					element.setAttribute(attr.getKey(), attr.getValue());
				}
				element.rebuild();
				m_elements.add(element);
			}
			renumber();
		} catch (Exception e) {
			m_last_error = e.toString();
			return false;
		}
		m_filename = filename;
		m_modified = false;
		informTemplateListeners(TemplateEvent.NEW_TEMPLATE);
		return true;
	}

	/**
	 * Writes the template file; the template takes the file name.
	 * @return False on error, see getLastError().
	 */
	public boolean writeTo(String filename) {
		JSONObject header = new JSONObject();
		header.put(KEY_TITLE, m_title);
		header.put(KEY_DESCRIPTION, m_description);
		header.put(KEY_TYPE, m_type);
		header.put(KEY_BACKGROUND, WpTemplateUtils.color2str(m_background));
		header.put(KEY_DEFAULT, m_is_default);
		JSONArray elements = new JSONArray();
		Set<String> used_images = new HashSet<String>();
		for (TemplateElement e : m_elements) {
			elements.put(new JSONObject(e.attributes()));
			used_images.add(e.getAttribute(TemplateElement.ATTR_IMAGE_NAME));
		}
		header.put(KEY_ELEMENTS, elements);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(filename))) {
			zip.putNextEntry(new ZipEntry(ENTRY_TEMPLATE));
			zip.write(header.toString(1).getBytes(StandardCharsets.UTF_8));
			for (Map.Entry<String, byte[]> image : m_images.entrySet()) {
				if (m_images_to_remove.contains(image.getKey()) && !used_images.contains(image.getKey())) {
					continue;
				}
				zip.putNextEntry(new ZipEntry(ENTRY_IMAGES + image.getKey()));
				zip.write(image.getValue());
			}
		} catch (IOException e) {
			m_last_error = e.toString();
			return false;
		}
		m_filename = filename;
		setModified(false);
		return true;
	}

	/** Creates an empty element of the given type ("tool.rect", ...). */
	private TemplateElement createElement(String type) throws IOException {
		switch (type) {
			case "tool.rect": return new TemplateElementRect(this);
			case "tool.ellipse": return new TemplateElementEllipse(this);
			case "tool.line": return new TemplateElementLine(this);
			case "tool.text": return new TemplateElementText(this);
			case "tool.graphics": return new TemplateElementGraphics(this);
			case "tool.qr": return new TemplateElementQR(this);
			case "tool.timetable": return new TemplateElementTimetable(this);
			default: throw new IOException("unknown element type: " + type);
		}
	}

	/**
	 * Copies an element: same type and attributes, a new unique name and the top layer. The copy is
	 * not added to the template.
	 */
	public TemplateElement cloneElement(TemplateElement element) {
		TemplateElement copy;
		try {
			copy = createElement(element.type());
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
		for (Map.Entry<String, String> a : element.attributes().entrySet()) {
			if (a.getValue() != null) {
				copy.setAttribute(a.getKey(), a.getValue());
			}
		}
		String base = element.type().substring(element.type().indexOf('.') + 1);
		int n = m_elements.size();
		while (getElementByName(base + n) != null) {
			n++;
		}
		copy.setName(base + n);
		copy.setLayer(m_elements.size());
		copy.rebuild();
		return copy;
	}

	private TemplateElement getElementByName(String name) {
		for (TemplateElement e : m_elements) {
			if (name.equals(e.name())) {
				return e;
			}
		}
		return null;
	}

	/** Orders the elements by their layers. */
	private void renumber() {
		m_elements.sort((a, b) -> Integer.compare(a.layer(), b.layer()));
		set_layers();
	}

	/** Sets each element's layer to its index. */
	private void set_layers() {
		for (int i = 0; i < m_elements.size(); i++) {
			m_elements.get(i).setLayer(i);
		}
	}

	/**
	 * Adds an element at its layer (a layer past the top puts it on top).
	 * @param undoable Tells the elements listener.
	 * @param select Makes it the only selected element.
	 * @param inform Tells the template listeners.
	 */
	public void addElement(TemplateElement element, boolean undoable, boolean select, boolean inform) {
		m_elements.add(Math.max(0, Math.min(element.layer(), m_elements.size())), element);
		set_layers();
		if (undoable && m_elements_listener != null) {
			m_elements_listener.elementAdded(this, element);
		}
		if (select) {
			selectElement(element);
		}
		if (inform) {
			informTemplateListeners(TemplateEvent.MODIFIED);
		}
	}

	/**
	 * Adds copies of the elements on top, shifted by offset, and selects them.
	 * @param undoable Tells the elements listener.
	 */
	public void addElements(List<TemplateElement> elements, Point offset, boolean undoable) {
		LinkedList<TemplateElement> added = new LinkedList<TemplateElement>();
		for (TemplateElement e : elements) {
			TemplateElement copy = cloneElement(e);
			copy.shift(offset.x, offset.y);
			copy.rebuild();
			m_elements.add(copy);
			copy.setLayer(m_elements.size() - 1);
			added.add(copy);
		}
		if (undoable && m_elements_listener != null) {
			m_elements_listener.elementsAdded(added);
		}
		m_selected.clear();
		m_selected.addAll(added);
		m_reference = added.isEmpty() ? null : added.getLast();
		informTemplateListeners(TemplateEvent.NEW_SELECTED);
		informTemplateListeners(TemplateEvent.MODIFIED);
	}

	public void removeElement(TemplateElement element, boolean undoable) {
		LinkedList<TemplateElement> list = new LinkedList<TemplateElement>();
		list.add(element);
		removeElements(list, undoable);
	}

	/**
	 * Removes the elements. They keep their layer, so adding them again puts them back in place.
	 * @param undoable Tells the elements listener.
	 */
	public void removeElements(List<TemplateElement> elements, boolean undoable) {
		List<TemplateElement> list = new ArrayList<TemplateElement>(elements);
		m_elements.removeAll(list);
		m_selected.removeAll(list);
		set_layers();
		if (!m_selected.contains(m_reference)) {
			m_reference = m_selected.isEmpty() ? null : m_selected.getLast();
		}
		if (undoable && m_elements_listener != null) {
			m_elements_listener.elementsDeleted(list);
		}
		informTemplateListeners(TemplateEvent.NEW_SELECTED);
		informTemplateListeners(TemplateEvent.MODIFIED);
	}

	/** Number of elements. */
	public int elements() {
		return m_elements.size();
	}

	/** Element at the layer index (0 = lowest). */
	public TemplateElement getElementAt(int index) {
		return m_elements.get(index);
	}

	/** The topmost element that intersects the rectangle, or null. */
	public TemplateElement getElement(Rectangle rect) {
		for (int i = m_elements.size() - 1; i >= 0; i--) {
			if (m_elements.get(i).intersects(rect)) {
				return m_elements.get(i);
			}
		}
		return null;
	}

	/** All elements that intersect the rectangle, lowest first. */
	public LinkedList<TemplateElement> getElements(Rectangle rect) {
		LinkedList<TemplateElement> result = new LinkedList<TemplateElement>();
		for (TemplateElement e : m_elements) {
			if (e.intersects(rect)) {
				result.add(e);
			}
		}
		return result;
	}

	/* Selection */

	/** Selects only this element (null or an element not in the template clears the selection). */
	public void selectElement(TemplateElement element) {
		m_selected.clear();
		m_reference = null;
		if (element != null && m_elements.contains(element)) {
			m_selected.add(element);
			m_reference = element;
		}
		informTemplateListeners(TemplateEvent.NEW_SELECTED);
	}

	/** Adds the element to the selection or removes it. */
	public void toggleSelection(TemplateElement element) {
		if (m_selected.contains(element)) {
			m_selected.remove(element);
		} else if (m_elements.contains(element)) {
			m_selected.add(element);
		}
		m_reference = m_selected.isEmpty() ? null : m_selected.getLast();
		informTemplateListeners(TemplateEvent.NEW_SELECTED);
	}

	public void selectAll() {
		m_selected.clear();
		m_selected.addAll(m_elements);
		m_reference = m_selected.isEmpty() ? null : m_selected.getLast();
		informTemplateListeners(TemplateEvent.NEW_SELECTED);
	}

	/** Selects the element on the layer above the reference element, after the top the lowest. */
	public void selectNextElement() {
		if (m_elements.isEmpty()) {
			return;
		}
		selectElement(m_elements.get((m_elements.indexOf(m_reference) + 1) % m_elements.size()));
	}

	public boolean isElementSelected(TemplateElement element) {
		return m_selected.contains(element);
	}

	/** A copy of the selected elements, in the order they were selected. */
	public LinkedList<TemplateElement> getSelectedElements() {
		return new LinkedList<TemplateElement>(m_selected);
	}

	/** The reference element of the selection (the one selected last); null if none is selected. */
	public TemplateElement getSelectedElement() {
		return m_reference;
	}

	public TemplateElement getReferenceElement() {
		return m_reference;
	}

	/** Makes a selected element the reference of the selection (others are ignored). */
	public void setReferenceElement(TemplateElement element) {
		if (m_selected.contains(element)) {
			m_reference = element;
			informTemplateListeners(TemplateEvent.MODIFIED);
		}
	}

	public boolean allSelectedMoveable() {
		for (TemplateElement e : m_selected) {
			if (!e.isMoveable()) {
				return false;
			}
		}
		return true;
	}

	/* Layers */

	/** The layers: layer to element. */
	public HashMap<Integer, TemplateElement> getLayers() {
		HashMap<Integer, TemplateElement> result = new HashMap<Integer, TemplateElement>();
		for (TemplateElement e : m_elements) {
			result.put(e.layer(), e);
		}
		return result;
	}

	/** Sets the layers of the elements (layer to element) and reorders them. */
	public void setLayers(HashMap<Integer, TemplateElement> layers) {
		for (Map.Entry<Integer, TemplateElement> l : layers.entrySet()) {
			l.getValue().setLayer(l.getKey());
		}
		renumber();
		informTemplateListeners(TemplateEvent.MODIFIED);
	}

	public void layerTop() {
		HashMap<Integer, TemplateElement> old = getLayers();
		for (TemplateElement e : new ArrayList<TemplateElement>(m_elements)) {
			if (m_selected.contains(e)) {
				m_elements.remove(e);
				m_elements.addLast(e);
			}
		}
		layers_changed(old);
	}

	public void layerBottom() {
		HashMap<Integer, TemplateElement> old = getLayers();
		List<TemplateElement> order = new ArrayList<TemplateElement>(m_elements);
		for (int i = order.size() - 1; i >= 0; i--) {
			if (m_selected.contains(order.get(i))) {
				m_elements.remove(order.get(i));
				m_elements.addFirst(order.get(i));
			}
		}
		layers_changed(old);
	}

	/** Moves each selected element one layer up, past the next unselected one. */
	public void layerUp() {
		HashMap<Integer, TemplateElement> old = getLayers();
		for (int i = m_elements.size() - 2; i >= 0; i--) {
			if (m_selected.contains(m_elements.get(i)) && !m_selected.contains(m_elements.get(i + 1))) {
				m_elements.add(i + 1, m_elements.remove(i));
			}
		}
		layers_changed(old);
	}

	public void layerDown() {
		HashMap<Integer, TemplateElement> old = getLayers();
		for (int i = 1; i < m_elements.size(); i++) {
			if (m_selected.contains(m_elements.get(i)) && !m_selected.contains(m_elements.get(i - 1))) {
				m_elements.add(i - 1, m_elements.remove(i));
			}
		}
		layers_changed(old);
	}

	private void layers_changed(HashMap<Integer, TemplateElement> old) {
		set_layers();
		if (m_elements_listener != null) {
			m_elements_listener.elementsLayersChanged(old);
		}
		informTemplateListeners(TemplateEvent.MODIFIED);
	}

	/* Placeholders */

	/** One entry for each element that has a placeholder, lowest layer first. */
	public List<PlaceholderDetails> getPlaceholders() {
		List<PlaceholderDetails> result = new LinkedList<PlaceholderDetails>();
		for (TemplateElement e : m_elements) {
			if (!e.getPlaceholderName().isEmpty()) {
				result.add(new PlaceholderDetails(e.getPlaceholderName(), e.getPlaceholderValue(), e.getPlaceholderFormat()));
			}
		}
		return result;
	}

	/**
	 * Gives the value to every element with this placeholder (name compared ignoring case). An
	 * element set to show its default when empty keeps it for an empty value.
	 */
	public void setPlaceholder(String name, String value) {
		for (TemplateElement e : m_elements) {
			if (e.getPlaceholderName().equalsIgnoreCase(name)
					&& !((value == null || value.isEmpty()) && e.isPlaceholderShowDefaultIfEmpty())) {
				e.setPlaceholderValue(value);
			}
		}
	}

	/* Images */

	public static String[] getImageExtentions() {
		return IMAGE_EXTENSIONS;
	}

	public static boolean isValidImageType(String extension) {
		return Arrays.asList(IMAGE_EXTENSIONS).contains(extension.toLowerCase());
	}

	/**
	 * Embeds an image file.
	 * @return The name under which the template holds it.
	 * @throws IOException if the file is no readable image.
	 */
	public String addImage(String path) throws IOException {
		File file = new File(path);
		byte[] data = Files.readAllBytes(file.toPath());
		if (ImageIO.read(new ByteArrayInputStream(data)) == null) {
			throw new IOException("not an image: " + path);
		}
		String name = file.getName();
		for (int n = 1; m_images.containsKey(name) && !Arrays.equals(m_images.get(name), data); n++) {
			name = n + "_" + file.getName();
		}
		m_images.put(name, data);
		m_images_to_remove.remove(name);
		return name;
	}

	/** The embedded image of this name, or null. */
	public BufferedImage getImage(String name) {
		byte[] data = m_images.get(name);
		try {
			return data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
		} catch (IOException e) {
			return null;
		}
	}

	/** The image is left out on saving unless an element still shows it. */
	public void removeImageOnSave(String name) {
		m_images_to_remove.add(name);
	}

	/** Converts an imported image to the colour depth of the display (1 or 4 bit; others unchanged). */
	public BufferedImage image_rgb2tpl(BufferedImage image_rgb) {
		switch (getDisplay().getColorDepth()) {
			case 1: return WpGraphicsUtils.to1bit(image_rgb, getDisplay().defaultBackground());
			case 4: return WpGraphicsUtils.to4bitGrayscale(image_rgb, getDisplay().defaultBackground());
			default: return image_rgb;
		}
	}

	/**
	 * The colours offered for the display: its grey levels (black and white at 1 bit), the current
	 * colour and " ... " for a free choice.
	 */
	public Vector<String> getCommonColors(String current) {
		Vector<String> result = getDisplay().getColorDepth() == 1
				? new Vector<String>(Arrays.asList("#000000", "#FFFFFF")) : WpGraphicsUtils.grayColors();
		if (!current.isEmpty() && !result.contains(current)) {
			result.add(current);
		}
		result.add(" ... ");
		return result;
	}

	/* Rendering */

	/**
	 * Renders the template; hidden elements are left out.
	 * @param to_display True converts the image for the display (colour depth), as it is sent.
	 */
	public BufferedImage exportToImage(boolean to_display) {
		BufferedImage image = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = image.createGraphics();
		if (m_background != null) {
			g2d.setColor(m_background);
			g2d.fillRect(0, 0, getWidth(), getHeight());
		}
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, getDisplay().isTextAntialiasing()
				? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		for (TemplateElement e : m_elements) {
			if (!e.doHideElement()) {
				e.draw(g2d, true, false);
			}
		}
		g2d.dispose();
		return to_display ? getDisplay().convert(image, getDisplay().getColorDepth()) : image;
	}

	/**
	 * Writes the rendered template in the format of the file's extension.
	 * @param to_display see exportToImage.
	 */
	public boolean writeToImage(String filename, boolean to_display) {
		String ext = filename.substring(filename.lastIndexOf('.') + 1).toLowerCase();
		BufferedImage image = exportToImage(to_display);
		try {
			if (!ImageIO.write(image, ext, new File(filename))) {
				// formats without alpha (jpg, bmp) need an RGB image
				BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
				rgb.createGraphics().drawImage(image, 0, 0, Color.WHITE, null);
				if (!ImageIO.write(rgb, ext, new File(filename))) {
					m_last_error = "unknown image format: " + ext;
					return false;
				}
			}
		} catch (IOException e) {
			m_last_error = e.toString();
			return false;
		}
		return true;
	}

	@Override
	public int print(Graphics graphics, PageFormat pf, int page) {
		if (page > 0) {
			return NO_SUCH_PAGE;
		}
		double scale = Math.min(1, Math.min(pf.getImageableWidth() / getWidth(), pf.getImageableHeight() / getHeight()));
		graphics.drawImage(exportToImage(false), (int) pf.getImageableX(), (int) pf.getImageableY(),
				(int) (getWidth() * scale), (int) (getHeight() * scale), null);
		return PAGE_EXISTS;
	}

	/* Header and state */

	public String filename() {
		return m_filename;
	}

	public String title() {
		return m_title;
	}

	public void setTitle(String title) {
		m_title = title;
	}

	public String description() {
		return m_description;
	}

	public void setDescription(String description) {
		m_description = description;
	}

	/** Display type "WxHxDEPTHxname". */
	public String type() {
		return m_type;
	}

	public void setType(Display display) {
		m_type = display.toString();
		m_display = display;
	}

	public Display getDisplay() {
		return m_display;
	}

	public int getWidth() {
		return m_display.getWidth();
	}

	public int getHeight() {
		return m_display.getHeight();
	}

	/** The background colour, null when transparent. */
	public Color backgroundColor() {
		return m_background;
	}

	public void setTransparent(boolean transparent) {
		if (transparent) {
			m_background = null;
		} else if (m_background == null) {
			m_background = getDisplay().defaultBackground();
		}
	}

	public void setIsDefault(String is_default) {
		m_is_default = is_default;
	}

	public TimeZone getTimeZone() {
		return m_time_zone;
	}

	public void setTimeZone(TimeZone time_zone) {
		m_time_zone = time_zone;
	}

	public boolean isModified() {
		return m_modified;
	}

	public void setModified(boolean modified) {
		m_modified = modified;
		informTemplateListeners(TemplateEvent.MODIFIED);
	}

	public String getLastError() {
		return m_last_error;
	}

	/* Listeners */

	public void addTemplateListener(TemplateListener l) {
		m_listeners.add(l);
	}

	public void removeTemplateListener(TemplateListener l) {
		m_listeners.remove(l);
	}

	public void informTemplateListeners(TemplateEvent event) {
		for (TemplateListener l : new ArrayList<TemplateListener>(m_listeners)) {
			l.templateModified(this, event);
		}
	}

	public void setElementsListener(TemplateElementsListener l) {
		m_elements_listener = l;
	}
}
