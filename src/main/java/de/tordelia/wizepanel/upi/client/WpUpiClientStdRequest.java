/*
 * Builds preset requests against a UPI resource tree by calling the inherited setMethod, setPath
 * and setParams, then returning the same client so calls can be chained. Each path is made by
 * joining resource-naming entries with "/". Any caller-supplied uid goes through
 * UpiUtils.urlencode before it becomes a path segment. The GET builders only set the method and
 * path. The PUT builders also pass either a raw string or a map of named parameters to setParams.
 * The image and data builders put their payload into that map, along with a data-type marker when
 * the payload is base64.
 */
package de.tordelia.wizepanel.upi.client;

import de.tordelia.wizepanel.upi.UpiResDescrNaming.UpiResDescrRootEntry;
import de.tordelia.wizepanel.upi.UpiResDescrNaming.UpiResDescrStandardEntry;
import de.tordelia.wizepanel.upi.UpiUtils;

import java.util.HashMap;
import java.util.Map;

import static de.tordelia.wizepanel.upi.UpiResDescrNaming.UpiResDescrStandardParam.RESPAR_DATA_TYPE;
import static de.tordelia.wizepanel.upi.UpiResDescrNaming.UpiResDescrStandardParam.RESPAR_TARGET_CONTENTS_COLOR_DEPTH;
import static de.tordelia.wizepanel.upi.UpiResDescrNaming.UpiResDescrStandardParam.RESPAR_TARGET_DATA;
import static de.tordelia.wizepanel.upi.UpiResDescrNaming.UpiResDescrStandardParam.RESPAR_TARGET_IMAGE;
import static de.tordelia.wizepanel.upi.UpiResDescrNaming.UpiResDescrStandardParam.RESPAR_TARGET_OVERLAY;
import static de.tordelia.wizepanel.upi.UpiResDescrNaming.UpiResDescrType.TYPE_BASE64;

/**
 * Every request method overwrites the method and path on this client instance, so the last builder
 * called before sending decides the request.
 */
public class WpUpiClientStdRequest extends WpUpiClient {

    /********************************************************************************/
    /* CONSTRUCTORS                                                                  */
    /********************************************************************************/
    public WpUpiClientStdRequest() {
        super();
    }

    /**
     * Hostname and port go to the superclass constructor unchanged.
     */
    public WpUpiClientStdRequest(String hostname, int port) {
        super(hostname, port);
    }

    /********************************************************************************/
    /* PUBLIC METHODS                                                               */
    /********************************************************************************/

    public WpUpiClientStdRequest requestGetSystemInfo() {
        setMethod(WpUpiRequest.UpiMethod.GET);
        // The path is the system root entry, "/", then the info entry; the other system GET
        // builders follow the same two-segment pattern.
        setPath(UpiResDescrRootEntry.RESOURCE_SYSTEM.toString() +
                "/" + UpiResDescrStandardEntry.RESOURCE_SYSTEM_INFO.toString());
        return this;
    }

    public WpUpiClientStdRequest requestGetSystemVersion() {
        setMethod(WpUpiRequest.UpiMethod.GET);
        setPath(UpiResDescrRootEntry.RESOURCE_SYSTEM.toString() +
                "/" + UpiResDescrStandardEntry.RESOURCE_SYSTEM_VERSION.toString());
        return this;
    }

    public WpUpiClientStdRequest requestGetSystemDevices() {
        setMethod(WpUpiRequest.UpiMethod.GET);
        setPath(UpiResDescrRootEntry.RESOURCE_SYSTEM.toString() +
                "/" + UpiResDescrStandardEntry.RESOURCE_SYSTEM_DEVICES.toString());
        return this;
    }

    public WpUpiClientStdRequest requestGetSystemDynRouting() {
        setMethod(WpUpiRequest.UpiMethod.GET);
        setPath(UpiResDescrRootEntry.RESOURCE_SYSTEM.toString() +
                "/" + UpiResDescrStandardEntry.RESOURCE_SYSTEM_DYNROUTING.toString());
        return this;
    }

