/*
 * Loads a template definition from a resolved template file, applies an optional time zone, fills
 * its placeholders and renders it to an image file or an in-memory image. Callers construct it,
 * call open, and only then assign placeholders and render. The placeholder list stays null until
 * open succeeds.
 */
package de.tordelia.wizepanel.jms.system;

import de.tordelia.wizepanel.core.WpFile;
import de.tordelia.wizepanel.templates.PlaceholderDetails;
import de.tordelia.wizepanel.templates.Template;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class WpTemplateFile {
  private String templateFileName;
  public final Template template = new Template();
  private List<PlaceholderDetails> placeholders;

 /**
  * 
  * @param templateFileName Name of template file, resolved as a template file.
  * @param timeZoneId Time zone id applied to the template; ignored if null or empty.
  */
	public WpTemplateFile(String templateFileName, String timeZoneId) {
		this.templateFileName = templateFileName;
		// TimeZone.getTimeZone falls back to GMT for an unknown id, so a misspelled id does not
		// fail here.
		if(timeZoneId != null && !timeZoneId.isEmpty())
			time_zone = TimeZone.getTimeZone(timeZoneId);
	}

  /**
   * Its initializer runs before the constructor body despite its position, so the constructor's
   * assignment is not overwritten.
   */
  private TimeZone time_zone = null;
               
	public boolean open() {
		if(templateFileName == null || templateFileName.isEmpty())
			return false;
		WpFile f = new WpFile(templateFileName, WpFile.WpFileType.TEMPLATE_FILE);
		if(!f.exists())
			return false;
		if(!f.isFile())
			return false;
		if(!template.open(f.getResolvedFileName()))
			return false;
		// The zone is set only after template.open succeeds and before the placeholders are read.
		if(time_zone != null)
			template.setTimeZone(time_zone);
		placeholders = template.getPlaceholders();
		return true;
	}

	public boolean assignPlaceholders(Map<String, String> m) {
		if(m == null)
			return false;
		for(String k : m.keySet())
			template.setPlaceholder(k, m.get(k));
		return true;
	}

	public boolean writeToImage(String fileName) {
		return template.writeToImage(fileName, false);
	}

  public BufferedImage exportToImage() {
    return template.exportToImage(false);
  }

	/**
	 * The image is written even when m is null, since the assignPlaceholders result is not
	 * checked.
	 */
	public boolean assignPlaceholdersFromMap(String fileName, Map<String, String> m) {
		assignPlaceholders(m);
		return writeToImage(fileName);
	}

	public final List<PlaceholderDetails> getPlaceholders() {
		return placeholders;
	}

  public int getWidth() {
    return template.getWidth();
  }

  public int getHeight() {
    return template.getHeight();
  }
}
