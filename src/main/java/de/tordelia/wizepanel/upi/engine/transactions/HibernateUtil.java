/*
 * Builds the single Hibernate SessionFactory when the class loads, from the configuration file
 * path supplied by the server locator, and exposes it, its connection URL and its statistics to
 * the package. The static fields initialise in textual order, so logger exists before
 * buildSessionFactory logs. config is set as a side effect of that build and is read later by
 * getConnectionURL. shutdown closes the shared factory, and nothing rebuilds it afterwards.
 */
package de.tordelia.wizepanel.upi.engine.transactions;

import de.tordelia.wizepanel.core.PrettyPrinter;
import de.tordelia.wizepanel.server.http.WpUpiServerLocator;
import de.tordelia.wizepanel.server.http.WpUpiServerStaticFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.Configuration;
import org.hibernate.stat.Statistics;

class HibernateUtil{
	private static Logger logger = LogManager.getLogger(HibernateUtil.class);
	private static Configuration config;
    private static final SessionFactory sessionFactory = buildSessionFactory();
     
    private HibernateUtil(){}
     
    /**
     * Any failure, including a missing or invalid config file, is logged and rethrown as
     * ExceptionInInitializerError, so the class fails to initialise and later uses raise
     * NoClassDefFoundError.
     */
    private static SessionFactory buildSessionFactory() {
    	try {
    		WpUpiServerLocator locator = WpUpiServerStaticFactory.getServerLocator();
    		logger.debug("HIBERNATE_CFG: " + locator.getString(WpUpiServerLocator.WpUpiServerLocatorPropType.HIBERNATE_CFG_FILE));
    		config = new Configuration().configure(new File(locator.getString(WpUpiServerLocator.WpUpiServerLocatorPropType.HIBERNATE_CFG_FILE)));
    		// The registry is built from the same properties the Configuration parsed, so both
    		// work from one set of settings.
    		StandardServiceRegistry registry = new StandardServiceRegistryBuilder().applySettings(config.getProperties()).build();
            return config.buildSessionFactory(registry);
        } catch (Throwable ex) {
            logger.error("Could not bring up hibernate.", ex);
            throw new ExceptionInInitializerError(ex);
        }
    }
     
    public static SessionFactory getSessionFactory(){
        return sessionFactory;
    }
     
    public static void shutdown(){
        getSessionFactory().close();
    }

	/**
	 * Returns null when the configuration sets no hibernate.connection.url property.
	 */
	public static String getConnectionURL() {
		return config.getProperty("hibernate.connection.url");
	}
	
	/**
	 * Does nothing unless statistics are enabled in the configuration; the HashMap keeps no fixed
	 * key order, so the order of entries handed to PrettyPrinter.condensed is unspecified.
	 */
	public static void logStatistics() {
		Map<String,Object> stats = new HashMap<String,Object>();
		Statistics statistics =  sessionFactory.getStatistics();
		if( !statistics.isStatisticsEnabled() ) return;
		stats.put("ConnectCount", statistics.getConnectCount());
		stats.put("FlushCount", statistics.getFlushCount());
		stats.put("TransactionCount", statistics.getTransactionCount());
		stats.put("SuccessfulTransactionCount", statistics.getSuccessfulTransactionCount());
		stats.put("SessionOpenCount", statistics.getSessionOpenCount());
		stats.put("SessionCloseCount", statistics.getSessionCloseCount());
		stats.put("QueryExecutionCount", statistics.getQueryExecutionCount());
		stats.put("QueryExecutionMaxTime", statistics.getQueryExecutionMaxTime());
		stats.put("CollectionFetchCount", statistics.getCollectionFetchCount());
		stats.put("CollectionLoadCount", statistics.getCollectionLoadCount());
		stats.put("CollectionRecreateCount", statistics.getCollectionRecreateCount());
		stats.put("CollectionRemoveCount", statistics.getCollectionRemoveCount());
		stats.put("CollectionUpdateCount", statistics.getCollectionUpdateCount());
		stats.put("EntityDeleteCount", statistics.getEntityDeleteCount());
		stats.put("EntityFetchCount", statistics.getEntityFetchCount());
		stats.put("EntityLoadCount", statistics.getEntityLoadCount());
		stats.put("EntityInsertCount", statistics.getEntityInsertCount());
		stats.put("EntityUpdateCount", statistics.getEntityUpdateCount());
		
		logger.info("DBSTATS: " + PrettyPrinter.condensed(stats));
	}
}