    public WpUpiClientStdRequest requestPutSystemRouting(String jsonObject) {
        // PUT on the system routing path.
        setMethod(WpUpiRequest.UpiMethod.PUT);
        setPath(UpiResDescrRootEntry.RESOURCE_SYSTEM.toString() +
                "/" + UpiResDescrStandardEntry.RESOURCE_SYSTEM_ROUTING.toString());
        // jsonObject is handed to the string form of setParams as is; nothing here checks that it
        // is JSON.
        setParams(jsonObject);
        return this;
    }

    public WpUpiClientStdRequest requestGetRouterDevices(String routerUid) {
        setMethod(WpUpiRequest.UpiMethod.GET);
        // The uid is encoded so that it stays a single segment between the router root and the
        // devices entry.
        setPath(UpiResDescrRootEntry.RESOURCE_ROUTER.toString() +
                "/" + UpiUtils.urlencode(routerUid) +
                "/" + UpiResDescrStandardEntry.RESOURCE_ROUTER_DEVICES.toString());
        return this;
    }

    public WpUpiClientStdRequest requestGetRouterParams(String routerUid) {
        setMethod(WpUpiRequest.UpiMethod.GET);
        // The router path ends in the target params entry; string concatenation calls its toString
        // implicitly, so the result matches the explicit toString calls elsewhere.
        setPath(UpiResDescrRootEntry.RESOURCE_ROUTER.toString() +
                "/" + UpiUtils.urlencode(routerUid) +
                "/" + UpiResDescrStandardEntry.RESOURCE_TARGET_PARAMS);
        return this;
    }

    public WpUpiClientStdRequest requestGetRouterAddress(String routerUid) {
        setMethod(WpUpiRequest.UpiMethod.GET);
        setPath(UpiResDescrRootEntry.RESOURCE_ROUTER.toString() +
                "/" + UpiUtils.urlencode(routerUid) +
                "/" + UpiResDescrStandardEntry.RESOURCE_ROUTER_ADDRESS.toString());
        return this;
    }

    public WpUpiClientStdRequest requestGetRouting() {
        setMethod(WpUpiRequest.UpiMethod.GET);
        // Same path that requestPutSystemRouting writes, read back with GET.
        setPath(UpiResDescrRootEntry.RESOURCE_SYSTEM.toString() + "/"
            + UpiResDescrStandardEntry.RESOURCE_SYSTEM_ROUTING.toString());
        return this;
    }

    public WpUpiClientStdRequest requestGetTargetLatency(String targetUid) {
        setMethod(WpUpiRequest.UpiMethod.GET);
        // Three segments follow the target root: the encoded uid, the params entry and the latency
        // entry. requestPutTargetLatency writes to this same path.
        setPath(UpiResDescrRootEntry.RESOURCE_TARGET.toString() +
                "/" + UpiUtils.urlencode(targetUid) +
                        "/" + UpiResDescrStandardEntry.RESOURCE_TARGET_PARAMS +
                                "/" + UpiResDescrStandardEntry.RESOURCE_TARGET_PARAMS_LATENCY.toString());
        return this;
    }

    public WpUpiClientStdRequest requestGetTargetParams(String targetUid) {
        setMethod(WpUpiRequest.UpiMethod.GET);
        setPath(UpiResDescrRootEntry.RESOURCE_TARGET.toString() +
                "/" + UpiUtils.urlencode(targetUid) +
                "/" + UpiResDescrStandardEntry.RESOURCE_TARGET_PARAMS);
        return this;
    }

    public WpUpiClientStdRequest requestPutTargetImage(String targetUid,
                                                       String imageData,
                                                       boolean isFile) {
        // Passes -1 and null so that no color depth or overlay is added. For example, (uid, "abc",
        // false) yields a map holding only the image key mapped to "abc".
        return requestPutTargetImage(targetUid, imageData, isFile, -1, null);
    }

