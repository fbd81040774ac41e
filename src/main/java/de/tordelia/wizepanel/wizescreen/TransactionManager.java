/*
 * Keeps one shared list of transaction records with increasing ids. CommandSpool adds a record for
 * each received image and lists, removes or clears records on request. Each add first prunes
 * records older than a fixed age, and finished records are pruned on demand. Compound work on the
 * list synchronizes on the list itself.
 */
package de.tordelia.wizepanel.wizescreen;

import de.tordelia.wizepanel.prot.basic.CommHeader;
import de.tordelia.wizepanel.prot.comm.types.TransactionStatus;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TransactionManager
{
	private static final TransactionManager _man = new TransactionManager();
	/**
	 * Single calls on this synchronized list lock internally, but iteration must hold the list's
	 * lock, as remove, cleanup and the callers do.
	 */
	private List<TransactionStatus> transactions;
	/**
	 * Last id handed out; it is changed only inside the synchronized add, so ids start at 1 and go
	 * up by one.
	 */
	private long transaction_id;

	private TransactionManager()
	{
		transactions = Collections.synchronizedList( new LinkedList<TransactionStatus>() );
		transaction_id = 0;
	}

	public static TransactionManager getManager()
	{
		return _man;
	}

	/**
	 * Each record is created already finished and stamped with the current time, so
	 * cleanup_finished removes it and cleanup ages it out.
	 */
	public synchronized long add( CommHeader header )
	{
		cleanup();
		TransactionStatus status = new TransactionStatus( ++transaction_id, header.getCommandId(), header.getDestAddr(), TransactionStatus.STATUS_FINISHED );
		status.setLifetime( System.currentTimeMillis() );
		transactions.add( status );
		return transaction_id;
	}

	/**
	 * Returns the live list, not a copy; callers must lock it while iterating.
	 */
	public List<TransactionStatus> getTransactions()
	{
		return transactions;
	}

	public void remove( long id )
	{
		synchronized ( transactions )
		{
			Iterator<TransactionStatus> it = transactions.iterator();
			while ( it.hasNext() )
			{
				TransactionStatus trans = it.next();
				if ( trans.getId() == id )
				{
					it.remove();
					break;
				}
			}
		}
	}

	public void clear()
	{
		transactions.clear();
	}

	public void cleanup()
	{
		// 24 * 60 * 1000 ms is 1,440,000 ms, that is 24 minutes.
		final long millis_before_deleting_finished_transaction = 24L * 60L * 1000L;
		final long keep_transactions_after = System.currentTimeMillis() - millis_before_deleting_finished_transaction;

		synchronized ( transactions )
		{
			Iterator<TransactionStatus> it = transactions.iterator();
			while ( it.hasNext() )
			{
				TransactionStatus trans = it.next();
				if ( trans.lifetime() < keep_transactions_after )
					it.remove();
			}
		}
	}

	public void cleanup_finished()
	{
		synchronized ( transactions )
		{
			Iterator<TransactionStatus> it = transactions.iterator();
			while ( it.hasNext() )
			{
				TransactionStatus trans = it.next();
				if ( trans.isFinished() )
					it.remove();
			}
		}
	}
}
