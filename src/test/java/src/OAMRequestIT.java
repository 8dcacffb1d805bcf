/*
 * Integration tests of command requests and config uploads on the deployed war. Login runs once
 * before all tests on one shared client, whose cookies then authenticate every request. The oami
 * "init" config map supplies JobDir, where upload() looks for the job file named in the XML
 * answer, and BackupFile, where the uploaded content is expected to land.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.ContentType;
import org.junit.BeforeClass;
import org.junit.Test;

import cgn.csta.configdbclient.ConfigDBClient;

public class OAMRequestIT
{
    private static final OamiClient client = new OamiClient();
    private static HashMap<String, String> config;
    
    @BeforeClass
    public static void login() throws Exception
    {
        OamiClient.startAssistant();
        assertTrue(client.login("uname=admin&upwd=secret").contains("<!-- LoginStatus = 0 -->"));
        // JobDir and BackupFile are read from this map by upload() and the upload tests.
        config = new ConfigDBClient("oami").readConfigMap("init");
    }
    
    /** Sends the upload; returns the job file named in the XML answer, after checking the answer's status. */
    private static File upload(String fileContent, String status) throws Exception
    {
        String xml = OamiClient.text(client.execute(OamiClient.upload(fileContent)));
        // The leading "\n" ties the match to the start of a line in the answer.
        assertTrue(xml, xml.contains("\n<PSWConfJobStatus>" + status + "</PSWConfJobStatus>"));
        // For an answer line "<PSWConfJobID>42</PSWConfJobID>" this returns the file 42.cfg in
        // JobDir.
        Matcher id = Pattern.compile("\n<PSWConfJobID>(\\d+)</PSWConfJobID>").matcher(xml);
        assertTrue(xml, id.find());
        return new File(config.get("JobDir"), id.group(1) + ".cfg");
    }
    
    @Test
    public void plainRequests() throws Exception
    {
        HttpPost post = new HttpPost(OamiClient.BASE + "/status/info");
        post.setEntity(new StringEntity("cmd=GetStatus&upwd=secret&name=Alpha", ContentType.APPLICATION_FORM_URLENCODED));
        HttpResponse response = client.execute(post);
        // The command and the name value come back lowercased: GetStatus becomes getstatus, Alpha
        // becomes alpha.
        assertEquals("getstatus", response.getFirstHeader("X-OAM-Cmd").getValue());
        assertTrue(response.getFirstHeader("Content-Type").getValue().startsWith("text/xml"));
        String xml = OamiClient.text(response);
        assertTrue(xml, xml.contains("<field name=\"name\">alpha</field>\n")
                && xml.contains("<field name=\"requesturi\">/status/info</field>\n"));
        assertFalse(xml, xml.contains("upwd") || xml.contains("secret"));
        
        // A .bin path is expected to get text/plain name=value lines instead of XML.
        response = client.execute(new HttpGet(OamiClient.BASE + "/files/report.bin?name=Beta"));
        assertEquals("text/plain", response.getFirstHeader("Content-Type").getValue());
        List<String> lines = Arrays.asList(OamiClient.text(response).split("\n"));
        assertTrue(lines.toString(), lines.contains("name=beta") && lines.contains("requesturi=/files/report.bin"));
    }
    
    @Test
    public void goodUpload() throws Exception
    {
        // Answer status 1 is expected, and the job file is expected to record jobstatus 5 along
        // with a jobduration.
        File job = upload("uploaded config", "1");
        assertEquals("uploaded config", new String(Files.readAllBytes(new File(config.get("BackupFile")).toPath()), StandardCharsets.UTF_8));
        HashMap<String, String> status = Util.readConfig(job, "=", "#");
        assertEquals("5", status.get("jobstatus"));
        assertNotNull(status.get("jobduration"));
    }
    
    @Test
    public void failedUploads() throws Exception
    {
        // An upload with no file part is expected to give answer status 2 and jobstatus 1 in its
        // job file.
        assertEquals("1", Util.readConfig(upload(null, "2"), "=", "#").get("jobstatus"));
        
        File backup = new File(config.get("BackupFile"));
        // Putting a directory where the backup file goes makes writing it fail, which is expected
        // to give answer status 2 and jobstatus 2.
        backup.delete();
        assertTrue(backup.mkdir());
        try
        {
            assertEquals("2", Util.readConfig(upload("uploaded config", "2"), "=", "#").get("jobstatus"));
        }
        finally
        {
            // Removes the directory so that later uploads can write the backup file again; delete
            // succeeds only because the directory is empty.
            backup.delete();
        }
    }
}
