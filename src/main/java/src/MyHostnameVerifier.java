package src;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.log4j.Logger;

/**
 * A simple HostnameVerifier implementation that allows all hostnames.
 */
class MyHostnameVerifier implements HostnameVerifier
{
    
    private static final Logger LOG = Logger.getLogger(MyHostnameVerifier.class);
    
    public boolean verify(String hostname, SSLSession session)
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug("Server with IP " + hostname + " is verified...");
        }
        return true;
    }
}
