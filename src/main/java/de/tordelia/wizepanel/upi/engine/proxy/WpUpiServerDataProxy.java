package de.tordelia.wizepanel.upi.engine.proxy;

import de.tordelia.wizepanel.core.Schadchen;
import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.core.WizePanelFatalException;
import de.tordelia.wizepanel.core.WpFile;
import de.tordelia.wizepanel.core.WpGraphicsUtils;
import de.tordelia.wizepanel.core.displays.Display;
import de.tordelia.wizepanel.core.displays.DisplayUtils;
import de.tordelia.wizepanel.core.license.LicenseManager;
import de.tordelia.wizepanel.eventmanager.RulesLibrary;
import de.tordelia.wizepanel.prot.comm.CommCmDispSetAudioVisualIdentify;
import de.tordelia.wizepanel.prot.comm.types.SendDataHeader;
import de.tordelia.wizepanel.prot.data.DispatcherItemType;
import de.tordelia.wizepanel.prot.data.WizePanelItemType;
import de.tordelia.wizepanel.server.Services;
import de.tordelia.wizepanel.server.WpDataManager;
import de.tordelia.wizepanel.server.http.WpUpiServerConfig;
import de.tordelia.wizepanel.server.http.WpUpiServerLocator;
import de.tordelia.wizepanel.server.http.WpUpiServerStaticFactory;
import de.tordelia.wizepanel.templates.Template;
import de.tordelia.wizepanel.upi.UpiResDescrNaming;
import de.tordelia.wizepanel.upi.UpiUtils;
import de.tordelia.wizepanel.upi.engine.dispatchers.DispatcherPool;
import de.tordelia.wizepanel.upi.engine.transactions.Entry;
import de.tordelia.wizepanel.upi.engine.transactions.TransactionManager;
import de.tordelia.wizepanel.upi.routing.UpiRouterItem;
import de.tordelia.wizepanel.upi.routing.UpiRoutingHandler;
import de.tordelia.wizepanel.upi.routing.UpiRoutingNaming;
import de.tordelia.wizepanel.upi.routing.UpiTargetItem;
import de.tordelia.wizepanel.upi.types.RouterParameters;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server interface proxy
 */
public class WpUpiServerDataProxy {

    public static final int JSON_PRETTY_PRINTER_INDENT = 4;


    private final WpDataManager wpdata = WpDataManager.getManager();

    /**
     * Returns the version number of a given dispatcher
     *
     * @param dispatcher_id dispatcher identifier
     * @return version number
     */
    public String getDispatcherVersion (String dispatcher_id) {
        DispatcherItemType dit_item = this.getDispatcher(dispatcher_id);
        return dit_item.params().getVersion();
    }

    /**
     * Gets the status of a dispatcher
     *
     * @param dispatcher_id dispatcher identifier
     * @return status of dispatcher
     */
    public String getDispatcherStatus (String dispatcher_id) {
        this.getDispatcher(dispatcher_id);
        DispatcherPool dpool = DispatcherPool.getPool();

        return dpool.getDispatcherStatus(dispatcher_id);
    }


    /**
     * Triggers the dispatcher to flash the LEDs and make sounds, so that it
     * can later be identified via the actual hardware
     *
     * @param dispatcher_id dispatcher identifier
     * @return status
     */
    public String dispatcherIdentify (String dispatcher_id, String mode ) {
        this.getDispatcher(dispatcher_id);
        try {
            if (! CommCmDispSetAudioVisualIdentify.isValidMode(Integer.parseInt(mode))) {
                throw new Exception("Invalid mode");
            }
        } catch (Exception e) {
            throw new WebApplicationException(
                    Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                            .entity(WizePanelExceptions.ErrorCodes.WP_SERV_INVALID_DATA.name())
                            .type("text/plain").build());
        }
        DispatcherPool dpool = DispatcherPool.getPool();
        return dpool.sendIdentify (dispatcher_id, mode);
    }

    /**
     * Returns the jobs belonging to a dispatcher
     *
     * @param dispatcher_id dispatcher identifier
     * @return list of jobs
     * @throws JSONException invalid JSON object
     */
    public String getDispatcherJobs (String dispatcher_id) throws JSONException {
        this.getDispatcher(dispatcher_id);
        TransactionManager tm = TransactionManager.getManager();
        List<Entry> list = tm.getAllJobs(dispatcher_id);

        JSONObject obj = new JSONObject();
        for (Entry entry : list) {
            JSONObject j2 = new JSONObject();
            j2.put("date", entry.getTimestamp().toString());
            j2.put("target", entry.getWpid());
            j2.put("type", entry.getCommandAsString());
            j2.put("status", entry.getStatusAsString());
            j2.put("finished", (null == entry.getFinishedOn() ? "" : entry.getFinishedOn().toString()));

            obj.put(entry.getId(), j2);
        }

        return this.pretty(obj);
    }

