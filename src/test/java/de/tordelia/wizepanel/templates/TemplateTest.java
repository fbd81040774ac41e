/*
 * Exercises the template model and editor: building templates in code, writing them to zip files
 * and reading them back, rendering placeholders into images, undo and redo, selection and
 * layering, and serving template infos from TemplateManager. add sets attributes on a prototype
 * and inserts a clone of it, and create makes a blank white template of TYPE for each test.
 * Rendering is checked pixel by pixel against a second template built with the expected texts
 * typed in, or by decoding a QR code with ZXing. The Swing tests skip when headless and answer
 * modal dialogs with a Swing Timer that scans the open windows, because the dialogs block the
 * calling thread.
 */
package de.tordelia.wizepanel.templates;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import de.tordelia.misc.treetable.attributes.StringAttribute;
import de.tordelia.wizepanel.core.WpDisplayUtils;
import de.tordelia.wizepanel.jms.system.WpTemplateFile;
import de.tordelia.wizepanel.templateeditor.MyFileChooser;
import de.tordelia.wizepanel.templateeditor.OneFileFilter;
import de.tordelia.wizepanel.templateeditor.WPTemplates;
import de.tordelia.wizepanel.templateeditor.properties.PropertiesPanel;
import de.tordelia.wizepanel.templateeditor.undo.AddCommand;
import de.tordelia.wizepanel.templateeditor.undo.DeleteCommand;
import de.tordelia.wizepanel.templateeditor.undo.LayerCommand;
import de.tordelia.wizepanel.templateeditor.undo.ModifyCommand;
import de.tordelia.wizepanel.templateeditor.undo.MoveResizeCommand;
import de.tordelia.wizepanel.templateeditor.undo.ResizeCommand;
import de.tordelia.wizepanel.templateeditor.undo.UndoStack;
import de.tordelia.wizepanel.templates.elements.*;
import de.tordelia.wizepanel.templates.format.FormatterFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TemplateTest {
	/**
	 * The 320 width is checked through TemplateInfo, and the 320-wide image crops below rely on
	 * it.
	 */
	static final String TYPE = "320x240x1xWizePanel 5.7";
	/**
	 * A day's event list as the timetable placeholder takes it: each EVENT entry is itself a JSON
	 * string, hence quote, holding one meeting from 09:00 to 10:30 UTC.
	 */
	static final String EVENTS = "{\"CURRENT_DAY\":\"20240101T000000Z\",\"EVENTLIST\":{\"EVENT[0]\":"
			+ JSONObject.quote("{\"SUMMARY\":\"Meeting\",\"DESCRIPTION\":\"\",\"DTSTART\":\"20240101T090000Z\",\"DTEND\":\"20240101T103000Z\"}") + "}}";

	@TempDir
	Path dir;

	/** Sets the attributes on the prototype and adds a copy of it on top. */
	static TemplateElement add(Template t, TemplateElement proto, String... kv) {
		for (int i = 0; i < kv.length; i += 2)
			assertTrue(proto.setAttribute(kv[i], kv[i + 1]), kv[i]);
		// The clone is what goes into the template, so callers must use the returned element and
		// not the prototype.
		TemplateElement e = t.cloneElement(proto);
		t.addElement(e, false, false, true);
		return e;
	}

	static Template create() {
		Template t = new Template();
		assertTrue(t.createNew("Door", "Room 1", TYPE, Color.WHITE, "true"));
		return t;
	}

	static TemplateElement timetable(Template t, String placeholder) {
		// Covers the whole 320x240 area and is set to hide when its placeholder is empty.
		return add(t, new TemplateElementTimetable(t), "attr.x", "0", "attr.y", "0", "attr.w", "320", "attr.h", "240",
				"attr.time.font", "Dialog-PLAIN-10", "attr.event.font", "Dialog-PLAIN-10", "placeholder", placeholder,
				"placeholder_hide_if_empty", "true");
	}

	String image(int rgb) throws Exception {
		// A 20x20 image of one colour, saved as PNG in the test's temp dir under a name that
		// includes the colour, so different colours do not overwrite each other.
		BufferedImage img = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 20; x++)
			for (int y = 0; y < 20; y++)
				img.setRGB(x, y, rgb);
		File f = dir.resolve("img" + rgb + ".png").toFile();
		ImageIO.write(img, "png", f);
		return f.getAbsolutePath();
	}

	static String decodeQR(BufferedImage img) throws Exception {
		// Reads all pixels row by row into one int array, the input RGBLuminanceSource takes;
		// HybridBinarizer then reduces them to black and white for decoding.
		int[] px = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(img.getWidth(), img.getHeight(), px)))).getText();
	}

	static boolean sameImage(BufferedImage a, BufferedImage b) {
		// Compares over a's size only, so b must be at least as large.
		for (int x = 0; x < a.getWidth(); x++)
			for (int y = 0; y < a.getHeight(); y++)
				if (a.getRGB(x, y) != b.getRGB(x, y))
					return false;
		return true;
	}

	@Test
	void fileRoundTripKeepsHeaderElementsAndImages() throws Exception {
		Template t = create();
		// Adds one element of each kind used here, with several non-default attributes, so the
		// round trip goes through each element's writer and reader.
		add(t, new TemplateElementRect(t), "attr.x", "5", "attr.y", "6", "attr.w", "50", "attr.h", "40", "attr.corner_radius", "4", "attr.line_dash", "0;2,2");
		add(t, new TemplateElementEllipse(t), "attr.x", "60", "attr.y", "10", "attr.w", "40", "attr.h", "30", "attr.fill_bg", "true");
		add(t, new TemplateElementLine(t), "attr.x1", "0", "attr.y1", "100", "attr.x2", "300", "attr.y2", "120", "attr.line_width", "3");
		add(t, new TemplateElementText(t), "attr.x", "10", "attr.y", "130", "attr.w", "200", "attr.h", "30", "attr.text", "Hello",
				"attr.font", "Dialog-BOLD-14", "placeholder", "1#SUMMARY[1]", "placeholder_format", "{content:upper}");
		TemplateElement g = add(t, new TemplateElementGraphics(t), "attr.x", "220", "attr.y", "130", "attr.w", "20", "attr.h", "20");
		// addImage stores the file inside the template and returns the name the graphics element
		// refers to.
		g.setAttribute(TemplateElement.ATTR_IMAGE_NAME, t.addImage(image(0)));
		add(t, new TemplateElementQR(t), "attr.x", "250", "attr.y", "160", "attr.w", "60", "attr.h", "60", "attr.text", "qr text");
		timetable(t, "TIMETABLE_DAY[0]").setPlaceholderValue(EVENTS);
		String file = dir.resolve("door.zip").toString();
		// On failure writeTo returns false and puts the reason in getLastError, which is used as
		// the message.
		assertTrue(t.writeTo(file), t.getLastError());
		// A successful write clears the modified flag.
		assertFalse(t.isModified());

		Template t2 = new Template();
		assertTrue(t2.open(file), t2.getLastError());
		assertEquals(file, t2.filename());
		assertEquals("Room 1", t2.description());
		assertEquals(TYPE, t2.type());
		assertEquals(Color.WHITE, t2.backgroundColor());
		// Same element count, then the same attributes element by element in layer order.
		assertEquals(t.elements(), t2.elements());
		for (int i = 0; i < t.elements(); i++)
			assertEquals(t.getElementAt(i).attributes(), t2.getElementAt(i).attributes());
		assertNotNull(t2.getImage(g.getAttribute(TemplateElement.ATTR_IMAGE_NAME)));
		// The reopened template must render exactly like the original, image included.
		assertTrue(sameImage(t.exportToImage(false), t2.exportToImage(false)));

		TemplateInfo info = new TemplateInfo(file);
		assertEquals("door.zip", info.getName());
		assertEquals("Door", info.getTitle());
		assertEquals("true", info.getIsDefault());
		assertEquals(320, info.display().getWidth());
		assertTrue(info.getPlaceholders().containsValue("TIMETABLE_DAY[0]"));
		assertEquals(2, info.numberOfEvents());
		assertEquals(2, info.numberOfSources());
		// A TemplateInfo rebuilt from its own JSON keeps the same placeholders.
		assertEquals(info.getPlaceholders(), new TemplateInfo("x", info.toJSON()).getPlaceholders());

		// A failed open sets an error but keeps the file name of the last template that opened.
		assertFalse(t2.open(dir.resolve("missing.zip").toString()));
		assertFalse(t2.getLastError().isEmpty());
		assertEquals(file, t2.filename());
		Path bad = dir.resolve("bad.zip");
		// bad.zip holds only the template entry: the header copied from door.zip, with the
		// elements replaced by one of an unknown type.
		try (ZipFile z = new ZipFile(file); ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(bad))) {
			out.putNextEntry(new ZipEntry(Template.ENTRY_TEMPLATE));
			out.write(Template.readHeader(z).put(Template.KEY_ELEMENTS, new JSONArray("[{\"type\":\"tool.nosuch\"}]")).toString().getBytes());
		}
		// Opening it fails, and the elements loaded earlier stay as they were.
		assertFalse(t2.open(bad.toString()));
		assertEquals(t.elements(), t2.elements());
	}

	@Test
	void aMalformedDisplayTypeLeavesTheDisplayListAsItWas() {
		int n = WpDisplayUtils.getDisplays().size();
		// This Type has only two of the x-separated parts that TYPE has; reading it must add no
		// display.
		WpDisplayUtils.read_config_file_stream("<DisplayConfig><Displays><Display><Name>B</Name><Type>800x600</Type></Display></Displays></DisplayConfig>");
		assertEquals(n, WpDisplayUtils.getDisplays().size());
	}

	@Test
	void rendersPlaceholderValuesWithFormats() throws Exception {
		Template t = create();
		// Four placeholders: a date with a pattern, a text in upper case, an empty ROOM that keeps
		// its static text through ignore_if_empty, and an image path.
		add(t, new TemplateElementText(t), "attr.x", "0", "attr.y", "0", "attr.w", "300", "attr.h", "30", "attr.font", "Dialog-PLAIN-16",
				"placeholder", "DTSTART", "placeholder_format", "{date:dd.MM.yyyy HH:mm}");
		add(t, new TemplateElementText(t), "attr.x", "0", "attr.y", "40", "attr.w", "300", "attr.h", "30", "attr.font", "Dialog-PLAIN-16",
				"placeholder", "SUMMARY", "placeholder_format", "{content:upper}", "attr.text", "");
		add(t, new TemplateElementText(t), "attr.x", "0", "attr.y", "80", "attr.w", "300", "attr.h", "30", "attr.font", "Dialog-PLAIN-16",
				"placeholder", "ROOM", "placeholder_ignore_if_empty", "true", "attr.text", "Room 1");
		add(t, new TemplateElementGraphics(t), "attr.x", "0", "attr.y", "120", "attr.w", "20", "attr.h", "20", "placeholder", "PHOTO");
		String file = dir.resolve("render.zip").toString();
		assertTrue(t.writeTo(file));

		WpTemplateFile twf = new WpTemplateFile(file, "UTC");
		assertTrue(twf.open());
		assertEquals(4, twf.getPlaceholders().size());
		// The key summary is lower case yet fills SUMMARY, as the expected MEETING shows, so keys
		// match without regard to case.
		assertTrue(twf.assignPlaceholders(Map.of("DTSTART", "20240101T090000Z", "summary", "meeting", "ROOM", "", "PHOTO", image(0))));
		BufferedImage img = twf.exportToImage();

		// The expected image is the same layout with the formatted texts written in directly.
		Template expected = create();
		add(expected, new TemplateElementText(expected), "attr.x", "0", "attr.y", "0", "attr.w", "300", "attr.h", "30", "attr.font", "Dialog-PLAIN-16", "attr.text", "01.01.2024 09:00");
		add(expected, new TemplateElementText(expected), "attr.x", "0", "attr.y", "40", "attr.w", "300", "attr.h", "30", "attr.font", "Dialog-PLAIN-16", "attr.text", "MEETING");
		add(expected, new TemplateElementText(expected), "attr.x", "0", "attr.y", "80", "attr.w", "300", "attr.h", "30", "attr.font", "Dialog-PLAIN-16", "attr.text", "Room 1");
		// Compares only the top 115 rows, which hold the three texts ending at y 110; the graphics
		// element starts at y 120.
		assertTrue(sameImage(expected.exportToImage(false).getSubimage(0, 0, 320, 115), img.getSubimage(0, 0, 320, 115)));
		// image(0) is all black and fills the 20x20 graphics element at y 120, so pixel (10,130)
		// is black.
		assertEquals(Color.BLACK.getRGB(), img.getRGB(10, 130));
		String png = dir.resolve("render.png").toString();
		assertTrue(twf.writeToImage(png));
		// The written PNG keeps the display width.
		assertEquals(320, ImageIO.read(new File(png)).getWidth());
	}

	@Test
	void anInvalidDatePatternIsLeftAsTheLegacyFormLeavesIt() {
		java.util.TimeZone utc = java.util.TimeZone.getTimeZone("UTC");
		// The value comes back unchanged whether the bad pattern stands alone or in braces; inside
		// a longer format only that part stays as written, while {date:HH:mm} still gives 09:00 in
		// UTC.
		assertEquals("20240101T090000Z", FormatterFactory.format("date:q", "20240101T090000Z", utc));
		assertEquals("20240101T090000Z", FormatterFactory.format("{date:q}", "20240101T090000Z", utc));
		assertEquals("{date:q} 09:00", FormatterFactory.format("{date:q} {date:HH:mm}", "20240101T090000Z", utc));
	}

	@Test
	void qrElementEncodesItsText() throws Exception {
		Template t = create();
		// The placeholder value replaces the static text x; decoding the rendered image must
		// return it exactly, newlines included.
		add(t, new TemplateElementQR(t), "attr.x", "10", "attr.y", "10", "attr.w", "200", "attr.h", "200", "placeholder", "EVENT_QR", "attr.text", "x");
		t.setPlaceholder("EVENT_QR", "BEGIN:VEVENT\nSUMMARY:Meeting\nEND:VEVENT");
		assertEquals("BEGIN:VEVENT\nSUMMARY:Meeting\nEND:VEVENT", decodeQR(t.exportToImage(false)));
	}

	@Test
	void timetableDrawsItsEventsAndHidesWhenEmpty() {
		Template t = create();
		t.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Dubai"));
		TemplateElement tt = timetable(t, "TIMETABLE_DAY[0]");
		// 8:00-18:00 over 240 px: 9:00-10:30 UTC is 13:00-14:30 in the template's zone, y 120..156,
		// events right of the 90 px time line
		t.setPlaceholder("TIMETABLE_DAY[0]", EVENTS);
		// (200,140) lies inside the 120 to 156 band and right of the time column, so it is black
		// only if the event is drawn.
		assertEquals(Color.BLACK.getRGB(), t.exportToImage(false).getRGB(200, 140));
		assertFalse(tt.doHideElement());
		t.setPlaceholder("TIMETABLE_DAY[0]", "");
		// An empty value hides the whole element, so the same point shows the white background
		// again.
		assertTrue(tt.doHideElement());
		assertEquals(Color.WHITE.getRGB(), t.exportToImage(false).getRGB(200, 140));
	}

	@Test
	void editorAbortsOnNoOrAClosedQuestion() throws Exception {
		assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
		WPTemplates editor = new WPTemplates(new JFrame(), false, "en");
		// Marked modified so that keepChanges has to ask.
		editor.template.setModified(true);
		// Both answering No and closing the box must make keepChanges return true.
		for (Integer answer : new Integer[] { JOptionPane.NO_OPTION, null }) {
			Timer answerer = new Timer(50, null); // answers the question box once it shows; null closes it
			answerer.addActionListener(e -> {
				for (Window w : Window.getWindows())
					if (w.isShowing() && w instanceof JDialog d && d.getContentPane().getComponent(0) instanceof JOptionPane p) {
						answerer.stop();
						if (answer == null)
							d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
						else
							p.setValue(answer);
					}
			});
			answerer.start();
			// keepChanges blocks the test thread in its modal dialog while the timer fires on the
			// event thread and answers it.
			assertTrue(editor.keepChanges(), "" + answer);
		}
	}

	/** The IDE closes its embedded editor by disposing the frame; a WINDOW_CLOSING before that must not end the JVM. */
	@Test
	void embeddedEditorClosesWithoutEndingTheHost() throws Exception {
		assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
		JFrame frame = new JFrame();
		// addNotify makes the frame displayable without showing it.
		frame.addNotify();
		WPTemplates editor = new WPTemplates(frame, true, "en");
		CountDownLatch lockLifted = new CountDownLatch(1);
		// Counting the latch down is the only sign the exit path ran; the await below fails after
		// 10 s if it never runs.
		editor.addOnExitListener(lockLifted::countDown);
		SwingUtilities.invokeAndWait(() -> {
			frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			frame.dispose();
		});
		assertTrue(lockLifted.await(10, TimeUnit.SECONDS));
	}

	@Test
	void editingAnElementWithoutANameMarksTheTemplateModified() {
		assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
		WPTemplates editor = new WPTemplates(new JFrame(), false, "en");
		TemplateElement r = add(editor.template, new TemplateElementRect(editor.template), "attr.w", "5", "attr.h", "5");
		r.setName(null); // as loaded from a file whose element has no name
		// Cleared so the assertion sees only the flag that the property edit sets.
		editor.template.setModified(false);
		PropertiesPanel panel = new PropertiesPanel(editor);
		panel.setElement(r);
		panel.propertyModified(new StringAttribute("attr.line_color", "#FF0000"), false);
		assertEquals("#FF0000", r.getAttribute("attr.line_color"));
		assertTrue(editor.template.isModified());
	}

	@Test
	void saveChooserAsksBeforeOverwritingTheNameWithItsExtension() throws Exception {
		assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
		// An existing door.png means saving door with its extension added would overwrite a file.
		Files.createFile(dir.resolve("door.png"));
		MyFileChooser chooser = new MyFileChooser(dir.toString());
		chooser.setDialogType(MyFileChooser.SAVE_DIALOG);
		chooser.setInsistOnExtension(true);
		chooser.setAcceptAllFileFilterUsed(false); // as the image export sets it up
		chooser.addChoosableFileFilter(new OneFileFilter("png"));
		// The name is given without extension; with setInsistOnExtension(true) the png extension
		// is added before the existence check.
		chooser.setSelectedFile(dir.resolve("door").toFile());
		boolean[] asked = { false }, approved = { false };
		chooser.addActionListener(e -> approved[0] = MyFileChooser.APPROVE_SELECTION.equals(e.getActionCommand()));
		Timer answerer = new Timer(50, null); // cancels the question box once it shows
		answerer.addActionListener(e -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog d && d.getContentPane().getComponent(0) instanceof JOptionPane p) {
					answerer.stop();
					asked[0] = true;
					p.setValue(JOptionPane.CANCEL_OPTION);
				}
		});
		answerer.start();
		// approveSelection blocks the test thread in the question box until the timer cancels it.
		chooser.approveSelection();
		// Stops the timer in case no box ever appeared.
		answerer.stop();
		assertTrue(asked[0]);
		assertFalse(approved[0]);
	}

	@Test
	void undoAndRedoEachCommandKind() {
		Template t = create();
		UndoStack undo = new UndoStack(t);
		TemplateElement r = add(t, new TemplateElementRect(t), "attr.x", "10", "attr.y", "10", "attr.w", "20", "attr.h", "20");
		// Each change is made first and then pushed with its old values, for example #000000,
		// position 10,10 and size 20x20, which undo restores.
		undo.push(new AddCommand(t, r), false);
		TemplateElement e = add(t, new TemplateElementEllipse(t), "attr.x", "0", "attr.y", "0", "attr.w", "5", "attr.h", "5");
		undo.push(new AddCommand(t, e), false);
		r.setAttribute("attr.line_color", "#FF0000");
		undo.push(new ModifyCommand(r, "attr.line_color", "#000000"), false);
		r.setHandle(r.getAnchorHandle(), 15, 15, true);
		undo.push(new MoveResizeCommand(r, r.getAnchorHandle(), 10, 10, true), false);
		r.setSize(30, 40);
		undo.push(new ResizeCommand(r, 20, 20), false);
		t.selectElement(r);
		// The layer map is taken before layerTop so LayerCommand can put the old order back.
		java.util.HashMap<Integer, TemplateElement> layers = t.getLayers();
		t.layerTop();
		undo.push(new LayerCommand(t, layers), false);
		// A DeleteCommand with a null element groups child deletes; e is removed by hand before
		// the group is pushed.
		DeleteCommand delete = new DeleteCommand(t, null);
		delete.addChild(new DeleteCommand(t, e));
		t.removeElement(e, false);
		undo.push(delete, false);

		assertEquals(r, t.getElementAt(0));
		undo.undo(); // delete
		// Index 0 is the bottom layer: with e back, r sits above it after layerTop, and undoing
		// the layer step puts r first again.
		assertEquals(e, t.getElementAt(0));
		undo.undo(); // layer
		assertEquals(r, t.getElementAt(0));
		undo.undo(); // resize
		assertEquals(20, r.getWidth());
		undo.undo(); // move
		assertEquals(10, r.getX());
		undo.undo(); // modify
		assertEquals("#000000", r.getAttribute("attr.line_color"));
		// The two adds undo in reverse order, e and then r, leaving an empty template and nothing
		// left to undo.
		undo.undo();
		undo.undo(); // adds
		assertEquals(0, t.elements());
		assertFalse(undo.canUndo());
		while (undo.canRedo())
			undo.redo();
		// Redoing everything redoes the delete too, so only r remains, in its final position, size
		// and colour.
		assertEquals(1, t.elements());
		assertEquals("15 15 30 40 #FF0000", r.getX() + " " + r.getY() + " " + r.getWidth() + " " + r.getHeight() + " " + r.getAttribute("attr.line_color"));
	}

	@Test
	void selectionAndLayerRules() {
		Template t = create();
		// Added bottom to top at indexes 0, 1 and 2.
		TemplateElement a = add(t, new TemplateElementRect(t), "attr.w", "5", "attr.h", "5");
		TemplateElement b = add(t, new TemplateElementRect(t), "attr.w", "5", "attr.h", "5");
		TemplateElement c = add(t, new TemplateElementRect(t), "attr.w", "5", "attr.h", "5");
		java.util.List<Object> told = new java.util.ArrayList<>();
		// A dynamic proxy records the first argument of every listener call in told, whatever the
		// method.
		t.setElementsListener((TemplateElementsListener) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { TemplateElementsListener.class }, (p, m, args) -> told.add(args[0])));
		t.selectElement(a);
		t.toggleSelection(c);
		// The element toggled in last becomes the reference element.
		assertEquals(c, t.getReferenceElement());
		t.layerUp(); // a passes b, c is on top already
		assertEquals(java.util.List.of(b, a, c), java.util.List.of(t.getElementAt(0), t.getElementAt(1), t.getElementAt(2)));
		// The first notification maps each index to its element as they stood before the move.
		assertEquals(java.util.Map.of(0, a, 1, b, 2, c), told.get(0));
		// layerBottom moves the selected a and c below b and keeps their order.
		t.layerBottom();
		assertEquals(java.util.List.of(a, c, b), java.util.List.of(t.getElementAt(0), t.getElementAt(1), t.getElementAt(2)));
		// Toggling c off leaves a selected; selectNextElement then moves on to c at the next
		// index.
		t.toggleSelection(c);
		assertEquals(a, t.getSelectedElement());
		t.selectNextElement();
		assertEquals(c, t.getSelectedElement());
		// Removing c clears the reference, and the listener gets the removed elements as a list in
		// its third call.
		t.removeElement(c, true);
		assertNull(t.getReferenceElement());
		assertEquals(java.util.List.of(c), told.get(2));
		t.selectElement(c); // not in the template any more
		assertTrue(t.getSelectedElements().isEmpty());
		// A template prints as exactly one page: index 0 exists and index 1 does not.
		java.awt.Graphics g = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).getGraphics();
		assertEquals(java.awt.print.Printable.PAGE_EXISTS, t.print(g, new java.awt.print.PageFormat(), 0));
		assertEquals(java.awt.print.Printable.NO_SUCH_PAGE, t.print(g, new java.awt.print.PageFormat(), 1));
	}

	@Test
	void templateManagerServesInfosToClients() throws Exception {
		Template t = create();
		add(t, new TemplateElementText(t), "attr.font", "Dialog-PLAIN-12", "placeholder", "SUMMARY");
		String file = dir.resolve("a.zip").toString();
		assertTrue(t.writeTo(file));
		// The instance built with true reads files through setTemplates; the one built with false
		// below gets its data only from toJSON output.
		TemplateManager server = new TemplateManager(true);
		int[] changes = { 0 };
		server.addChangeListener(() -> changes[0]++);
		// The missing file is dropped and only the written one is listed.
		server.setTemplates(new String[] { file, dir.resolve("missing.zip").toString() });
		assertEquals(java.util.List.of(file), server.getTemplateList());
		// A display built as (240, 320, 1) matches this template, while one built as (800, 600, 4)
		// does not.
		assertEquals(1, server.getTemplateList(new de.tordelia.wizepanel.core.displays.Display("x", 240, 320, 1)).size());
		assertTrue(server.getTemplateList(new de.tordelia.wizepanel.core.displays.Display("x", 800, 600, 4)).isEmpty());

		TemplateManager client = new TemplateManager(false);
		// Passing the JSON through a string checks that toJSON gives plain JSON that another
		// instance can parse.
		client.fromJSON(new JSONObject(server.toJSON().toString()));
		assertEquals("Door", client.getInfo(file).getTitle());
		assertEquals("SUMMARY", client.getInfo(file).getPlaceholders().values().iterator().next());

		t.setTitle("Renamed");
		assertTrue(t.writeTo(file));
		// resetEntry rereads a changed file and drops the entry once the file is gone.
		server.resetEntry(file, null);
		assertEquals("Renamed", server.getInfo(file).getTitle());
		assertTrue(new File(file).delete());
		server.resetEntry(file, null);
		assertNull(server.getInfo(file));
		// Three changes are counted, matching setTemplates and the two resetEntry calls made after
		// the listener was added.
		assertEquals(3, changes[0]);
	}
}
