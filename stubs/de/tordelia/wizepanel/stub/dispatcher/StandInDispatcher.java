/*
 * Plays a dispatcher on the loopback address: each accepted connection gets its own thread, and
 * answer() is synchronized, so all connections share one state of heard and subscribed panels,
 * settings, transactions, error log and per command-and-panel packet sequences. answer() collects
 * numbered packets until the last one of a command, joins their payloads and lets command() pick
 * the reply by command id; sequence number 0 only records the firmware update length. Transactions
 * get ids counting up from 0x1000 and are delivered lazily, whenever deliver() runs during a list,
 * cleanup, stats or reply-data request. restart() clears transactions and sequences and resets the
 * uptime.
 */
package de.tordelia.wizepanel.stub.dispatcher;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.core.misc.InputByteStream;
import de.tordelia.wizepanel.core.misc.OutputByteStream;
import de.tordelia.wizepanel.core.WpIpUtils;
import de.tordelia.wizepanel.prot.basic.CommHeader;
import de.tordelia.wizepanel.prot.basic.CommPacket;
import de.tordelia.wizepanel.prot.basic.CommSocketsOperations;
import de.tordelia.wizepanel.prot.comm.CommCmCancelTransactions;
import de.tordelia.wizepanel.prot.comm.CommCmDispGetWizepanelsBase;
import de.tordelia.wizepanel.prot.comm.CommCmDispGetWizepanelsAll;
import de.tordelia.wizepanel.prot.comm.CommCmSysGetDispatchers;
import de.tordelia.wizepanel.prot.comm.CommCmWizePanelSendData;
import de.tordelia.wizepanel.prot.comm.types.SettingsType;
import de.tordelia.wizepanel.prot.comm.types.StatsEntry;
import de.tordelia.wizepanel.prot.comm.types.TransactionStatus;
import de.tordelia.wizepanel.prot.comm.types.UDPInfo;
import de.tordelia.wizepanel.prot.data.WizePanelItemType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * STAND-IN for a WizePanel dispatcher (router). The dispatcher is a network device and is not
 * rebuilt here: this small program plays one on 127.0.0.1 so the command-line tools, the listeners
 * and the server have something to talk to. It speaks the project's own framing (CommPacket,
 * CommHeader) and answers every command from its state: the panels its radio "hears", the
 * subscribed panels, settings, statistics, an error log and the transactions that wp-image,
 * wp-data, wp-wakeup, wp-panelversion and wp-erase-disp create. A transaction to a subscribed
 * panel counts as delivered DELIVER_SECS after it was created. Multi-packet commands are checked
 * for their sequence; a packet out of order gets error 0x08 with the expected number.
 * With --announce it sends its UDP info every 2 s to 127.0.0.1:8000 only (never a broadcast).
 *
 * Start: StandInDispatcher PORT [--panels 23020,23021,23022] [--version V2.15_EMJ0] [--announce]
 */
public class StandInDispatcher {

	/** Firmware version it reports; 1.08 or 1.09 makes the tools pause and send a dummy first. */
	public String version = "V2.15_EMJ0";
	public static final int DELIVER_SECS = 2;
	private static final int MAX_DATA_MEMORY = 4 * 1024 * 1024;
	private static final int MAX_COMMANDS = 64;
	private static final int STATUS_REPLY = 5;
	private static final int ERR_NO_SUCH_CMD = 0x01, ERR_WRONG_PACKET = 0x08, ERR_NO_SPACE = 0x0F,
			ERR_DATA_LENGTH = 0x16, ERR_NO_BMP = 0x1B;

	private static class Transaction {
		final long id;
		final int command, action, wpid, size;
		final byte[] sent;
		final long created = System.currentTimeMillis();
		int status = 0;
		byte[] reply = null;

		Transaction(long id, int command, int action, int wpid, int size, byte[] sent) {
			this.id = id;
			this.sent = sent;
			this.command = command;
			this.action = action;
			this.wpid = wpid;
			this.size = size;
		}
	}

