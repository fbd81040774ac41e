/*
 * Static helpers shared by the IDE views: a cache of image descriptors for files under the images
 * directory, preloaded status icons, online and battery-level classification, per-target caches of
 * the current resource bitmap, BufferedImage to SWT conversion, and checks for IP, port and URL
 * strings. The image fields are built during class initialization, so the first use of the class
 * loads every icon through get_image. get_resource_image keeps one Image per target in each of two
 * maps and disposes the one it replaces. getAppLanguage works out the language once and then
 * returns the same value.
 */
package de.tordelia.wizepanel.ide.base;

import de.tordelia.wizepanel.core.app.WP;
import de.tordelia.wizepanel.core.locator.WpSystemLocator;
import de.tordelia.wizepanel.ide.jobs.JobManager;
import de.tordelia.wizepanel.ide.model.Target;
import de.tordelia.wizepanel.ide.sessionlog.view.LogEntry;
import de.tordelia.wizepanel.ide.wpserver.WPServer;
import de.tordelia.wizepanel.jms.resources.FinalResourcePath;
import de.tordelia.wizepanel.jms.resources.FinalResourcePathFactory;

import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;

/**
 * provide utility methods
 */
public class Utils
{

    /**
     * Declared before every image field because static initializers run in textual order, and
     * those fields call get_image, which needs this map.
     */
    private static final Map<String, ImageDescriptor> _factory_images = new HashMap<String, ImageDescriptor>();

    /**
     * The number of seconds until the instance expires and considered offline
     */
    private static final int FIXME_UPDATE_INTERVAL_IN_SECS = 60;

    // Images
    private static final Image _online = getFactoryImage("small/online.png").createImage();
    /**
     * Created once while the class initializes and kept for its lifetime; nothing in this class
     * disposes them.
     */
    private static final Image _offline = getFactoryImage("small/offline.png").createImage();
    private static final Image _unknown = getFactoryImage("small/unknown.png").createImage();

    public static final ImageDescriptor ICON_EDIT = getFactoryImage("small/edit.png");
    public static final ImageDescriptor ICON_DELETE = getFactoryImage("small/edit-delete.png");
    public static final ImageDescriptor ICON_NEW = getFactoryImage("small/document-new.png");

    public static final ImageDescriptor ICON_ARROW_LEFT = getFactoryImage("small/arrow_left.png");
    public static final ImageDescriptor ICON_ARROW_RIGHT = getFactoryImage("small/arrow_right.png");

    /**
     * A compile-time constant, so its value is already in place when the image fields above it are
     * initialized.
     */
    private static final String FACTORY_SUBDIR = "/factory/";
    private static final String APP_SUBDIR = "/apps/ide/";

    /**
     * Only checks for four dot-separated groups of one to three digits; validateIpAddress then
     * checks each group is at most 255.
     */
    private static final String IP_REGEXP = "^[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}$";
    private static final String PORT_REGEXP = "^[0-9]{1,5}$";

    /**
     * Filled on the first call to getAppLanguage and returned unchanged after that.
     */
    private static String app_lang = null;

    /**
     * Pairs the resource id an image was loaded from with the image itself, so a later call can
     * tell whether the image still matches the target's current resource.
     */
    private static class LastResource
    {

        public LastResource(final String resource_name, final Image image)
        {
            this.resource_name = resource_name;
            this.resource_image = image;
        }

        public final String resource_name;
        public final Image resource_image;
    }

    /**
     * Both maps are keyed by target id and hold the small and full-size variants separately, so
     * loading one size never evicts the other.
     */
    private static final Map<String, LastResource> m_wp_last_images_small = new HashMap<String, LastResource>();
    private static final Map<String, LastResource> m_wp_last_images = new HashMap<String, LastResource>();

    // FIXME: should we cache the logging flags images for each wp?

    private static final ImageDescriptor m_open_img_desc = getFactoryImage("small/flag-yellow.gif");
    private static final ImageDescriptor m_closed_img_desc = getFactoryImage("small/flag-blue.gif");
    private static final ImageDescriptor m_error_img_desc = getFactoryImage("small/flag-red.gif");

    private static final Image m_open_img = m_open_img_desc.createImage();
    private static final Image m_closed_img = m_closed_img_desc.createImage();
    private static final Image m_error_img = m_error_img_desc.createImage();

