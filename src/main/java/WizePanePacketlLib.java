public class WizePanePacketlLib {

	/**
	 * creates a packet with leading 'Q' and trailing CRC to send to dispatcher
	 */
	public static short[] makePacket(short[] data) {
		// Layout is 'Q', length low byte, length high byte, payload, CRC low byte, CRC high byte.
		// A 2-byte payload gives 7 entries.
		final short[] packet = new short[data.length + 5];
		packet[0] = 'Q';
		packet[1] = (short) (data.length & 0xFF);
		packet[2] = (short) ((data.length >> 8) & 0xFF);
		System.arraycopy(data, 0, packet, 3, data.length);
		// The CRC covers the payload only, not the header.
		final long crc = CalcCrc(data, data.length);
		packet[data.length + 3] = (short) (crc & 0xFF);
		packet[data.length + 4] = (short) ((crc >> 8) & 0xFF);
		return packet;
	}

	/**
	 * looks for a 'Q' crc protected packet in received buffer and returns the payload only
	 */
	public static short[] findPacket(short[] packet) {
		int packetLength = 0;
		if (packet[0] != 'Q')
			return null;
		// Length is little-endian; negative entries are read as unsigned bytes.
		packetLength = ((packet[1] < 0) ? 256 + packet[1] : packet[1])
				+ (((packet[2] < 0) ? 256 + packet[2] : packet[2]) << 8);
		// header (3) and CRC (2) must fit around the payload
		if (packetLength + 5 > packet.length)
			return null;
		final short[] data = new short[packetLength];
		System.arraycopy(packet, 3, data, 0, packetLength);
		Long calcedCrc = CalcCrc(data, data.length);
		short[] calcedCrcBytes = new short[2];
		calcedCrcBytes[0] = (short) (calcedCrc & 0xFF);
		calcedCrcBytes[1] = (short) ((calcedCrc >> 8) & 0xFF);
		// Received CRC entries must hold 0..255 to match.
		if (calcedCrcBytes[0] == packet[packetLength + 3]
				&& calcedCrcBytes[1] == packet[packetLength + 4]) {
			return data;
		} else {
			return null;
		}
	}

	/**
	 * calculates the CRC for the dispatcher packets
	 * 
	 * @param dataBuf
	 *            packet to be checked
	 * @param dataSize
	 *            payload size
	 * @returns calculated CRC
	 */
	public static long CalcCrc(short[] dataBuf, int dataSize) {
		long crcSum = 0L;
		long crcMult = 133L; // initial offset
		int crcStep = 6;
		int index = 0;
		short unsignedByte;

		// Byte i is weighted by 133 + 6*i. Bytes 1,2 give 1*133 + 2*139 = 411 before the mask and
		// XOR.
		while (index < dataSize) {
			unsignedByte = (short) (dataBuf[index] & 0xFF);
			crcSum += unsignedByte * crcMult;
			crcMult += crcStep;
			index++;
		}
		crcSum &= 0xFFFF; // cut to size
		crcSum ^= 0xAC5B; // permut
		return crcSum;
	}
}
