/*
 * Boots the server side of the panel. The constructor loads users, groups and the display
 * configuration, checks the license at once and then hourly, loads the template zips and watches
 * their directory, and finally builds the list of wrapped sub-applications. start() walks that
 * list front to back and runs each entry that is flagged to run. It aborts at the first essential
 * entry that fails. stop() walks the list back to front. The event manager is shared by the
 * EventManager wrapper, which stops it, and the adapter launcher.
 */
package de.tordelia.wizepanel.server;

import de.tordelia.wizepanel.core.WpDisplayUtils;
import de.tordelia.wizepanel.core.WpFile;
import de.tordelia.wizepanel.core.WpFileUtils;
import de.tordelia.wizepanel.core.WpTimeUtils;
import de.tordelia.wizepanel.core.groups.GroupManager;
import de.tordelia.wizepanel.core.license.LicenseManager;
import de.tordelia.wizepanel.core.locator.WpSystemLocator;
import de.tordelia.wizepanel.core.users.UserData;
import de.tordelia.wizepanel.core.users.UserManager;
import de.tordelia.wizepanel.eventmanager.WPEventManager;
import de.tordelia.wizepanel.server.http.HTTPServer;
import de.tordelia.wizepanel.server.http.WpUpiServerLocator;
import de.tordelia.wizepanel.server.http.WpUpiServerStaticFactory;
import de.tordelia.wizepanel.services.WpServiceLauncher;
import de.tordelia.wizepanel.sessions.Communicator;
import de.tordelia.wizepanel.sessions.ResourceBuilder;
import de.tordelia.wizepanel.templates.TemplateInfo;
import de.tordelia.wizepanel.templates.TemplateManager;
import de.tordelia.wizepanel.upi.engine.transactions.TransactionManager;

