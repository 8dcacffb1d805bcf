/*
 * Stand-in for the Assistant server that SSOLoginServlet checks logins at (X-SECMCJ requests over HTTPS).
 * Run: java stubs/assistant/AssistantServer.java <port> <users file>
 * It listens on this machine only, with a self-signed certificate that keytool makes at start;
 * the users file holds user=password lines.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AssistantServer {
  private static final char[] PASSWORD = "assistant".toCharArray();
  private static final Properties users = new Properties();
  private static final Set<String> sessions = ConcurrentHashMap.newKeySet();

  public static void main(String[] args) throws Exception {
    int port = Integer.parseInt(args[0]);
    try (FileReader in = new FileReader(args[1])) {
      users.load(in);
    }
    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
    server.createContext("/USSW/secmcj", AssistantServer::secmcj);
    server.createContext("/USSW/logout", AssistantServer::logout);
    server.start();
    System.out.println("Assistant stand-in listening on https://localhost:" + port);
  }

  private static SSLContext sslContext() throws Exception {
    File file = File.createTempFile("assistant", ".p12");
    file.delete();
    file.deleteOnExit();
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
        "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD),
        "-alias", "assistant", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365", "-dname", "CN=localhost")
        .inheritIO().start();
    if (keytool.waitFor() != 0) throw new IOException("keytool failed");
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(file)) {
      store.load(in, PASSWORD);
    }
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(store, PASSWORD);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(factory.getKeyManagers(), null, null);
    return context;
  }

  private static void secmcj(HttpExchange exchange) throws IOException {
    String request = String.valueOf(exchange.getRequestHeaders().getFirst("X-SECMCJ"));
    String reply = "returnCode=SECM_INVALID_REQUEST";
    if (request.startsWith("getLoginURL ")) {
      String credentials = request.substring("getLoginURL ".length());
      int colon = credentials.indexOf(':');
      String password = colon < 0 ? null : users.getProperty(credentials.substring(0, colon));
      if (password != null && password.equals(credentials.substring(colon + 1))) {
        String id = UUID.randomUUID().toString().replace("-", "");
        sessions.add(id);
        reply = "returnCode=SECM_OK_BOUNDARY\nslogin=ASUNITY_SESSION=" + id;
      } else {
        reply = "returnCode=SECM_LOGIN_FAILED";
      }
    } else if (request.startsWith("isValidSession ")) {
      boolean open = sessions.contains(request.substring("isValidSession ".length()).trim());
      reply = open ? "returnCode=SECM_OK_BOUNDARY" : "returnCode=SECM_INVALID_SESSION";
    }
    System.out.println("Assistant stand-in: " + request.split(" ")[0] + " -> " + reply.split("\n")[0]);
    answer(exchange, reply);
  }

  private static void logout(HttpExchange exchange) throws IOException {
    String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
    String id = cookie.replaceFirst(".*ASUNITY_SESSION=([^;]*).*", "$1").trim();
    boolean closed = sessions.remove(id);
    System.out.println("Assistant stand-in: logout " + (closed ? "closed a session" : "found no session"));
    answer(exchange, closed ? "returnCode=SECM_OK_BOUNDARY" : "returnCode=SECM_INVALID_SESSION");
  }

  private static void answer(HttpExchange exchange, String reply) throws IOException {
    exchange.getRequestBody().readAllBytes();
    byte[] body = (reply + "\n").getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(200, body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }
}