    /**
     * Returns the jobs belonging to a WizePanel
     *
     * @param wizepanel_id target WizePanel identifier
     * @return list of jobs
     * @throws JSONException invalid JSON object
     */
    public String getWizePanelJobs (int wizepanel_id) throws JSONException {
        this.getWizepanel(wizepanel_id);
        TransactionManager tm = TransactionManager.getManager();
        List<Entry> list = tm.getAllWizePanelJobs(wizepanel_id);

        JSONObject obj = new JSONObject();
        for (Entry entry : list) {
            JSONObject j2 = new JSONObject();
            j2.put("date", entry.getTimestamp().toString());
            j2.put("router", entry.getDispatcher());
            j2.put("type", entry.getCommandAsString());
            j2.put("status", entry.getStatusAsString());
            j2.put("dptransid", entry.getDispatcherTransactionId());
            j2.put("goodta", entry.getCompletedTransactions());
            j2.put("badta", entry.getFailedFransactions());
            j2.put("dptrans", entry.getExecutedTransmissions());
            j2.put("finished", (null == entry.getFinishedOn() ? "" : entry.getFinishedOn().toString()));

            obj.put(entry.getId(), j2);
        }

        return this.pretty(obj);
    }


    /**
     * Returns information about a predefined transaction
     *
     * @param job_id transaction job identifier
     * @return information about the job
     * @throws Exception internal error
     */
    public String getTransactionInfo (String job_id) throws Exception {
        TransactionManager tm = TransactionManager.getManager();
        Entry entry = tm.getJob(job_id);

        if (null == entry) {
            throw new Exception("unknown-transaction");
        }

        JSONObject j2 = new JSONObject();
        j2.put("date", entry.getTimestamp().toString());
        j2.put("router", entry.getDispatcher());
        j2.put("type", entry.getCommandAsString());
        j2.put("status", entry.getStatusAsString());
        j2.put("executed-transmissions", entry.getExecutedTransmissions());
        j2.put("finished", (null == entry.getFinishedOn() ? "" : entry.getFinishedOn().toString()));
        j2.put("wpid", entry.getWpid());
        return this.pretty(j2);
    }


    /**
     * Returns a list of all dispatcher entries
     *
     * @return list of dispatcher entries
     */
    public String getDispatchers () {
        UpiRoutingHandler handler = WpUpiServerStaticFactory.getRoutingHandler();

        JSONArray json_array = new JSONArray();

        for (UpiRouterItem i : (List<UpiRouterItem>) (List) handler.getRouters()) {
            json_array.put(i.getId());
        }
        return this.pretty(json_array);
    }



    /**
     * Returns a list of all WizePanel entries belonging to a given dispatcher
     *
     * @param dispatcher_id dispatcher identifier
     * @return list of WizePanel entries
     */
    public String getWizepanels (String dispatcher_id) {
        this.getDispatcher(dispatcher_id);
        UpiRoutingHandler handler = WpUpiServerStaticFactory.getRoutingHandler();

        JSONArray json_array = new JSONArray();

        for (UpiTargetItem i : (List<UpiTargetItem>) (List) handler.getRouterById(dispatcher_id).getTargets()) {
            json_array.put(i.getId());
        }
        return this.pretty(json_array);
    }


    /**
     * Returns the wakeup time of a given WizePanel
     *
     * @param wizepanel_id WizePanel identifier
     * @return wakeup time
     */
    public String getWizepanelWakeuptime (int wizepanel_id) {
        WizePanelItemType tgt = this.getWizepanel(wizepanel_id);
        return Integer.toString(tgt.params().getWakeup());
    }


    /**
     * Configures a WizePanel, so that it wakes up after a different
     * amount of time. This number must be a non-zero multiple of 60.
     *
     * @param wizepanel_id WizePanel identifier
     * @param data         JSON object with wakeup-time parameter
     * @return JSON status object
     */
    public String setWizepanelWakeupTime (int wizepanel_id, String data)
            throws WizePanelExceptions {

        int wakeuptime = 0;

        try {
            wakeuptime = (new JSONObject(data)).getInt(UpiResDescrNaming.UpiResDescrStandardParam.RESPAR_TARGET_VALUE.toString());
        } catch (JSONException e) {
            // ignore. It did not work as JSON String, try as single value as string
            try {
                wakeuptime = Integer.parseInt(data);
            } catch (NumberFormatException e1) {
                throw new WizePanelFatalException (WizePanelExceptions.ErrorCodes.WP_SERV_INVALID_DATA, data);
            }
        }
        
        if (0 == wakeuptime || ((wakeuptime % 60) != 0)) {
            throw new WizePanelFatalException (WizePanelExceptions.ErrorCodes.WP_SERV_INVALID_DATA, data);
        }

        DispatcherItemType dit = this.getDispatcherByWizePanelID(wizepanel_id);
        this.getWizepanel(wizepanel_id).params().setRequiredWakeup(wakeuptime);

        UpiTargetItem tgt = WpUpiServerStaticFactory.getRoutingHandler().getTargetById(String.valueOf(wizepanel_id));
        if (null != tgt) {
            tgt.getParams().setRequiredWakeup(wakeuptime);
            WpUpiServerStaticFactory.getRoutingHandler().saveRoutingTable();
        }

        return DispatcherPool.getPool().sendWakeUpTime(dit.getId(), wizepanel_id, wakeuptime, true);
    }


