/*
 * Supplies TLS sockets to Apache HttpClient by forwarding every socket call to one
 * SSLConnectionSocketFactory built in the constructor. The constructor settles the protocol name,
 * builds an SSLContext for it whose certificate checks come from HTTPX509TrustManager, and pairs
 * that context with MyHostnameVerifier, which hands the host name check to the library's
 * DefaultHostnameVerifier. Once constructed, the instance holds no changing state, so the three
 * socket methods simply delegate.
 */
package src;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpHost;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;
import org.apache.log4j.Logger;

/**
 * Layered socket factory that delegates to an {@link SSLConnectionSocketFactory}
 * built on its own {@link SSLContext}.
 */
public class HttpSecureConnectionSocketFactory implements LayeredConnectionSocketFactory
{
    
    // private members:
    private static final Logger LOG = Logger.getLogger(HttpSecureConnectionSocketFactory.class);
    private static final String[] ENABLED_PROTOCOLS = new String[] { "TLSv1", "TLSv1.1", "TLSv1.2" };
    private SSLContext sslContext = null;
    private SSLConnectionSocketFactory sslConnectionFactory = null;
    /**
     * Default protocol; the constructors replace it only with a non-null argument, so new
     * HttpSecureConnectionSocketFactory() and new HttpSecureConnectionSocketFactory(null) both use
     * TLSv1.2.
     */
    private String sslProtocol = "TLSv1.2";
    
    /**
     * Constructor for HttpSecureConnectionSocketFactory - TLSv1.2
     */
    public HttpSecureConnectionSocketFactory()
    {
        this(null);
    }
    
    /**
     * Constructor for HttpSecureConnectionSocketFactory
     * @param protocol TLSv1, TLSv1.1, TLSv1.2, SSL
     */
    public HttpSecureConnectionSocketFactory(String protocol)
    {
        this(protocol, null);
    }
    
    /**
     * Constructor for HttpSecureConnectionSocketFactory
     * @param protocol TLSv1, TLSv1.1, TLSv1.2, SSL
     * @param suites supported cipher suites, or null for the defaults
     */
    public HttpSecureConnectionSocketFactory(String protocol, String[] suites)
    {
        if (protocol != null)
        {
            sslProtocol = protocol;
        }
        if (LOG.isDebugEnabled())
        {
            LOG.debug("SSL connection based on " + sslProtocol + " protocol created");
        }
        // sslContext is still null at this point, so getSSLContext builds a fresh context; the
        // protocol must be settled first because createSSLContext reads sslProtocol. The null
        // protocol array and the suites argument, null by default, leave those choices to
        // SSLConnectionSocketFactory.
        sslContext = getSSLContext();
        sslConnectionFactory = new SSLConnectionSocketFactory(sslContext, null, suites, new MyHostnameVerifier());
    }
    
    /**
     * Returns the SSLContext, creating it on first use
     * @return SSLContext an instance of the SSLContext
     */
    private SSLContext getSSLContext()
    {
        if (sslContext == null)
        {
            sslContext = createSSLContext();
        }
        else
        {
            LOG.warn("SSLContext already created...");
        }
        return sslContext;
    }
    
    /**
     * Creates an SSLContext for the configured protocol, initialized
     * with an {@link HTTPX509TrustManager} as trust manager.
     * @return SSLContext initialized SSLContext
     */
    private SSLContext createSSLContext()
    {
        try
        {
            // The builder already installs trust material, but the init call below re-initializes
            // the same context and its trust managers replace the builder's, so certificates are
            // judged by HTTPX509TrustManager; the null key managers and null random source let the
            // provider's defaults apply.
            sslContext = SSLContexts
                    .custom()
                    .loadTrustMaterial(null, new TrustSelfSignedStrategy())
                    .useProtocol(sslProtocol)
                    .build();
            
            sslContext.init(null, new TrustManager[]
            { new HTTPX509TrustManager(null) }, null);
            return sslContext;
        }
        catch (final KeyStoreException e)
        {
            // KeyStoreException and NoSuchAlgorithmException are subclasses of
            // GeneralSecurityException, so they must be caught before it; each failure is logged
            // and rethrown as the unchecked AuthSSLInitializationError, which then escapes the
            // constructor.
            LOG.error(e.getMessage(), e);
            throw new AuthSSLInitializationError("Keystore exception: " + e.getMessage());
        }
        catch (final NoSuchAlgorithmException e)
        {
            LOG.error(e.getMessage(), e);
            throw new AuthSSLInitializationError("Unsupported algorithm exception: " + e.getMessage());
        }
        catch (final GeneralSecurityException e)
        {
            LOG.error(e.getMessage(), e);
            throw new AuthSSLInitializationError("Key management exception: " + e.getMessage());
        }
    }
    
    public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException,
            UnknownHostException
    {
        return sslConnectionFactory.createLayeredSocket(socket, target, port, context);
    }
    
    public Socket createSocket(HttpContext context) throws IOException
    {
        return sslConnectionFactory.createSocket(context);
    }
    
    @Override
    public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
            InetSocketAddress localAddress, HttpContext context) throws IOException
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug("connectSocket() timeout=" + connectTimeout);
        }
        return sslConnectionFactory.connectSocket(connectTimeout, socket, host, remoteAddress, localAddress, context);
    }
    
    /**
     * All instances compare equal, because equality depends only on the exact runtime class, and
     * an instance of a subclass is never equal; hashCode returns the class's hash, so equal
     * objects share one hash.
     */
    public boolean equals(Object obj)
    {
        return ((obj != null) && obj.getClass().equals(HttpSecureConnectionSocketFactory.class));
    }
    
    public int hashCode()
    {
        return HttpSecureConnectionSocketFactory.class.hashCode();
    }
}
