/*
 * Builds and reads the header that precedes a data transfer to a panel, and supplies the payload
 * bytes that follow it. A sender sets the payload from a file path or a byte array. create then
 * writes type, compression, filename length, filename, a checksum over the payload and the payload
 * length into a caller buffer. A receiver calls parse to fill the same fields from bytes. The
 * payload is cached in FileBuf, so create, payload_length and the checksum depend on payload() or
 * setPayload having filled it first. For DISPLAY_UPDATE the path string holds a number instead of
 * a file path.
 */
package de.tordelia.wizepanel.prot.comm.types;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.core.misc.InputByteStream;
import de.tordelia.wizepanel.core.misc.OutputByteStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SendDataHeader {

	private String PathToBmpFile;
	private byte[] FileBuf = null;

	public enum Type {
        UNKNOWN(0x0000), IMAGE(0x0001), PLACEHOLDERS(0x0002), TEMPLATE(
                        0x0003), FONT(0x0004), FIRMWARE_CORTEX(0x0005), FIRMWARE_MSP(
                        0x0006), DISPLAY_UPDATE(0x0007);

        public final int value;

        private Type(int value) {
                this.value = value;
        }

        /**
         * Returns UNKNOWN for any value with no matching constant.
         */
        public static Type fromInt(int value) {
                for (Type t : Type.values()) {
                        if (t.value == value) {
                                return t;
                        }
                }
                return UNKNOWN;
        }
	};

	public enum Compression {
        NONE(0x0000), ZIP(0x0001), PNG(0x0002);

        public final int value;

        private Compression(int value) {
                this.value = value;
        }
	};

	//
	// PAYLOAD HEADER:
	//
	public Type data_type = Type.IMAGE;
	private Compression compression = Compression.PNG;
	// no null-terminated string
	private String filename = "";
	private long file_length = 0L; // calculated

	/**
	 * FileBuf must already be set, because both the checksum and the length come from it. The
	 * return value is the header size from length(), for example 3 + 8 + 4 + 4 = 19 bytes for the
	 * filename "logo.png".
	 */
	public int create(byte[] databuf, int offset) {
		String tmp_filename = this.filename();
        OutputByteStream obs = new OutputByteStream(databuf, offset);

        obs.put8bit((short) this.data_type.value);
        obs.put8bit((short) this.compression.value);
        obs.put8bit((short) tmp_filename.getBytes().length);
        obs.putString(tmp_filename);
        obs.put32bit(calc_data_crc(0, this.FileBuf, this.FileBuf.length));
        obs.put32bit(this.FileBuf.length);

		return length();
	}

	public int length() {
		// Three one-byte fields, the filename counted in bytes, then a 4-byte checksum and a
		// 4-byte length.
		return 3 + filename().getBytes().length + 4 + 4;
	}
	
	/*
	 * Parses the WizePacket contained in data into this structure's fields. 
	 */
	public boolean parse(byte[] data) {
		InputByteStream ibs = new InputByteStream(data);
		this.setType(ibs.get8bit());
		this.setCompression(ibs.get8bit());
		int filename_len = ibs.get8bit();
		this.filename = ibs.getString(filename_len);
		// checksum, not verified
		ibs.get32bit();
		this.file_length = ibs.get32bit();
		return false;
	}
	
	public String filename() {
		if (this.PathToBmpFile == null) {
			return this.filename;
		}
		// Only the last path component is sent. A name longer than 64 characters keeps its final
		// 64, so a 70-character name loses its first 6 and keeps its extension.
		String tmp_filename = new File(this.PathToBmpFile).getName();
		if (tmp_filename.length() > 64) {
			tmp_filename = tmp_filename.substring(tmp_filename.length() - 64);
		}
		return tmp_filename;
	}
		
	/**
	 * A display update always carries one byte. For other types a loaded buffer takes precedence
	 * over the length read by parse.
	 */
	public int payload_length() {
		if (this.data_type == Type.DISPLAY_UPDATE) {
			return 0x01;
		}
		else {
			if (this.FileBuf != null) {
				return this.FileBuf.length;
			}
			return (int)this.file_length;
		}
	}
	
    /**
     * Sums each byte times a weight that starts at 0x85 and grows by 6 per byte. The weight wraps
     * at 16 bits and the sum is kept to 32 bits, so bytes {1, 2} give 1*133 + 2*139 = 411.
     */
    private long calc_data_crc(int start_pos, byte[] buf, int len) {
        long checksum = 0L;
        long multiplier = 0x0085L;
        long increment = 0x0006L;
        for (int i = start_pos; i < (len + start_pos); i++) {
            checksum += ((buf[i] & 0xff) * multiplier) & 0xffffffffL;
            multiplier = (multiplier + increment) & 0xffffL;
        }
        checksum = checksum & 0xffffffffL;
        return checksum;
    }
	
	/**
	 * A value with no matching Type leaves data_type unchanged, whereas Type.fromInt would give
	 * UNKNOWN.
	 */
	public void setType(int type_value) {
        for (Type t : Type.values()) {
            if (t.value == type_value) {
                this.data_type = t;
                break; // No sense to continue the loop once found
            }
        }
	}
	

    public Type type() {
        return this.data_type;
    }
	
	public void setCompression(int compression_value) {
        for (Compression c : Compression.values()) {
            if (c.value == compression_value) {
                this.compression = c;
                break; // No sense to continue the loop once found
            }
        }
	}
	
	public byte[] payload() throws WizePanelExceptions {
		if (this.FileBuf == null) {
			if (this.data_type == SendDataHeader.Type.DISPLAY_UPDATE) {
				try {
					this.FileBuf = new byte[payload_length()];
					// The path string is parsed as an integer and kept as its low byte. Text that
					// is not a number gives 0.
					this.FileBuf[0] = (byte)Integer.parseInt(this.PathToBmpFile);
				}
				catch (NumberFormatException e) {
					this.FileBuf[0] = 0;
				}
			}
			else {
				File f = new File(this.PathToBmpFile);

				try (FileInputStream fis = new FileInputStream(this.PathToBmpFile)) {
		            // The buffer is sized from the file's length on disk before the read.
		            this.FileBuf = new byte[(int)f.length()];
		            fis.read(this.FileBuf);
				}catch (FileNotFoundException e) {
					throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_FWD_IO_ERROR_ID_FILE_NOT_FOUND_EXCEPTION,  this.PathToBmpFile);
				} catch (IOException e) {
					throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_FWD_IO_ERROR_ID_IO_EXCEPTION, e.getMessage());
				}
			}
		}
		return this.FileBuf;
	}
	
	public void setPayload(String path_to_file) throws WizePanelExceptions {
		this.PathToBmpFile = path_to_file;
		// Dropping the cached buffer forces payload() to reload, so a bad path fails here rather
		// than later in create.
		this.FileBuf = null;
		this.payload();
	}
	
	public void setPayload(byte[] data) {
		this.FileBuf = data;
		return;
	}
};
