package com.solvivo.nimbo.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the release server, which can't be had here: HTTPS on 127.0.0.1 port 443 with its
 * own certificate for updates.example (stubs/release-server.p12, made by keytool),
 * serving the files of one folder under /releases/. Run alone, as root:
 * java stubs/com/solvivo/nimbo/stubs/ReleaseServer.java FOLDER
 */
public final class ReleaseServer {
    public static final String KEYSTORE = "stubs/release-server.p12";
    public static final char[] PASSWORD = "nimbo-stub".toCharArray();

    public static KeyStore keyStore() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(Paths.get(KEYSTORE))) {
            keys.load(input, PASSWORD);
        }
        return keys;
    }

    public static HttpsServer start(Path folder) throws Exception {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore(), PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/releases/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring("/releases/".length()));
            if (Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream output = exchange.getResponseBody()) {
                    Files.copy(file, output);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Paths.get(args[0]));
        System.out.println("Serving " + args[0] + " as https://updates.example/releases/");
    }
}
