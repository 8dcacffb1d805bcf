/*
 * Stand-in for the config DB client library's log4j loader: configures log4j from
 * <configdb.dir>/<application>/log4j.properties.
 */
package cgn.csta.configdbclient;

import org.apache.log4j.PropertyConfigurator;

public class Log4jLoader
{
    private final String application;

    private Log4jLoader(String application)
    {
        this.application = application;
    }

    public static Log4jLoader getInstance(String application)
    {
        return new Log4jLoader(application);
    }

    public void loadLog4jProperties()
    {
        PropertyConfigurator.configure(ConfigDBClient.file(application, "log4j").getAbsolutePath());
    }
}
