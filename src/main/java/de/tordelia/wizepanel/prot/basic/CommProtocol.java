/*
 * Sends a command's packets to a panel over TCP and checks each reply. It uses either a new
 * connection per packet (address and port) or a socket the caller already holds. `sendCommand`
 * hands off to `sendCommandComposite`, which loops over the packets with pauses, retries and
 * sequence resynchronisation. Each send goes through `sendPacket` to
 * `CommSocketsOperations.sendMSG` and `receiveMSG`, and then `parseResponse` turns hardware error
 * codes into exceptions. A shared volatile abort flag and an optional progress listener let other
 * code stop the transfer and follow it.
 */
package de.tordelia.wizepanel.prot.basic;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.core.WizePanelExceptions.ErrorCodes;
import de.tordelia.wizepanel.core.WizePanelFatalException;
import de.tordelia.wizepanel.prot.comm.ACommCommand;
import de.tordelia.wizepanel.prot.comm.CommCmDispDummy;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommProtocol {

	private static final boolean WP_TCP_WINDOW_CORRECTION_SUPPORT = true; // if
																			// true,
																			// then
																			// first
																			// sent
																			// a
																			// dummy.command

	private static final int COMM_PROTOCOL_SEND_BYTES_SLEEP_TIME_MS = 1000;

	// if non 0 - then there will be a break between packets send
	public static final int PACKET_PAUSE = Integer.parseInt(System.getProperty("PACKET_PAUSE", "100"));

	private boolean sendAsUrgentData = false; // if true, will
												// send as urgent data - TCP
												// protocol
	private final boolean fast_mode;
	/**
	 * Pause before each packet: 10 ms in fast mode, otherwise `PACKET_PAUSE` (100 ms unless the
	 * system property sets it).
	 */
	private final int packet_pause;

	private static final Logger m_logger = LogManager.getLogger(CommProtocol.class);

	/**
	 * Volatile so that `abort()` called from another thread is seen by the send loops, which check
	 * it before each packet and each retry.
	 */
	private volatile boolean abort = false;
	/**
	 * Optional listener: `start` gets the packet count, `update` gets the 1-based packet index,
	 * and `finished` is called only after the last packet succeeds.
	 */
	private CommProgress progress = null;

	public CommProtocol(boolean fastMode)
	{
		this.fast_mode = fastMode;
		this.packet_pause = fastMode ? 10 : PACKET_PAUSE;
	}

	public CommProtocol(CommProgress progress, boolean fastMode)
	{
		this(fastMode);
		this.progress = progress;
	}

	/**
	 * Returns true only when the last packet was sent and its response parsed. It returns false if
	 * the packet list is empty, an abort or interrupt stops the loop, or the loop ends any other
	 * way. A packet whose retries are used up rethrows its last error.
	 */
	private boolean sendCommandComposite(String ip, int port, CommSocketsOperations pCommSocket, ACommCommand cmd)
			throws WizePanelExceptions {
		List<CommPacket> packets = cmd.buildPackets(fast_mode);
		// Budget of packet-level passes: for example 5 packets with `repeatPacket()` of 3 allow 15
		// passes. Backward jumps after sequence errors also use it up, so resynchronising cannot
		// loop forever.
		int count = packets.size() * cmd.repeatPacket();

		if (progress != null)
			progress.start(packets.size());

		for (int packet_idx = 0; packet_idx < packets.size() && !abort; packet_idx++) {
			if (progress != null)
				progress.update(packet_idx + 1);

			// Counts passes through the outer loop, not inner retries; once the budget is spent
			// the transfer fails fatally.
			if (--count<0)
				throw new WizePanelFatalException(ErrorCodes.WP_DATA_ERROR_ID_TOO_MANY_ERRORS,
						"Very bad connection. Maximum number of transmissions reached.");

			// An interrupt during the pause restores the flag and leaves the loop, so the method
			// returns false.
			if (packet_pause > 0) {
				try {
					Thread.sleep(packet_pause);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}

			int k = 0;
			WizePanelExceptions lastEx = null;
			CommPacket packet = packets.get(packet_idx);
			if (cmd.out != null)
				cmd.out.println((packet_idx + 1) + "/" + packets.size());
			CommHeader cmd_hdr = packet.commandHeader();
			m_logger.info("SENDING cmd:{}({}) [{}/{}] to {}", cmd_hdr.getCommandId(), cmd.getCommandName(),
												packet_idx + 1, packets.size(), cmd_hdr.getDestAddr());

			// Up to `repeatPacket()` attempts per packet, 500 ms apart. Any retriable exception
			// counts as one attempt.
			while (k < cmd.repeatPacket() && !abort) {
				if (k != 0) {
					m_logger.debug("Repeating packet #" + (packet_idx + 1));
					try {
						// if we have to repeat the packet, let's wait some time
						Thread.sleep(500);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						break;
					}
				}
				try {
					if (pCommSocket == null) {
						sendPacket(packet, ip, port, cmd);
					} else {
						sendPacket(packet, pCommSocket, cmd);
					}
					// Success is reported only after the final packet's reply is handled; earlier
					// packets just move on to the next index.
					if (packets.size() == packet_idx + 1) {
						if (progress != null)
							progress.finished();
						m_logger.info("Success");
						return true;
					}
					// Clears any error from a failed earlier attempt so that the check after the
					// loop does not throw for a packet that eventually succeeded.
					lastEx = null;
					break;
				} catch (WizePanelFatalException e) {
					// Fatal errors skip all retries and end the whole transfer.
					m_logger.debug("SEND:ExceptionFatal", e);
					throw e;
				} catch (WizePanelExceptions e) {
					m_logger.debug("SEND:Exception: " + cmd_hdr.getDestAddr() + "(#" + (k + 1) + ")");
					// `parseResponse` runs the command's own response parsing before checking the
					// error code, so the response header with the device's expected sequence
					// number is already filled in here.
					if (e.getErrorCode() == ErrorCodes.WP_COMM_ERROR_ID_WRONG_PACKET_NUMBER) {
						int seqNumber = cmd.getResponseHeader().getExpectedSeqNumber();
						m_logger.debug("SEND:Resend:" + seqNumber);
						// if SeqNumber is higher than SeqNumber of first packet
						// set SeqNumber to one lower (packets start at 1)
						// if SeqNumber is lower, there is a serious error
						if (seqNumber < cmd.getFirstSequenceNumber())
							throw new WizePanelFatalException(e.getErrorCode(), e.getErrorParams());
						// if SeqNumber is not like packet_idx then
						// set packet_idx to SeqNumber and retry
						// and not repeat the command X time
						// BUT - if we already retry it, then 
						// don't change packet_idx but repeat command
						if (packet_idx != seqNumber - 1) { 
							// The for-loop increment still runs after this break, so the next
							// packet sent is packets.get(seqNumber - 1), the one the device
							// expects. If the index already matches, the attempt counts as an
							// ordinary retry instead.
							packet_idx = seqNumber - 2;
							lastEx = null;
							break;
						}
					}
					// The last failure is kept so it can be rethrown if every attempt fails.
					lastEx = e;
					++k;
				}
			}
			// Reached after all attempts failed, or after an abort or interrupt during retries
			// with an error still pending.
			if (lastEx != null) {
				m_logger.debug("SEND:Error: " + cmd_hdr.getDestAddr());
				throw lastEx;
			}
		}

		// Only reached without a success: empty packet list, abort, interrupt, or an index left
		// past the end.
		return false;
	}

	public boolean sendCommand(String ip, int port, ACommCommand cmd) throws WizePanelExceptions {
		return sendCommandComposite(ip, port, null, cmd);
	}

	public boolean sendCommand(CommSocketsOperations pCommSocket, ACommCommand cmd) throws WizePanelExceptions {
		return sendCommandComposite(null, 0, pCommSocket, cmd);
	}

	/**
	 * Opens a connection for this one packet and always closes it afterwards, even when sending or
	 * parsing throws.
	 */
	private void sendPacket(CommPacket packet, String ip, int port, ACommCommand pCommCommand)
			throws WizePanelExceptions {
		CommSocketsOperations pCommSocket = new CommSocketsOperations();
		try {
			if (pCommSocket.connectSocket(ip, port)) {

				// When the command asks for it, dummy commands are exchanged on the fresh
				// connection before the real packet.
				if (pCommCommand.mustForceTcpWindowCorrection() && WP_TCP_WINDOW_CORRECTION_SUPPORT) {
					sendDummyCommand(pCommSocket);
				}
				sendPacket(packet, pCommSocket, pCommCommand);
			}
		} finally {
			pCommSocket.disconnectSocket();
		}
	}

	private void sendPacket(CommPacket packet, CommSocketsOperations pCommSocket, ACommCommand pCommCommand)
			throws WizePanelExceptions {

		pCommSocket.sendMSG(packet);
		parseResponse(pCommSocket.receiveMSG(pCommCommand), pCommCommand);
	}

	/**
	 * Only commands that expect a reply are checked. A null packet (the peer closed the stream)
	 * becomes NO_RESPONSE. A non-zero header error code becomes an exception; otherwise the method
	 * returns true.
	 */
	private boolean parseResponse(CommPacket packet, ACommCommand pCommCommand) throws WizePanelExceptions {
		if (pCommCommand.hasResponse()) {
			if (packet == null) {
				throw new WizePanelExceptions(ErrorCodes.WP_DATA_ERROR_ID_NO_RESPONSE);
			}
			m_logger.debug("parseResponse: (" + packet.toHex() + ")");
			pCommCommand.parseResponse(packet.commandHeader(), packet.commandPayload());
			if (packet.commandHeader().getErrorCode() != 0) {
				m_logger.debug("RESPONSE: error: " + packet.commandHeader().getErrorCode() + " seq.nr: "
						+ pCommCommand.getResponseHeader().getSeqNum());
				ErrorCodes e = WizePanelExceptions.getHardwareErrorCodesNameByNum(packet.commandHeader().getErrorCode());
				// Fatal codes throw `WizePanelFatalException`, which `sendCommandComposite`
				// rethrows without retrying; other codes are retriable.
				if (e.isFatal())
					throw new WizePanelFatalException(e, "");
				else {
					String success_string = "";
					// An unmapped code keeps its raw number as the exception parameter so it is
					// not lost.
					if (e == ErrorCodes.WP_COMM_UNKNOWN_ERROR_CODE)
						success_string = "" + packet.commandHeader().getErrorCode();
					throw new WizePanelExceptions(e, success_string);
				}
			}
		}
		return true;
	}

	public boolean isSendAsUrgentData() {
		return sendAsUrgentData;
	}

	public void setSendAsUrgentData(boolean sendAsUrgentData) {
		this.sendAsUrgentData = sendAsUrgentData;
	}

	/**
	 * Makes up to three sends of one dummy packet, each after a 1 s pause. A response that parses
	 * without throwing ends the method. An exception from receiving or parsing leaves at once,
	 * without further attempts.
	 */
	public void sendDummyCommand(CommSocketsOperations comSocketOperations) throws WizePanelExceptions {
		CommCmDispDummy dmyCmd = new CommCmDispDummy();
		CommPacket packet = dmyCmd.buildPackets(fast_mode).get(0);

		for (int i = 0; i < 3; i++) {
			m_logger.debug("sending-dummy");
			pause(COMM_PROTOCOL_SEND_BYTES_SLEEP_TIME_MS);
			comSocketOperations.sendMSG(packet);
			for (int j = 0; j < 2; j++) {
				if (parseResponse(comSocketOperations.receiveMSG(dmyCmd), dmyCmd)) {
					m_logger.debug("dummy OK(" + j + ")");
					return;
				} else
					pause(COMM_PROTOCOL_SEND_BYTES_SLEEP_TIME_MS);
			}
		}
		throw new WizePanelExceptions(ErrorCodes.WP_FWD_IO_ERROR_ID_IO_EXCEPTION, "dummy");
	}

	/**
	 * Turns an interrupted sleep into a `WizePanelExceptions` I/O error so callers handle it like
	 * any other communication failure.
	 */
	private void pause(long millis) throws WizePanelExceptions {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new WizePanelExceptions(ErrorCodes.WP_FWD_IO_ERROR_ID_IO_EXCEPTION, e.getMessage());
		}
	}
	
	/**
	 * Only sets the flag; a transfer in progress stops at its next loop check, not during a
	 * blocking read.
	 */
	public void abort()
	{
		abort = true;
	}
}
