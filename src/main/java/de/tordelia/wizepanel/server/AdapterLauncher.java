/*
 * Keeps one scheduled job for each enabled, error-free adapter configuration, and keeps that set
 * in step with the configuration store. run starts jobs for the current configurations. After
 * that, each change notice from FileAdapterManager calls what_to_do, which compares the running
 * jobs with the configurations now enabled, then removes or re-adds jobs. Each job is built by
 * reflection from the job class mapped to its configuration's class, and is driven by its own
 * Timer. Jobs and timers sit in two maps keyed by adapter name. run, stop and the change handler
 * share the object's lock, so a reload never overlaps a start or a stop.
 */
package de.tordelia.wizepanel.server;

import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.adapters.AdaptersChangeListener;
import de.tordelia.wizepanel.core.adapters.AggregateAdapter;
import de.tordelia.wizepanel.core.adapters.AscTimeTablesAdapter;
import de.tordelia.wizepanel.core.adapters.CsvAdapter;
import de.tordelia.wizepanel.core.adapters.DEAEMSAdapter;
import de.tordelia.wizepanel.core.adapters.EnergySaverAdapter;
import de.tordelia.wizepanel.core.adapters.ExchangeEMailAdapter;
import de.tordelia.wizepanel.core.adapters.ExchangeEWSAdapter;
import de.tordelia.wizepanel.core.adapters.ExchangeEWSOnlineAdapter;
import de.tordelia.wizepanel.core.adapters.ExchangeGraphAdapter;
import de.tordelia.wizepanel.core.adapters.GoogleCalendarAdapter;
import de.tordelia.wizepanel.core.adapters.HttpGeneralAdapter;
import de.tordelia.wizepanel.core.adapters.ICalendarAdapter;
import de.tordelia.wizepanel.core.adapters.SystemMonitorAdapter;
import de.tordelia.wizepanel.core.adapters.WebUntisAdapter;
import de.tordelia.wizepanel.core.adapters.TordeliaSimpleEventsAdapter;
import de.tordelia.wizepanel.core.adapters.XMLAdapter;
import de.tordelia.wizepanel.core.license.LicenseManager;
import de.tordelia.wizepanel.eventmanager.EventScheduler;
import de.tordelia.wizepanel.eventmanager.FileAdapterManager;
import de.tordelia.wizepanel.eventmanager.WPEventManager;
import de.tordelia.wizepanel.eventmanager.adapters.AdapterJob;
import de.tordelia.wizepanel.eventmanager.adapters.aggregate.AggregateTask;
import de.tordelia.wizepanel.eventmanager.adapters.asc_timetables.AscTimeTablesTask;
import de.tordelia.wizepanel.eventmanager.adapters.csv.CsvTask;
import de.tordelia.wizepanel.eventmanager.adapters.dea_ems.DeaEmsTask;
import de.tordelia.wizepanel.eventmanager.adapters.energysaver.EnergySaverTask;
import de.tordelia.wizepanel.eventmanager.adapters.googlecal.GoogleCalendarTask;
import de.tordelia.wizepanel.eventmanager.adapters.http_general.HttpGeneralTask;
import de.tordelia.wizepanel.eventmanager.adapters.icalendar.ICalendarTask;
import de.tordelia.wizepanel.eventmanager.adapters.ms_ews.MSEWSTask;
import de.tordelia.wizepanel.eventmanager.adapters.ms_ews_online.MSEWSOnlineTask;
import de.tordelia.wizepanel.eventmanager.adapters.ms_exchange_aaa.ExchangeMailTask;
import de.tordelia.wizepanel.eventmanager.adapters.ms_graph.MSGraphTask;
import de.tordelia.wizepanel.eventmanager.adapters.simple_events.SimpleEventsTask;
import de.tordelia.wizepanel.eventmanager.adapters.systemmonitor.SystemMonitorTask;
import de.tordelia.wizepanel.eventmanager.adapters.webuntis.WebUntisTask;
import de.tordelia.wizepanel.eventmanager.adapters.xml.XMLTask;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class AdapterLauncher extends AppWrapper {

	private static final Logger logger = LogManager.getLogger(AdapterLauncher.class);
	/**
	 * Running jobs keyed by adapter name; m_timers uses the same keys, so each job's Timer is
	 * found under its name.
	 */
	private Map<String, AdapterJob> m_tasks = new HashMap<String, AdapterJob>();
	private Map<String, Timer> m_timers = new HashMap<String, Timer>();
	/**
	 * True only between run and stop; change notices arriving outside that window are ignored.
	 */
	private boolean is_running = false;
	private final WPEventManager em;

	// Configuration type to job class
	private final Map<Class<? extends AbstractAdapterConfiguration>, Class<? extends AdapterJob>> adapter2job = 
			new HashMap<Class<? extends AbstractAdapterConfiguration>, Class<? extends AdapterJob>>();


	public AdapterLauncher(Services services, WPEventManager em) {
		super(services, "Adapters", true);
		this.em = em;


		FileAdapterManager.getManager().addChangeListener( new AdaptersChangeListener() {
			@Override
			public void changed() {
				AdapterLauncher.this.what_to_do();
			}
		});


		// Lookup is by the configuration's exact runtime class, so a class not listed here, even a
		// subclass of a listed one, is logged as unknown and never started.
		this.adapter2job.put(ExchangeEMailAdapter.class , 	 ExchangeMailTask.class);
		this.adapter2job.put(ExchangeEWSAdapter.class , 	 MSEWSTask.class);
		this.adapter2job.put(ExchangeEWSOnlineAdapter.class, MSEWSOnlineTask.class);
		this.adapter2job.put(ExchangeGraphAdapter.class, MSGraphTask.class);
		this.adapter2job.put(DEAEMSAdapter.class , 			 DeaEmsTask.class);
		this.adapter2job.put(AscTimeTablesAdapter.class, 	 AscTimeTablesTask.class);
		this.adapter2job.put(WebUntisAdapter.class , 		 WebUntisTask.class);
		this.adapter2job.put(XMLAdapter.class , 			 XMLTask.class);
		this.adapter2job.put(ICalendarAdapter.class , 		 ICalendarTask.class);
		this.adapter2job.put(GoogleCalendarAdapter.class , 	 GoogleCalendarTask.class);
		this.adapter2job.put(CsvAdapter.class , 	 		 CsvTask.class);
		this.adapter2job.put(HttpGeneralAdapter.class , 	 HttpGeneralTask.class);
		this.adapter2job.put(SystemMonitorAdapter.class,	 SystemMonitorTask.class);
		this.adapter2job.put(EnergySaverAdapter.class,	 	 EnergySaverTask.class);
		this.adapter2job.put(TordeliaSimpleEventsAdapter.class, SimpleEventsTask.class);
		
		this.adapter2job.put(AggregateAdapter.class, AggregateTask.class);
	}


	public synchronized boolean run() {


		// Logs every known adapter, enabled or not, before the enabled ones are started.
		for (AbstractAdapterConfiguration a : FileAdapterManager.getManager().getAllAdapters()) {
			logger.info("AllAdapter:"+a.getName() + "/"+ a.getType());
		}
		
		for (AbstractAdapterConfiguration a  : FileAdapterManager.getManager().getEnabledAdapters(LicenseManager.getManager())) {
			// Configurations reporting any error are skipped, here and in what_to_do alike.
			if (a.getErrors().size() != 0) continue;
			this.add(a);
		}

		this.is_running = true;
		return true;		
	}




	private void add(AbstractAdapterConfiguration configuration) {
		AdapterJob adapterjob = null;

		// A reflective failure is logged as fatal and only this adapter is left out; if the
		// constructor itself throws, the cause is logged.
		try {
			
			Class c = this.adapter2job.get(configuration.getClass());
			if (c == null) {
				logger.fatal("Unknown adapter: "+configuration.getName());
				return;
			}
			
			// Each job class needs a public constructor taking exactly (Logger,
			// AbstractAdapterConfiguration, EventScheduler), since getConstructor finds public
			// ones only.
			Constructor ctor = c.getConstructor(new Class[] { Logger.class, AbstractAdapterConfiguration.class, EventScheduler.class } );

			// Each job gets a logger named after its own class, plus the event manager's shared
			// scheduler.
			adapterjob = (AdapterJob)ctor.newInstance(LogManager.getLogger(c) , configuration ,  em.getScheduler());
		}
		catch (NoSuchMethodException e) { logger.fatal("Bad adapter: NoSuchMethodException:"+e.getMessage()); return; }
		catch (SecurityException e)     { logger.fatal("Bad adapter: SecurityException:"+e.getMessage()); return; }
		catch (InstantiationException e){ logger.fatal("Bad adapter: InstantiationException:"+e.getMessage()); return; }
		catch (IllegalAccessException e){ logger.fatal("Bad adapter: IllegalAccessException:"+e.getMessage()); return; }
		catch (IllegalArgumentException e){ logger.fatal("Bad adapter: IllegalArgumentException:"+e.getMessage()); return; }
		catch (InvocationTargetException e){ logger.fatal("Bad adapter: InvocationTargetException:"+e.getCause().getClass()); 
		logger.fatal(e.toString());
		logger.fatal(e.getCause().toString());
		return; }

		logger.info("New adapter: "+configuration.getName() + "/"+ configuration.getType()+"/" + configuration.getIntervalSecs()+"s/"+configuration.toString());	
		m_tasks.put(configuration.getName(), adapterjob);
		Timer timer = new Timer("WP-A-"+configuration.getName());
		m_timers.put(configuration.getName(), timer);
		// First run after one second, then every getIntervalSecs seconds. The multiplication is
		// done in long, so large second counts do not overflow int. Timer rejects a period of zero
		// or less, so the interval must be positive.
		timer.scheduleAtFixedRate(adapterjob, 1000L, configuration.getIntervalSecs() * 1000L);
	}



	public synchronized void stop() {
		// Clearing the flag first means a change notice waiting for the lock returns at once when
		// stop releases it.
		this.is_running =  false;
		for (Map.Entry<String, AdapterJob> entry : m_tasks.entrySet()) {
			entry.getValue().stop(1000L);
		}
		m_tasks.clear();
		// Jobs are stopped before their timers are cancelled; cancelling a Timer ends its thread.
		for (Timer t : m_timers.values()) t.cancel();
		m_timers.clear();
	}



	public boolean isRunning() {
		return this.is_running ;
	}



	/**
	 * Example: A runs with c1, and B also runs; the store now holds A with c2 (not equal to c1),
	 * and C. A and C go to newa. A, whose c1 matches no enabled configuration, and B go to del. A
	 * and B are removed, then A and C are added.
	 */
	private synchronized void what_to_do() {
		if (!this.is_running) return;


		// Was removed or inserted ? 
		Map<String, AbstractAdapterConfiguration> enabled = new HashMap<String, AbstractAdapterConfiguration>();
		Map<String, AbstractAdapterConfiguration> newa = new HashMap<String, AbstractAdapterConfiguration>();

		for (AbstractAdapterConfiguration a  : FileAdapterManager.getManager().getEnabledAdapters(LicenseManager.getManager())) {
			if (a.getErrors().size() != 0) continue;
			enabled.put(a.getName() , a);	

			// found is set only when a running job has the same name and an equal configuration,
			// so a changed configuration counts as new.
			boolean found = false;
			for (Map.Entry<String, AdapterJob> entry : m_tasks.entrySet()) {
				if (entry.getKey().equals(a.getName())) {
					if (entry.getValue().getAdapter().equals( a ) ) found = true;
				}
			}
			if (found == false) newa.put(a.getName() , a);
		}

		// Find items to delete
		List<String> del = new LinkedList<String>();
		for (Map.Entry<String, AdapterJob> entry : m_tasks.entrySet()) {
			// An entry is kept only when its name is still enabled and its running configuration
			// equals some enabled configuration; any other entry is deleted.
			if ((enabled.keySet().contains(entry.getKey())) && (enabled.values().contains(entry.getValue().getAdapter()))) {}
			else {
				del.add(entry.getKey());
			}
		}

		logger.info("NEWADAPTERS: NOW[{}] NEW[{}] => DEL[{}] ADD[{}]",
				WpUtils.implode(",",m_tasks.keySet()),
				WpUtils.implode(",",enabled.keySet()),
				WpUtils.implode(",",del),
				WpUtils.implode(",",newa.keySet()));

		// Removal must come first. A changed adapter is in both lists, and add's put would
		// otherwise replace its map entries while the old job and timer keep running.
		for (String name : del) 
			remove(name);
		for (AbstractAdapterConfiguration configuration : newa.values()) 
			add(configuration);
	}


	private void remove(String n) {

		// An unknown name does nothing. For a known name the job is stopped, its timer cancelled,
		// and the name passed to the shared scheduler's removeAdapterStuff.
		AdapterJob j =  m_tasks.remove(n);
		if (j != null) {
			j.stop(1000L);
			Timer t = m_timers.remove(n);
			if (t != null) t.cancel();

			logger.info("Removed adapter: {}", n );
			this.em.getScheduler().removeAdapterStuff(n);
		}
	}


}
