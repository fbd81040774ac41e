/*
 * Frames packet bodies for the wire and unpacks received frames: a frame is the ID byte 0x51, a
 * 16-bit body length low byte first, the body, and a 16-bit checksum low byte first, five bytes
 * more than the body. The body starts with a CommHeader; commandHeader and commandPayload split it
 * lazily and cache the parts, which parse clears. A caller can change the cached header and call
 * update to rewrite the raw bytes and checksum, and createAck reuses that header for a reply
 * frame.
 */
package de.tordelia.wizepanel.prot.basic;

import de.tordelia.wizepanel.core.WizePanelExceptions;

public class CommPacket {
    private static final int ID = 0x51;

    private byte[] raw_bytes = null;
    private CommHeader command_header = null;
    private byte[] command_payload = null;
    private boolean is_valid = false;
    private long crc = 0;


    public CommPacket() {
    }

    public CommPacket(byte[] payload) {
        is_valid = true;
        command_header = null;
        command_payload = null;
        // The checksum covers only the body, the same bytes parse checks from offset 3.
        crc = calc_crc(0, payload, payload.length);
        raw_bytes = new byte[3 + payload.length + 2];
        raw_bytes[0] = ID;
        raw_bytes[1] = (byte) ((payload.length) & 0xFF);
        raw_bytes[2] = (byte) (((payload.length) >> 8) & 0xFF);
        System.arraycopy(payload, 0, raw_bytes, 3, payload.length);
        // With no header cached, update only writes the checksum into the last two bytes.
        update();
    }

    public CommPacket createAck(byte[] payload) {
        CommHeader commandHeader = commandHeader();
        if (commandHeader == null)
            return null;

        int header_size = CommHeader.getHeaderSize();
        // The reply body is this packet's current header followed by the given payload, or the
        // header alone when payload is null.
        byte[] ack_raw = new byte[(payload == null ? 0 : payload.length) + header_size];
        commandHeader.buildHeader(ack_raw);
        if (payload != null)
            System.arraycopy(payload, 0, ack_raw, header_size, payload.length);
        return new CommPacket(ack_raw);
    }

    public boolean parse(byte[] d, int d_len) throws WizePanelExceptions {
        is_valid = false;
        // Anything shorter than an empty frame or not starting with the ID byte is rejected
        // without an exception.
        if (d == null || d_len < 5 || (d[0] & 0xFF) != ID)
            return false;
        int length = (d[1] & 0xFF) | ((d[2] & 0xFF) << 8);
        // Bytes after the frame are ignored: with d_len 10 and a length of 3, only the first 8
        // bytes form the frame.
        if ((length + 5) > d_len)
            return false;
        length += 5;
        crc = (d[length - 2] & 0xFF) | ((d[length - 1] & 0xFF) << 8);

        // Check the CRC
        if ((calc_crc(3, d, length - 5) != crc))
            throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_COMM_ERROR_ID_WRONG_CRC);

        // Copy Raw
        raw_bytes = new byte[length];
        System.arraycopy(d, 0, raw_bytes, 0, length);
        is_valid = true;


        command_header = null;
        command_payload = null;


        return is_valid;
    }


    public boolean isValid() {
        return is_valid;
    }

    public int length() {
        return raw_bytes.length;
    }

    public byte[] raw() {
        return raw_bytes;
    }



    public CommHeader commandHeader() {
        if (is_valid) {
            // Parse if necessary
            if (command_header == null && ((raw_bytes.length - 5) >= CommHeader.getHeaderSize())) {
                byte[] new_header = new byte[raw_bytes.length - 5];
                System.arraycopy(raw_bytes, 3, new_header, 0, new_header.length);
                command_header = new CommHeader();
                command_header.parse(new_header);
            }
            return command_header;
        } else {
            return null;
        }
    }

    public byte[] commandPayload() {
        if (is_valid) {
            if (command_payload == null) {
                // Needs a body of at least 18 bytes; the payload is what follows the header, e.g.
                // a 30-byte body gives 12 payload bytes.
                int payload_size = raw_bytes.length - 5 - CommHeader.getHeaderSize();
                command_payload = new byte[payload_size];
                System.arraycopy(raw_bytes, 3 + CommHeader.getHeaderSize(), command_payload, 0, payload_size);
            }
            return command_payload;
        } else {
            return null;
        }
    }

    public String toHex() {
        StringBuilder str = new StringBuilder();
        str.append("HEX:");
        for (int i = 0; i < raw_bytes.length; i++) {
            str.append(String.format("%02x", raw_bytes[i] & 0xFF));
        }
        return str.toString();
    }


    /**
     * Weighted byte sum: byte k gets weight 133 + 6k, and the sum is cut to 16 bits and XORed with
     * 0xAC5B. For body {1, 2}: 133 + 278 = 411 = 0x019B, and 0x019B ^ 0xAC5B = 0xADC0.
     */
    private long calc_crc(int pos, byte[] raw, int len) {
        long multiplier = 133; // the weight of the first byte
        int increment = 6; // added to the weight for each following byte
        long crc_ret = 0;
        long val;

        for (int loop_crc = pos; loop_crc < (len + pos); loop_crc++) {
            val = ((short) (raw[loop_crc] & 0xFF)) * multiplier;
            multiplier += increment;
            crc_ret += val;
        }
        crc_ret &= 0xFFFF;
        return (crc_ret ^ 0xAC5B);
    }

    /**
     * Writes a header changed through commandHeader() (error code, sequence number) back into the
     * raw bytes with its new CRC, then the CRC into the last two bytes, low byte first.
     */
    public void update () {
        if (command_header != null) {
            // Copies the whole body so the payload after the header survives when the header is
            // rewritten over its first 18 bytes.
            byte[] payload = java.util.Arrays.copyOfRange(raw_bytes, 3, raw_bytes.length - 2);
            command_header.buildHeader(payload);
            System.arraycopy(payload, 0, raw_bytes, 3, payload.length);
            crc = calc_crc(0, payload, payload.length);
        }
        raw_bytes[raw_bytes.length - 2] = (byte) (crc & 0xFF);
        raw_bytes[raw_bytes.length - 1] = (byte) ((crc >> 8) & 0xFF);
    }

    public long crc() { return crc; }

}
