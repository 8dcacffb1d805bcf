package src;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.log4j.Logger;

/**
 * A simple HostnameVerifier implementation that allows a hostname only when the server's certificate names it.
 */
class MyHostnameVerifier implements HostnameVerifier
{
    
    private static final Logger LOG = Logger.getLogger(MyHostnameVerifier.class);
    
    /**
     * The debug line is written before the check and does not reflect its result. The answer comes
     * wholly from DefaultHostnameVerifier.
     */
    public boolean verify(String hostname, SSLSession session)
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug("Server with IP " + hostname + " is verified...");
        }
        return new DefaultHostnameVerifier().verify(hostname, session);
    }
}
