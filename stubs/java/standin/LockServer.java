/*
 * Stand-in for the lock company's server, which these machines cannot reach. It serves the two
 * calls that the app makes, on loopback:
 *   POST /api/activate (mac, token): looks the token up in stubs/codes.txt; a code serves at most
 *       two phones;
 *   POST /api/unlock (device): 200 for a lock identifier from stubs/codes.txt, 404 for any other.
 * start() points the JVM's HTTP and HTTPS proxy settings at it, so the app's own URLs reach it
 * unchanged. HTTPS arrives as a CONNECT tunnel and is answered with a self-signed certificate for
 * the app's two hosts (made by keytool), which the JVM is then set to trust.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class LockServer {

    private static final String HTTPS_HOST = "lock-server.example";
    private static final String API_HOST = "api.doorlock.example";
    private static final char[] STORE_PASSWORD = "standin".toCharArray();

    /** Each request received, as "URL param=value&..." in arrival order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private final Map<String, String[]> codes = new HashMap<>();
    private final Set<String> identifiers = new HashSet<>();
    private final Map<String, Set<String>> phonesByCode = new HashMap<>();
    private final ServerSocket serverSocket;
    private final SSLContext tls;

    public static LockServer start() throws Exception {
        LockServer server = new LockServer(Paths.get("stubs", "codes.txt").toString());
        String port = String.valueOf(server.serverSocket.getLocalPort());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        HttpsURLConnection.setDefaultSSLSocketFactory(server.tls.getSocketFactory());
        return server;
    }

    private LockServer(String codesFile) throws Exception {
        for (String line : Files.readAllLines(Paths.get(codesFile), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.trim().split("\\s+");
            codes.put(fields[0], fields);
            identifiers.add(fields[2]);
        }
        tls = makeTls();
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "lock-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread handler = new Thread(() -> handle(socket), "lock-server-connection");
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void handle(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = readHeaders(in);
            if (requestLine[0].equals("CONNECT")) {
                OutputStream out = s.getOutputStream();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(s, HTTPS_HOST, 443, false);
                secure.setUseClientMode(false);
                InputStream secureIn = secure.getInputStream();
                String[] innerLine = readLine(secureIn).split(" ");
                serve("https://" + requestLine[1].replace(":443", "") + innerLine[1], secureIn, readHeaders(secureIn), secure.getOutputStream());
                secure.close();
            } else {
                serve(requestLine[1], in, headers, s.getOutputStream());
            }
        } catch (IOException e) {
            // the client went away; nothing to answer
        }
    }

    private void serve(String target, InputStream in, Map<String, String> headers, OutputStream out) throws IOException {
        String path = URI.create(target).getPath();
        // Only Content-Length is read, so a chunked request body arrives here empty, unlike an
        // HTTP/1.1 server, which must decode chunked bodies.
        int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
        byte[] body = new byte[length];
        for (int read = 0; read < length; ) {
            int n = in.read(body, read, length - read);
            if (n < 0) {
                break;
            }
            read += n;
        }
        String bodyText = new String(body, StandardCharsets.UTF_8);
        requests.add(target + " " + bodyText);
        Map<String, String> params = parseForm(bodyText);

        if (path.equals("/api/activate")) {
            respond(out, 200, activate(params.get("mac"), params.get("token")));
        } else if (path.equals("/api/unlock") && identifiers.contains(params.get("device"))) {
            respond(out, 200, "{\"success\":1}");
        } else {
            respond(out, 404, "{\"success\":0}");
        }
    }

    private synchronized String activate(String mac, String token) {
        String[] code = token == null ? null : codes.get(token);
        if (code == null) {
            return "{\"success\":0,\"message\":\"Neuspešna aktivacija. Pogrešan aktivacioni kod\"}";
        }
        Set<String> phones = phonesByCode.computeIfAbsent(token, k -> new HashSet<>());
        if (!phones.contains(mac) && phones.size() >= 2) {
            return "{\"success\":0,\"message\":\"Neuspešna aktivacija. Ne možete koristiti aplijaciju na više od 2 uređaja\"}";
        }
        phones.add(mac);
        return "{\"success\":1,\"message\":\"Uspešna aktivacija\",\"device_mac\":\"" + code[1]
                + "\",\"device_identifier\":\"" + code[2] + "\",\"user_id\":" + code[3] + "}";
    }

    private static void respond(OutputStream out, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\n"
                + "Content-Type: application/json; charset=utf-8\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<>();
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        return headers;
    }

    // byte by byte, so that nothing past the headers is taken from the stream
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("connection closed");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("UTF-8");
    }

    private static SSLContext makeTls() throws Exception {
        File store = File.createTempFile("lock-server", ".p12");
        store.delete();
        store.deleteOnExit();
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", HTTPS_HOST, "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=" + HTTPS_HOST, "-ext", "SAN=dns:" + HTTPS_HOST + ",dns:" + API_HOST,
                "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", new String(STORE_PASSWORD), "-keypass", new String(STORE_PASSWORD))
                .inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, STORE_PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }
}
