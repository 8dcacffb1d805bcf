package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.BeforeClass;
import org.junit.Test;

public class LoginIT
{
    private static final String ASSISTANT = "https://localhost:" + OamiClient.ASSISTANT_PORT + "/USSW/";
    
    @BeforeClass
    public static void startAssistant() throws Exception
    {
        OamiClient.startAssistant();
    }
    
    @Test
    public void userPasswordLogin() throws Exception
    {
        OamiClient client = new OamiClient();
        // A wrong password must give status marker 1 and set no cookie.
        HttpResponse response = client.execute(new HttpGet(OamiClient.BASE + "/login?uname=admin&upwd=wrong"));
        assertTrue(OamiClient.text(response).contains("<!-- LoginStatus = 1 -->"));
        assertEquals(0, response.getHeaders("Set-Cookie").length);
        
        response = client.execute(new HttpGet(OamiClient.BASE + "/login?uname=admin&upwd=secret"));
        assertTrue(OamiClient.text(response).contains("<!-- LoginStatus = 0 -->"));
        ArrayList<String> cookies = new ArrayList<String>();
        for (Header header : response.getHeaders("Set-Cookie"))
        {
            // Keeps only the name=value part of each Set-Cookie, so "JSESSIONID=ABC; Path=/"
            // becomes "JSESSIONID=ABC".
            cookies.add(header.getValue().split(";")[0]);
        }
        assertEquals(5, cookies.size());
        assertTrue(cookies.toString(), cookies.get(0).startsWith("JSESSIONID="));
        // The second cookie must carry the session value under the other name: JSESSIONID=ABC
        // expects cg2500credential=ABC.
        assertEquals(cookies.get(0).replace("JSESSIONID=", "cg2500credential="), cookies.get(1));
        assertEquals(Arrays.asList("rg2500AuthLevel=3", "rg2500Username=admin"), cookies.subList(2, 4));
        assertTrue(cookies.get(4).startsWith("rg2500SessionID="));
        
        // The same client still holds the cookies from the first login, yet the test expects a
        // fresh JSESSIONID, different from the earlier one.
        response = client.execute(new HttpGet(OamiClient.BASE + "/login?uname=admin&upwd=secret"));
        String renewed = response.getFirstHeader("Set-Cookie").getValue().split(";")[0];
        assertTrue(renewed, renewed.startsWith("JSESSIONID=") && !renewed.equals(cookies.get(0)));
    }
    
    @Test
    public void cookieLogin() throws Exception
    {
        CloseableHttpClient assistant = HttpClients.custom().setSSLSocketFactory(new HttpSecureConnectionSocketFactory()).build();
        HttpPost post = new HttpPost(ASSISTANT + "secmcj");
        post.setHeader("X-SECMCJ", "getLoginURL admin:secret");
        String reply = EntityUtils.toString(assistant.execute(post).getEntity());
        // (?s) lets .* cross the line break in the two-line reply, so
        // "returnCode=SECM_OK_BOUNDARY\nslogin=ASUNITY_SESSION=ab12" yields "ab12"; with no match,
        // replaceFirst returns the whole reply unchanged.
        String id = reply.replaceFirst("(?s).*slogin=ASUNITY_SESSION=(\\w+).*", "$1");
        try
        {
            assistant.execute(new HttpPost(ASSISTANT.replace("localhost", "127.0.0.1") + "secmcj"));
            fail("The Assistant's certificate names localhost, not 127.0.0.1");
        }
        catch (SSLPeerUnverifiedException e)
        {
        }
        
        OamiClient client = new OamiClient();
        // The cookie login is repeated to show that the id stays usable after the first successful
        // use.
        assertTrue(client.login("cookie=" + id).contains("<!-- LoginStatus = 0 -->"));
        assertTrue(client.login("cookie=" + id).contains("<!-- LoginStatus = 0 -->"));
        
        post = new HttpPost(ASSISTANT + "logout");
        post.setHeader("Cookie", "ASUNITY_SESSION=" + id);
        EntityUtils.consume(assistant.execute(post).getEntity());
        // A new client carries no cookies from the earlier logins, so only the id given in the
        // query decides the outcome.
        assertTrue(new OamiClient().login("cookie=" + id).contains("<!-- LoginStatus = 1 -->"));
    }
}
