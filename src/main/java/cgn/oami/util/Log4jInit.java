package cgn.oami.util;

import cgn.csta.configdbclient.Log4jLoader;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * This class loads Log4j config file on start of the web application
 * Additionally it prints a message on start of web application
 * to show all is OK (in opposite just tomcat starts and OAMI does not
 * because of error in configs)
 */

public class Log4jInit implements ServletContextListener
{

    // private members:
    private static Logger logger;

    public void contextDestroyed(ServletContextEvent arg0) {}

    /**
     * Resetting first drops appenders from any earlier Log4j setup, so only the loaded properties
     * apply. The two info lines are logged only after loading returns, so their absence in the log
     * means the listener failed.
     */
    public void contextInitialized(ServletContextEvent arg0) {
        // New log4j config. Reset first...
        LogManager.resetConfiguration();
        // The logger is fetched only after the new configuration is in place.
        Log4jLoader.getInstance("oami").loadLog4jProperties();
        logger = Logger.getLogger(Log4jInit.class);
        logger.info("log4j initialized.");
        logger.info("OAMI started.");
    }
}
