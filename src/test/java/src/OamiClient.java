package src;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Integration test helper: calls the war that Cargo deploys, keeping cookies,
 * and starts the Assistant stand-in once for all tests.
 */
class OamiClient
{
    /**
     * Ports come from the system properties oami.port and assistant.port, defaulting to 8080 and
     * 8443.
     */
    static final String BASE = "http://localhost:" + System.getProperty("oami.port", "8080");
    static final String ASSISTANT_PORT = System.getProperty("assistant.port", "8443");
    /**
     * Non-null once a start has been attempted; guarded by the class lock through the synchronized
     * method.
     */
    private static Process assistant;
    
    private final CloseableHttpClient client = HttpClients.createDefault();
    
    static synchronized void startAssistant() throws Exception
    {
        // Lets every test class call this, while the JVM starts only one child process.
        if (assistant != null)
        {
            return;
        }
        // Runs the java launcher of the running JVM on a .java file in single-file source mode,
        // with paths relative to the working directory; inheritIO shows the child's output in the
        // test log.
        assistant = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/assistant/AssistantServer.java",
                ASSISTANT_PORT, "stubs/assistant/users.properties").inheritIO().start();
        // Kills the child when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(assistant::destroy));
        // Tries up to 120 connections 500 ms apart, about 60 seconds; the first successful connect
        // means the server is listening, and try-with-resources closes the probe socket.
        for (int i = 0; i < 120; i++)
        {
            try (Socket socket = new Socket("localhost", Integer.parseInt(ASSISTANT_PORT)))
            {
                return;
            }
            catch (IOException e)
            {
                Thread.sleep(500);
            }
        }
        throw new IllegalStateException("The Assistant stand-in did not start");
    }
    
    HttpResponse execute(HttpUriRequest request) throws IOException
    {
        HttpResponse response = client.execute(request);
        // Reads the whole body into memory, so that text() can read it later and more than once.
        EntityUtils.updateEntity(response, new BufferedHttpEntity(response.getEntity()));
        return response;
    }
    
    static String text(HttpResponse response) throws IOException
    {
        // The charset from the Content-Type header wins when one is named; UTF-8 is only the
        // fallback.
        return EntityUtils.toString(response.getEntity(), "UTF-8");
    }
    
    String login(String query) throws IOException
    {
        return text(execute(new HttpGet(BASE + "/login?" + query)));
    }
    
    /** A multipart POST with one form field and, unless fileContent is null, one file part. */
    static HttpPost upload(String fileContent)
    {
        // Each part opens with "--oami\r\n", matching the boundary declared at 393; the closing
        // "--oami--\r\n" is appended at 394.
        String body = "--oami\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nnew config\r\n";
        if (fileContent != null)
        {
            body += "--oami\r\nContent-Disposition: form-data; name=\"file\"; filename=\"config.dat\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n" + fileContent + "\r\n";
        }
        HttpPost post = new HttpPost(BASE + "/upload");
        // Set by hand because the ByteArrayEntity below is created without a content type.
        post.setHeader("Content-Type", "multipart/form-data; boundary=oami");
        post.setEntity(new ByteArrayEntity((body + "--oami--\r\n").getBytes(StandardCharsets.UTF_8)));
        return post;
    }
}
