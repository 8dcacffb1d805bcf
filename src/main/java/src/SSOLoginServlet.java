/*
 * Logs a user in by checking the submitted name and password, or a session cookie value, against a
 * remote service reached over HTTPS through HttpSecureConnectionSocketFactory. doProcess reads the
 * service address and port from the configuration database and asks doAssistantLogin for a
 * verdict. On success it creates or renews the servlet session, stores the configuration there for
 * OAMInterpreterServlet and sets four day-long cookies. A successful name-and-password check is
 * followed by a call to the service's logout path. A failure yields a page that shows an alert.
 */
package src;

import cgn.csta.configdbclient.ConfigDBClient;
import cgn.csta.configdbclient.exception.ConfigDBException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Servlet implementation class SSOLoginServlet
 */
public class SSOLoginServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static Logger logger = Logger.getLogger(SSOLoginServlet.class);
    
    boolean testing=false;
    
    /**
     * Falls back to an empty map when the configuration database fails, which then makes the
     * parsing of assistantHTTPSPort in doProcess throw NumberFormatException.
     */
    public Map<String, String> readConfig()
    {
        try
        {
            ConfigDBClient configDBClient = new ConfigDBClient("oami");
            return configDBClient.readConfigMap("init");
        }
        catch (ConfigDBException e)
        {
            logger.error("Error at read config.",e);
        }
        return new HashMap<String,String>();
    }
    
    /**
     * @throws IOException 
     * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doProcess(request,response);
    }
    
    /**
     * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doProcess(request,response);
    }
    
    
    
    private void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException {
        
        logger.debug("New login arrived.");
        Map<String,String> config = readConfig();
        int HttpsPort = Integer.parseInt(config.get("assistantHTTPSPort"));
        String IP = config.get("assistantIP");
        
        if(doAssistantLogin(request,IP,HttpsPort)==true)
        {
            HttpSession session= request.getSession(false);
            if(session==null)                       // if session does not exists -> create a new one.
            {
                session=request.getSession(true);   // create new session
                
                logger.debug("Session ID: "+session.getId()+ " New session created. Assistant login successful. Creating reply");
            }
            else
            {
                // An existing session keeps its attributes but gets a new ID, so an ID issued
                // before login is not carried over; getId afterwards returns the new ID, which the
                // cookie below uses.
                request.changeSessionId();          // renew the ID of the existing session
                logger.debug("Session ID: "+session.getId()+ " Session already exist. Assistant login successful. Creating reply");
            }
            
            // Create SID:
            String uname = request.getParameter("uname");
            // A random 64-bit value in decimal, which may carry a leading minus sign; it is only
            // handed to the client as a cookie and is not stored in the session.
            String SID = String.format("%d", new SecureRandom().nextLong());
            
            // Write back the configuration:
            session.setAttribute("config",config);
            
            // Create a cookie, which holds the session id:
            Cookie cookie = new Cookie("cg2500credential",session.getId());
            // 60 * 60 * 24 = 86400 seconds, so each cookie lasts one day; path / makes it visible
            // to every path on the host.
            cookie.setMaxAge(60 * 60 * 24);
            cookie.setPath("/");
            response.addCookie(cookie);
            
            // Create authentication level cookie:
            cookie = new Cookie("rg2500AuthLevel", "3");
            cookie.setMaxAge(60 * 60 * 24);
            cookie.setPath("/");
            response.addCookie(cookie);

            // Create user name cookie:
            cookie = new Cookie("rg2500Username", uname);
            cookie.setMaxAge(60 * 60 * 24);
            cookie.setPath("/");
            response.addCookie(cookie);
            
            // Create SID cookie:
            cookie = new Cookie("rg2500SessionID", SID);
            cookie.setMaxAge(60 * 60 * 24);
            cookie.setPath("/");
            response.addCookie(cookie);
            
            // set positive result
            PrintWriter out = response.getWriter();

            // send positive reply:
            
            out.write("<HTML><HEAD></HEAD><BODY><!-- LoginStatus = 0 -->Successful login!</BODY></HTML>");
            out.close();
            
        }
        
        else
        {
            
            logger.debug("Assistant login failed. Creating reply.");
            
            PrintWriter out = response.getWriter();
            // send negative reply:
            out.write("<HTML><HEAD><TITLE>Local Administrator Login failed</TITLE><meta http-equiv='expires' content='0'>"+
                    "<SCRIPT LANGUAGE='JavaScript'>alert ('Wrong User or Password');"+
                    "</SCRIPT></HEAD><BODY><!-- LoginStatus = 1 --></BODY></HTML>");
            out.close();
            
        }
        
    }
    
    public boolean doAssistantLogin(HttpServletRequest request,String IP, int HttpsPort)
    {
        String uname = request.getParameter("uname");
        String upwd = request.getParameter("upwd");
        logger.debug("doAssistantLogin started.");
        HttpEntity entity = null;
        // The request body is the fixed form text &key=val, while the actual instruction travels
        // in the X-SECMCJ header; if building the entity failed, it would stay null and the POST
        // would be sent without a body.
        HttpPost method = new HttpPost("/USSW/secmcj");
        try
        {
            entity = new StringEntity("&key=val");
        }
        catch (UnsupportedEncodingException e1) {}
        method.setEntity(entity);
        
        String checkcookie = request.getParameter("cookie");
        
        // With no cookie parameter the name and password are sent as "getLoginURL name:password";
        // with one, that value is checked as an existing session and is also sent as the
        // ASUNITY_SESSION cookie.
        if(checkcookie==null)
            method.setHeader(new BasicHeader("X-SECMCJ", "getLoginURL " + uname + ":" + upwd));
        else
        {
            // if a cookie has been sent, then call with the X-SECMCJ as isValidSession
            method.setHeader(new BasicHeader("X-SECMCJ", "isValidSession "+checkcookie));
            method.setHeader(new BasicHeader("Cookie", "ASUNITY_SESSION=" + checkcookie));
        }
        
        // A new client is built for each call and closed in the finally block, so no connection
        // state carries over between logins.
        HttpClient client = HttpClients.custom().setSSLSocketFactory(new HttpSecureConnectionSocketFactory()).build();
        HttpHost host = new HttpHost(IP, HttpsPort, "https");
        
        HttpResponse httpResponse = null;
        String cookie=null;
        boolean retval=false;
        try
        {
            httpResponse = client.execute(host, method);
            String res = EntityUtils.toString(httpResponse.getEntity());
            
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            // Any status other than 200 leaves retval false without the entries being read.
            if (statusCode == HttpStatus.SC_OK)
            {
                // The body is split into entries at & or at line ends with an optional CR, then
                // each entry at every =; e.g.
                // returnCode=SECM_OK_BOUNDARY&slogin=ASUNITY_SESSION=abc yields true and the
                // cookie abc, because the slogin value is taken from the third piece.
                Pattern p1 = Pattern.compile("(&|\r?\n)");
                Pattern p2 = Pattern.compile("=");
                for (String entry : p1.split(res))
                {
                    String[] values = p2.split(entry);
                    if(values[0].equals("returnCode"))
                        if (values[1].equals("SECM_OK_BOUNDARY") || values[1].equals("SECM_FORCECHANGE_PWD"))
                        {
                            retval=true;
                        }
                    if(values[0].equals("slogin"))
                    {
                        cookie=values[2];
                    }
                }
            }
            method.releaseConnection();
        }
        catch (IOException e)
        {
            // A network failure is logged and counts as a failed login.
            logger.fatal("Tried SSO, but failed."+e);
        }
        finally
        {
            HttpClientUtils.closeQuietly(client);
        }
        
        // if OK and no session cookie was checked, log out the login session again
        if(retval && checkcookie==null)
        {
            // Runs only after a successful name-and-password check, not after a session check;
            // redirects are disabled so the logout reply itself is the final response, and the
            // session value from slogin, when present, is sent as the cookie.
            HttpClient client_logout = HttpClients.custom().disableRedirectHandling().setSSLSocketFactory(new HttpSecureConnectionSocketFactory()).build();
            try
            {
                method = new HttpPost("/USSW/logout");
                if(cookie!=null)
                    method.setHeader("Cookie", "ASUNITY_SESSION=" + cookie);
                try
                {
                    entity = new StringEntity("&key=val&mode=X");
                }
                catch (UnsupportedEncodingException e1) {}
                method.setEntity(entity);
                client_logout.execute(host, method);
                
                method.releaseConnection();
            }
            catch (Exception e)
            {
                // Logout failures are only logged and do not change the login result.
                logger.fatal("doLogoutHP4K()",e);
            }
            finally
            {
                HttpClientUtils.closeQuietly(client_logout);
            }
        }
        return retval;
    }
}