import java.io.File;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Services {
    private final static Logger logger = LogManager.getLogger(Services.class); 

	/**
	 * Order matters: start() runs entries front to back and stop() stops them back to front.
	 */
	private final List<AppWrapper> _apps = new LinkedList<>();
	
	/**
	 * the template directory used by tpl_manager
	 */
	private final WpFile tpl_dir = new WpFile(WpFile.WpFileType.TEMPLATE_FILE);
	
	/**
	 * the template manager
	 */
	private final TemplateManager tpl_manager = new TemplateManager(true);
	
	/**
	 * log facility
	 */	
	private final ILauncherLog log;
	
	/**
	 * singleton instance of Services
	 */
	public static Services app;
	
	/**
	 * event manager
	 */
	private final WPEventManager _em = new WPEventManager();

	/**
	 * Result of the previous license check. It starts false, so a first check without a valid
	 * license does not exit; only a change from valid to invalid does.
	 */
	private boolean has_valid_license = false;
	
	/**
	 * Stays empty until start() completes without an essential failure, then holds the formatted
	 * start time.
	 */
	public String started_at = "";
	
	
	/**
	 * Creates an instance of the client server class
	 * @param log is the log facility used by the services
	 */
	public Services(ILauncherLog log){
		this.log = log;
		// Assigned before anything is loaded, so the static app already refers to this instance
		// while the rest of construction runs.
		app = this;
		
		String users_file = WpUpiServerStaticFactory.getServerLocator().getString(WpUpiServerLocator.WpUpiServerLocatorPropType.USER_MANAGEMENT_FILE);
		// When loading fails, a default ADMIN account named "user" in group superGroup is added in
		// memory.
		if(!UserManager.getManager().fromFile(users_file)){
			UserManager.getManager().add("user", "", UserData.UserRole.ADMIN, "superGroup", "superGroup", "0");
			// A file that is there but could not be read is kept, so its users are not overwritten.
			if (!new File(users_file).exists())
				UserManager.getManager().saveToFile(users_file);
		}
		

		String groups_file = WpUpiServerStaticFactory.getServerLocator().getString(WpUpiServerLocator.WpUpiServerLocatorPropType.GROUP_MANAGEMENT_FILE);
		// Unlike the users file, the result of loading the groups file is not checked.
		GroupManager.getManager().fromFile(groups_file);
		
		WpDisplayUtils.read_config_file_stream(WpFileUtils.readTextFile(new File(WpSystemLocator.getLocator().getDisplaysFile())));
		
		// A pending TransactionManager error ends the process with exit code 9 before the license,
		// template or app setup.
		if(TransactionManager.getErrorMessage() != null){
			logger.fatal(TransactionManager.getErrorMessage());
			System.exit(9);
		}
		
		/** CHECK LICENSE **/
		this.check_license();
		// The first repeat comes after 60,000 ms (one minute), then every 3,600,000 ms (one hour).
		// A Timer created this way runs on a non-daemon thread, so that thread keeps the JVM
		// alive.
		new Timer().scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				check_license();
			} 
		} , 60_000, 3_600_000);
		
		/** templates **/
		tpl_manager.setTemplates(tpl_dir.list("zip"));
		Warnings.getInstance().reset(false);
		// Repeats the startup zip scan whenever the monitor reports a change under the template
		// directory.
		WpFileMonitor.getInstance().addChangeListener(new WpFileMonitor.WpFileChangeListener(){
			@Override
			public void fileChanged(String file) {
				tpl_manager.setTemplates(tpl_dir.list("zip"));
			}},tpl_dir.getResolvedFileName(),1000);
		
		// Logs each loaded template with its display type and its counts of sources and events.
		for(TemplateInfo t : tpl_manager.getTemplateInfoList()){
			logger.info("Template[{}] {} [s:{},e:{}] ",t.getName(),t.display().getTypeDescription(),t.numberOfSources(),t.numberOfEvents());
		}
		
		/** Server Applications **/		
		create_apps();
	}

	public TemplateManager templateManager(){
		return tpl_manager;
	}
	
	public WPEventManager eventManager(){
		return _em;
	}

	public List<AppWrapper> getApps(){
		return _apps;
	}

	public void create_apps() {
		AppWrapper app_http = new AppWrapper(this,"HTTP",true,true){
			private final HTTPServer server = new HTTPServer();
			private boolean is_running = false;
			@Override
			public void stop() {
				server.stopEverything();
				is_running = false;
			}
			
			@Override
			public boolean run() {
				// Mirrors what the server's start reported, so a failed start leaves the flag
				// false and start() marks the error.
				is_running = server.start();
				return is_running;
			}
			@Override
			public boolean isRunning() {
				return is_running;
			}
		};

		AppWrapper app_em = new AppWrapper(this,"EventManager",false){
			private boolean running = false;
			@Override
			public void stop() {
				if(isRunning()){
					_em.stop();
					running = false;
				}
			}
			@Override
			public boolean run() {
				// Only sets the flag; _em already exists as a field of Services and is not started
				// here.
				if(!isRunning()){
					running = true;
				}
				return true;
			}
			@Override
			public boolean isRunning() {
				return running;
			}
		};


		AppWrapper app_rb = new AppWrapper(this,"ResourceBuilder",false){
			private ResourceBuilder _rb;
			@Override
			public void stop() {
				if(isRunning()){
					_rb.stopEverything();
					_rb = null;
				}
			}
			@Override
			public boolean run() {
				if(!isRunning()){
					// Takes the shared ResourceBuilder.instance instead of creating one. stop()
					// clears the reference, so a later run picks up the same instance again.
					_rb = ResourceBuilder.instance;
				}
				return true;
			}
			@Override
			public boolean isRunning() {
				return (_rb != null);
			}
		};
		
		AppWrapper app_com = new AppWrapper(this,"Communicator",false){
			private Communicator _c;
			@Override
			public void stop() {
				if(isRunning()){
					_c.stopEverything();
					_c = null;
				}
			}

			@Override
			public boolean run() {
				if(!isRunning()){
					_c = Communicator.instance;
				}
				return true;
			}
			@Override
			public boolean isRunning() {
				return (_c != null);
			}
		};
		
		AppWrapper app_fs = new AppWrapper(this,"ServiceLauncher",false){
			private WpServiceLauncher _fs;
			@Override
			public void stop() {
				if(isRunning()){
					_fs.stopEverything();
					_fs = null;
				}
			}

			@Override
			public boolean run() {
				if(!isRunning()){
					// Unlike the ResourceBuilder and Communicator wrappers, this one creates a
					// fresh launcher on each run after a stop.
					_fs = new WpServiceLauncher();
				}
				return true;
			}
			@Override
			public boolean isRunning() {
				return (_fs != null);
			}
		};

		// Receives the same event manager that the EventManager wrapper stops.
		AppWrapper app_adapters = new AdapterLauncher(this,_em);
		
		
		_apps.add(app_http);
		_apps.add(app_em);
		_apps.add(app_rb);
		_apps.add(app_com);
		if(app_fs != null)
			_apps.add(app_fs);
		_apps.add(app_adapters);
	}
	
	/**
	 * Counts the shown apps first so that progress lines read "n/total"; with three shown apps,
	 * the second logs "  + 2/3  Name". It returns false only when an essential app fails. A
	 * non-essential failure is flagged, and the loop continues.
	 */
	public boolean start() {
		log.log(GUI.tr("starting"));

		int counter = 0;
		for(AppWrapper app : _apps){
			if(app.doShow())
				counter++;
		}
		
		int nmb = 0;
		for(AppWrapper app : _apps){
			// Clears any error flag from an earlier start so that only this round's failures
			// remain.
			app.setErrorOnRun(false);
			if(app.doShow()){			
				log.log("  + "+(++nmb)+"/"+counter+"  "+app.getAppName()+(app.doRun() ? (app.isRunning() ? " (skipped, already running)" :"") : " (skipped)"));

				if(app.doRun() && !app.isRunning()){
					if(!app.run()){
						app.setErrorOnRun(true);
						log.log(GUI.tr("failed"));
						if(app.isEssential()){
							log.log(GUI.tr("essential.application.stop"));
							return false;
						}
					}else{
						log.log(GUI.tr("status.running"));
					}
				}
			}else{
				// For hidden apps, doRun and isRunning are not checked, and the result of run is
				// dropped.
				app.run(); // run the application silent.
			}
		}
		// Reached only when no essential app failed.
		started_at = WpTimeUtils.date2str(new Date());
		return true;
	}
	
	public void stop(boolean log_on_screen) {
		if(log_on_screen){
			log.log(GUI.tr("stopping"));
		}
		int nmb = 0;
		int counter = 0;
		for(AppWrapper app : _apps){
			if(app.doShow())
				counter++;
		}
		// Numbers count down for shown apps: with three, they log 3/3, 2/3, then 1/3.
		for(int i = _apps.size()-1;i>=0;i--){
			AppWrapper app = _apps.get(i);
			if(app.doShow()){			
				if(log_on_screen){
					log.log("  + "+(counter - nmb++)+"/"+counter+"  "+app.getAppName());
				}
				app.stop();
				if(log_on_screen){
					log.log(GUI.tr("status.stopped"));
				}
			}else{
				app.stop();
			}
		}
	}
	
	/**
	 * Logs the content of VERSION.txt, found through the WIZEPANEL_HOME placeholder path, together
	 * with the license details. It exits with code 1 only when the previous check had a valid
	 * license and this one does not.
	 */
	private void check_license(){		
		LicenseManager mgr = LicenseManager.getManager();
		
		String version = WpFileUtils.readTextFile(new WpFile("${env_var:WIZEPANEL_HOME}/VERSION.txt").getJavaFile());
		logger.info("VERSION: " + version);
		logger.info("LICENSE: " + mgr.toString());
		if(mgr.exists())
		    logger.info("LICENSE: " + mgr.license().rawString());
		else logger.info("LICENSE: file not found");
		if(!mgr.hasValidLicense() && has_valid_license){
			logger.fatal("NOT VALID LICENSE FOUND. EXITING.");
			System.exit(1);
		}
		// Updated after the comparison, so the next hourly run compares against this result.
		has_valid_license = mgr.hasValidLicense();
	}
}
