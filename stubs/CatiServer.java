/*
 * Stand-in for the company's CATI server, which can't be had here. It serves over https, with a
 * self-signed certificate for localhost made when it starts, only what the app asks of it:
 *   app/ and app/tv.html                     the pages MainActivity loads (app/index.html, app/tv.html)
 *   app/android.php?accion=version&app=android  the version JSON, from cati.properties, with the
 *                                            package's url and its SHA-256
 *   app/avisos.php                           a ficha's notices (avisos.json, ${server} standing for
 *                                            this server's address), only with X-Ficha
 *   any other file of this folder, as it is (the package, fondo.png for a policy's wallpaper).
 * Alone: java stubs/CatiServer.java [port] (8443 by default); it prints its address and the trust
 * store that a client needs.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class CatiServer {
    static final char[] PASSWORD = "cati-stub".toCharArray();

    public final Path root;
    public final Properties settings = new Properties();
    public final File trustStore;
    public final SSLContext ssl;
    public final HttpsServer server;

    public static void main(String[] args) throws Exception {
        CatiServer s = new CatiServer(Path.of("stubs"), args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("CATI stand-in at " + s.address());
        System.out.println("trust store: -Djavax.net.ssl.trustStore=" + s.trustStore + " -Djavax.net.ssl.trustStorePassword=" + new String(PASSWORD));
    }

    public CatiServer(Path root, int port) throws Exception {
        this.root = root;
        try (InputStream in = Files.newInputStream(root.resolve("cati.properties"))) {
            settings.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        }
        trustStore = File.createTempFile("cati-stub", ".p12");
        trustStore.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "san=dns:localhost", "-storetype", "PKCS12",
                "-keystore", trustStore.getPath(), "-storepass", new String(PASSWORD)).inheritIO().start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(trustStore)) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address the app saves as "server", e.g. https://localhost:8443/. */
    public String address() {
        return "https://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        trustStore.delete();
    }

    void handle(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        String query = String.valueOf(ex.getRequestURI().getQuery());
        try {
            if (path.equals("/app/android.php") && query.contains("accion=version")) {
                reply(ex, 200, "application/json", version().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/app/avisos.php")) {
                if (ex.getRequestHeaders().getFirst("X-Ficha") == null) reply(ex, 403, "text/plain", "Falta la ficha".getBytes(StandardCharsets.UTF_8));
                else reply(ex, 200, "application/json", Files.readString(root.resolve("avisos.json")).replace("${server}", address()).getBytes(StandardCharsets.UTF_8));
            } else {
                Path file = root.resolve((path.endsWith("/") ? path + "index.html" : path).substring(1)).normalize();
                if (!file.startsWith(root) || !Files.isRegularFile(file)) reply(ex, 404, "text/plain", "No existe".getBytes(StandardCharsets.UTF_8));
                else reply(ex, 200, path.endsWith(".html") || path.endsWith("/") ? "text/html; charset=utf-8" : "application/octet-stream", Files.readAllBytes(file));
            }
        } catch (Exception e) {
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    String version() throws Exception {
        String paquete = settings.getProperty("paquete");
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(root.resolve(paquete)));
        return "{\"version_code\":" + Integer.parseInt(settings.getProperty("version_code"))
                + ",\"version_name\":" + quote(settings.getProperty("version_name"))
                + ",\"min_sdk\":" + Integer.parseInt(settings.getProperty("min_sdk"))
                + ",\"notas\":" + quote(settings.getProperty("notas", ""))
                + ",\"url\":" + quote(address() + paquete)
                + ",\"sha256\":\"" + HexFormat.of().formatHex(hash) + "\"}";
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    static void reply(HttpExchange ex, int status, String type, byte[] body) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (var out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
