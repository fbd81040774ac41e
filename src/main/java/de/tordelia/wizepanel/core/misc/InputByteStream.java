/*
 * Reads a byte array front to back as unsigned 8-bit values, little-endian 16- and 32-bit
 * integers, and strings of one byte per character. Every getter starts at the shared read_pos and
 * advances it past what it consumed, so the order of calls must match the byte layout. reset
 * rewinds to the start, and bytesAvailable reports what is left.
 */
package de.tordelia.wizepanel.core.misc;

public class InputByteStream {
	
	private final byte [] data ;
	private int read_pos = 0;

	public InputByteStream (byte [] data) {
		this.data = data;
	}
	
	/**
	 * Keeps only the low 8 bits of each int, so 0x1FF and 0xFF are both stored as 0xFF.
	 */
	public InputByteStream (int [] data) {
		this.data = new byte [data.length];
		for (int index = 0; index < data.length; index++) {
			this.data[index] = (byte) (data[index] & 0xff);
		}
	}
	
	public int bytesAvailable () {
		return data.length - read_pos;
	}
	
	public void reset () {
		read_pos = 0;
	}

	public short get8bit () {
		return (short) (data[read_pos++] & 0xff);
	}

	public int get16bit () {
		int result;
		// The low byte comes first, so bytes 34 12 yield 0x1234.
		result =  (0 << 0)    + ((data[read_pos + 0] & 0xff) << 0);
		result += 			      ((data[read_pos + 1] & 0xff) << 8);
		read_pos += 2;
		return result ;
	}

	public long get32bit () {
		// The sum is built in an int, so bytes ff ff ff ff return -1 rather than 4294967295.
		int result;
		result  = (0 << 0)    + ((data[read_pos + 0] & 0xff) << 0);
		result += 		        ((data[read_pos + 1] & 0xff) << 8);
		result +=               ((data[read_pos + 2] & 0xff) << 16);
		result +=               ((data[read_pos + 3] & 0xff) << 24);
		read_pos += 4;
		return result ;
	}

	public String getString (int len) {
		char [] str = new char [len];
		for (int i = 0; i < len; ++i) {
			str[i] = (char) (data[read_pos++] & 0xff);
		}
		return String.valueOf (str);
	}

	@Override
	public String toString () {
		StringBuilder sb = new StringBuilder ();
		
		sb.append ("size:").append (data.length).append (" HEX:[");
		for (byte b: data) {
			sb.append (String.format (" %02x", b & 0xff));
		}
		sb.append (" ]");
		return sb.toString ();
	}
}
