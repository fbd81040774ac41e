package de.tordelia.wizepanel.qr;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

/**
 * Encodes a text as QR code image.
 */
public class WPQR {

	/**
	 * Creates a QR code image of the given size.
	 * @param text The text to encode.
	 * @param charset Character set of the text in the code, e.g. "UTF-8".
	 * @param width Image width; the code is scaled to fit.
	 * @param height Image height.
	 * @param bg Background colour (ARGB).
	 * @param fg Colour of the modules (ARGB).
	 * @throws WriterException if the text cannot be encoded.
	 */
	public static BufferedImage encode(String text, String charset, int width, int height, int bg, int fg) throws WriterException {
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, charset);
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints);
		BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < matrix.getHeight(); y++) {
			for (int x = 0; x < matrix.getWidth(); x++) {
				image.setRGB(x, y, matrix.get(x, y) ? fg : bg);
			}
		}
		return image;
	}
}
