/*
 * Reports this program's own version instead of querying a device. The constructor reads
 * "Bundle-Version" from a META-INF/MANIFEST.MF located through the class loader and keeps "0.0.9"
 * when that lookup fails or the key is absent. beforeExecute returns false, and getResults prints
 * the stored string.
 */
package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.prot.basic.CommHeader;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.Manifest;

public class CommCmSysGetVersion extends ACommCommand
{

    private static final int COMMAND_ID = 0;
    private static final String COMMAND_NAME = "progver";
    private static final String COMMAND_DESC = "Get This Program Version";
    private static final String COMMAND_HELP = "--command getprogver\n" +
                                             "            Get program version\n";

    private static final String MANIFEST_VERSION_KEY = "Bundle-Version";
    private static final String FALLBACK_VERSION = "0.0.9";

    private String ver = FALLBACK_VERSION;

    public CommCmSysGetVersion()
    {
        super(COMMAND_ID, COMMAND_NAME, COMMAND_DESC, COMMAND_HELP);
    	// No IP address or port is needed for this command.
    	setRequireIpAndPort(false);

    	//try to extract version from manifest
    	try{
    		// The cast fails on class loaders that are not URLClassLoader; that, a missing
    		// resource or a read error all land in the empty catch, leaving ver at the fallback.
    		URL url = ((URLClassLoader )getClass().getClassLoader()).findResource("META-INF/MANIFEST.MF");
    		try (InputStream in = url.openStream()) {
    			ver = new Manifest(in).getMainAttributes().getValue(MANIFEST_VERSION_KEY);
    		}
    	}catch(Exception e){
    	}

    	// getValue returns null when the manifest lacks the key, which would otherwise leave ver
    	// null.
    	if( this.ver == null )
    		this.ver = FALLBACK_VERSION;
    }

    /**
     * @return GetVersionCommand
     */
    public CommCmSysGetVersion initializeCommandParams()
    {
        return this;
    }


    public void prepareCommandHeader(CommHeader commandHeader)
    {

    }

    public void prepareCommandParams(byte[] buf, int offset)
    {

    }

    /**
     * No dispatcher is involved, so nothing is sent.
     * @return false
     */
    public boolean beforeExecute(String targetIP, int remotePort)
    {
        return false;
    }

    /**
     *
     * @return String
     */
    public String getResults()
    {
        String result = "";

        // Prints the version followed by a newline, e.g. "0.0.9\n" when the fallback is in use.
        result += "" + this.ver + "\n";

        return result;
    }

}
