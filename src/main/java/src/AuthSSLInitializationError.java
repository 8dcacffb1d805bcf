package src;

/**
 * Thrown when the SSL context of a secure connection cannot be set up.
 */
public class AuthSSLInitializationError extends Error
{
    private static final long serialVersionUID = 1L;
    
    /**
     * An Error, so a catch of Exception does not catch it.
     */
    public AuthSSLInitializationError(String message)
    {
        super(message);
    }
}
