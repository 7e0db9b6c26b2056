// Stand-in for the update host https://updates.example/, which can't be had here: serves the files
// under a folder over HTTPS on 127.0.0.1:443 with the certificate in stubs/updates.p12. Run it from
// the project folder as its own process: java stubs/UpdateServer.java <folder>

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class UpdateServer {
    public static void main(String[] args) throws Exception {
        Path root = Path.of(args[0]);
        char[] password = "stand-in".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("stubs/updates.p12"))) { keys.load(in, password); }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // The request's path, without its query, names the file: 200 with its bytes, else 404.
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1));
            if (Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream out = exchange.getResponseBody()) { Files.copy(file, out); }
            } else exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
    }
}
