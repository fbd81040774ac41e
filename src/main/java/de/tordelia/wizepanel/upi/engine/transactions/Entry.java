/*
 * Persists one queued command as a row of the TRANSACTIONS table through JPA/Hibernate
 * annotations, holding its target panel id, dispatcher, priority, payload text, counters and
 * status. Status and command are stored as plain ints, and the nested STATUS and COMMAND enums map
 * those ints back to names and flags by a linear search over values(). An unknown status falls
 * back to an empty name and an unknown command to COMMAND.INVALID. The public constructor fills a
 * fresh transaction and stamps its creation time, while the no-argument constructor and the
 * setters let Hibernate and callers load and update rows. toString and getEverything render the
 * same key:value line, the latter with the payload included.
 */
package de.tordelia.wizepanel.upi.engine.transactions;

import java.io.PrintWriter;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name="TRANSACTIONS")
public class Entry {
	/**
	 * Values meant for the PRIORITY column, 0 to 2; the constructor and setPriority accept any
	 * int, not only these.
	 */
	public static final int PRIORITY_CRITICAL = 0;
	public static final int PRIORITY_HIGH     = 1;
	public static final int PRIORITY_LOW      = 2;
	
	/**
	 * Upper bound on the COMMAND_DATA column length: 1024*512 = 524288 characters.
	 */
	@Transient
	public static final int MAX_DATA_LEN      = (1024*512);
	
	/**
	 * Primary key, a string produced by Hibernate's uuid generator when the row is first saved; it
	 * stays null on a newly constructed Entry.
	 */
	@Id
	@GeneratedValue(generator = "system-uuid")
    @GenericGenerator(name = "system-uuid", strategy = "uuid")
	@Column(name = "ID")
	private String id;
	
	@Column(name="PRIORITY")
	private int priority;
	
	/**
	 * Starts at 0 in the public constructor and only grows, by one per
	 * increaseExecutedTransmissions call.
	 */
	@Column(name="EXECUTED_TRANSMISSIONS")
	private int executed_transmissions;
	
	@Column(name="COMMAND_ID")
	private int command_id;
	
	@Column(name="TIMESTAMP")
	private Timestamp timestamp;
	
	@Column(name="FINISHED_ON")
	private Timestamp finished_on;	
	
	@Column(name="STATUS")
	private int status;
	
	@Column(name="STATUS_DETAILS")
	private String status_details;
	
	@Column(name="DISPATCHER", length=255)
	private String dispatcher;
	
	@Column(name="WIZEPANEL")
	private int wpid;
	
	@Column(name="COMMAND_DATA" , columnDefinition = "longvarchar", length=MAX_DATA_LEN)
	private String command_data;
	
	/**
	 * Integer rather than int so the column can hold null; the int getters below unbox it and
	 * throw NullPointerException for a null value, and the same holds for failed_transactions.
	 */
	@Column(name="COMPLETED")
	private Integer completed_transactions;
	
	@Column(name="FAILED")
	private Integer failed_transactions;
	
	/**
	 * Set to -1 by the public constructor until setDispatcherTransactionId stores a value.
	 */
	@Column(name="DISPATCHER_TRANS_ID")
	private long dispatcher_transaction_id;
	
	public Entry() { }
	
	/**
	 * status is passed as a STATUS but stored as its id, so a null status throws
	 * NullPointerException here; id and finished_on are left null.
	 */
	public Entry(int command_id, int priority, String dispatcher, int wpid, String data, STATUS status, Integer transactions_completed, Integer failed) {
		this.command_id    = command_id;
		this.priority      = priority;
		this.executed_transmissions     = 0;
		this.dispatcher    = dispatcher;
		this.wpid          = wpid;
		this.command_data  = data;
		this.status        = status.id;
		// Creation time from the JVM clock in milliseconds, not from the database.
		this.timestamp     = new Timestamp(System.currentTimeMillis());
		this.completed_transactions   = transactions_completed;
		this.failed_transactions   = failed;
		this.dispatcher_transaction_id = -1;
	}
	
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	public int getStatus() {
		return this.status;
	}
	
	/**
	 * Linear search of STATUS.values() for the stored id; e.g. status 7 yields "FINISHED", while
	 * an id no constant has, such as 9, yields an empty string.
	 */
	@Transient
	public String getStatusAsString() {
		for(STATUS s : STATUS.values()) {
			if(s.id == this.status) return s.name();
		}
		return "";
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public void setStatusDetails(String status_details) {
		this.status_details = status_details;
	}
	
	public String getStatusDetails() {
		return this.status_details;
	} 
	
	public String getDispatcher() {
		return dispatcher;
	}
	public void setDispatcher(String dispatcher) {
		this.dispatcher = dispatcher;
	}
	public int getCommandId() {
		return command_id;
	}
	
	@Transient
	public COMMAND getCommand() {
		for(COMMAND cmd : COMMAND.values()) {
			if(cmd.id == command_id) return cmd;
		}
		return COMMAND.INVALID;
	}
	
	@Transient
	public String getCommandAsString() {
		for(COMMAND cmd : COMMAND.values()) {
			if(cmd.id == command_id) return cmd.name();
		}
		return COMMAND.INVALID.name();
	}
	public void setCommandId(int command_id) {
		this.command_id = command_id;
	}
	public int getPriority() {
		return priority;
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}
	public int getExecutedTransmissions() {
		return executed_transmissions;
	}
	public void increaseExecutedTransmissions() {
		executed_transmissions += 1;
	}
	
	public int getCompletedTransactions() {
		return this.completed_transactions;
	}
	public void setCompletedTransactions(int completed) {
		this.completed_transactions = completed;
	}
	
	public int getFailedFransactions() {
		return this.failed_transactions;
	}
	public void setFailedTransactions(int failed) {
		this.failed_transactions = failed;
	}
	
	public int getWpid() {
		return wpid;
	}
	public void setWpid(int wpid) {
		this.wpid = wpid;
	}
	public String getCommandData() {
		return command_data;
	}
	public void setCommandData(String command_data) {
		this.command_data = command_data;
	}
	public Timestamp getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}
	public long getDispatcherTransactionId() {
		return this.dispatcher_transaction_id;
	}
	public void setDispatcherTransactionId(long transid) {
		this.dispatcher_transaction_id = transid;
	}
	