    /**
     * Returned by get_resource_image whenever no bitmap file can be loaded for a target.
     */
    private static final Image m_default_wizepanel = getFactoryImage("wp/default.png").createImage();

    public static ImageDescriptor getFactoryImage(final String str)
    {
        // Paths are relative to the factory subdirectory, so "small/edit.png" becomes
        // "/factory/small/edit.png" before lookup.
        return get_image(FACTORY_SUBDIR + str);
    }

    public static ImageDescriptor getAppImage(final String str)
    {
        return get_image(APP_SUBDIR + str);
    }

    /**
     * Synchronized so concurrent callers share one cache. The first request for a path builds a
     * file URL under the locator's images directory; later requests return the stored descriptor.
     */
    private static synchronized ImageDescriptor get_image(final String str)
    {
        if (!_factory_images.containsKey(str))
        {
            URL url = null;
            try
            {
                url = new File(WpSystemLocator.getLocator().getImagesDir() + str).toURI().toURL();
            }
            catch (final MalformedURLException e)
            {
                e.printStackTrace();
            }

            // The descriptor is stored whether or not the URL was built, so the lookup runs at
            // most once per path.
            _factory_images.put(str, ImageDescriptor.createFromURL(url));
        }

        return _factory_images.get(str);
    }

    /**
     * Online if the poll time is under three update intervals: with an interval of 20, a poll time
     * of 59 is online, while 60 falls through to the date check. That check needs a used date from
     * the last 60 seconds.
     */
    public static boolean isOnline(final Date date, final boolean date_is_used, final int poll_time, final int upd_interval)
    {
        if (poll_time < 3 * upd_interval)
        {
            return true;
        }
        else if (date != null)
        {
            final Calendar threshold = Calendar.getInstance();
            // Threshold is now minus 60 seconds; a later last update counts as recent.
            threshold.add(Calendar.SECOND, -FIXME_UPDATE_INTERVAL_IN_SECS);

            final Calendar last_update = Calendar.getInstance();
            last_update.setTime(date);

            if (date_is_used && last_update != null && last_update.after(threshold))
            {
                return true;
            }
        }

        return false;
    }

    public static Image getOnlineImage(final Date date, final int last_seen, final int wakeup, final boolean date_is_used)
    {
        Image ret = _unknown;

        // Any of these keeps the unknown image: a missing date, a last_seen of -1 or of 0xffff and
        // above, or a wakeup value of -1.
        if (date == null || last_seen == -1 || wakeup == -1 || last_seen >= 0xffff)
        {
        }
        else
        {
            // last_seen is tested as the poll time against three wakeup periods: last_seen 100
            // with wakeup 40 gives 100 < 120, so online.
            if (isOnline(date, date_is_used, last_seen, wakeup))
            {
                ret = _online;
            }
            else
            {
                ret = _offline;
            }
        }

        return ret;
    }

    /**
     * Maps the LogEntry flag constants to the preloaded flag images; any other value gives null.
     */
    public static Image getLogStatusImage(final int flag)
    {
        switch (flag)
        {
        case LogEntry.OPEN:
            return m_open_img;
        case LogEntry.CLOSED:
            return m_closed_img;
        case LogEntry.CLOSED_ERROR:
            return m_error_img;
        default:
            return null;
        }
    }

    /**
     * ERROR and any status not listed fall through to the red flag.
     */
    public static ImageDescriptor getLogStatusImageDescriptor(final Status status)
    {
        switch (status)
        {
        case OPEN:
            return m_open_img_desc;
        case CLOSED:
            return m_closed_img_desc;
        default:
            return m_error_img_desc;
        }
    }

    /**
     * Buckets a level into 0..3: up to 10 gives 0, 11 to 50 gives 1, 51 to 89 gives 2, and 90 or
     * more gives 3. For example, 50 gives 1 and 51 gives 2.
     */
    public static int getBatteryLevel(final int level)
    {
        if (level <= 10)
        {
            return 0;
        }
        else if (level >= 90)
        {
            return 3;
        }
        else if (level <= 50)
        {
            return 1;
        }

        return 2;
    }

    /**
     * The small variant uses its own cache map and the resource's extra path instead of its main
     * path.
     */
    public static Image getCurrentResource(final Target target, final boolean small)
    {
        if (small)
        {
            return get_resource_image(target, m_wp_last_images_small, true);
        }

        return get_resource_image(target, m_wp_last_images, false);
    }