	private final ServerSocket server;
	private final Map<Integer, Integer> heard = new LinkedHashMap<>(); // wpid -> wakeup minutes
	private final TreeSet<Integer> subscribed = new TreeSet<>();
	private final Map<String, List<CommPacket>> sequences = new HashMap<>();
	private final Map<Long, Transaction> transactions = new LinkedHashMap<>();
	private final ByteArrayOutputStream errorLog = new ByteArrayOutputStream();
	private final SettingsType settings = new SettingsType();
	private long started = System.currentTimeMillis();
	private long nextTransactionId = 0x1000;
	private int announcedUpdateLength = 0;

	public StandInDispatcher(int port, List<Integer> panels) throws IOException {
		this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		for (int wpid : panels)
			this.heard.put(wpid, 5);
		this.settings.Ip = WpIpUtils.str2ip("127.0.0.1");
		this.settings.Port = this.server.getLocalPort();
		this.settings.Subnet = WpIpUtils.str2ip("255.0.0.0");
		this.settings.Gateway = WpIpUtils.str2ip("127.0.0.1");
		this.settings.Timeout_Running_Command = 3600;
		this.settings.Timeout_Dead_Panel = 7200;
		this.settings.Maximum_Number_Registered_Panels = 32;
	}

	public int getPort() {
		return this.server.getLocalPort();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("Usage: StandInDispatcher PORT [--panels 23020,23021,23022] [--version V2.15_EMJ0] [--announce]");
			System.exit(2);
		}
		List<Integer> panels = new ArrayList<>(List.of(23020, 23021, 23022));
		boolean announce = false;
		String version = null;
		for (int i = 1; i < args.length; i++) {
			if (args[i].equals("--announce"))
				announce = true;
			else if (args[i].equals("--version") && i + 1 < args.length)
				version = args[++i];
			else if (args[i].equals("--panels") && i + 1 < args.length) {
				panels.clear();
				for (String s : args[++i].split(","))
					panels.add(Integer.parseInt(s.trim()));
			}
		}
		StandInDispatcher d = new StandInDispatcher(Integer.parseInt(args[0]), panels);
		if (version != null)
			d.version = version;
		System.out.println("Stand-in dispatcher on 127.0.0.1:" + d.getPort() + ", panels " + panels);
		if (announce)
			d.startAnnouncing(8000);
		d.serve();
	}

	/** Sends this dispatcher's UDP info to 127.0.0.1:udpPort every 2 s while UDP info is on. */
	public void startAnnouncing(final int udpPort) {
		Thread t = new Thread(() -> {
			try (DatagramSocket socket = new DatagramSocket()) {
				while (true) {
					if (this.settings.UdpBroadcastIsOn) {
						// MAC and id end in the TCP port, so several stand-ins are told apart
						String p = String.format("%02x:%02x", getPort() >> 8, getPort() & 0xff);
						UDPInfo info = new UDPInfo("127.0.0.1", getPort(), "255.0.0.0", "127.0.0.1",
								"02:00:00:00:" + p, "00:00:00:00:00:00:00:00:00:00:" + p, this.version);
						byte[] raw = new CommCmSysGetDispatchers(info).buildPackets(false).get(0).raw();
						socket.send(new DatagramPacket(raw, raw.length, InetAddress.getLoopbackAddress(), udpPort));
					}
					Thread.sleep(2000);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, "announce");
		t.setDaemon(true);
		t.start();
	}

	/** Accepts connections until the process ends; each connection may carry several packets. */
	public void serve() {
		while (true) {
			try {
				final Socket s = this.server.accept();
				new Thread(() -> handle(s), "conn").start();
			} catch (IOException e) {
				return;
			}
		}
	}

	public void start() {
		Thread t = new Thread(this::serve, "stand-in-dispatcher");
		t.setDaemon(true);
		t.start();
	}

	public void close() throws IOException {
		this.server.close();
	}

	private void handle(Socket s) {
		try (s) {
			CommSocketsOperations ops = new CommSocketsOperations(s);
			CommPacket p;
			while ((p = ops.receiveMSG(null)) != null)
				ops.sendMSG(answer(p));
		} catch (IOException | WizePanelExceptions e) {
			// connection closed or timed out: nothing more to answer
		}
	}

	/** Computes the reply to one received packet. */
	public synchronized CommPacket answer(CommPacket packet) throws WizePanelExceptions {
		final CommHeader h = packet.commandHeader();
		System.out.println("<= cmd 0x" + Integer.toHexString(h.getCommandId()) + " seq " + h.getSeqNum() + "/"
				+ h.getPackCount() + " dest " + h.getDestAddr() + " action " + h.getActionCode() + " len " + h.getPackLen());
		if (h.getSeqNum() == 0) { // the length announcement before a firmware update
			this.announcedUpdateLength = (int) new InputByteStream(packet.commandPayload()).get32bit();
			return reply(packet, 0, null);
		}
		final List<CommPacket> seq = this.sequences.computeIfAbsent(h.getCommandId() + ":" + h.getDestAddr(),
				k -> new ArrayList<>());
		if (h.getSeqNum() == 1)
			seq.clear();
		if (h.getSeqNum() != seq.size() + 1) {
			logError(1, 2, "wrong packet number " + h.getSeqNum());
			h.setSeqNum(seq.size() + 1); // the expected number goes in the header and after it
			return reply(packet, ERR_WRONG_PACKET, new byte[] { (byte) (seq.size() + 1) });
		}
		seq.add(packet);
		if (h.getSeqNum() < h.getPackCount())
			return reply(packet, 0, null);
		final ByteArrayOutputStream joined = new ByteArrayOutputStream();
		for (CommPacket part : seq)
			joined.write(part.commandPayload(), 0, part.commandPayload().length);
		return command(packet, h, joined.toByteArray(), seq);
	}

	private CommPacket command(CommPacket packet, CommHeader h, byte[] data, List<CommPacket> seq)
			throws WizePanelExceptions {
		final int action = h.getActionCode();
		final int wpid = h.getDestAddr();
		switch (h.getCommandId()) {
		case 0x18: // dummy
			return reply(packet, 0, null);
		case 0x27: // firmware version
			return reply(packet, 0, this.version.getBytes());
		case 0x24: // all panels heard
		case 0x35: // subscribed panels
			return reply(packet, 0, panels(h.getCommandId() == 0x24, action != 0));
		case 0x3e:
			return reply(packet, 0, stats().getBytes());
		case 0x3d:
			this.settings.registered_wps.clear();
			for (int id : this.subscribed)
				this.settings.registered_wps.add((long) id);
			this.settings.Current_Number_Registered_Panels = this.subscribed.size();
			return reply(packet, 0, this.settings.getBytes());
		case 0x3f: // max panels
			this.settings.Maximum_Number_Registered_Panels = new InputByteStream(data).get16bit();
			return reply(packet, 0, null);
		case 0x40: // error log
			if (action == 0xff)
				this.errorLog.reset();
			return reply(packet, 0, action == 0xff ? null : this.errorLog.toByteArray());
		case 0xff: // debug information, selected by the action code
			return reply(packet, 0, ("code " + action + ": uptime " + uptime() + "s, transactions "
					+ this.transactions.size() + ", subscribed " + this.subscribed).getBytes());
		case 0x32: // UDP info on/off
			this.settings.UdpBroadcastIsOn = action == 1;
			return reply(packet, 0, null);
		case 0x1c: // DHCP on
			this.settings.DhcpIsOn = true;
			return reply(packet, 0, null);
		case 0x28: { // IP settings: kept for disp-settings, the stand-in stays on 127.0.0.1
			InputByteStream in = new InputByteStream(data);
			this.settings.Ip = (int) in.get32bit();
			this.settings.Port = in.get16bit();
			this.settings.Subnet = (int) in.get32bit();
			this.settings.Gateway = (int) in.get32bit();
			this.settings.DhcpIsOn = false;
			return reply(packet, 0, new byte[0]);
		}
		case 0x02: // identify: nothing to blink here
			return reply(packet, 0, null);
		case 0x2c: // restart
			restart("restart (mode " + action + ")");
			return reply(packet, 0, null);
		case 0x4b: // firmware update
			if (data.length != this.announcedUpdateLength) {
				logError(1, 3, "update: " + data.length + " of " + this.announcedUpdateLength + " bytes");
				return reply(packet, ERR_DATA_LENGTH, null);
			}
			restart("firmware update " + data.length + " bytes");
			return reply(packet, 0, null);
		case 0x1d: // subscribe
			if (!this.subscribed.contains(wpid) && this.subscribed.size() >= this.settings.Maximum_Number_Registered_Panels) {
				logError(2, 2, "subscribe " + wpid + ": list full");
				return reply(packet, ERR_NO_SPACE, null);
			}
			this.subscribed.add(wpid);
			return reply(packet, 0, null);
		case 0x1f: // unsubscribe
			this.subscribed.remove(wpid);
			return reply(packet, 0, null);
		case 0x2b: { // subscription list replaces the subscribed panels
			this.subscribed.clear();
			InputByteStream in = new InputByteStream(data);
			while (in.bytesAvailable() >= 4 && this.subscribed.size() < this.settings.Maximum_Number_Registered_Panels)
				this.subscribed.add((int) in.get32bit());
			return reply(packet, 0, null);
		}
		case 0x29: // transaction list
			return reply(packet, 0, action == 0xff ? cleanupTransactions() : listTransactions(data));
		case 0x38: { // cancel
			CommCmCancelTransactions cancel = new CommCmCancelTransactions();
			cancel.importPackets(seq);
			if (cancel.getRequestTransactionIDs().isEmpty())
				this.transactions.clear();
			OutputByteStream notFound = new OutputByteStream(cancel.getRequestTransactionIDs().size() * 4);
			int n = 0;
			for (long id : cancel.getRequestTransactionIDs())
				if (this.transactions.remove(id) == null) {
					notFound.put32bit(id);
					n++;
				}
			byte[] out = new byte[n * 4];
			System.arraycopy(notFound.getData(), 0, out, 0, out.length);
			return reply(packet, 0, out);
		}
		case 0x3c: { // reply data of a transaction
			Transaction t = this.transactions.get(h.getTransactionId());
			deliver();
			if (t != null && action == 0xff)
				this.transactions.remove(t.id);
			return reply(packet, 0, t == null || t.reply == null || action == 0xff ? new byte[0] : t.reply);
		}
		case 0x09: // image (BMP)
			if (data.length < 2 || data[0] != 'B' || data[1] != 'M') {
				logError(3, 2, "wp-image for " + wpid + ": not a BMP");
				return reply(packet, ERR_NO_BMP, null);
			}
			return transaction(packet, h, data.length);
		case 0x0a: { // data with a SendDataHeader
			CommCmWizePanelSendData d = new CommCmWizePanelSendData();
			d.importPackets(seq);
			return transaction(packet, h, d.getDataHeader().payload_length());
		}
		case 0x07: // wake-up interval, taken over when delivered
		case 0x05: // panel version, answered when delivered
		case 0x33: // erase display
			return transaction(packet, h, data.length);
		default:
			logError(1, 2, "no such command 0x" + Integer.toHexString(h.getCommandId()));
			return reply(packet, ERR_NO_SUCH_CMD, null);
		}
	}

	private CommPacket transaction(CommPacket packet, CommHeader h, int size) {
		if (h.getDestAddr() == 0)
			return reply(packet, 0x09, null); // param 1 (the panel) out of range
		Transaction t = new Transaction(this.nextTransactionId++, h.getCommandId(), h.getActionCode(), h.getDestAddr(), size,
				packet.commandPayload());
		this.transactions.put(t.id, t);
		packet.commandHeader().setTransactionID(t.id);
		return reply(packet, 0, null);
	}

	/** Transactions to subscribed panels are delivered DELIVER_SECS after they were created. */
	private void deliver() {
		for (Transaction t : this.transactions.values()) {
			if (t.status != 0 || !this.subscribed.contains(t.wpid)
					|| System.currentTimeMillis() - t.created < DELIVER_SECS * 1000L)
				continue;
			this.heard.putIfAbsent(t.wpid, 5);
			if (t.command == 0x07)
				this.heard.put(t.wpid, new InputByteStream(t.sent).get16bit());
			t.status = TransactionStatus.STATUS_FINISHED;
			if (t.command == 0x05) {
				t.reply = ("WP " + t.wpid + " 1.12").getBytes();
				t.status = STATUS_REPLY;
			}
		}
	}

	private byte[] listTransactions(byte[] requested) {
		deliver();
		List<Transaction> list = new ArrayList<>();
		InputByteStream in = new InputByteStream(requested);
		if (requested.length == 0)
			list.addAll(this.transactions.values());
		while (in.bytesAvailable() >= 4) {
			Transaction t = this.transactions.get(in.get32bit());
			if (t != null)
				list.add(t);
		}
		OutputByteStream out = new OutputByteStream(list.size() * TransactionStatus.LEN);
		for (Transaction t : list) {
			out.put32bit(t.id);
			out.put8bit((short) t.command);
			out.put8bit((short) t.action);
			out.put32bit(t.wpid);
			out.put8bit((short) 0); // error
			out.put8bit((short) t.status);
			out.put8bit((short) 0); // retransmissions
			out.put32bit((System.currentTimeMillis() - t.created) / 1000);
		}
		return out.getData();
	}

	private byte[] cleanupTransactions() {
		deliver();
		for (Iterator<Transaction> it = this.transactions.values().iterator(); it.hasNext();)
			if (it.next().status == TransactionStatus.STATUS_FINISHED)
				it.remove();
		return null;
	}

	private byte[] panels(boolean all, boolean extended) {
		CommCmDispGetWizepanelsBase list = new CommCmDispGetWizepanelsAll();
		list.setExtended(extended);
		for (int wpid : all ? this.heard.keySet() : this.subscribed) {
			WizePanelItemType wp = new WizePanelItemType();
			wp.setSerialNo(wpid);
			wp.setType(2);
			wp.setLastUpdate(new java.util.Date());
			wp.params().setLastSeen(this.heard.containsKey(wpid) ? 10 : -1);
			wp.params().setWakeup(this.heard.getOrDefault(wpid, 5) * 60);
			list.addWizePanel(wp);
		}
		byte[] out = new byte[list.getCommandParamsSize()];
		list.prepareCommandParams(out, 0);
		return out;
	}

	private StatsEntry stats() {
		deliver();
		StatsEntry s = new StatsEntry();
		int open = 0;
		long used = 0;
		for (Transaction t : this.transactions.values())
			if (t.status == 0) {
				open++;
				used += t.size;
			}
		s.max_data_memory = MAX_DATA_MEMORY;
		s.free_data_memory = Math.max(0, MAX_DATA_MEMORY - used);
		s.max_number_commands = MAX_COMMANDS;
		s.free_number_commands = Math.max(0, MAX_COMMANDS - open);
		s.max_number_targets = this.settings.Maximum_Number_Registered_Panels;
		s.free_number_targets = Math.max(0, s.max_number_targets - this.subscribed.size());
		s.max_number_target_data = MAX_COMMANDS;
		s.free_number_target_data = s.free_number_commands;
		s.uptime_secs = uptime();
		s.runtime_errors = this.errorLog.size() == 0 ? 0 : 1;
		return s;
	}

	private long uptime() {
		return (System.currentTimeMillis() - this.started) / 1000;
	}

	private void restart(String why) {
		this.started = System.currentTimeMillis();
		this.transactions.clear();
		this.sequences.clear();
		logError(1, 1, why);
	}

	/** One log record: length, task, uptime seconds, level, message. */
	private void logError(int task, int level, String msg) {
		OutputByteStream out = new OutputByteStream(7 + msg.length());
		out.put8bit((short) (7 + msg.length()));
		out.put8bit((short) task);
		out.put32bit(uptime());
		out.put8bit((short) level);
		out.putString(msg);
		this.errorLog.write(out.getData(), 0, out.getData().length);
	}

	private static CommPacket reply(CommPacket packet, int error, byte[] payload) {
		packet.commandHeader().setErrorCode(error);
		return packet.createAck(payload);
	}
}
