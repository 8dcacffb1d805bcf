package src;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Reads the META-INF/MANIFEST.MF file of the web application on start
 * and provides a static method to get the version information from it.
 */
public class ProjectInfo implements ServletContextListener
{
    
    // private members:
    private static String version=null;
    
    /**
     * returns version information
     * @return version information
     */
    public static String getVersion()
    {
        // Null until contextInitialized has run.
        return version;
    }
    
    public void contextDestroyed(ServletContextEvent arg0)
    {
    }
    
    public void contextInitialized(ServletContextEvent event)
    {
        // Read version information:
        
        Properties prop = new Properties();
        // A missing manifest gives a null stream, so load throws NullPointerException and the
        // version becomes "Unknown". Properties also accepts the manifest's "Key: value" lines. A
        // manifest without Specification-Version leaves the version null.
        try (InputStream in = event.getServletContext().getResourceAsStream("/META-INF/MANIFEST.MF"))
        {
            prop.load(in);
            version=prop.getProperty("Specification-Version");
        }
        catch (IOException | NullPointerException e)
        {
            version="Unknown";
        }
        
    }
    
}