    /**
     * Returns the cached image while the target's resource id is unchanged. Otherwise it loads the
     * bitmap if the file exists and replaces the cache entry. If the file is missing, it returns
     * the default and leaves the old entry, so the next call tries again.
     */
    private static Image get_resource_image(final Target target, final Map<String, LastResource> lres_map, final boolean small)
    {
        Image ret = m_default_wizepanel;

        // cache current resource
        final LastResource lres = lres_map.get(target.getId());

        // The target's current resource id is compared by value, so a new id forces a reload.
        if (lres == null || !lres.resource_name.equals(target.getCurrentResourceId()))
        {
            try
            {
                final FinalResourcePath final_path = FinalResourcePathFactory.createFinalResourcePath(FinalResourcePath.WP_FINAL_RESOURCE_TYPE.FINAL_RES_BMP, target.getCurrentResourceId());

                final String location = small ? final_path.getFinalResourceExtraPath() : final_path.getFinalResourcePath();

                if (new File(location).exists())
                {
                    final URL url = new File(location).toURI().toURL();
                    final ImageDescriptor imgd = ImageDescriptor.createFromURL(url);
                    final Image result = imgd.createImage();

                    lres_map.put(target.getId(), new LastResource(target.getCurrentResourceId(), result));
                    // The old image is disposed only after its replacement is in the map, so the
                    // map never hands out a disposed image.
                    if (lres != null && lres.resource_image != null && !lres.resource_image.isDisposed())
                    {
                        lres.resource_image.dispose();
                    }
                    // This reads back the entry just stored, so the result is the newly created
                    // image.
                    ret = lres_map.get(target.getId()).resource_image;
                }
            }
            catch (final MalformedURLException e)
            {
            }
            catch (final NullPointerException e)
            {
                // ok, no image
            }
        }
        else
        {
            ret = lres.resource_image;
        }

        return ret;
    }