	/**
	 * Omits command_data, which getEverything includes; null fields such as finished_on print as
	 * "null".
	 */
	@Override
	@Transient
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.id);
		sb.append(" prio:");
		sb.append(this.priority);
		sb.append(" exe:");
		sb.append(this.executed_transmissions);
		sb.append(" cmd:");
		sb.append(this.getCommandAsString());
		sb.append(" time:");
		sb.append(this.timestamp);
		sb.append(" finished:");
		sb.append(this.finished_on);
		sb.append(" status:");
		sb.append(this.getStatusAsString());
		sb.append(" status_details:");
		sb.append(this.status_details);
		sb.append(" dp:");
		sb.append(this.dispatcher);
		sb.append(" wpid:");
		sb.append(this.wpid);
		sb.append(" goodta:");
		sb.append(this.completed_transactions);
		sb.append(" badta:");
		sb.append(this.failed_transactions);
		sb.append(" dp_trans_id:");
		sb.append(this.dispatcher_transaction_id);
		return sb.toString();
	}
	
	/**
	 * Writes the same fields as toString plus cmd_data straight to pw, with no trailing newline
	 * and no flush, so the caller separates and flushes entries.
	 */
	public void getEverything(PrintWriter pw) {
		pw.print(this.id);
		pw.print(" prio:");
		pw.print(this.priority);
		pw.print(" exe:");
		pw.print(this.executed_transmissions);
		pw.print(" cmd:");
		pw.print(this.getCommandAsString());
		pw.print(" time:");
		pw.print(this.timestamp);
		pw.print(" finished:");
		pw.print(this.finished_on);
		pw.print(" status:");
		pw.print(this.getStatusAsString());
		pw.append(" status_details:");
		pw.append(this.status_details);
		pw.print(" dp:");
		pw.print(this.dispatcher);
		pw.print(" wpid:");
		pw.print(this.wpid);
		pw.print(" cmd_data:");
		pw.print(this.command_data);
		pw.print(" goodta:");
		pw.print(this.completed_transactions);
		pw.print(" badta:");
		pw.print(this.failed_transactions);
		pw.print(" dp_trans_id:");
		pw.print(this.dispatcher_transaction_id);
	}

	public void setFinishedOn(Timestamp finished_on) {
		this.finished_on = finished_on;
	}
	
	public Timestamp getFinishedOn() {
		return this.finished_on;
	}
	
	/**
	 * Transaction states keyed by the int in the STATUS column; is_final is false only for
	 * ON_SERVER and ON_ROUTER.
	 */
	public static enum STATUS {
		ON_SERVER (0, false),
		ON_ROUTER (1, false),
		
		ON_TARGET      (2, true),
		PARAM_ERROR    (3, true),
		OVERWRITTEN    (4, true),
		ERROR          (5, true),
		STARVED        (6, true),
		FINISHED       (7, true),
		CANCELLED      (8, true);
		
		public final int id;
		public final boolean is_final;
		private STATUS(int id, boolean is_final) {
			this.id = id;
			this.is_final = is_final;
		}
	}
	
	/**
	 * Command codes keyed by the int in COMMAND_ID; is_dispatcher_command is true only for the
	 * four DP_ entries, and is_mergeable is false only for CANCEL_TRANSACTION.
	 */
	public static enum COMMAND {
		// === Cloud-to-Wizepanel ===
		WP_WAKEUP (0x00, false, true),
		WP_IMAGE (0x01, false, true),
		WP_DATA (0x02, false, true),
		WP_SCREEN_UPDATE_METHOD (0x03, false, true),
		
		// === Cloud to Dispatcher ===
		DP_ADDRESS (0x0B, true, true),
		DP_RESTART (0x0C, true, true), 
		DP_UPDATE_FIRMWARE(0x0D, true, true), 
		
		DP_IDENTIFY          (0x11,true,true),
		CANCEL_TRANSACTION   (0x14, false, false), // cancels a transaction by its ID
		
		/**
		 * Fallback returned by getCommand and getCommandAsString for ids with no matching
		 * constant.
		 */
		INVALID            (0xFF, false, true);
		
		public final int id;
		
		public final boolean is_dispatcher_command;
		
		public final boolean is_mergeable;
		private COMMAND(int id, boolean is_dispatcher_command, boolean is_mergeable) {
			this.id = id;
			this.is_dispatcher_command = is_dispatcher_command;
			this.is_mergeable = is_mergeable;
		}
	}
}
