/*
 * Stand-in for the config DB client library (cgn.csta.configdbclient), which no registry serves.
 * It reads <configdb.dir>/<application>/<name>.properties, with the folder from the system
 * property configdb.dir.
 */
package cgn.csta.configdbclient;

import cgn.csta.configdbclient.exception.ConfigDBException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

public class ConfigDBClient
{
    private final String application;

    public ConfigDBClient(String application)
    {
        this.application = application;
    }

    static File file(String application, String name)
    {
        return new File(new File(System.getProperty("configdb.dir", "configdb"), application), name + ".properties");
    }

    public HashMap<String, String> readConfigMap(String name) throws ConfigDBException
    {
        File file = file(application, name);
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file))
        {
            properties.load(in);
        }
        catch (IOException e)
        {
            throw new ConfigDBException("Cannot read " + file.getAbsolutePath(), e);
        }
        HashMap<String, String> map = new HashMap<String, String>();
        for (String key : properties.stringPropertyNames())
        {
            map.put(key, properties.getProperty(key));
        }
        return map;
    }
}
