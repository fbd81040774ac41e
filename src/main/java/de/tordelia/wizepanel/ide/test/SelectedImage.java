/*
 * Content backed by an image file that is decoded once in the constructor. Sizes come from the
 * decoded image, and sendImage uploads the file by its absolute path.
 */
package de.tordelia.wizepanel.ide.test;

import de.tordelia.wizepanel.ide.model.Target;
import de.tordelia.wizepanel.ide.wpserver.WPServer;
import de.tordelia.wizepanel.upi.client.WpUpiClientRequestStatus;
import de.tordelia.wizepanel.upi.client.WpUpiClientStdRequest;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

class SelectedImage extends SelectedContent {
	public BufferedImage image = null;
	
	public SelectedImage(String path) throws Exception {
		super(new File(path));
		
		// ImageIO.read returns null when no registered reader handles the file; that case becomes
		// an exception here.
		image = ImageIO.read(file);
		if(image == null) {
			throw new Exception("Unsupported image format: " + file.getName());
		}
	}
	
	@Override
	public String getSize() {
		// The size in kb is the length divided by 1024, plus one: 500 bytes shows 1kb and 2048
		// bytes shows 3kb.
		return (image.getWidth()+"x"+image.getHeight()+" ("+
					((file.length()/1024)+1)+"kb)");
	}
	
	@Override
	public int getWidth() { return image.getWidth(); }
	
	@Override
	public int getHeight() { return image.getHeight(); }

	@Override
	public String getPath() {
		return file.getAbsolutePath();
	}
	
	@Override
	public String getShortPath() {
		return file.getName();
	}
	
	public String sendImage(Target tgt, int run_nr, String overlay) throws Exception
	{
		final WpUpiClientRequestStatus stat = new WpUpiClientStdRequest(WPServer._server, WPServer._port).
			requestPutTargetImage(tgt.getId(), file.getAbsolutePath(), true, getColorDepth(), overlay).exec();

		// The reply's data is the job id. A missing reply and an error reply both throw; the error
		// message holds the status, error and data.
		if(stat != null && stat.isOk()) {
			return stat.getData();
		} else {
			if(stat == null) {
				throw new Exception("No response from server");
			}
			throw new Exception(stat.getStatus()+": "+stat.getError()+" ["+stat.getData()+"]");
		}
	}
}
