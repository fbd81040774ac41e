/*
 * Models a 17-byte transaction status record in the panel protocol. One constructor decodes the
 * record from bytes, getBytes encodes it back in the same field order, and the two string methods
 * render it for display, resolving the command id to a command name through WizePanelTools. The
 * wire order is id (4 bytes), command id and action code (1 each), panel id (4), error code,
 * status and retransmissions (1 each), then lifetime (4). Decoding and encoding must keep that
 * order in step. Only the lifetime can be changed after construction.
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
	
	// Packet length 17
	public static final int LEN = 17;
	/**
	 * Status value that marks a transaction as done. isFinished compares against this value alone,
	 * so any other status, including 5, counts as not finished.
	 */
	public static final int STATUS_FINISHED = 0xff;
	
	enum Command {
	};
	
	private long id = 0;
	private int command_id = 0;
	private int action_code = 0;
	private long wpid = 0;
	private int error_code = 0;
	private int status = 0;
    private static final int STATUS_REPLY_RECEIVED = 0x0005;
	private int retransmissions = 0;
	private long lifetime = 0;

	/**
	 * Builds a status locally, so action code, error code, retransmissions and lifetime stay 0.
	 */
	public TransactionStatus(long id, int command_id, long wpid, int status)  {
		this.id = id;
		this.command_id = command_id;
		this.wpid = wpid;
		this.status = status;
	}

	public TransactionStatus(byte[] data) {
		// A buffer that is not exactly LEN bytes is ignored without error, leaving every field at
		// 0, so the caller sees id 0 and an unfinished status.
		if (data.length != LEN) {
			return;
		}
		InputByteStream ibs = new InputByteStream(data);
		this.id = ibs.get32bit();
		this.command_id = ibs.get8bit();
		this.action_code = ibs.get8bit();
		this.wpid = ibs.get32bit();
		this.error_code = ibs.get8bit();
		this.status = ibs.get8bit();
		this.retransmissions = ibs.get8bit();
		this.lifetime = ibs.get32bit();
	}

	public byte[] getBytes() {
		// The field widths add up to LEN: 4+1+1+4+1+1+1+4 = 17.
		OutputByteStream obs = new OutputByteStream(TransactionStatus.LEN);
		obs.put32bit(this.id);
		obs.put8bit((short) this.command_id);
		obs.put8bit((short) this.action_code);
		obs.put32bit(this.wpid);
		obs.put8bit((short) this.error_code);
		obs.put8bit((short) this.status);
		obs.put8bit((short) this.retransmissions);
		obs.put32bit(this.lifetime);
		return obs.getData();
	}

	public String toStringPretty() {
		String err = "";
		if (this.error_code != 0) {
			err = " ("
					+ WizePanelExceptions.getHardwareErrorCodesNameByNum(this.error_code)
					+ ")";
		}
		Map<Object, Object> kvmap = new LinkedHashMap<>();
		// Masking to 32 bits keeps the hex form at eight digits, so an id held as a negative long
		// still prints as, for example, 0xffffffff.
		kvmap.put("Transaction ID", String.format("0x%08x", this.id & 0xFFFFFFFFL));
		kvmap.put("WizePanel ID", this.wpid);
		kvmap.put(
				"Command ID",
                                this.command_id + " ("
						+ this.command_id2string(this.command_id) + ")");
		kvmap.put("Action Code", this.action_code);
		kvmap.put("ErrorCode", this.error_code + err);
		// Status 0xff prints "Yes (255)", status 5 prints "No (reply-data-available)", and any
		// other status prints "No" with its number.
		kvmap.put("Finished", (this.isFinished() ? "Yes" : "No")
				+ " ("
				+ ((this.status == STATUS_REPLY_RECEIVED) ? "reply-data-available"
                                        : this.status) + ")");
		kvmap.put("Retransmissions", this.retransmissions);
		kvmap.put("Lifetime (secs)", this.lifetime);

		return PrettyPrinter.block(kvmap);
	}

	/**
	 * Falls back to "--unknown" when WizePanelTools has no command for the id.
	 */
	private String command_id2string(int command_id) {
		ACommCommand cmd = WizePanelTools.getCommandById(command_id);
		if (cmd != null) {
			return cmd.getName();
		}
		return "--unknown";
	}

	public long getId() {
		return this.id;
	}
	
	public long wpid() {
		return this.wpid;
	}
	
	public String command() {
		return this.command_id
				+ " (" + this.command_id2string(this.command_id) + ")";
	}
	
	public boolean isFinished() {
		return this.status == STATUS_FINISHED;
	}
	public long lifetime() {
		return this.lifetime;
	}
	
	public void setLifetime(long lifetime) {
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
	
	public String toString() {
		Map<Object, Object> kvmap = new LinkedHashMap<>();
		kvmap.put("id", String.format("0x%08x", this.id & 0xFFFFFFFFL));
		kvmap.put("wpid", this.wpid);
		kvmap.put(
				"cmd",
                                this.command_id + " ("
						+ this.command_id2string(this.command_id) + ")");
		// Unlike toStringPretty, this shows the raw status number and the bare error code without
		// a resolved name.
		kvmap.put("status", (this.isFinished() ? "Yes" : "No") + " ("
				+ this.status + ")");
		kvmap.put("action", this.action_code);
		kvmap.put("err", this.error_code);
		kvmap.put("retrans", this.retransmissions);
		kvmap.put("lifetime", this.lifetime + "s");
		return PrettyPrinter.condensed(kvmap);
	}
};
