/*
 * Collects the numbered packets of each command sent to a registered target and answers every
 * packet with an acknowledgement. The packets map, keyed by target id with 0 always among the
 * keys, holds the packets of the current command for each target. addPacket checks the destination
 * and sequence number and appends the packet. When the last packet arrives, get_reply turns the
 * whole command into reply bytes. The optional listener hears of each resolved command, received
 * image and built reply, and TransactionManager records image transfers and serves transaction
 * queries.
 */
package de.tordelia.wizepanel.wizescreen;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.core.displays.Display;
import de.tordelia.wizepanel.prot.basic.CommHeader;
import de.tordelia.wizepanel.prot.basic.CommPacket;
import de.tordelia.wizepanel.prot.comm.ACommCommand;
import de.tordelia.wizepanel.prot.comm.CommCmCancelTransactions;
import de.tordelia.wizepanel.prot.comm.CommCmDispGetFirmwareVer;
import de.tordelia.wizepanel.prot.comm.CommCmDispGetSettings;
import de.tordelia.wizepanel.prot.comm.CommCmDispGetStats;
import de.tordelia.wizepanel.prot.comm.CommCmDispGetTransactions;
import de.tordelia.wizepanel.prot.comm.CommCmDispGetWizepanelsAll;
import de.tordelia.wizepanel.prot.comm.CommCmDispSetIpSettings;
import de.tordelia.wizepanel.prot.comm.CommCmWizePanelSendData;
import de.tordelia.wizepanel.prot.comm.types.SettingsType;
import de.tordelia.wizepanel.prot.comm.types.StatsEntry;
import de.tordelia.wizepanel.prot.comm.types.TransactionStatus;
import de.tordelia.wizepanel.prot.data.WizePanelItemType;
import de.tordelia.wizepanel.prot.launch.WizePanelTools;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CommandSpool
{
	/**
	 * Upper limit reported in the stats and settings replies; setTargets does not enforce it.
	 */
	public static final int MAX_WIZEPANELS = 999;
	/**
	 * For each target, the packets received so far for its current command, in sequence order. The
	 * keys double as the list of registered panels that get_reply reports, and they only change in
	 * setTargets, so 0 stays a key at all times.
	 */
	private final Map<Integer,List<CommPacket>> packets = new ConcurrentHashMap<Integer, List<CommPacket>>();
	/**
	 * May be null; every callback is guarded by a null check.
	 */
	private final CommandSpoolListener actions;

	public CommandSpool( Set<Integer> targets, CommandSpoolListener actions )
	{
		this.actions = actions;
		setTargets( targets );
	}

	/**
	 * Replaces all targets and drops every partly received command. The passed set itself gains 0,
	 * so it must be mutable.
	 */
	public void setTargets( Set<Integer> targets )
	{
		// target 0 is always present
		targets.add(0);

		packets.clear();
		for ( Integer target : targets )
		{
			List<CommPacket> target_packets = new LinkedList<CommPacket>();
			packets.put( target, target_packets );

			if (target != 0)
				System.err.println( "NEW TARGET: " + target );
		}
	}

	/**
	 * Returns a copy of the registered ids without 0, so callers can change it without touching
	 * the map.
	 */
	public Set<Integer> targets()
	{
		Set<Integer> dest = new HashSet(packets.keySet());
		dest.remove(0);
		return dest;
	}


	/**
	 * Handles one incoming packet and returns the acknowledgement to send back. An unknown
	 * destination, a wrong sequence number or a failing command is reported as an ack carrying the
	 * hardware error number rather than thrown.
	 */
	public CommPacket addPacket( CommPacket packet, String received_from_ip_addr ) throws WizePanelExceptions
	{
		CommHeader header = packet.commandHeader();

		try
		{
			// Passing true lets packets for target 0 through; otherwise only targets present as
			// map keys pass.
			require_target( header.getDestAddr(), true );
		}
		catch ( WizePanelExceptions e )
		{
			CommPacket ack_packet = packet.createAck( null );
			ack_packet.commandHeader().setErrorCode(
					WizePanelExceptions.getHardwareErrorNumByErrorCodesName(
							e.getErrorCode() ) );
			ack_packet.update();
			return ack_packet;
		}

		// first packet of a sequence starts a new command
		if (header.getSeqNum() == 1)
		{
			// This is the only place a finished command's packets are dropped, so they stay
			// readable until the next sequence 1 for this target.
			packets.get(header.getDestAddr()).clear();
		}

		// The expected number is one more than the packets held. With 2 packets stored, a packet
		// with seq 4 or a repeated seq 2 is refused, the ack asks for 3, and the stored packets
		// stay as they are.
		if (header.getSeqNum() != packets.get( header.getDestAddr() ).size() + 1)
		{
			byte[] missing_seq_no = new byte[ 1 ];
			// Only the low 8 bits of the expected number fit in this one-byte payload; the header
			// gets the full number below.
			missing_seq_no[0] = (byte)(packets.get( header.getDestAddr() ).size() + 1);

			CommPacket ack_packet = packet.createAck( missing_seq_no );
			ack_packet.commandHeader().setErrorCode(
					WizePanelExceptions.getHardwareErrorNumByErrorCodesName(
							WizePanelExceptions.ErrorCodes.WP_COMM_ERROR_ID_WRONG_PACKET_NUMBER ) );
			ack_packet.commandHeader().setSeqNum( packets.get( header.getDestAddr() ).size() + 1 );
			ack_packet.update();
			return ack_packet;
		}

		// Must come before the completion check because get_reply reads the full stored list,
		// including this last packet.
		packets.get(header.getDestAddr()).add(packet);

		// last packet received: build the reply for the whole command
		if (header.getSeqNum() == header.getPackCount())
		{
			try
			{
				// The listener sees the reply bytes before the ack is built; the reply may be null
				// for commands without a result.
				byte[] reply = get_reply( header, received_from_ip_addr );
				if ( actions != null )
					actions.newReply( reply );
				return packet.createAck( reply );
			}
			catch ( WizePanelExceptions e )
			{
				CommPacket ack_packet = packet.createAck( null );
				ack_packet.commandHeader().setErrorCode(
						WizePanelExceptions.getHardwareErrorNumByErrorCodesName(
								e.getErrorCode() ) );
				ack_packet.update();
				return ack_packet;
			}
		}

		// Every packet before the last is acked with no payload.
		return packet.createAck( null );
	}

	/**
	 * Chooses the reply by the class of the resolved command. Only the header of the last packet
	 * is passed in, so commands that need the data read it from the stored packet list of the
	 * destination. A command with no branch here gets null.
	 */
	private byte[] get_reply( CommHeader header, String received_from_ip_addr ) throws WizePanelExceptions
	{
		ACommCommand cmd = WizePanelTools.getCommandById( header.getCommandId() );
		if ( cmd == null )
			throw new WizePanelExceptions( WizePanelExceptions.ErrorCodes.WP_COMM_ERROR_ID_NO_SUCH_CMD );
		if ( actions != null )
			actions.newCommand( cmd, received_from_ip_addr );


		if ( cmd instanceof CommCmDispGetFirmwareVer )
			return DispatcherUtils.FIRMWARE_VERSION_LONG.getBytes();


		if ( cmd instanceof CommCmDispGetWizepanelsAll )
		{
			CommCmDispGetWizepanelsAll command = new CommCmDispGetWizepanelsAll();
			// Any nonzero action code asks for the extended form.
			command.setExtended( header.getActionCode() != 0 );
			// Reports each registered target except 0 as a screen panel with last seen 0.
			for ( Integer panel_id : packets.keySet() )
			{
				if ( panel_id == 0 )
					continue;

				WizePanelItemType panel = new WizePanelItemType();
				panel.setSerialNo( panel_id );
				panel.params().setLastSeen( 0 );
				panel.setType( Display.Type.TYPE_WIZESCREEN.id );
				command.addWizePanel( panel );
			}
			// The size is computed first so prepareCommandParams can write into an array of
			// exactly that length.
			byte[] dest = new byte[ command.getCommandParamsSize() ];
			command.prepareCommandParams( dest, 0 );
			return dest;
		}


		if ( cmd instanceof CommCmWizePanelSendData )
		{
			// Passing false rejects target 0 here, so an image needs a real panel as its
			// destination.
			require_target( header.getDestAddr(), false );
			CommCmWizePanelSendData command = new CommCmWizePanelSendData();
			command.importPackets( packets.get( header.getDestAddr() ) );
			if ( actions != null )
				actions.newImage( header.getDestAddr(), command.getDataHeader().payload() );

			// Each completed image adds one transaction, and its new id is written into the
			// received header.
			header.setTransactionID( TransactionManager.getManager().add( header ) );

			return null;
		}


		if ( cmd instanceof CommCmDispGetTransactions )
		{
			// action code 255 removes finished transactions
			if ( header.getActionCode() == 255 )
			{
				TransactionManager.getManager().cleanup_finished();
				return null;
			}

			List<TransactionStatus> transactions = TransactionManager.getManager().getTransactions();
			byte[] result;
			int offset = 0;
			// A synchronized list needs its own lock for iteration; holding it also keeps the size
			// and the copy consistent. Three transactions give 3 * TransactionStatus.LEN bytes
			// laid end to end.
			synchronized ( transactions )
			{
				result = new byte[ transactions.size() * TransactionStatus.LEN ];
				for ( TransactionStatus status : transactions )
				{
					System.arraycopy( status.getBytes(), 0, result, offset, TransactionStatus.LEN );
					offset += TransactionStatus.LEN;
				}
			}

			return result;
		}


		if ( cmd instanceof CommCmCancelTransactions )
		{
			CommCmCancelTransactions command = new CommCmCancelTransactions();
			command.importPackets( packets.get( header.getDestAddr() ) );

			// no ids given: cancel all transactions
			if (command.getRequestTransactionIDs().size() == 0 )
			{
				TransactionManager.getManager().clear();
				return null;
			}

			// Ids with no matching transaction are ignored.
			for ( long reqTransid : command.getRequestTransactionIDs() )
				TransactionManager.getManager().remove(reqTransid);

			return null;
		}


		if ( cmd instanceof CommCmDispGetStats )
		{
			StatsEntry entry = new StatsEntry();
			// Only the target limit is filled in; other fields keep their defaults.
			entry.max_number_targets = MAX_WIZEPANELS;
			return entry.getBytes();
		}


		if ( cmd instanceof CommCmDispGetSettings )
		{
			SettingsType settings = new SettingsType();
			settings.registered_wps.clear();
			for ( int panel_id : packets.keySet() )
			{
				if ( panel_id == 0 ) continue;
				settings.registered_wps.add( (long)panel_id );
			}
			// One less than the map size because key 0 is always present; with keys {0, 5, 7} this
			// is 2.
			settings.Current_Number_Registered_Panels = packets.size() - 1;
			settings.Maximum_Number_Registered_Panels = MAX_WIZEPANELS;
			return settings.getBytes();
		}




		if ( cmd instanceof CommCmDispSetIpSettings )
		{
			// Answers with an empty payload without applying anything.
			return new byte[0];
		}


		return null;
	}

	// target 0 is only accepted when called from the list filter
	private void require_target( final int target, final boolean call_from_list_filter_func ) throws WizePanelExceptions
	{
		if ( call_from_list_filter_func == false && target == 0 )
			throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_COMM_ERROR_ID_FILTER_LIST_NOT_SET);

		// Both checks raise the same error code, so the caller cannot tell them apart.
		if ( !packets.containsKey( target ) )
			throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_COMM_ERROR_ID_FILTER_LIST_NOT_SET);
	}
}
