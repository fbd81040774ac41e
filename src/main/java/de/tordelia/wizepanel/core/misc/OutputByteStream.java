/*
 * Writes values little-endian into a fixed byte array and advances write_pos after each byte. The
 * array is either supplied, optionally with a starting offset, or allocated here, and getData
 * returns that same array. Writing past its end throws ArrayIndexOutOfBoundsException.
 */
package de.tordelia.wizepanel.core.misc;

public class OutputByteStream { 
	  private final byte[] data;
	  private int write_pos = 0;
	
	public OutputByteStream (byte[] data) {
		this.data = data;
	}
	
	public OutputByteStream (byte[] data, int offset) {
		this.data = data;
		this.write_pos = offset;
	}
	
	public OutputByteStream (int size) {
		this.data = new byte [size];
	}
	
	public byte [] getData () {
		return data;
	}
	
	public void put8bit (short value) {
		data[write_pos++] =  (byte) ((value >> 0) & 0xff);
	}
	
	public void put16bit (int value) {
		data[write_pos++] =  (byte) ((value >> 0) & 0xff);
		data[write_pos++] =  (byte) ((value >> 8) & 0xff);
	}
	
	/**
	 * Only the low 32 bits are written, so 0x12345678 becomes 78 56 34 12.
	 */
	public void put32bit (long value) {
		data[write_pos++] =  (byte) ((value >> 0) & 0xff);
		data[write_pos++] =  (byte) ((value >> 8) & 0xff);
		data[write_pos++] =  (byte) ((value >> 16) & 0xff);
		data[write_pos++] =  (byte) ((value >> 24) & 0xff);
	}
	
	public void putString (String value) {
		// Uses the platform default charset, so more bytes than characters can be written.
		byte[] string = value.getBytes();
		System.arraycopy (string, 0, data, write_pos, string.length);
		write_pos += string.length;
	}
	
	public boolean isFull () {
		return data.length == write_pos;
	}
	
	public int length () {
		return data.length;
	}
}
