/*
 * Cancels either the listed transaction IDs or, when the list is empty, all of them.
 * initializeCommandParams turns the comma-separated trans parameter into request IDs, and
 * prepareCommandParams writes each one as a 32-bit value. parseResponse collects the 32-bit IDs
 * sent back, which getResults reports as not found. importPayload refills the request list from
 * received packet bytes.
 */
package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.core.misc.InputByteStream;
import de.tordelia.wizepanel.core.misc.OutputByteStream;
import de.tordelia.wizepanel.prot.basic.CommCommandParams;
import de.tordelia.wizepanel.prot.basic.CommHeader;
import de.tordelia.wizepanel.prot.basic.WpNumberUtils;

import java.util.LinkedList;
import java.util.List;

public class CommCmCancelTransactions extends ACommCommand {
	/*
	 * Command Messages
	 */
	private static final int COMMAND_ID = 0x38;
	private static final String COMMAND_NAME = "trans-cancel";
	private static final String COMMAND_DESC = "Cancel running commands - version 2.0+";
	private static final String COMMAND_HELP = "--command trans-cancel --ip 192.168.1.209 --port 8000 [--trans 0x12345678]\n" +
	"            Cancel all (or transaction 0x12345678 only) command(s).";
	
	
	private static final String PARAM_TRANS_ID = "trans";
	
	/*
	 * Members
	 */
	private final List<Long> request_trans_ids = new LinkedList<Long>();
	private final List<Long> response_trans_ids = new LinkedList<Long>();	
	
	public CommCmCancelTransactions() {
		super(COMMAND_ID, COMMAND_NAME, COMMAND_DESC, COMMAND_HELP);
		
		this.commandDescr.addParam(PARAM_TRANS_ID, CommCommandParams.Types.STRING, "trans", "List of transaction ID (comma separated)", false);
	}
	
	@Override
	public CommCmCancelTransactions initializeCommandParams() {
		this.request_trans_ids.clear();
		this.response_trans_ids.clear();
		CommCommandParams.CommCommandParamValue param = this.getNamedParamValue(PARAM_TRANS_ID);
		if (null != param && !param.getStringParam().isEmpty()) {
			String[] trans_ids = param.getStringParam().split(",");
			if (null != trans_ids && 0 != trans_ids.length) {
				for (String trans_id : trans_ids) {
					try {
						// Entries for which str2long throws NumberFormatException are skipped, and
						// the remaining IDs keep their order.
						this.request_trans_ids.add(WpNumberUtils.str2long(trans_id));
					}
					catch(NumberFormatException _ex) {
						continue;
					}
				}
			}
		}
		return this;
	}
	
	@Override
	public void prepareCommandHeader(CommHeader header) {
		header
			.setSeqNum(1)
			.setPackCount(1)
			.setCommandId(COMMAND_ID)
			.setDestAddr(0)
			.setPackLen(this.getCommandParamsSize());
	}
	
	@Override
	public int getCommandParamsSize() {
		// Four bytes per ID, so three IDs give 12 bytes; an empty list gives 0, which buildPackets
		// still sends as one packet.
		return this.request_trans_ids.size() * 4;
	}
	
	@Override
	public void prepareCommandParams(byte[] paramBuffer, int startOffset) {
		// Nothing is written for an empty list; otherwise the stream bytes are copied in starting
		// at startOffset.
		if (this.getCommandParamsSize() != 0) {
			OutputByteStream bs = new OutputByteStream(this.getCommandParamsSize());
			for (long trans_id : this.request_trans_ids) {
				bs.put32bit(trans_id);
			}
			for (int i = 0; i < bs.length(); i++) {
				paramBuffer[startOffset + i] = bs.getData()[i];
			}
		}
	}
	
	@Override
	protected void parseResponse(byte[] responseData) throws WizePanelExceptions {
		// A reply that is not a whole number of 4-byte IDs is rejected as corrupted; an empty
		// reply adds nothing.
		if (responseData.length % 4 != 0) {
			throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_DATA_ERROR_ID_CORRUPTED_PACKET);
		}
		InputByteStream is = new InputByteStream(responseData);
		for (int i = 0; i < responseData.length / 4; i++) {
			this.response_trans_ids.add(is.get32bit());
		}
	}
	
	@Override
	public String getResults() {
		StringBuilder sb = new StringBuilder();
		if (this.response_trans_ids.size() == 0) {
			sb.append("All transactions cancelled.");
		}
		else {
			sb.append("\nWARNING: Following transactions not found: ").append("\n");
			for (long trans_id : this.response_trans_ids) {
				// Masked to the low 32 bits so the ID prints unsigned; for example, -1 prints as
				// 0xffffffff.
				sb.append("   ").append(String.format("0x%08x", trans_id & 0xFFFFFFFFL)).append("\n");
			}
		}
		return sb.toString();
	}
	
	/*
	 * Non-interface methods
	 */

	public void addTransaction(long trans_id) {
		// Appends to the request list; a later initializeCommandParams clears it again.
		this.request_trans_ids.add(trans_id);
	}
	
	@Override
	public String getCommandConfiguration() {
		// ALL stands for the empty request list, matching the help text where omitting --trans
		// cancels everything.
		return (this.request_trans_ids.size() == 0) ? "ALL" : WpUtils.implode(" ", this.request_trans_ids);
	}
	
	@Override
	protected void importPayload(byte[] newPayload) {
		// A null, empty or non-multiple-of-4 payload is ignored; otherwise the IDs are appended
		// without clearing the list first.
		if (null == newPayload || 0 == newPayload.length || newPayload.length % 4 != 0) {
			return;
		}
		InputByteStream is = new InputByteStream(newPayload);
		while (is.bytesAvailable() > 0) {
			this.request_trans_ids.add(is.get32bit());
		}
	}

	public List<Long> getRequestTransactionIDs() {
		return this.request_trans_ids;
	}
	
	public int getTransactionsCancelled() {
		// Requested IDs minus IDs reported back; with an empty request list the result is zero or
		// negative.
		return this.request_trans_ids.size() - this.response_trans_ids.size();
	}
}
