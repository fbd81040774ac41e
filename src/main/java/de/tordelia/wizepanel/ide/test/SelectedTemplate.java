/*
 * Content backed by a server-side template. The constructor resolves the template's file and info
 * and takes size and colour depth from the template's display. sendImage fills the template's
 * placeholders for the target and run, renders it to PNG bytes, uploads them and returns the
 * server's job id.
 */
package de.tordelia.wizepanel.ide.test;

import de.tordelia.wizepanel.ide.model.Target;
import de.tordelia.wizepanel.ide.wpserver.WPServer;
import de.tordelia.wizepanel.templates.Template;
import de.tordelia.wizepanel.templates.TemplateInfo;
import de.tordelia.wizepanel.upi.client.WpUpiClientRequestStatus;
import de.tordelia.wizepanel.upi.client.WpUpiClientStdRequest;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

class SelectedTemplate extends SelectedContent {
	private final String tpl_name;
	/**
	 * Source of the reported size and colour depth. It is required, so a missing entry makes
	 * construction fail.
	 */
	private final TemplateInfo tpl_info;
	
	public SelectedTemplate(String tpl_name) throws Exception {
		super(WPServer.template_get(tpl_name));
		
		this.tpl_name = tpl_name;
		this.tpl_info = WPServer.getTemplateManager().getInfo(tpl_name);
		if(this.tpl_info == null) {
			throw new Exception("Could not open file");
		}
		setColorDepth(this.tpl_info.display().getColorDepth());
	}
	
	@Override
	public String getSize() {
		return (tpl_info.display().getWidth()+"x"+tpl_info.display().getHeight());
	}
	
	@Override
	public int getWidth() { return tpl_info.display().getWidth(); }
	
	@Override
	public int getHeight() { return tpl_info.display().getHeight(); }

	@Override
	public String getPath() {
		return tpl_name;
	}
	
	@Override
	public String getShortPath() {
		return tpl_name;
	}

	@Override
	public String sendImage(Target target, int run_nr, String overlay) throws Exception {
		// The template is reopened from its file on every send, so each upload gets fresh
		// placeholder values.
		Template tpl =  new Template();
		if(!tpl.open(file.getAbsolutePath())) {
			throw new Exception("Could not open file");
		}
		tpl.setPlaceholder("TARGET_ID", target.getId());
		tpl.setPlaceholder("TARGET_NAME", target.getParams().getName());
		tpl.setPlaceholder("TARGET_BATTERY", target.getBatteryLevelAsString());
		tpl.setPlaceholder("TARGET_TYPE", target.display.getTypeDescription());
		// RUN_NR lets the rendered image show which run produced it.
		tpl.setPlaceholder("RUN_NR", String.valueOf(run_nr));
		BufferedImage img = tpl.exportToImage(false);
		
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The PNG is written to memory and sent as raw bytes rather than as a file path.
        ImageIO.write(img, "png", baos);
        final byte[] png_bytes = baos.toByteArray();
        
        final WpUpiClientRequestStatus stat = new WpUpiClientStdRequest(WPServer._server, WPServer._port).
        		requestPutTargetImage(target.getId(), png_bytes, getColorDepth(), overlay).exec();
        
        // The data of an ok reply is the job id; any other reply throws with its status, error and
        // data.
        if(stat != null && stat.isOk()) {
			return stat.getData();
		} else {
			throw new Exception(stat.getStatus()+": "+stat.getError()+" ["+stat.getData()+"]");
		}
	}
}
