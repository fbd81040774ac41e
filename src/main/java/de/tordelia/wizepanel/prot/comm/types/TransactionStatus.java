/*
 * Holds the status of one transaction and converts it to and from a fixed 17-byte record: 4-byte
 * id, command id and action code of 1 byte each, 4-byte panel id, then 1-byte error code, status
 * and retransmission count, and a 4-byte lifetime. toStringPretty gives a labelled block and
 * toString a condensed line; both resolve the command id to a name through WizePanelTools.
 */
package de.tordelia.wizepanel.prot.comm.types;

import de.tordelia.wizepanel.core.PrettyPrinter;
import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.core.misc.InputByteStream;
import de.tordelia.wizepanel.core.misc.OutputByteStream;
import de.tordelia.wizepanel.prot.comm.ACommCommand;
import de.tordelia.wizepanel.prot.launch.WizePanelTools;

import java.util.LinkedHashMap;
import java.util.Map;

public class TransactionStatus {
	/**
	 * 4 + 1 + 1 + 4 + 1 + 1 + 1 + 4 = 17 bytes.
	 */
	public static final int LEN = 17;
	/**
	 * isFinished is true only for this status value.
	 */
	public static final int STATUS_FINISHED = 0xff;
	/**
	 * Status 5 is shown as reply-data-available in the pretty output.
	 */
	private static final int STATUS_REPLY_RECEIVED = 5;

	private long id = 0;
	private int command_id = 0;
	private int action_code = 0;
	private long wpid = 0;
	private int error_code = 0;
	private int status = 0;
	private int retransmissions = 0;
	private long lifetime = 0;

	enum Command {

	}

	/**
	 * Action code, error code, retransmissions and lifetime stay 0.
	 */
	public TransactionStatus(final long id, final int command_id,
			final long wpid,
			final int status) {
		this.id = id;
		this.command_id = command_id;
		this.wpid = wpid;
		this.status = status;
	}

	/**
	 * An array of any other length leaves every field at 0 and raises no error; the read order
	 * must match getBytes.
	 */
	public TransactionStatus(final byte[] bytes) {
		if (bytes.length != LEN) {
			return;
		}
		final InputByteStream is = new InputByteStream(bytes);

		this.id = is.get32bit();
		this.command_id = is.get8bit();
		this.action_code = is.get8bit();
		this.wpid = is.get32bit();
		this.error_code = is.get8bit();
		this.status = is.get8bit();
		this.retransmissions = is.get8bit();
		this.lifetime = is.get32bit();
	}

	/**
	 * Writes the fields in the same order the byte constructor reads them, so a round trip
	 * restores them; 8-bit fields are passed as short.
	 */
	public byte[] getBytes() {
		final OutputByteStream os = new OutputByteStream(LEN);

		os.put32bit(this.id);
		os.put8bit((short) this.command_id);
		os.put8bit((short) this.action_code);
		os.put32bit(this.wpid);
		os.put8bit((short) this.error_code);
		os.put8bit((short) this.status);
		os.put8bit((short) this.retransmissions);
		os.put32bit(this.lifetime);

		return os.getData();
	}

	public String toStringPretty() {
		String error_code_name = "";

		// The error name is looked up only for nonzero codes.
		if (this.error_code != 0) {
			error_code_name = " ("
					+ WizePanelExceptions
							.getHardwareErrorCodesNameByNum(this.error_code)
					+ ")";
		}

		final Map<String, Object> kv_list = new LinkedHashMap<String, Object>();

		// Masked to the low 32 bits and zero-padded, so id 255 prints as 0x000000ff.
		kv_list.put("Transaction ID", String.format("0x%08x", this.id & 0xFFFFFFFFL));
		kv_list.put("WizePanel ID", this.wpid);
		kv_list.put("Command ID", this.command_id + " ("
				+ command_id2string(this.command_id) + ")");
		kv_list.put("Action Code", this.action_code);
		kv_list.put("ErrorCode", this.error_code + error_code_name);
		// Status 0xff shows "Yes (255)", status 5 shows "No (reply-data-available)", and any other
		// status shows "No (n)".
		kv_list.put(
				"Finished",
				(isFinished() ? "Yes" : "No")
						+ " ("
						+ (this.status == STATUS_REPLY_RECEIVED ? "reply-data-available"
								: this.status) + ")");
		kv_list.put("Retransmissions", this.retransmissions);
		kv_list.put("Lifetime (secs)", this.lifetime);

		return PrettyPrinter.block(kv_list);
	}

	private String command_id2string(final int command_id) {
		final ACommCommand command = WizePanelTools.getCommandById(command_id);

		if (command != null) {
			return command.getName();
		}

		// Returned when WizePanelTools knows no command with this id.
		return "--unknown";
	}

	public long getId() {
		return this.id;
	}

	public long wpid() {
		return this.wpid;
	}

	public String command() {
		return this.command_id + " (" + command_id2string(this.command_id) + ")";
	}

	public boolean isFinished() {
		return this.status == STATUS_FINISHED;
	}

	public long lifetime() {
		return this.lifetime;
	}

	public void setLifetime(final long lifetime) {
		this.lifetime = lifetime;
	}

	public int status() {
		return this.status;
	}

	public int retransmissions() {
		return this.retransmissions;
	}

	public int errorCode() {
		return this.error_code;
	}

	public int actionCode() {
		return this.action_code;
	}

	/**
	 * Same fields as toStringPretty in short form; status shows the raw number and the error code
	 * shows no name.
	 */
	@Override
	public String toString() {
		final Map<String, Object> kv_list = new LinkedHashMap<String, Object>();

		kv_list.put("id", String.format("0x%08x", this.id & 0xFFFFFFFFL));
		kv_list.put("wpid", this.wpid);
		kv_list.put("cmd", this.command_id + " (" + command_id2string(this.command_id) + ")");
		kv_list.put("status", (isFinished() ? "Yes" : "No") + " ("
				+ (this.status) + ")");
		kv_list.put("action", this.action_code);
		kv_list.put("err", this.error_code);
		kv_list.put("retrans", this.retransmissions);
		kv_list.put("lifetime", this.lifetime + "s");

		return PrettyPrinter.condensed(kv_list);
	}
}
