/*
 * Static helpers for AWT BufferedImage work: resizing in one pass or by repeated halving, reducing
 * to 1-bit or 16-level gray indexed images, rotating by quarter turns, and shrinking an image file
 * on disk. The only shared state is the constant gray palette and the IndexColorModel built from
 * it, which to4bitGrayscale and grayColors read. scaleFileImage loads the file through WpFile and
 * ImageIO, sizes the result with calcScaledSize, draws it into a 1-bit image with scaleImage, and
 * writes it in the format named by the output file's extension.
 */
package de.tordelia.wizepanel.core;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Tools to manipulate images (drawing)
 */
public class WpGraphicsUtils {
    /**
     * Sixteen intensities, passed as red, green and blue alike, so every palette entry is a gray.
     */
    private final static byte[] gray_4bit_rgb = new byte[] {
            (byte) 0x00, (byte) 0x11, (byte) 0x22, (byte) 0x33, (byte) 0x44,
            (byte) 0x55, (byte) 0x66, (byte) 0x77, (byte) 0x88, (byte) 0x99,
            (byte) 0xaa, (byte) 0xbb, (byte) 0xcc, (byte) 0xdd, (byte) 0xee,
            (byte) 0xff
    };
    private final static IndexColorModel gray_4bit_color_model =
            new IndexColorModel(4, 16, gray_4bit_rgb, gray_4bit_rgb, gray_4bit_rgb);

    /**
     * With preserveAspectRatio set, each side is halved per pass and clamped at its target, and
     * each pass redraws the previous result: 1000x800 to 300x200 goes to 500x400, then to 300x200.
     * A side already at or below its target jumps straight to it, and with the flag off both sides
     * jump at once, so one pass is made.
     */
    public static BufferedImage scaleImageExt(BufferedImage in, int targetWidth, int targetHeight,
                                              Object interpolationMethod, int type, boolean preserveAspectRatio) {
        BufferedImage image = in;
        int targetSoFarW, targetSoFarH;
        if (preserveAspectRatio) {
            targetSoFarW = image.getWidth();
            targetSoFarH = image.getHeight();
        } else {
            targetSoFarW = targetWidth;
            targetSoFarH = targetHeight;
        }
        do {
            if (preserveAspectRatio && targetSoFarW > targetWidth) {
                targetSoFarW /= 2;
                if (targetSoFarW < targetWidth) {
                    targetSoFarW = targetWidth;
                }
            } else {
                targetSoFarW = targetWidth;
            }
            if (preserveAspectRatio && targetSoFarH > targetHeight) {
                targetSoFarH /= 2;
                if (targetSoFarH < targetHeight) {
                    targetSoFarH = targetHeight;
                }
            } else {
                targetSoFarH = targetHeight;
            }
            image = scaleImage(image, targetSoFarW, targetSoFarH, interpolationMethod, type);
        } while (targetSoFarW != targetWidth || targetSoFarH != targetHeight);

        return image;
    }