    /**
     * Configures an update method for a given WizePanel. The method must be
     * known to DisplayUtils and may be given as JSON object or as plain number.
     *
     * @param wizepanel_id WizePanel identifier
     * @param data         JSON object with method description or plain number
     * @return JSON status object
     */
    public String setWizepanelScreenUpdateMethod (int wizepanel_id, String data)
            throws WizePanelExceptions {

        check_for_too_many_open_jobs(wizepanel_id);

        WizePanelItemType wit = this.getWizepanel(wizepanel_id);

        if (! wit.getDisplay().getType().has_display_update_method_command) {
            throw new WizePanelFatalException(
                    WizePanelExceptions.ErrorCodes.WP_SERV_UNKNOWN_METHOD,
                    UpiRoutingNaming.UpiRoutingTargetParams.SCREEN_UPDATE_METHOD.toString()
            );
        }

        int method = 0;
        try {
            method = (new JSONObject(data)).getInt(UpiResDescrNaming.UpiResDescrStandardParam.RESPAR_TARGET_VALUE.toString());
        } catch (JSONException e) {
            // ignore. It did not work as JSON String, try as single value as string
            try {
                method = Integer.parseInt(data);
            } catch (NumberFormatException e1) {
                throw new WizePanelFatalException(WizePanelExceptions.ErrorCodes.WP_SERV_INVALID_DATA, data);
            }
        }

        if (null == DisplayUtils.id2method(method)) {
            throw new WizePanelFatalException(WizePanelExceptions.ErrorCodes.WP_SERV_INVALID_DATA, data);
        }

        wit.params().setScreenUpdateMethod(method);

        UpiRoutingHandler rt = WpUpiServerStaticFactory.getRoutingHandler();
        UpiTargetItem pi = rt.getTargetById(String.valueOf(wizepanel_id));
        pi.getParams().setScreenUpdateMethod(method);
        WpUpiServerStaticFactory.getRoutingHandler().saveRoutingTable();

        DispatcherItemType dit = this.getDispatcherByWizePanelID(wizepanel_id);

        DispatcherPool dpool = DispatcherPool.getPool();
        return dpool.sendScreenUpdateMethod(dit.getId(), wizepanel_id, String.valueOf(method));
    }


    /**
     * Changes the rotation of an image upon display.
     * Allowed layouts are 0, 90, 180, 270.
     *
     * @param wizepanel_id WizePanel identifier
     * @param rotation     value in degree
     * @throws Exception internal error
     */
    public void setWizepanelRotation (int wizepanel_id, int rotation) throws Exception {
        WizePanelItemType wit = this.getWizepanel(wizepanel_id);

        if (rotation < 0 || rotation > 270 || (rotation % 90) != 0) {
            throw new WizePanelFatalException(WizePanelExceptions.ErrorCodes.WP_SERV_INVALID_DATA, String.valueOf(rotation));
        }
        wit.params().setRotation(rotation);

        UpiRoutingHandler rt = WpUpiServerStaticFactory.getRoutingHandler();
        UpiTargetItem pi = rt.getTargetById(String.valueOf(wizepanel_id));
        pi.getParams().setRotation(rotation);
        WpUpiServerStaticFactory.getRoutingHandler().saveRoutingTable();
    }


    /**
     * Changes the name of a WizePanel. It returns an error, if the name
     * isn't unique or some other error occurs.
     *
     * @param wizepanel_id WizePanel identifier
     * @param name         new name
     * @throws Exception internal error
     */
    public void setWizepanelName (int wizepanel_id, String name) throws Exception {
        UpiRoutingHandler rt = WpUpiServerStaticFactory.getRoutingHandler();
        WizePanelItemType tgt = this.getWizepanel(wizepanel_id);
        if (tgt.params().getName().equals(name)) {
            return;
        }
        if (null != rt.getTargetByName(name)) {
            throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_SERV_DUPLICATE, name);
        }
        
        // adapt rules
        RulesLibrary rl = RulesLibrary.getSingleton();
        if (rl.changeField("TARGET_NAME", tgt.params().getName(), name)) {
            rl.save();            
        }

        Schadchen sc = Services.app.eventManager().getSchadchen();
        if (sc.renameTarget(tgt.params().getName(), name)) {
            sc.save(WpUpiServerStaticFactory.getServerLocator().getString(WpUpiServerLocator.WpUpiServerLocatorPropType.SCHADCHEN_CFG_FILE));
        }

