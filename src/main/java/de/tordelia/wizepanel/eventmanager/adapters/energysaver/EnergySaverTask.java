/*
 * Each run takes the current hour and tests it against the adapter's sleep period, which may run
 * past midnight. On leaving the period it sends every configured room's target its own required
 * wakeup, or its wakeup when that is zero. On entering the period it sends the adapter's sleep
 * time. Inside the period, with at most one hour left, it halves long wakeup intervals. The
 * in_period flag carries the last state between runs.
 */
package de.tordelia.wizepanel.eventmanager.adapters.energysaver;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.adapters.EnergySaverAdapter;
import de.tordelia.wizepanel.eventmanager.EventScheduler;
import de.tordelia.wizepanel.eventmanager.adapters.AdapterJob;
import de.tordelia.wizepanel.server.http.WpUpiServerStaticFactory;
import de.tordelia.wizepanel.upi.engine.dispatchers.DispatcherPool;
import de.tordelia.wizepanel.upi.routing.UpiRouterItem;
import de.tordelia.wizepanel.upi.routing.UpiRoutingHandler;
import de.tordelia.wizepanel.upi.routing.UpiTargetItem;

import java.util.Calendar;
import java.util.List;

import org.apache.logging.log4j.Logger;

public class EnergySaverTask extends AdapterJob {

	private final EnergySaverAdapter adapter;

	/**
	 * Starts true, so a first run outside the period takes the wakeup branch and sends every room
	 * its wakeup value.
	 */
	private boolean in_period = true;

	public EnergySaverTask(Logger _logger, AbstractAdapterConfiguration cfg_, EventScheduler _parent) {
		super(_logger, cfg_, _parent);
		adapter = (EnergySaverAdapter) cfg_;
	}

	@Override
	public void singleRun() {
		int curTimeInHours = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		check(curTimeInHours);
	}
	
	/**
	 * Sends the sleep or wakeup time to all rooms when the sleep period starts or ends.
	 */
	private void check(int _curTimeInHours) {
		int timeFrom = adapter.getTimeFrom();
		int timeTo = adapter.getTimeTo();

		// Shifts a period that wraps midnight onto a 0..47 scale: from 22 to 6 becomes 22..30, and
		// hour 3 (below 22) becomes 27, which is inside; hour 12 stays 12, which is outside.
		if (timeTo < timeFrom)
			timeTo += 24;
		if (_curTimeInHours < adapter.getTimeFrom())
			_curTimeInHours += 24;

		boolean inperiod_now = _curTimeInHours >= timeFrom && _curTimeInHours < timeTo;

		// A run inside the period when the flag is already set sends nothing unless the period's
		// last hour has begun.
		if (in_period && !inperiod_now) {
			logger.info("WakeUp");
			send_(-1);
			in_period = false;
		} else if (inperiod_now) {
			if (!in_period) {
				logger.info("GotoSleep");
				send_(adapter.sleepTime());
				in_period = true;
			} else {
				// With timeTo 30 and current hour 29 the remaining difference is 1, so staggering
				// repeats on every run during that hour.
				if (timeTo - _curTimeInHours <= 1)
					staggerWakeup();
			}
		}
	}

	/**
	 * @param _sleepTimeInMinutes wakeup time to send, or -1 to use each target's required wakeup
	 */
	private void send_(int _sleepTimeInMinutes) {
		UpiRoutingHandler handler = WpUpiServerStaticFactory.getRoutingHandler();
		
		for (String room : adapter.rooms()) {
			UpiTargetItem targetItem = handler.getTargetByName(room);
			if (targetItem == null)
				continue;
			UpiRouterItem r = handler.getRouterByTargetId(targetItem.getId());
			// The value -1 is a marker meaning each target gets its own wakeup, not a literal
			// time.
			int time = _sleepTimeInMinutes == -1 ? targetItem.getParams().getRequiredWakeup() : _sleepTimeInMinutes;
			// A zero required wakeup is unset; the wakeup value is used instead (as in
			// UpiRoutingHandler.validate_targets).
			if (_sleepTimeInMinutes == -1 && time == 0)
				time = targetItem.getParams().getWakeup();
			try {
				// The target id must parse as an integer; a NumberFormatException is not caught
				// here and ends the loop.
				DispatcherPool.getPool().sendWakeUpTime(r.getId(), Integer.parseInt(targetItem.getId()), time, false);
			} catch (WizePanelExceptions ex) {
				logger.error("Bad", ex);
			}
		}
	}

	/**
	 * Shortens the wakeup interval of targets that would otherwise wake up after the period ends.
	 */
	private void staggerWakeup() {
		Calendar cal = Calendar.getInstance();
		int minute = cal.get(Calendar.MINUTE);
		UpiRoutingHandler handler = WpUpiServerStaticFactory.getRoutingHandler();
		for (String room : adapter.rooms()) {
			UpiTargetItem t = handler.getTargetByName(room);
			if (t == null)
				continue;
			// getWakeup()/60 is compared with the minutes left in this hour: at minute 40, 20
			// remain, so a wakeup of 1800 gives 30 > 20 and is halved to 900, unless that is below
			// the required wakeup.
			if (t.getParams().getWakeup()/60 <= 60 - minute)
				continue;
			int time = t.getParams().getWakeup() / 2;
			if (time < t.getParams().getRequiredWakeup())
				time = t.getParams().getRequiredWakeup();
			UpiRouterItem r = handler.getRouterByTargetId(t.getId());
			try {
				DispatcherPool.getPool().sendWakeUpTime(r.getId(), Integer.parseInt(t.getId()), time, false);
			} catch (WizePanelExceptions ex) {
				logger.error("Bad", ex);
			}
		}		
	}
}