    public WpUpiClientStdRequest requestPutTargetImage(String targetUid,
                                                       String imageData,
                                                       boolean isFile,
                                                       int colorDepth,
                                                       String overlayParams) {
        // A new map on each call, so keys from an earlier image request never carry over.
        Map<String, String> params = new HashMap<>();
        // When isFile is true, imageData is treated as a file reference, handed to
        // UpiUtils.file2base64, and the data type is marked as base64. Otherwise the string is
        // sent as the image value with no data-type key.
        if (isFile) {
            params.put(RESPAR_DATA_TYPE.toString(), TYPE_BASE64.toString());
            params.put(RESPAR_TARGET_IMAGE.toString(), UpiUtils.file2base64(imageData));
        }
        else {
            params.put(RESPAR_TARGET_IMAGE.toString(), imageData);
        }

        // -1 is the only value that omits color depth; 0 and other negatives are sent, for example
        // 8 becomes "8".
        if (colorDepth != -1) {
            params.put(RESPAR_TARGET_CONTENTS_COLOR_DEPTH.toString(), String.valueOf(colorDepth));
        }

        // A null or empty overlay string leaves the overlay key out of the map.
        if (overlayParams != null && !overlayParams.isEmpty()) {
            params.put(RESPAR_TARGET_OVERLAY.toString(), overlayParams);
        }

        setMethod(WpUpiRequest.UpiMethod.PUT);
        // The path is the target root, the encoded uid, the contents entry, then the image entry.
        setPath(UpiResDescrRootEntry.RESOURCE_TARGET.toString() +
                "/" + UpiUtils.urlencode(targetUid) +
                "/" + UpiResDescrStandardEntry.RESOURCE_TARGET_CONTENTS +
                "/" + UpiResDescrStandardEntry.RESOURCE_TARGET_CONTENTS_IMAGE.toString());
        // This uses the map overload of setParams, unlike the string overload in the routing and
        // latency builders.
        setParams(params);
        return this;
    }

    public WpUpiClientStdRequest requestPutTargetImage(String targetUid,
                                                       byte[] imageData,
                                                       int colorDepth,
                                                       String overlayParams) {
        Map<String, String> params = new HashMap<>();
        // The byte[] form has no isFile flag and always marks the payload as base64, since the
        // bytes are encoded with UpiUtils.data2base64.
        params.put(RESPAR_DATA_TYPE.toString(), TYPE_BASE64.toString());
        params.put(RESPAR_TARGET_IMAGE.toString(), UpiUtils.data2base64(imageData));

        if (colorDepth != -1) {
            params.put(RESPAR_TARGET_CONTENTS_COLOR_DEPTH.toString(), String.valueOf(colorDepth));
        }

        if (overlayParams != null && !overlayParams.isEmpty()) {
            params.put(RESPAR_TARGET_OVERLAY.toString(), overlayParams);
        }

        setMethod(WpUpiRequest.UpiMethod.PUT);
        setPath(UpiResDescrRootEntry.RESOURCE_TARGET.toString() +
                "/" + UpiUtils.urlencode(targetUid) +
                "/" + UpiResDescrStandardEntry.RESOURCE_TARGET_CONTENTS +
                "/" + UpiResDescrStandardEntry.RESOURCE_TARGET_CONTENTS_IMAGE.toString());
        setParams(params);
        return this;
    }

    public WpUpiClientStdRequest requestPutTargetData(String targetUid, byte[] data) {
        // Same map layout as the byte[] image builder, but under the data key and the
        // contents/data path, with no color depth or overlay options.
        Map<String, String> params = new HashMap<>();
        params.put(RESPAR_DATA_TYPE.toString(), TYPE_BASE64.toString());
        params.put(RESPAR_TARGET_DATA.toString(), UpiUtils.data2base64(data));

        setMethod(WpUpiRequest.UpiMethod.PUT);
        setPath(UpiResDescrRootEntry.RESOURCE_TARGET.toString() +
                "/" + UpiUtils.urlencode(targetUid) +
                "/" + UpiResDescrStandardEntry.RESOURCE_TARGET_CONTENTS +
                "/" + UpiResDescrStandardEntry.RESOURCE_TARGET_CONTENTS_DATA.toString());
        setParams(params);
        return this;
    }

    public WpUpiClientStdRequest requestPutTargetLatency(String targetUid, int latency) {
        setMethod(WpUpiRequest.UpiMethod.PUT);
        setPath(UpiResDescrRootEntry.RESOURCE_TARGET.toString() +
                "/" + UpiUtils.urlencode(targetUid) +
                "/" + UpiResDescrStandardEntry.RESOURCE_TARGET_PARAMS +
                "/" + UpiResDescrStandardEntry.RESOURCE_TARGET_PARAMS_LATENCY.toString());
        // The latency goes as its decimal text, not inside a map; for example, 250 is sent as
        // "250".
        setParams(Integer.toString(latency));
        return this;
    }

}
