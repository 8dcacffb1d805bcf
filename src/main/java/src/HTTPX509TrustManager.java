/*
 * Wraps the first X509 trust manager that the platform's default TrustManagerFactory yields for
 * the given key store. Client checks and accepted issuers are passed straight to it. A server
 * check that it rejects gets one second chance: a lone certificate that names itself as issuer, is
 * valid today and verifies with its own public key is accepted, and anything else rethrows the
 * delegate's exception.
 */
package src;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

/**
 * Trust manager that trusts what the default trust manager of the given key store
 * (null: the JVM's default trust store) trusts, and also a server that presents
 * a single self-signed certificate within its validity dates.
 */
public class HTTPX509TrustManager implements X509TrustManager
{
    
    // private members:
    private static final Logger LOG = Logger.getLogger(HTTPX509TrustManager.class);
    /**
     * Set only by the constructor, which either assigns it or throws, so every check method has a
     * delegate to call.
     */
    private X509TrustManager standardTrustManager = null;
    
    public HTTPX509TrustManager(KeyStore keystore) throws NoSuchAlgorithmException, KeyStoreException
    {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keystore);
        // Only the first X509TrustManager counts; any later ones in the factory's array are
        // ignored.
        for (javax.net.ssl.TrustManager trustManager : factory.getTrustManagers())
        {
            if (trustManager instanceof X509TrustManager)
            {
                standardTrustManager = (X509TrustManager) trustManager;
                return;
            }
        }
        throw new NoSuchAlgorithmException("No X509 trust manager found");
    }
    
    public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException
    {
        // Client certificates get no self-signed fallback, so the delegate's verdict is final.
        standardTrustManager.checkClientTrusted(certificates, authType);
    }
    
    public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException
    {
        try
        {
            standardTrustManager.checkServerTrusted(certificates, authType);
        }
        catch (CertificateException e)
        {
            // The fallback needs exactly one certificate whose subject equals its issuer; a null
            // array, an empty array or a chain of two or more rethrows the original failure.
            if (certificates == null || certificates.length != 1
                    || !certificates[0].getSubjectX500Principal().equals(certificates[0].getIssuerX500Principal()))
            {
                throw e;
            }
            // An expired or not-yet-valid certificate throws here, so the caller sees that
            // CertificateException rather than the delegate's.
            certificates[0].checkValidity();
            try
            {
                // A certificate that names itself as issuer but was signed with another key fails
                // here, and the delegate's exception e is rethrown, not e1.
                certificates[0].verify(certificates[0].getPublicKey());
            }
            catch (GeneralSecurityException e1)
            {
                throw e;
            }
            // Returning normally from this branch is what accepts the certificate.
            if (LOG.isDebugEnabled())
            {
                LOG.debug("Self-signed server certificate trusted: " + certificates[0].getSubjectX500Principal());
            }
        }
    }
    
    public X509Certificate[] getAcceptedIssuers()
    {
        // Certificates accepted only through the self-signed fallback do not appear in this list.
        return standardTrustManager.getAcceptedIssuers();
    }
}
