/*
 * Hibernate-mapped row of the TRANSACTIONS table that describes one queued command for a
 * dispatcher and a panel, with its priority, status, remaining transmissions and counters.
 * Command, priority and status are stored as plain ints. The STATUS enum supplies the numeric
 * codes written to the STATUS column, and getStatusAsString maps a stored code back to its name.
 * TransactionManager creates these rows, queries them ordered by priority and timestamp, and
 * updates their status.
 */
package de.tordelia.wizepanel.prot.upi.engine.transactions;

import java.sql.Timestamp;
import java.util.Calendar;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

@Entity
@Table( name = "TRANSACTIONS" )
public class Entry {

  /**
   * Lower means more urgent: queries sort priority ascending, so PRIORITY_HIGH (0) rows come
   * before PRIORITY_LOW (1) rows.
   */
  public static final int PRIORITY_HIGH = 0;
  public static final int PRIORITY_LOW = 1;

  /**
   * Codes stored in the COMMAND column.
   */
  public static final int COMMAND_WAKEUP = 0;
  public static final int COMMAND_IMAGE = 1;
  public static final int COMMAND_GETWPPARAMS = 2;

  /**
   * Lifecycle codes for the STATUS column; the explicit id is persisted, not the ordinal, so
   * changing an id changes how existing rows are read.
   */
  public enum STATUS {
    ON_SERVER ( 0 ),
      ON_ROUTER ( 1 ),
      ON_TARGET ( 2 ),
      PARAM_ERROR ( 3 ),
      OVERWRITTEN ( 4 ),
      ERROR ( 5 ),
      STARVED ( 6 );

    final int id;

    STATUS( int id ) {
      this.id = id;
    }
  }

  /**
   * Primary key, generated as a UUID string; it stays null until the entry has been saved.
   */
  @Id
  @GeneratedValue( generator = "system-uuid" )
  @GenericGenerator( name = "system-uuid", strategy = "uuid" )
  @Column( name = "ID" )
  private String id;

  @Column( name = "PRIORITY" )
  private int priority;

  /**
   * TransactionManager.add raises 0 to 1 before saving, and getAllJobs skips rows where this value
   * is 0.
   */
  @Column( name = "REMAINING_TRANSMISSIONS" )
  private int remaining_transmissions;

  @Column( name = "COMMAND" )
  private int command;

  /**
   * Creation time set by the full constructor; it is the sort key after priority and the age used
   * by cleanup.
   */
  @Column( name = "TIMESTAMP" )
  private Timestamp timestamp;

  @Column( name = "STATUS" )
  private int status;

  @Column( name = "DISPATCHER", length = 255 )
  private String dispatcher;

  @Column( name = "WIZEPANEL" )
  private int wpid;

  /**
   * Holds up to 65536 characters; an entry marked OVERWRITTEN by a merge has this set to an empty
   * string.
   */
  @Column( name = "COMMAND_DATA", length = 65536 )
  private String command_data;

  /**
   * Declared as Integer, so the column can hold null.
   */
  @Column( name = "COMPLETED" )
  private Integer completed_transactions;

  @Column( name = "FAILED" )
  private Integer failed_transactions;

  public Entry() {// this form used by Hibernate
  }

  /**
   * Stores the status as its numeric id and stamps the timestamp with the current time; the id
   * stays unset so Hibernate generates it on save.
   */
  public Entry(
      final int p_command,
      final int p_priority,
      final int p_remaining_transmissions,
      final String p_dispatcher,
      final int p_wpid,
      final String p_command_data,
      final STATUS p_status,
      final Integer p_completed_transactions,
      final Integer p_failed_transactions ) {

    this.command = p_command;
    this.priority = p_priority;
    this.remaining_transmissions = p_remaining_transmissions;
    this.dispatcher = p_dispatcher;
    this.wpid = p_wpid;
    this.command_data = p_command_data;
    status = p_status.id;

    this.timestamp = new Timestamp(Calendar.getInstance().getTimeInMillis());

    this.completed_transactions = p_completed_transactions;
    this.failed_transactions = p_failed_transactions;
  }

  public String getId() {

    return this.id;
  }

  public void setId( String value ) {

    this.id = value;
  }

  public int getStatus() {

    return this.status;
  }

  /**
   * Linear scan over STATUS; a code without a constant, for example 9, yields an empty string.
   */
  public String getStatusAsString() {

    for ( STATUS job_status : STATUS.values() ) {
      if ( job_status.id == status ) {
        return job_status.name();
      }
    }
    return "";
  }

  public void setStatus( int value ) {

    this.status = value;
  }

  public String getDispatcher() {

    return this.dispatcher;
  }

  public void setDispatcher( String value ) {

    this.dispatcher = value;
  }

  public int getCommand() {

    return this.command;
  }

  public void setCommand( int value ) {

    this.command = value;
  }

  public int getPriority() {

    return this.priority;
  }

  public void setPriority( int value ) {

    this.priority = value;
  }

  public int getRemainingTransmissions() {

    return this.remaining_transmissions;
  }

  public void setRemainingTransmissions( int value ) {

    this.remaining_transmissions = value;
  }

  public int getCompletedTransactions() {

    return this.completed_transactions;
  }

  public void setCompletedTransactions( int p_value ) {

    this.completed_transactions = p_value;
  }

  public int getFailedFransactions() {

    return this.failed_transactions;
  }

  public void setFailedTransactions( int p_value ) {

    this.failed_transactions = p_value;
  }

  public int getWpid() {

    return this.wpid;
  }

  public void setWpid( int value ) {

    this.wpid = value;
  }

  public String getCommandData() {

    return this.command_data;
  }

  public void setCommandData( String value ) {

    this.command_data = value;
  }

  public Timestamp getTimestamp() {

    return this.timestamp;
  }

  public void setTimestamp( Timestamp p_value ) {

    this.timestamp = p_value;
  }
}
