/*
 * Listens on UDP port 8000 for dispatcher status datagrams and checks each one with
 * WizePanePacketlLib.findPacket. Each valid payload is decoded from fixed byte offsets into a
 * DispatcherStatus, and main prints the sorted, de-duplicated list. Listening stops when the
 * duration has passed after a packet arrives, or when 15 seconds go by with no datagram.
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;

public class DispatcherLister {

	public static void main(String[] args) {

		System.out.println("Listening on UDP-Port 8000\n");

		// A null result means the socket could not be opened or another error occurred, while an
		// empty list means no valid packet arrived.
		ArrayList<DispatcherStatus> dStats = ListenForDispatchers(15000);
		if (dStats != null) {
			System.out.println("Found " + dStats.size() + " Dispatcher(s):\n");
			for (DispatcherStatus stat : dStats) {
				System.out.println(stat + "\n");
			}
		} else {
			System.out.println("No Dispatcher found.");
		}
	}

	public static ArrayList<DispatcherStatus> ListenForDispatchers(
			long duration) {
		final ArrayList<DispatcherStatus> statusList = new ArrayList<DispatcherStatus>();
		DatagramSocket client = null;
		DatagramPacket packet;
		int size = 64;
		long startTime = System.currentTimeMillis();
		try {
			client = new DatagramSocket(8000);
			// The deadline is checked only between datagrams, and receive blocks for up to the
			// 15-second socket timeout, so listening can run past the requested duration.
			while (startTime + duration >= System.currentTimeMillis()) {
				final byte messageBuffer[] = new byte[size];
				packet = new DatagramPacket(messageBuffer, size);
				client.setSoTimeout(15000);
				client.receive(packet);

				if (packet == null)
					continue;

				// Each signed byte is widened to 0..255 (for example, byte -16 becomes 240) so
				// that findPacket reads the length header and CRC bytes as unsigned values.
				final short[] tmpData = new short[packet.getData().length];
				final byte[] packetData = packet.getData();
				for (int i = 0; i < packetData.length; i++) {
					tmpData[i] = (short) ((packetData[i] < 0) ? packetData[i] + 256
							: packetData[i]);
				}
				final short[] data = WizePanePacketlLib.findPacket(tmpData);
				if (data == null)
					continue;
				String subnet = "";
				// The subnet octets are read from payload bytes 21 down to 18, so the byte at the
				// highest index is printed first.
				for (int i = 21; i > 17; i--)
					subnet += (data[i] & 0xFF) + ".";
				subnet = subnet.substring(0, subnet.length() - 1);

				String gateway = "";
				for (int i = 25; i > 21; i--)
					gateway += (data[i] & 0xFF) + ".";
				gateway = gateway.substring(0, gateway.length() - 1);

				String macAddress = "";
				// A single hex digit is zero-padded: 0x0A gives "a:", which has length 2, so it
				// becomes "0a:".
				for (int i = 26; i < 32; i++) {
					String tmp = "";
					tmp = Integer.toHexString(data[i] & 0xFF) + ":";
					if (tmp.length() == 2)
						tmp = "0" + tmp;
					macAddress += tmp;
				}
				macAddress = macAddress.substring(0, macAddress.length() - 1);

				String dispatcherID = "N/A";
				if (data.length >= 44) {
					dispatcherID = "";
					for (int i = 32; i < 44; i++) {
						String tmp = "";
						tmp = Integer.toHexString(data[i] & 0xFF) + ":";
						if (tmp.length() == 2)
							tmp = "0" + tmp;
						dispatcherID += tmp;
					}
					dispatcherID = dispatcherID.substring(0,
							dispatcherID.length() - 1);
				}

				String firmwareVersion = "N/A";
				if (data.length > 44) {
					firmwareVersion = "";
					for (int i = 44; i < data.length; i++)
						firmwareVersion += (char) data[i];
				}

				// The port is little-endian, so bytes 0x40 and 0x1F give 64 + 31*256 = 8000, and
				// substring(1) drops the leading slash from InetAddress.toString.
				DispatcherStatus dStat = new DispatcherStatus(packet
						.getAddress().toString().substring(1), subnet,
						data[16] + (data[17] << 8), gateway, macAddress,
						dispatcherID, firmwareVersion);
				// Duplicates are found by equals, which compares only the IP, so a later packet
				// from an address already in the list is dropped.
				if (!statusList.contains(dStat)) {
					statusList.add(dStat);
				}
			}
		} catch (SocketTimeoutException e) {
			// nothing heard for 15 s: the list so far is the result
		} catch (SocketException e) {
			return null;
		} catch (Exception e) {
			return null;
		} finally {
			if (client != null)
				client.close();
		}
		Collections.sort(statusList);
		return statusList;
	}

}
