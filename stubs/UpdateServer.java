/*
 * Stand-in for the release feed server updates.example. It serves the release JSON file that it is
 * given over HTTPS on port 443 of this machine: GET /api/version answers 200 with the file's bytes,
 * anything else (or a missing file) 404. Its key pair is target/updates.p12, made by the build with
 * keytool, whose certificate names updates.example; the test JVM trusts it and maps updates.example
 * to 127.0.0.1 by settings in pom.xml.
 *
 * java stubs/UpdateServer.java release.json
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer {
    public static HttpsServer start(Path release) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(Path.of("target", "updates.p12"))) {
            store.load(input, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestMethod().equals("GET") &&
                exchange.getRequestURI().getPath().equals("/api/version") && Files.isRegularFile(release);
            byte[] body = found ? Files.readAllBytes(release) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Path.of(args[0]));
        System.out.println("Serving " + args[0] + " at https://updates.example/api/version");
    }
}