        tgt.params().setName(name);
        UpiTargetItem pi = rt.getTargetById(String.valueOf(wizepanel_id));
        pi.getParams().setName(name);
        WpUpiServerStaticFactory.getRoutingHandler().saveRoutingTable();

    }

    /**
     * Cancels a transaction. It returns an error, if the transaction can't be
     * found or is in an unknown state.
     * 
     * @param job_id transaction job identifier
     * @return JSON result status object
     * @throws Exception internal error
     */
    public String cancelTransaction (String job_id) throws Exception {
        TransactionManager tm = TransactionManager.getManager();
        Entry entry = tm.getJob(job_id);

        if (null == entry) {
            throw new Exception("unknown-transaction");
        }

        DispatcherPool dpool = DispatcherPool.getPool();
        return dpool.sendCancelJob(entry.getDispatcher(), job_id);
    }


    /**
     * Sends an image to a WizePanel which is stored as an absolute path
     * somewhere in the local file system or
     * given as base64 encoded image string
     *
     * @param wizepanel_id WizePanel identifier
     * @param data         JSON object with standard parameters
     * @return JSON result status object
     * @throws Exception internal error
     */
    public String setWizepanelImage (int wizepanel_id, String data) throws Exception {

        check_for_too_many_open_jobs(wizepanel_id);

        DispatcherItemType dit = this.getDispatcherByWizePanelID(wizepanel_id);

        JSONObject obj = new JSONObject(data);

        String data_type = null;
        try {
            data_type = obj.getString(UpiResDescrNaming.UpiResDescrStandardParam.RESPAR_DATA_TYPE.toString());
        } catch (JSONException ignore) {
            // just no data type
        }

        int color_depth = 1;

        try {
            color_depth = obj.getInt(UpiResDescrNaming.UpiResDescrStandardParam.RESPAR_TARGET_CONTENTS_COLOR_DEPTH.toString());
        } catch (JSONException ignore) {
            // just no color depth, use default
        }

        boolean image_force_scale = false;
        if (obj.has(UpiResDescrNaming.UpiResDescrStandardParam.RESPAR_TARGET_SCALE.toString())) {
            image_force_scale = true;
        }

        String overlay = null;
        try {
            overlay = obj.getString(UpiResDescrNaming.UpiResDescrStandardParam.RESPAR_TARGET_OVERLAY.toString());
        } catch (JSONException ignore) {
            // just no overlay use
        }

        byte dataraw[];
        if (null != data_type && data_type.equals(UpiResDescrNaming.UpiResDescrType.TYPE_BASE64.toString())) {

            dataraw = UpiUtils.base642file(
                    obj.getString(UpiResDescrNaming.UpiResDescrStandardParam.RESPAR_TARGET_IMAGE.toString())
            );

        } else {
            String filename = obj.getString(UpiResDescrNaming.UpiResDescrStandardParam.RESPAR_TARGET_IMAGE.toString());
            try (FileInputStream fileInputStream = new FileInputStream(filename)) {
                dataraw = fileInputStream.readAllBytes();
            }
        }
        InputStream in = new ByteArrayInputStream(dataraw);
        BufferedImage img = ImageIO.read(in);
        if (img == null) {
            throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_COMM_ERROR_ID_NO_IMAGE_FILE);
        }

        return this.send_image(wizepanel_id, dit, img, color_depth, overlay, image_force_scale);

    }

    /**
     * Sends an image to a WizePanel
     *
     * @param dit            dispatcher middleware object
     * @param business_image image to send
     * @param color_depth    color depth
     * @param overlay_text   optional text to overlay the image
     * @param image_force_scale scale image to fit screen
     * @return JSON result status object
     * @throws Exception internal error
     */
    private String send_image (int wizepanel_id, DispatcherItemType dit, BufferedImage business_image, int color_depth, String overlay_text,
                               boolean image_force_scale) throws Exception {

        WizePanelItemType wit = this.getWizepanel(wizepanel_id);

        // reject unsupported image sizes unless scaling is forced
        if (!image_force_scale && !wit.getDisplay().isSupportedImage(business_image)) {
            LogManager.getLogger(WpUpiServerDataProxy.class).warn(
                WizePanelExceptions.ErrorCodes.WP_COMM_ERROR_ID_INVALID_IMAGE_SIZE.name() + ": " + wit.info() + " | image: " +
                        business_image.getWidth() + "x" + business_image.getHeight()
            );
            throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_COMM_ERROR_ID_INVALID_IMAGE_SIZE);
        }

        // convert image to the display's color depth
        BufferedImage source_image = wit.getDisplay().convert(business_image, color_depth);

        // nag screen
        if (! LicenseManager.getManager().hasValidLicense()) {
            Graphics2D g = (Graphics2D) source_image.getGraphics();

            int bar_height = Math.max((source_image.getHeight() / 10), 30);

            g.setFont(g.getFont().deriveFont(java.awt.Font.BOLD).deriveFont(Math.max((float) (bar_height - 5), 20)));

            String text = "Unlicensed version!";
            int swidth=g.getFontMetrics().stringWidth(text);
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, source_image.getWidth(), bar_height);
            g.setColor(Color.WHITE);
            g.drawString(text, (source_image.getWidth()-swidth)/2, bar_height-5);
            g.drawLine(0, bar_height-1, source_image.getWidth(), bar_height-1);
        }

        // rotate image
        BufferedImage bi;

        if (wit.getDisplay().getType().fixedSize()) {
            bi = WpGraphicsUtils.autoRotate(wit.params().getRotation(), source_image);
        } else {
            bi = WpGraphicsUtils.rotate(wit.params().getRotation(), source_image);
        }

        // overlay 2nd optional text
        if (null != overlay_text && !overlay_text.isEmpty()) {
            Graphics2D g = (Graphics2D) bi.getGraphics();
            int maxh = bi.getHeight()-10;
            int maxw = bi.getWidth()-10;

            int size;
            int h = maxh;
            int w = maxw;

            for (size = h; size > 0; size -= 5) {
                Font font = new Font(Font.MONOSPACED, Font.BOLD, size);
                g.setFont(font);
                Rectangle2D rect = g.getFontMetrics().getStringBounds(overlay_text, g);
                h = (int) rect.getHeight();
                w = (int) rect.getWidth();
                if (h < bi.getHeight()-10 && w < bi.getWidth()-10) {
                    break;
                }
            }

            int x = (bi.getWidth()-w)/2;
            int y = (bi.getHeight()+h)/2 - 20;
            g.setColor(Color.WHITE);
            g.drawString(overlay_text, x-10, y-10);
            g.drawString(overlay_text, x-10, y+10);
            g.drawString(overlay_text, x+10, y-10);
            g.drawString(overlay_text, x+10, y+10);
            g.setColor(Color.BLACK);
            g.drawString(overlay_text, x, y);
        }

        if (image_force_scale && !wit.getDisplay().isSupportedImage(bi)) {
            bi = WpGraphicsUtils.scale(bi, wit.getDisplay().getWidth(), wit.getDisplay().getHeight());
        }

        boolean data_transmission = dataCommandAllowed(wit);

        // encode image in memory
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        String file_suffix = (data_transmission ? "png" : "bmp");
        ImageIO.write(bi, file_suffix, baos);
        byte[] raw_data = baos.toByteArray();

        // send image via dispatcher
        if (data_transmission) {
            return DispatcherPool.getPool().sendData(dit.getId(), wizepanel_id, raw_data, SendDataHeader.Type.IMAGE);
        } else {
            return DispatcherPool.getPool().sendImage(dit.getId(), wizepanel_id, raw_data);
        }
    }


    /**
     * Sends an image to a WizePanel which is based on a given template
     *
     * @param wizepanel_id WizePanel identifier
     * @param data         JSON object with standard parameters
     * @return JSON result status object
     * @throws Exception internal error
     */
    public String setWizepanelTemplate (int wizepanel_id, String data) throws Exception {

        check_for_too_many_open_jobs(wizepanel_id);

        DispatcherItemType dit = this.getDispatcherByWizePanelID(wizepanel_id);

        JSONObject obj = new JSONObject(data);
        JSONObject placeholders = null;

        String template_name = null;
        try {
            WpFile template = new WpFile(obj.getString("template"), WpFile.WpFileType.TEMPLATE_FILE);
            template_name = template.getResolvedFileName();
        } catch (JSONException ignore) {
            throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_SERV_INVALID_DATA, "template");
        }

        try {
            placeholders = obj.getJSONObject("placeholders");
        } catch (JSONException ignore) {
            // just no placeholder object
        }

        Template tmpl = new Template();
        if (! tmpl.open(template_name)) {
            throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_SERV_INVALID_DATA, tmpl.getLastError());
        }

        if (null != placeholders && placeholders.length() != 0) {
            String pholders[] = JSONObject.getNames(placeholders);
            for (String placeholder : pholders) {
                try {
                    tmpl.setPlaceholder(placeholder, placeholders.getString(placeholder));
                } catch (JSONException ignore) {
                    // placeholder isn't a string, ignore
                }
            }
        }
        
        String overlay = null;
        try {
            overlay = obj.getString(UpiResDescrNaming.UpiResDescrStandardParam.RESPAR_TARGET_OVERLAY.toString());
        } catch (JSONException ignore) {
            // just no overlay
        }

        // export WizePanel image
        BufferedImage bi = tmpl.exportToImage(false);
        return this.send_image(wizepanel_id, dit, bi, tmpl.getDisplay().getColorDepth(), overlay, false);
    }


    /**
     * Sends raw data to a WizePanel
     *
     * @param wizepanel_id WizePanel identifier
     * @param data         JSON object with data parameter
     * @return JSON result status object
     * @throws Exception internal error
     */
    public String setWizepanelData(int wizepanel_id, String data) throws Exception
    {
        return setWizepanelData(wizepanel_id, data, SendDataHeader.Type.UNKNOWN);
    }


    /**
     * Sends raw data to a WizePanel
     * 
     * @param wizepanel_id WizePanel identifier
     * @param data  JSON object with data parameter
     * @param type type of data to send
     * @return JSON result status object
     * @throws Exception internal error
     */
    public String setWizepanelData(int wizepanel_id, String data, SendDataHeader.Type type) throws Exception
    {
        
        check_for_too_many_open_jobs(wizepanel_id);

        DispatcherItemType dit = this.getDispatcherByWizePanelID(wizepanel_id);

        JSONObject obj = new JSONObject(data);
        
        String data_type = null;
        try {
            data_type = obj.getString(UpiResDescrNaming.UpiResDescrStandardParam.RESPAR_DATA_TYPE.toString());
        } catch (JSONException ignore) {
            // just no data type
        }
        try {
            int type_id = obj.getInt(UpiResDescrNaming.UpiResDescrStandardParam.RESPAR_TARGET_CONTENTS_DATA_TYPE.toString());
            type = SendDataHeader.Type.fromInt(type_id);
        } catch (JSONException ignore) {
            // no data type given, keep the given type
        }


        byte[] bytes = null;
        if (null != data_type && data_type.equals(UpiResDescrNaming.UpiResDescrType.TYPE_BASE64.toString())) {

            bytes = UpiUtils.base642file(
                    obj.getString(UpiResDescrNaming.UpiResDescrStandardParam.RESPAR_TARGET_DATA.toString())
            );

        } else {
            String filename = obj.getString(UpiResDescrNaming.UpiResDescrStandardParam.RESPAR_TARGET_DATA.toString());
            try (FileInputStream fileInputStream = new FileInputStream(filename)) {
                bytes = fileInputStream.readAllBytes();
            }
        }

        return DispatcherPool.getPool().sendData(dit.getId(), wizepanel_id, bytes, type);
    }
    
    /**
     * Returns when the WizePanel has last sent an update to the server
     *
     * @param wizepanel_id WizePanel identifier
     * @return last seen value
     */
    public String getWizepanelLastseen (int wizepanel_id) {
        WizePanelItemType tgt = this.getWizepanel(wizepanel_id);
        return Integer.toString(tgt.getLastSeen());
    }


    /**
     * Returns the active transmit battery level
     *
     * @param wizepanel_id WizePanel identifier
     * @return battery level
     */
    public String getWizepanelBatteryUpdate(int wizepanel_id) {
        WizePanelItemType wit = this.getWizepanel(wizepanel_id);
        return Integer.toString(wit.params().getBatteryActive());
    }


    /**
     * Returns the passive transmit battery level
     *
     * @param wizepanel_id WizePanel identifier
     * @return battery level
     */
    public String getWizepanelBatteryPassive(int wizepanel_id) {
        WizePanelItemType wit = this.getWizepanel(wizepanel_id);
        return Integer.toString(wit.params().getBatteryPassive());
    }


    /**
     * Returns the field strength of a given WizePanel
     *
     * @param wizepanel_id WizePanel identifier
     * @return field strength
     */
    public String getWizepanelFieldStrength(int wizepanel_id) {
        WizePanelItemType wit = this.getWizepanel(wizepanel_id);
        return (Integer.toString(wit.params().getField()));
    }


    /**
     * Returns the number of successful data transactions of a given WizePanel
     *
     * @param wizepanel_id WizePanel identifier
     * @return number of successful data transactions
     */
    public String getWizepanelSuccessfulTransactions(int wizepanel_id) {
        WizePanelItemType wit = this.getWizepanel(wizepanel_id);
        return Integer.toString(wit.params().getGoodTransmissions());
    }


    /**
     * Returns the number of failed data transactions of a given WizePanel
     *
     * @param wizepanel_id WizePanel identifier
     * @return number of failed data transactions
     */
    public String getWizepanelFailedTransaction(int wizepanel_id) {
        WizePanelItemType wit = this.getWizepanel(wizepanel_id);
        return Integer.toString(wit.params().getBadTransmissions());
    }


    /**
     * Returns the dispatcher parameter object
     *
     * @param dispatcher_id dispatcher identifier
     * @return parameter object
     */
    public RouterParameters getDispatcherParams (String dispatcher_id) {
        DispatcherItemType dit = this.getDispatcher(dispatcher_id);

        RouterParameters params = dit.params();

        // calculate update time
        if (dit.getLastUpdate() > 0) {
            params.setLastSeen( (int) ((System.currentTimeMillis() - dit.getLastUpdate()) / 1000));
        } else {
            params.setLastSeen(-1);
        }

        return params;
    }

    /**
     * Returns the dispatcher debug console
     * 
     * @param dispatcher_id dispatcher identifier
     * @return plain text debug console
     */
    public String getDispatcherDebug(String dispatcher_id) {
        this.getDispatcher (dispatcher_id);
        DispatcherPool dpool = DispatcherPool.getPool();
        return dpool.getDispatcherDebug(dispatcher_id);
    }


    /**
     * Returns a WizePanel object or throws an exception
     *
     * @param wizepanel_id WizePanel identifier
     * @return WizePanel object
     */
    private WizePanelItemType getWizepanel (int wizepanel_id) {
        WizePanelItemType tgt = this.wpdata.getWizepanelById(wizepanel_id);
        if (null == tgt) {
            throw new WebApplicationException(
                    Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                            .entity(WizePanelExceptions.ErrorCodes.WP_SERV_NO_TARGET.name())
                            .type("text/plain")
                            .build());
        }
        return tgt;
    }


    /**
     * Returns a dispatcher object or throws an exception
     *
     * @param dispatcher_id dispatcher identifier
     * @return DispatcherItemType object
     */
    private DispatcherItemType getDispatcher (String dispatcher_id) {
        DispatcherItemType dit= this.wpdata.getDispatcherById(dispatcher_id);
        if (null == dit) {
            throw new WebApplicationException(
                    Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                            .entity(WizePanelExceptions.ErrorCodes.WP_SERV_NO_ROUTER.name())
                            .type("text/plain")
                            .build());
        }
        return dit;
    }


    /**
     * Returns a dispatcher object or throws an exception based on a WizePanel identifier
     *
     * @param wizepanel_id WizePanel identifier
     * @return DispatcherItemType object
     */
    private DispatcherItemType getDispatcherByWizePanelID(
            int wizepanel_id
    ) throws WizePanelExceptions {
        DispatcherItemType dit = this.wpdata.getDispatcherByWizepanelId(wizepanel_id);
        if (null == dit) {
            throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_SERV_NO_ROUTER);
        }
        return dit;
    }


    /**
     * Changes the network address parameters of a dispatcher.
     *
     * @param dispatcher_id dispatcher identifier
     * @param data          JSON object
     * @return result JSON status object
     */
    public String setDispatcherAddress (String dispatcher_id, String data) throws JSONException {

        DispatcherItemType dit = this.getDispatcher(dispatcher_id);

        JSONObject obj = new JSONObject(data);

        // unwrap potential 1st layer SimpleBinding object
        if (obj.has(UpiResDescrNaming.UpiResDescrStandardParam.RESPAR_TARGET_VALUE.toString())) {
            obj = new JSONObject (obj.getString(UpiResDescrNaming.UpiResDescrStandardParam.RESPAR_TARGET_VALUE.toString()));
        }

        String json_map[] = JSONObject.getNames(new JSONObject(this.getDispatcherAddress(dispatcher_id)));
        // test for mandatory parameter
        for (String s : json_map) {
            obj.get(s);
        }

        DispatcherPool dpool = DispatcherPool.getPool();
        return dpool.setDispatcherAddress(dit.getId(), obj.toString());
    }

    /**
     * Enforce an update attempt of the dispatcher against the server
     *
     * @param dispatcher_id dispatcher identifier
     * @return always a single blank
     */
    public String getDispatcherUpdateJobs (String dispatcher_id) {
        this.getDispatcher (dispatcher_id);
        DispatcherPool dpool = DispatcherPool.getPool();
        dpool.sendUpdateJobs(dispatcher_id);
        return " ";
    }

    /**
     * Sends an enforced router statistics
     *
     * @param dispatcher_id dispatcher identifier
     * @return always a single blank
     */
    public String getDispatcherUpdateStats (String dispatcher_id) {
        this.getDispatcher (dispatcher_id);
        DispatcherPool dpool = DispatcherPool.getPool();
        dpool.sendUpdateStats(dispatcher_id);
        return " ";
    }

    /**
     * Sends a firmware image update to a dispatcher
     *
     * @param dispatcher_id dispatcher identifier
     * @param data JSON object with new image as base64, or the image itself
     * @return string with errors or empty on success
     * @throws WizePanelExceptions transmitted data was invalid
     */
    public String setDispatcherFirmware (String dispatcher_id, String data) throws WizePanelExceptions {
        String firmware_bytes = data;
        try {
            JSONObject obj = new JSONObject(data);
            firmware_bytes = obj.optString(UpiResDescrNaming.UpiResDescrStandardParam.RESPAR_TARGET_DATA.toString(), null);
        } catch (JSONException ignore) {
            // not a JSON object, use data as given
        }
        if (null == firmware_bytes) {
            throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_SERV_INVALID_DATA);
        }
        DispatcherPool dpool = DispatcherPool.getPool();
        return dpool.sendDispatcherUpdate(dispatcher_id, firmware_bytes);
    }


    /**
     * Sets the dispatcher timezone parameter and saves the routing table.
     *
     * @param dispatcher_id dispatcher identifier
     * @param timezone      timezone identification name
     * @return always empty
     */
    public String setDispatcherTimeZone (String dispatcher_id, String timezone) {
        DispatcherItemType dispatcher_item = this.getDispatcher(dispatcher_id);
        if (null != dispatcher_item) {
            dispatcher_item.params().setTimeZone(timezone);
        }

        UpiRouterItem router_item = WpUpiServerStaticFactory.getRoutingHandler().getRouterById(dispatcher_id);
        if (null != router_item) {
            router_item.getParams().setTimeZone(timezone);
            WpUpiServerStaticFactory.getRoutingHandler().saveRoutingTable();
        }

        return "";
    }

    /**
     * Sets a new name for the dispatcher, saves the routing table and
     * informs the dispatcher pool.
     * 
     * @param dispatcher_id dispatcher identifier
     * @param name new name of the dispatcher
     * @return always empty
     */
    public String setDispatcherName (String dispatcher_id, String name) {
        DispatcherItemType dispatcher_item = this.getDispatcher(dispatcher_id);
        if (null != dispatcher_item) {
            dispatcher_item.params().setName(name);
        }

        UpiRoutingHandler rt = WpUpiServerStaticFactory.getRoutingHandler();
        UpiRouterItem router_item = rt.getRouterById(dispatcher_id);
        if (null != router_item) {
            router_item.getParams().setName(name);
            rt.saveRoutingTable();
        }

        DispatcherPool.getPool().updateDispatcherName(dispatcher_id, name);

        return "";
    }


    /**
     * Restarts the dispatcher
     *
     * @param dispatcher_id dispatcher identifier
     * @return empty on success, otherwise error message
     */
    public String restartDispatcher (String dispatcher_id) {
        this.getDispatcher (dispatcher_id);
        DispatcherPool dpool = DispatcherPool.getPool();
        return dpool.sendReset(dispatcher_id);
    }

    /**
     * Gets the network address parameters (IP, port, subnet, gateway) of a dispatcher.
     *
     * @param dispatcher_id dispatcher identifier
     * @return result JSON status object
     */
    public String getDispatcherAddress (String dispatcher_id) throws JSONException {
        Set<String> allow = new HashSet<>();
        allow.add(UpiResDescrNaming.UpiResDescrIpAddress.RESPAR_ROUTER_IP.toString());
        allow.add(UpiResDescrNaming.UpiResDescrIpAddress.RESPAR_ROUTER_PORT.toString());
        allow.add(UpiResDescrNaming.UpiResDescrIpAddress.RESPAR_ROUTER_SUBNET.toString());
        allow.add(UpiResDescrNaming.UpiResDescrIpAddress.RESPAR_ROUTER_GATEWAY.toString());

        DispatcherItemType dit = this.getDispatcher(dispatcher_id);
        JSONObject obj = dit.params().toJSON();

        // filter unknown entries
        String json_map[] = JSONObject.getNames(obj);
        for (String s : json_map) {
            if (!allow.contains(s)) {
                obj.remove(s);
            }
        }
        return pretty(obj);
    }

    /**
     * Pretty print
     *
     * @param array JSON array
     * @return JSON as string
     */
    private String pretty(JSONArray array) {
        try {
            return array.toString(JSON_PRETTY_PRINTER_INDENT);
        } catch (JSONException e) {
            throw new WebApplicationException(
                    Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                            .entity(e.getMessage())
                            .type("text/plain")
                            .build());
        }
    }

    /**
     * Pretty print
     *
     * @param object JSON object
     * @return JSON as string
     */
    private String pretty(JSONObject object) {
        try {
            return object.toString(JSON_PRETTY_PRINTER_INDENT);
        } catch (JSONException e) {
            throw new WebApplicationException(
                    Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                            .entity(e.getMessage())
                            .type("text/plain")
                            .build());
        }
    }


    /**
     * Returns all parameters for a WizePanel parameter file.
     *
     * @param wizepanel_id WizePanel identifier
     * @return JSON result object
     */
    public String getWizepanelParams(int wizepanel_id) {
        try {
            return pretty(this.get_wp_params(wizepanel_id));
        } catch (JSONException e) {
            return "";
        }
    }


    /**
     * Returns a single parameter object. If the parameter doesn't exist, the return is null.
     *
     * @param wizepanel_id WizePanel identifier
     * @param key          parameter key
     * @return value string or null
     */
    public String getWizepanelParam(int wizepanel_id, String key) {
        try {
            JSONObject obj = this.get_wp_params(wizepanel_id);
            if (!obj.has(key)) {
                return null;
            }
            return obj.get(key).toString();
        } catch (JSONException e) {
            return null;
        }
    }


    /**
     * Returns all parameters for a WizePanel parameter file.
     *
     * @param wizepanel_id WizePanel identifier
     * @return JSON status object
     * @throws JSONException invalid JSON object
     */
    private JSONObject get_wp_params(int wizepanel_id) throws JSONException {

        WizePanelItemType tgt = this.getWizepanel(wizepanel_id);
        return tgt.params().toJSON();
    }


    /**
     * Describes the HTTP root: for each root entry (system, router, target, transaction) the
     * paths below it that the resources registered in WpUpiServerConfig serve.
     *
     * @return JSON root structure
     */
    public String getSystemInfo() {
        JSONObject obj = new JSONObject();
        for (UpiResDescrNaming.UpiResDescrRootEntry root : UpiResDescrNaming.UpiResDescrRootEntry.values()) {
            obj.put(root.toString(), new JSONArray());
        }
        for (Class<?> c : new WpUpiServerConfig().getClasses()) {
            Path path = c.getAnnotation(Path.class);
            String[] segments = (path == null) ? new String[0] : path.value().split("/", 2);
            // resources outside the four root entries (the session handler) are not listed
            if (segments.length == 2 && obj.has(segments[0])) {
                obj.getJSONArray(segments[0]).put(segments[1]);
            }
        }
        return this.pretty(obj);
    }


    /**
     * Returns the routing description of the data manager as JSON
     *
     * @return result JSON object
     */
    public String getSystemRouting() {
        try {
            return this.pretty(WpDataManager.getManager().toJSON());
        } catch (JSONException e) {
            throw new WebApplicationException(
                    Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                            .entity(WizePanelExceptions.ErrorCodes.WP_SERV_NO_ROUTING_DESCRIPTION.name())
                            .type("text/plain")
                            .build());
        }
    }


    /**
     * Creates a MD5 hash over the current routing description and compares it
     * against a 2nd hash to notify upon changes.
     *
     * @param previous_hash previous hash string
     * @return new hash string
     * @throws NoSuchAlgorithmException message digest MD5 not available
     * @throws JSONException            invalid JSON object
     * @throws UnsupportedEncodingException UTF-8 not supported
     */
    public String getSystemRoutingChanged(String previous_hash) throws
            NoSuchAlgorithmException,
            JSONException,
            UnsupportedEncodingException {

        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] thedigest = md.digest(this.getSystemRouting().getBytes("UTF-8"));
        BigInteger bigInt = new BigInteger(1, thedigest);
        String hashtext = bigInt.toString(16);
        if (hashtext.length() % 2 != 0) {
            hashtext = "0" + hashtext;
        }

        if (null != previous_hash && !previous_hash.isEmpty()) {
            if (hashtext.equals(previous_hash)) {
                throw new WebApplicationException(
                        Response.status(Response.Status.NOT_MODIFIED)
                                .build());
            }
            return hashtext;
        } else {
            return hashtext;
        }

    }


    /**
     * Check for too many open jobs. The system must be somehow protected against
     * job storms.
     *
     * @param wizepanel_id WizePanel identifier
     * @throws WizePanelExceptions found too many open jobs
     */
    private void check_for_too_many_open_jobs(int wizepanel_id) throws WizePanelExceptions {
        int max = WpUpiServerStaticFactory.getServerLocator().getInt(WpUpiServerLocator.WpUpiServerLocatorPropType.WP_SERVER_MAX_OPEN_JOBS);
        if (
            TransactionManager.getManager().getAllOpenWizePanelJobs(wizepanel_id) >= max
        ) {
            throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_SERV_TOO_MANY_OPEN_JOBS);
        }
    }


    /**
     * Returns true, if the data transmission command is allowed.
     *
     * @param item WizePanel item type object
     * @return true, if data command is allowed
     */
    private boolean dataCommandAllowed(WizePanelItemType item) {
        return  item.isEPaper() ||
                item.getDisplay().getType() == Display.Type.TYPE_CUSTOM
        ;
    }

}
