/*
 * Stand-in for the config DB client library's exception.
 */
package cgn.csta.configdbclient.exception;

public class ConfigDBException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ConfigDBException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
