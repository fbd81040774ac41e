/*
 * Checks the comm layer's packet framing and CRC, how CommProtocol.sendCommand reacts to a
 * dispatcher's error codes, the text of every error code, how named command params are read, and
 * firmware version comparison. device starts a fake dispatcher on a loopback socket that answers
 * each packet through a function, and error turns a received packet into an error reply. Each fake
 * device uses its own thread and port, so the tests do not share state.
 */
package de.tordelia.wizepanel.prot.basic;

import static org.junit.jupiter.api.Assertions.*;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.core.WizePanelExceptions.ErrorCodes;
import de.tordelia.wizepanel.core.WizePanelFatalException;
import de.tordelia.wizepanel.prot.comm.CommCmDispGetCommandResponse;
import de.tordelia.wizepanel.prot.comm.CommCmDispGetFirmwareVer;
import de.tordelia.wizepanel.prot.comm.CommCmDispSubscribeList;
import de.tordelia.wizepanel.prot.comm.CommCmUpdateDispatcher;
import de.tordelia.wizepanel.prot.comm.CommCmWizePanelSendBmp;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

/** Framing, the reaction to dispatcher errors (resend on 0x08) and the firmware version compare. */
class ProtocolRulesTest {

	/** A device on a free loopback port that answers each packet through the given function. */
	static int device(Function<CommPacket, CommPacket> answer) throws Exception {
		// Port 0 on the loopback address picks a free port; 50 is the backlog of waiting
		// connections.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			// Each connection carries one packet and one answer; any exception ends the thread. It
			// is a daemon, so servers left open do not keep the JVM running.
			while (true) {
				try (Socket s = server.accept()) {
					CommSocketsOperations ops = new CommSocketsOperations(s);
					ops.sendMSG(answer.apply(ops.receiveMSG(null)));
				} catch (Exception e) {
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	/** An error reply; for 0x08 the header's sequence number and the payload name the expected packet. */
	static CommPacket error(CommPacket p, int code, byte... payload) {
		// The received packet's own header is changed and sent back. error(p, 0x08, (byte) 2) puts
		// 2 in the sequence number and the payload, meaning the device still expects packet 2.
		p.commandHeader().setErrorCode(code);
		if (payload.length > 0)
			p.commandHeader().setSeqNum(payload[0]);
		return p.createAck(payload);
	}

	@Test
	void framingRoundTripAndCrc() throws Exception {
		// Room for the header plus three payload bytes; only the first is set, so the parsed
		// payload reads {7, 0, 0}.
		byte[] payload = new byte[CommHeader.getHeaderSize() + 3];
		new CommHeader().setSeqNum(2).setPackCount(3).setCommandId(0x0a).setDestAddr(23020).setPackLen(3)
				.setTransactionID(0x1234).buildHeader(payload);
		payload[CommHeader.getHeaderSize()] = 7;
		CommPacket sent = new CommPacket(payload);
		assertEquals(0x51, sent.raw()[0]);
		// Framing adds 5 bytes around the header and payload.
		assertEquals(payload.length + 5, sent.length());
		assertEquals(0xAC5B, new CommPacket(new byte[0]).crc());
		assertEquals(0xACDE, new CommPacket(new byte[] { 1 }).crc());

		CommPacket got = new CommPacket();
		assertTrue(got.parse(sent.raw(), sent.length()));
		CommHeader h = got.commandHeader();
		assertEquals(List.of(2, 3, 0x0a, 23020, 3, 0x1234L),
				List.of(h.getSeqNum(), h.getPackCount(), h.getCommandId(), h.getDestAddr(), h.getPackLen(), h.getTransactionId()));
		assertArrayEquals(new byte[] { 7, 0, 0 }, got.commandPayload());

		// A short buffer only returns false, while a changed byte below throws a CRC error.
		assertFalse(got.parse(sent.raw(), sent.length() - 1)); // incomplete
		byte[] bad = sent.raw().clone();
		bad[10] ^= 1;
		WizePanelExceptions e = assertThrows(WizePanelExceptions.class, () -> got.parse(bad, bad.length));
		assertEquals(ErrorCodes.WP_COMM_ERROR_ID_WRONG_CRC, e.getErrorCode());
	}

	@Test
	void wrongPacketNumberResendsFromTheExpectedPacket() throws Exception {
		List<Integer> seqs = new CopyOnWriteArrayList<>();
		// seqs equals [1, 2, 3] only when packet 3 first arrives, so only that packet gets the
		// error; after the resend from 2 every packet is acknowledged.
		int port = device(p -> {
			seqs.add(p.commandHeader().getSeqNum());
			// the first time packet 3 arrives, the device says it still expects packet 2
			return seqs.equals(List.of(1, 2, 3)) ? error(p, 0x08, (byte) 2) : p.createAck(null);
		});
		// 12000 bytes go out as three packets, as the recorded list shows.
		assertTrue(new CommProtocol(false).sendCommand("127.0.0.1", port, new CommCmUpdateDispatcher(new byte[12000])));
		assertEquals(List.of(1, 2, 3, 2, 3), seqs);

		// expecting a packet before the first one cannot be mended here: fatal, the job is sent again later
		int lost = device(p -> error(p, 0x08, (byte) 0));
		WizePanelFatalException f = assertThrows(WizePanelFatalException.class,
				() -> new CommProtocol(false).sendCommand("127.0.0.1", lost, new CommCmUpdateDispatcher(new byte[12000])));
		assertEquals(ErrorCodes.WP_COMM_ERROR_ID_WRONG_PACKET_NUMBER, f.getErrorCode());
		assertTrue(f.getErrorCode().doResend());
	}

	@Test
	void dispatcherErrorsAreFatalOrRetried() throws Exception {
		// 0x0F maps to WP_COMM_ERROR_ID_NO_SPACE_LEFT and is fatal at once.
		int full = device(p -> error(p, 0x0F));
		WizePanelFatalException f = assertThrows(WizePanelFatalException.class,
				() -> new CommProtocol(false).sendCommand("127.0.0.1", full, new CommCmDispGetFirmwareVer()));
		assertEquals(ErrorCodes.WP_COMM_ERROR_ID_NO_SPACE_LEFT, f.getErrorCode());

		List<Integer> tries = new CopyOnWriteArrayList<>();
		int odd = device(p -> {
			tries.add(1);
			return error(p, 0x07); // a number without a name
		});
		CommCmDispGetFirmwareVer cmd = new CommCmDispGetFirmwareVer();
		// With a repeat count of 2 the unknown code is tried twice before the exception comes out.
		cmd.setRepeatPacket(2);
		WizePanelExceptions e = assertThrows(WizePanelExceptions.class, () -> new CommProtocol(false).sendCommand("127.0.0.1", odd, cmd));
		assertFalse(e instanceof WizePanelFatalException);
		assertEquals(ErrorCodes.WP_COMM_UNKNOWN_ERROR_CODE, e.getErrorCode());
		// The unknown code is carried as its decimal text, "7" for 0x07.
		assertEquals("7", e.getErrorParams());
		assertEquals(2, tries.size());
	}

	@Test
	void everyErrorHasAText() {
		// A code without a text would show its lookup key, which starts with "wperror.".
		for (ErrorCodes c : ErrorCodes.values())
			assertFalse(new WizePanelExceptions(c).getMessage().startsWith("wperror."), c.name());
	}

	@Test
	void commandParamsAreTakenAsGiven() throws Exception {
		// delete=false fetches the reply instead of deleting it
		CommCmDispGetCommandResponse get = new CommCmDispGetCommandResponse();
		get.setNamedParamValue("trans", "0x00001100");
		get.setNamedParamValue("delete", false);
		CommHeader h = new CommHeader();
		get.initializeCommandParams().prepareCommandHeader(h);
		// delete=false leads to action code 0.
		assertEquals(0, h.getActionCode());

		// an unreadable wpid stops the list, which would otherwise remove every subscribed panel
		CommCmDispSubscribeList list = new CommCmDispSubscribeList();
		list.setNamedParamValue("wpid", "abc");
		// The number is parsed while the params are initialized, so "abc" stops the command before
		// it is built.
		assertThrows(NumberFormatException.class, list::initializeCommandParams);
	}

	@Test
	void firmwareVersionCompare() throws Exception {
		// The "V" prefix and the "_EMJ0" suffix are ignored, so only the number part is compared.
		assertEquals(0, WpVersionUtils.compare("V1.08_EMJ0", "1.08"));
		assertTrue(WpVersionUtils.compare("1.10", "1.09") > 0); // numbers, not text
		assertTrue(WpVersionUtils.compare("1.07", "1.08") < 0);
		assertTrue(WpVersionUtils.compare("V2.15", "1.09") > 0);
		CommCmWizePanelSendBmp newer = new CommCmWizePanelSendBmp();
		newer.checkLinuxFixVersion("1.10");
		assertFalse(newer.mustForceTcpWindowCorrection());
		CommCmWizePanelSendBmp fix = new CommCmWizePanelSendBmp();
		fix.checkLinuxFixVersion("V1.09"); // pauses 5 s
		assertTrue(fix.mustForceTcpWindowCorrection());
	}
}