    /**
     * Scale image
     *
     * @param in                    image to scale
     * @param targetWidth           desired width
     * @param targetHeight          desired height
     * @param interpolationMethod   either RenderingHints.VALUE_INTERPOLATION_BILINEAR,
     *                              RenderingHints.VALUE_INTERPOLATION_BICUBIC or RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
     * @param type                  buffered image, e. g. BufferedImage.TYPE_INT_ARGB or BufferedImage.TYPE_INT_RGB
     * @return scaled version of the original
     */
    public static BufferedImage scaleImage(BufferedImage in, int targetWidth, int targetHeight,
                                           Object interpolationMethod, int type) {
        // Stretches the whole input onto a new image of exactly the target size; the hint only
        // picks the interpolation used for that stretch.
        BufferedImage output = new BufferedImage(targetWidth, targetHeight, type);
        Graphics2D g2d = output.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolationMethod);
        g2d.drawImage(in, 0, 0, targetWidth, targetHeight, null);
        g2d.dispose();
        return output;
    }

    /**
     * Scale image, uses image type from the original
     *
     * @param in            image to scale
     * @param targetWidth   desired width
     * @param targetHeight  desired height
     * @return scaled version of the original
     */
    public static BufferedImage scaleImage( BufferedImage in, int targetWidth, int targetHeight) {
        // The new image copies the input's type, which must be one of BufferedImage's predefined
        // types because the constructor rejects TYPE_CUSTOM; no interpolation hint is set.
        int type = in.getType();
        BufferedImage output = new BufferedImage(targetWidth, targetHeight, type);
        Graphics2D g2d = output.createGraphics();
        g2d.drawImage(in, 0, 0, targetWidth, targetHeight, null);
        g2d.dispose();
        return output;
    }

    /**
     * Returns true only after the output has been written; a missing input, a format ImageIO
     * cannot decode, or an IOException while reading or writing gives false. TYPE_BYTE_BINARY with
     * no color model given makes the output 1-bit black and white.
     */
    public static boolean scaleFileImage( String inFile, String outFile, int maxDim, int imgMaxDim ) {
        boolean scaled = false;
        WpFile in = new WpFile( inFile);
        if ( in.exists()) {
            try {
                BufferedImage img = ImageIO.read(in.getJavaFile());
                // ImageIO.read returns null when no installed reader recognises the file.
                if (img == null) {
                    return scaled;
                }
                Point2D.Double dim = WpGraphicsUtils.calcScaledSize(img.getWidth(), img.getHeight(), maxDim, imgMaxDim);
                BufferedImage scaledImage = scaleImage(img, (int) dim.getX(), (int) dim.getY(),
                        RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR, BufferedImage.TYPE_BYTE_BINARY);
                ImageIO.write(scaledImage, WpFileUtils.getExtension(outFile), new WpFile(outFile).getJavaFile());
                scaled = true;
            } catch (IOException e) {
                // Fail silent
            }
        }
        return scaled;
    }

    /**
     * Images taller than wide get height imgMaxDim and a proportional width; all others, squares
     * included, get width maxDim and a proportional height. E.g. 400x800 with imgMaxDim 200 gives
     * 100x200, and 800x400 with maxDim 300 gives 300x150.
     */
    private static Point2D.Double calcScaledSize( int in_dimX, int in_dimY, int maxDim, int imgMaxDim) {
        double out_dimX = 0;
        double out_dimY = 0;
        double max_dim_width;
        double max_dim_height;

        max_dim_width = maxDim;
        max_dim_height = imgMaxDim;

        if (in_dimY > in_dimX) {
            out_dimX = in_dimX * max_dim_height / in_dimY;
            out_dimY = max_dim_height;
        } else {
            out_dimX = max_dim_width;
            out_dimY = in_dimY * max_dim_width / in_dimX;
        }
        return new Point2D.Double( out_dimX, out_dimY);
    }

    /**
     * AlphaComposite.Src overwrites the destination, and bg is painted under transparent source
     * pixels; the color model then maps each resulting color to one of the 16 palette indices.
     */
    public static BufferedImage to4bitGrayscale(BufferedImage image, Color bg) {
        BufferedImage indexedImg = new BufferedImage(image.getWidth(), image.getHeight(),
                BufferedImage.TYPE_BYTE_BINARY, gray_4bit_color_model);
        Graphics2D g2d = indexedImg.createGraphics();
        g2d.setComposite(AlphaComposite.Src);
        g2d.drawImage(image, 0, 0, bg, null);
        return indexedImg;
    }
    /**
     * Same steps as to4bitGrayscale, but with the default two-color black and white palette of
     * TYPE_BYTE_BINARY.
     */
    public static BufferedImage to1bit(BufferedImage in, Color bg) {
        BufferedImage indexedImg = new BufferedImage(in.getWidth(), in.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D g2d = indexedImg.createGraphics();
        g2d.setComposite(AlphaComposite.Src);
        g2d.drawImage(in, 0, 0, bg, null);
        return indexedImg;
    }


    /**
     * Lists the palette in order as "#RRGGBB" strings, repeating the same two hex digits three
     * times; %02X prints a byte as its unsigned value, so entries with the high bit set do not
     * come out negative.
     */
    public static Vector<String> grayColors() {
        Vector<String> s = new Vector<String>(WpGraphicsUtils.gray_4bit_rgb.length);
        for (byte b : gray_4bit_rgb) {
            s.add(String.format("#%02X%02X%02X", b, b, b));
        }
        return s;
    }

    /**
     * Portrait images keep 90 or 270 and turn any other angle into 90; landscape and square images
     * keep only 180 and treat the rest as 0, which returns the input itself. Then 90 and 270 are
     * swapped before calling rotate, so a portrait image with angle 0 is rotated by 270.
     */
    public static BufferedImage autoRotate( int angle, BufferedImage img) throws Exception {
        if( img.getHeight() > img.getWidth()) {
            if( angle != 90 && angle != 270)
                angle = 90;
        } else {
            if( angle != 180)
                angle = 0;
        }
        if( angle == 0)
            return img;
        else if( angle == 90)
            angle = 270;
        else if( angle == 270)
            angle = 90;
        return rotate( angle, img);
    }

    /**
     * Accepts only 0, 90, 180 and 270 and throws on anything else. An angle of 0 returns the same
     * instance, quarter turns swap width and height, and indexed sources keep their color model in
     * the copy.
     */
    public static BufferedImage rotate( int angle, BufferedImage img) throws Exception {
        if( angle == 0) {
            return img;
        } else if( angle == 90 || angle == 180 || angle == 270) {
            int w = 0;
            int h = 0;
            if( angle == 180) {
                w = img.getWidth();
                h = img.getHeight();
            } else {
                w = img.getHeight();
                h = img.getWidth();
            }
            BufferedImage dest;
            if( img.getColorModel() instanceof IndexColorModel) {
                dest = new BufferedImage(w,
                        h,
                        img.getType(),
                        (IndexColorModel) img.getColorModel());
            } else {
                dest = new BufferedImage(w,
                        h,
                        img.getType());
            }
            Graphics2D g2d = (Graphics2D) dest.getGraphics();
            // The rotation is about the origin, which moves the image out of view, so it is drawn
            // at a negative offset: at 90 degrees (x, y) maps to (-y, x), and drawing at (0, -w),
            // w being the source height, lands it inside the w by h canvas.
            g2d.rotate(Math.toRadians(angle));
            switch( angle) {
                case 90:
                    g2d.drawImage(img, 0, -w, null);
                    break;
                case 180:
                    g2d.drawImage(img, -w, -h, null);
                    break;
                case 270:
                    g2d.drawImage(img, -h, 0, null);
                    break;
            }
            g2d.dispose();
            return dest;
        }
        throw new Exception( "Wrong angle");
    }

    /**
     * Resizes to w by h, keeping the source type and, for indexed images, the color model; no
     * interpolation hint is set.
     */
    public static BufferedImage scale( BufferedImage img, int w, int h) {
        BufferedImage after;
        if( img.getColorModel() instanceof IndexColorModel) {
            after = new BufferedImage(w, h, img.getType(),
                    (IndexColorModel) img.getColorModel());
        } else {
            after = new BufferedImage(w, h, img.getType());
        }
        ((Graphics2D) after.getGraphics()).drawImage(img, 0, 0, w, h, null );
        return after;
    }
}
