/*
 * Ends a browser login by expiring every cookie the request brought and answering with a small
 * HTML page that shows the given report text; GET and POST both report "Logged off!", and
 * OAMInterpreterServlet calls doProcess directly when a session is missing.
 */
package src;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Servlet implementation class LogoffServlet
 */
public class LogoffServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static Logger logger = Logger.getLogger(LogoffServlet.class);
    
    /**
     * @throws IOException 
     * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doProcess("Logged off!", request,response);
    }
    
    /**
     * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doProcess("Logged off!", request,response);
    }
    
    
    public void doProcess(String report,HttpServletRequest request,HttpServletResponse response) throws IOException
    {
        logger.debug("Logoff arrived.");

        // do logout:
        if (request != null)
        {
            if (request.getCookies() != null)
            {
                // Each cookie is re-sent with max age 0, which tells the browser to delete it; the
                // browser matches a cookie by name and path, and request cookies carry no path, so
                // path / is set so that the deletion reaches cookies stored at the root.
                for (Cookie cookie : request.getCookies())
                {
                    // delete cookie:
                    cookie.setMaxAge(0);
                    cookie.setPath("/");
                    cookie.setValue("x");
                    response.addCookie(cookie);
                }
            }
        }
        PrintWriter out = response.getWriter();
        out.write("<HTML><HEAD><TITLE>Logoff</TITLE></HEAD><BODY>"+report+"</BODY></HTML>");
        out.close();
        
    }
}
