/*
 * Converts IPv4 addresses between dotted-decimal text and an int whose top byte holds the first
 * octet.
 */
package de.tordelia.wizepanel.core;

public class WpIpUtils {
    public static String ip2str( int ip) {
        StringBuffer buf = new StringBuffer(15);
        // Writes the three upper octets, each followed by a dot; the low octet goes last without
        // one, e.g. 0x0A000001 gives 10.0.0.1.
        for ( int shift = 24; shift > 0; shift -= 8) {
            buf.append( Integer.toString((ip >>> shift) & 0xff));
            buf.append('.');
        }
        buf.append( Integer.toString( ip & 0xff));
        return buf.toString();
    }
    /**
     * Input without exactly four dot-separated parts yields 0; a non-numeric part throws
     * NumberFormatException, and values are not range-checked.
     */
    public static int str2ip( String ip) {
        int intIp = 0;
        String[] digs = ip.split("\\.");
        if( digs.length != 4)
            return intIp;
        for( int i = 0; i < 4; i++) {
            int bitBlock = Integer.parseInt( digs[i]);
            intIp |= (bitBlock << (8 * (3-i)));
        }
        return intIp;
    }
}
