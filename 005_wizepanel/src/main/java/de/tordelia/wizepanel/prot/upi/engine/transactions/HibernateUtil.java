/*
 * Builds a single Hibernate SessionFactory when the class is first loaded, from a configuration
 * file whose path comes from the server locator. It exposes that factory, and the configured
 * connection URL, to TransactionManager.
 */
package de.tordelia.wizepanel.prot.upi.engine.transactions;

import de.tordelia.wizepanel.prot.upi.engine.WpUpiServerLocator;
import de.tordelia.wizepanel.prot.upi.engine.WpUpiServerStaticFactory;

import java.io.File;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.MappingException;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AnnotationConfiguration;

class HibernateUtil {

  private static AnnotationConfiguration config;
  private static SessionFactory sessionFactory;

  static {
    // Mapping and Hibernate errors are logged and not rethrown, so the class still loads and
    // getSessionFactory then returns null.
    try {

      WpUpiServerLocator locator = WpUpiServerStaticFactory.getServerLocator();

      Logger.getLogger(HibernateUtil.class).debug(
          "HIBERNATE_CFG: "
              + locator.getString(WpUpiServerLocator.WpUpiServerLocatorPropType.HIBERNATE_CFG_FILE));

      config = new AnnotationConfiguration().configure(new File(locator
          .getString(WpUpiServerLocator.WpUpiServerLocatorPropType.HIBERNATE_CFG_FILE)));

      sessionFactory = config.buildSessionFactory();

    } catch ( MappingException e ) {

      Logger.getLogger(HibernateUtil.class).error(e.getMessage());
      System.err.println("Could not bring up hibernate.");
    } catch ( HibernateException e ) {
      Logger.getLogger(HibernateUtil.class).error(e.getMessage());
      System.err.println("Could not bring up hibernate.");
    }
  }

  public static synchronized SessionFactory getSessionFactory() {

    return sessionFactory;
  }

  public static void shutdown() {

    getSessionFactory().close();
  }

  /**
   * Reads hibernate.connection.url from the loaded configuration; TransactionManager.getManager
   * passes it to the constructor.
   */
  public static String getConnectionURL() {

    return config.getProperty("hibernate.connection.url");
  }
}
