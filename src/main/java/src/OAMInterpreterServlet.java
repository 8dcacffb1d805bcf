/*
 * Runs an external script for each authenticated request and relays its result as the HTTP
 * response. doProcess requires an existing session and takes the config map that the login stored
 * in it. executeScript writes the request parameters and headers to a temporary input file, fills
 * the configured "Execute" command with four temporary file paths, and runs it. When the script
 * leaves both output files, the output config entries become response headers and the output data
 * file becomes the body, sent raw or as text. Multipart uploads are saved to the configured backup
 * file after the script runs, and the matching job file gets a new status.
 */
package src;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

/**
 * Servlet implementation class OAMInterpreterServlet
 */
public class OAMInterpreterServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static Logger logger = Logger.getLogger(OAMInterpreterServlet.class);
    
    boolean testing=false;
    
    /**
     * @throws IOException 
     * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doProcess(request,response);
    }
    
    /**
     * @throws IOException 
     * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        doProcess(request,response);
    }
    
    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        
        // Get session
        HttpSession session = request.getSession(false);
        String sessionID;
        
        // not authenticated:
        if (session == null)
        {
            // The session must come from an earlier login, since getSession(false) never creates
            // one; without it the logoff page is sent and the request's cookies are expired.
            logger.error("New general message arrived. Version number: "+ProjectInfo.getVersion()+" but session was not authenticated!");
            // redirect to logoff
            new LogoffServlet().doProcess("Session not authenticated.", request, response);
            return;
        }
        else
        {
            sessionID = session.getId();
        }
        
        logger.fatal("Session ID: "+sessionID+" New general message arrived. Version number: "+ProjectInfo.getVersion()+" getting the config from the session!");
        // Stored by SSOLoginServlet at login; if the attribute is missing, config is null and the
        // first config.get in executeScript throws, which the catch below turns into a 500 reply.
        HashMap<String, String> config=(HashMap<String,String>)session.getAttribute("config");
        
        
        try
        {
            executeScript(request,response,sessionID,config);
        }
        catch(Exception e)
        {
            logger.error("Session ID: "+sessionID +" executeScript error",e);
            // Calling sendError on a response that is already committed would throw
            // IllegalStateException, so once output has started the error is only logged.
            if (!response.isCommitted())
            {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }
    
    private FileItem handleMultiPartRequest(HttpServletRequest request,HashMap<String, String> scriptheader,File inputDataFile)
    {
        // Create a factory for disk-based file items
        DiskFileItemFactory factory = new DiskFileItemFactory();
        
        // Uploaded items too large to keep in memory are spilled to the temporary directory that
        // already holds the input files.
        factory.setRepository(inputDataFile.getParentFile());
        // Create a new file upload handler
        ServletFileUpload upload = new ServletFileUpload(factory);
        // Parse the request
        FileItem result=null;
        try
        {

            List<FileItem> items = upload.parseRequest(request);
            
            // Form fields are copied by name into scriptheader, overwriting entries with the same
            // key; a file part stores the client's file name under "filename", and if several
            // files are sent only the last one is returned.
            for (FileItem item : items)
            {
                if (item.isFormField())
                {
                    scriptheader.put(item.getFieldName(), item.getString());
                    logger.debug("Multipart field: "+item.getFieldName()+" = "+item.getString());
                }
                else
                {
                    scriptheader.put("filename", item.getName());
                    result = item;
                }
            }

        }
        catch (Exception e)
        {
            // Any parse failure is logged at debug level only and reaches the caller as a null
            // result.
            logger.debug("OAMInterpreterServlet::handleMultiPartRequest: Error: "+e.toString()+" Error msg: "+e.getMessage()+" StackTrace: "+e.getStackTrace().toString());
            result = null;
        }
        
        return result;
    }
    
    public void executeScript(HttpServletRequest request,HttpServletResponse response,String sessionID,HashMap<String, String> config) throws IOException
    {
        HashMap<String,String> scriptheader = new HashMap<String,String>();
        
        // get names of input and output files
        File inputConfigFile=File.createTempFile("input", ".cfg");
        // Each createTempFile call creates a new, uniquely named empty file, so concurrent
        // requests never share these paths.
        File inputDataFile=File.createTempFile("input", ".dat");
        File outputConfigFile=File.createTempFile("output", ".cfg");
        File outputDataFile=File.createTempFile("output", ".dat");
        outputConfigFile.delete(); // the script creates the output files; their existence afterwards shows it produced a result
        outputDataFile.delete();
        
        // prepare input cfg file, leaving out the password
        Enumeration<String> attrs = request.getParameterNames();
        // Parameter and header names and values are lower-cased before being stored, and the
        // password parameter is skipped; headers are read second, so a header whose lower-cased
        // name matches a parameter replaces it, e.g. parameter cmd=a and header Cmd: B leave
        // cmd=b.
        while (attrs.hasMoreElements()) 
        {
            String entry=attrs.nextElement();
            if (entry.equals("upwd")) continue;
            scriptheader.put(entry.toLowerCase(), request.getParameter(entry).toLowerCase());
        }
        attrs = request.getHeaderNames();
        while (attrs.hasMoreElements()) 
        {
            String entry=attrs.nextElement();
            if (entry.equals("upwd")) continue;
            scriptheader.put(entry.toLowerCase(), request.getHeader(entry).toLowerCase());
        }
        // Added after both loops, so this key always holds the raw request URI rather than any
        // lower-cased parameter or header of the same name.
        scriptheader.put("requesturi", request.getRequestURI());
        
        boolean isMultiPart = ServletFileUpload.isMultipartContent(request);
        // For uploads both keys are forced to the fixed value 1F0001, overriding anything taken
        // from parameters or headers.
        if (isMultiPart)
        {
            scriptheader.put("oamentry", "1F0001"); 
            scriptheader.put("cmd", "1F0001");
        }

        logger.debug("Session ID: "+sessionID+ " writting config file. Scriptheader:"+scriptheader.toString());
        Util.writeConfig(inputConfigFile,"=","#",scriptheader);
        scriptheader.clear();
        
        
        // The "Execute" value is a format string that receives the four files in this order, e.g.
        // "run %s %s %s %s" becomes run followed by the input cfg, input dat, output cfg and
        // output dat paths; the input data file exists but is still empty at this point.
        String command = String.format(config.get("Execute"), inputConfigFile,inputDataFile,outputConfigFile,outputDataFile);
        
        logger.debug("Session ID: "+sessionID+ " Starting execute command: " + command);
        // The command's output lines are used only for the error log when the script leaves no
        // result.
        ArrayList<String> scriptExecute = Util.executeCommand(command, Util.ExecMode.Silent);
        logger.debug("Session ID: "+sessionID+ " Finished execute command: "+ command +", result: \n" +scriptExecute.toString());
        
        if (outputConfigFile.exists() && outputDataFile.exists())
        {
            
            logger.debug("Session ID: "+sessionID+ " File output*.cfg and output*.dat exists.");
            scriptheader = Util.readConfig(outputConfigFile, "=", "#");
            boolean isXML = false;
            logger.debug("Session ID: "+sessionID+ " Response header from output*.cfg: \n" + scriptheader.toString());
            // Every output config entry becomes a response header; the body is treated as XML only
            // when the key is exactly Content-Type and its value exactly text/xml, so text/xml;
            // charset=UTF-8 takes the binary path.
            for (String Entry : scriptheader.keySet())
            {
                response.addHeader(Entry, scriptheader.get(Entry));
                if (Entry.equals("Content-Type")) if (scriptheader.get(Entry).equals("text/xml"))
                    isXML=true;
            }
            
            boolean fileUploadErr=false;
            if(isMultiPart)
            {
                logger.debug("MultiPart message, first try to read file.");
                // The multipart body is parsed only now, after the script has run, because saving
                // the upload needs the job ID the script wrote to the output data file.
                FileItem upfile = handleMultiPartRequest(request, scriptheader, inputDataFile);
                if (upfile == null)
                {
                    logger.debug("OAMInterpreterServlet::executeScript: Error to handle received file.");
                    fileUploadErr = true;
                }
                else
                {
                    File jobfile = getJobFromResponse(outputDataFile, config.get("JobDir"));
                    if (jobfile.exists())
                    {
                        logger.debug("Correct job. Saving content to "+config.get("BackupFile"));
                        // Status 5 is written after a successful save and 2 after a failed one; a
                        // failure also sets fileUploadErr so the XML reply below is patched to
                        // match.
                        String newstatus="5";
                        try
                        {
                            upfile.write(new File(config.get("BackupFile")));
                        }
                        catch(Exception e)
                        {
                            logger.error("Some upload error. Reason: "+e.getMessage());
                            newstatus="2";
                            fileUploadErr=true;
                        }
                        jobStatusUpdate(jobfile, newstatus);
                    }
                }
            }
            
            
            if (isXML == false)    // check the flag now, if the response is xml or binary
            {
                // Binary replies are copied to the output stream unchanged, in chunks of up to
                // 10240 bytes.
                DataInputStream in = new DataInputStream(new FileInputStream(outputDataFile));
                ServletOutputStream out = response.getOutputStream();
                
                byte[] buf = new byte[10240];
                int length;
                while (in != null && (length = in.read(buf)) != -1) 
                {
                    out.write(buf, 0, length);
                }
                in.close();
    
                logger.debug("Session ID: "+sessionID+ " Servlet response was a binary file.");
            }
            else
            {
                StringBuilder sb = new StringBuilder();
                PrintWriter out = response.getWriter();
                
                BufferedReader stream=new BufferedReader(new FileReader(outputDataFile));
                // Lines are read while the reader reports ready, and each is re-terminated with a
                // single \n, so CRLF line ends become LF.
                while(stream.ready())
                {
                    sb.append(stream.readLine()).append("\n");
                }
                stream.close();
                
                // mark the job status in the response as failed
                if (fileUploadErr)
                {
                    // The tag "<PSWConfJobStatus>" is 18 characters long, so pos+18 is the first
                    // character of its content, e.g. <PSWConfJobStatus>5</PSWConfJobStatus>
                    // becomes <PSWConfJobStatus>2</PSWConfJobStatus>; only one character is
                    // replaced, and only when the tag is found past index 0.
                    int pos=sb.indexOf("<PSWConfJobStatus>");
                    if (pos>0)
                    {
                        sb.setCharAt(pos+18, '2');
                    }
                }
                
                String output=sb.toString();
                out.print(output);
                
                logger.debug("Session ID: "+sessionID+ " Servlet response  XML body: \n" + output.replaceAll("\n", ""));
            }
        }
        else
        {
            // Without both output files nothing is written to the body, so the client gets an
            // empty response.
            logger.error("Script execution error. Results:");

            for (String line:scriptExecute)
            {
                logger.error(line);
            }
        }
        // All four files are removed after the response is written; deleting a file the script
        // never created just returns false.
        inputConfigFile.delete();
        inputDataFile.delete();
        outputConfigFile.delete();
        outputDataFile.delete();
    }
    
    private void jobStatusUpdate(File jobfile, String newstatus)
    {
        logger.debug("Job status update.");
        // jobduration is the number of milliseconds since the job file's starttime, e.g. a
        // starttime of 1000 and a current time of 5000 give 4000; Long.decode also accepts 0x hex
        // or leading-zero octal, and a missing starttime makes it throw, which propagates out of
        // executeScript.
        HashMap<String,String> map = Util.readConfig(jobfile, "=", "#");
        map.put("jobstatus", newstatus);
        
        map.put("jobduration", Long.toString(System.currentTimeMillis()-Long.decode(map.get("starttime"))));
        Util.writeConfig(jobfile, "=", "#", map);
    }
    
    private File getJobFromResponse(File outputDataFile,String path)
    {
        File jobfile=null;
        try
        {
            // The last line that starts with the opening tag supplies the ID once both tags are
            // stripped, e.g. <PSWConfJobID>42</PSWConfJobID> gives 42 and the file path/42.cfg;
            // with no such line the file name is just .cfg.
            String jobid="";
            BufferedReader stream=new BufferedReader(new FileReader(outputDataFile));
            while(stream.ready())
            {
                String line=stream.readLine();
                if (line.startsWith("<PSWConfJobID>"))
                {
                    jobid=line.replace("<PSWConfJobID>","").replace("</PSWConfJobID>","");
                }
            }
            stream.close();
            logger.debug("Job ID extracted from response: "+jobid);
            jobfile = new File(path,jobid+".cfg");
        }
        catch(Exception e)
        {
            // On a read failure the trace goes to standard error and null is returned.
            e.printStackTrace();
        }
        return jobfile;
    }
    
}