    /**
     * Converts a BufferedImage object into a SWT ImageData object. This method
     * should be used for displaying BufferedImages
     * 
     * @param buffered_image
     *            The BufferedImage which should be converted.
     * @return The converted ImageData object.
     */
    public static ImageData convertToSWT(final BufferedImage buffered_image)
    {
        // Handles direct, indexed and component color models; any other model returns null.
        if (buffered_image == null)
        {
            return null;
        }

        if (buffered_image.getColorModel() instanceof DirectColorModel)
        {
            final DirectColorModel colorModel = (DirectColorModel) buffered_image.getColorModel();

            // The SWT palette reuses the source masks, so each pixel read as ARGB is re-encoded
            // into the image's own bit layout.
            final PaletteData palette = new PaletteData(colorModel.getRedMask(), colorModel.getGreenMask(), colorModel.getBlueMask());

            final ImageData imageData = new ImageData(buffered_image.getWidth(), buffered_image.getHeight(), colorModel.getPixelSize(), palette);

            for (int y = 0; y < imageData.height; y++)
            {
                for (int x = 0; x < imageData.width; x++)
                {
                    final int rgb = buffered_image.getRGB(x, y);

                    // getRGB returns packed ARGB: 0x80FF4020 splits into red 0xFF, green 0x40,
                    // blue 0x20, and alpha 0x80 when the model has alpha.
                    final int pixel = palette.getPixel(new RGB((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff));
                    imageData.setPixel(x, y, pixel);

                    if (colorModel.hasAlpha())
                    {
                        imageData.setAlpha(x, y, (rgb >> 24) & 0xff);
                    }
                }
            }

            return imageData;
        }
        else if (buffered_image.getColorModel() instanceof IndexColorModel)
        {
            final IndexColorModel colorModel = (IndexColorModel) buffered_image.getColorModel();

            // Indexed images copy the color map into an RGB palette, then copy each pixel's index
            // unchanged from the raster's first band.
            final int size = colorModel.getMapSize();
            final byte[] reds = new byte[size];
            final byte[] greens = new byte[size];
            final byte[] blues = new byte[size];

            colorModel.getReds(reds);
            colorModel.getGreens(greens);
            colorModel.getBlues(blues);

            final RGB[] rgbs = new RGB[size];

            for (int i = 0; i < rgbs.length; i++)
            {
                // Masking with 0xff turns the signed byte into 0..255, so (byte)0xC8, which is
                // -56, becomes 200.
                rgbs[i] = new RGB(reds[i] & 0xff, greens[i] & 0xff, blues[i] & 0xff);
            }

            final PaletteData palette = new PaletteData(rgbs);

            final ImageData imageData = new ImageData(buffered_image.getWidth(), buffered_image.getHeight(), colorModel.getPixelSize(), palette);

            // The source's transparent index carries over as the SWT transparent pixel.
            imageData.transparentPixel = colorModel.getTransparentPixel();

            final WritableRaster raster = buffered_image.getRaster();

            final int[] pixelArray = new int[1];

            for (int y = 0; y < imageData.height; y++)
            {
                for (int x = 0; x < imageData.width; x++)
                {
                    raster.getPixel(x, y, pixelArray);

                    imageData.setPixel(x, y, pixelArray[0]);
                }
            }

            return imageData;
        }
        else if (buffered_image.getColorModel() instanceof ComponentColorModel)
        {
            final ComponentColorModel colorModel = (ComponentColorModel) buffered_image.getColorModel();

            // ASSUMES: 3 BYTE BGR IMAGE TYPE
            final PaletteData palette = new PaletteData(0x0000FF, 0x00FF00, 0xFF0000);

            final ImageData imageData = new ImageData(buffered_image.getWidth(), buffered_image.getHeight(), colorModel.getPixelSize(), palette);

            // This is valid because we are using a 3-byte Data model with no
            // transparent pixels
            imageData.transparentPixel = -1;

            final WritableRaster raster = buffered_image.getRaster();
            // Room for four bands, but only the first three samples are read as red, green and
            // blue.
            final int[] pixelArray = new int[4];

            for (int y = 0; y < imageData.height; y++)
            {
                for (int x = 0; x < imageData.width; x++)
                {
                    raster.getPixel(x, y, pixelArray);
                    final int pixel = palette.getPixel(new RGB(pixelArray[0], pixelArray[1], pixelArray[2]));

                    imageData.setPixel(x, y, pixel);
                }
            }

            return imageData;
        }

        return null;
    }

    public static boolean validateIpAddress(final String ip)
    {
        boolean valid = true;

        if (!ip.matches(IP_REGEXP))
        {
            valid = false;
        }
        else
        {
            final String[] nums = ip.split("\\.");

            for (final String num : nums)
            {
                final int ipnum = Integer.parseInt(num);

                if (ipnum < 0 || ipnum > 255)
                {
                    valid = false;
                    break;
                }
            }
        }

        return valid;
    }

    public static boolean validatePort(final String port)
    {
        boolean valid = true;

        // At most five digits pass the regex, so "123456" fails here and "65536" fails the range
        // check that follows.
        if (!port.matches(PORT_REGEXP))
        {
            valid = false;
        }
        else
        {
            final int pnum = Integer.parseInt(port);

            if (0 > pnum || pnum > 65535)
            {
                valid = false;
            }
        }

        return valid;
    }

    /**
     * Valid when java.net.URL accepts the string, which needs a protocol it knows; the host is
     * never contacted.
     */
    public static boolean validateUrlAddress(final String url)
    {
        boolean valid = true;

        try
        {
            new URL(url);
        }
        catch (final MalformedURLException e)
        {
            valid = false;
        }

        return valid;
    }

    /**
     * The statuses mapped to flag icons by getLogStatusImageDescriptor.
     */
    public enum Status
    {
        OPEN, CLOSED, ERROR
    }

    /**
     * Synchronized so the language is decided only once. The osgi.nl system property is used if WP
     * lists it among its languages; otherwise the locator's default is used. The result is cached
     * for every later call.
     */
    public static synchronized String getAppLanguage()
    {
        if (app_lang == null)
        {
            String lang = System.getProperty("osgi.nl");
            if (!WP.getLanguages().contains(lang))
            {
                lang = WpSystemLocator.getLocator().getDefaultLanguage();
            }

            app_lang = lang;
        }

        return app_lang;
    }

    /**
     * Jobs are killed before the server logout; the method always returns true.
     */
    public static boolean shutdown()
    {
        JobManager.getManager().killEmAll();
        WPServer.logout();
        return true;
    }
}
