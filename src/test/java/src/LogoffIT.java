/*
 * Checks that /logoff expires each cookie the request sent, and that a request from a client with
 * no session gets the not-authenticated page.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.junit.Test;

public class LogoffIT
{
    @Test
    public void logoffExpiresEveryCookieSent() throws Exception
    {
        HttpGet get = new HttpGet(OamiClient.BASE + "/logoff");
        get.setHeader("Cookie", "rg2500AuthLevel=3; JSESSIONID=ABC");
        HttpResponse response = new OamiClient().execute(get);
        Header[] cookies = response.getHeaders("Set-Cookie");
        // Both cookies sent at 199 must come back, each expired with Max-Age=0 and set on Path=/.
        assertEquals(2, cookies.length);
        for (Header cookie : cookies)
        {
            assertTrue(cookie.getValue(), cookie.getValue().contains("Max-Age=0") && cookie.getValue().contains("Path=/"));
        }
        assertTrue(OamiClient.text(response).contains("<BODY>Logged off!</BODY>"));
    }
    
    @Test
    public void requestWithoutSessionIsNotAuthenticated() throws Exception
    {
        // A fresh client sends no cookies, so there is no session to authenticate.
        HttpResponse response = new OamiClient().execute(new HttpGet(OamiClient.BASE + "/anything?cmd=GetStatus"));
        assertTrue(OamiClient.text(response).contains("<BODY>Session not authenticated.</BODY>"));
    }
}
