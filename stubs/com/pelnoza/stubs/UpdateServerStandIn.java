// Stands in for the app update server (the https origin of AppFamily.V6.manifestUrl): serves the
// V6 update manifest and the package file it offers over HTTPS on 127.0.0.1:443. The host name
// reaches it through -Djdk.net.hosts.file=target/stub-hosts, its certificate is trusted through
// -Djavax.net.ssl.trustStore=target/stub-trust.jks; build/stub-certs.sh makes both and the
// server's key store target/stub-server.jks.
package com.pelnoza.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class UpdateServerStandIn implements AutoCloseable {
    /** Path of https://downloads.example/download/v6/manifest.json. */
    public static final String MANIFEST_PATH = "/download/v6/manifest.json";

    private final HttpsServer server;
    /** Served bodies by path: the manifest's UTF-8 bytes or a package file. */
    private final Map<String, Object> bodies = new ConcurrentHashMap<>();

    private UpdateServerStandIn(HttpsServer server) {
        this.server = server;
    }

    /** Starts on 127.0.0.1:443 with target/stub-server.jks (password changeit). */
    public static UpdateServerStandIn start() throws Exception {
        return start(new File("target/stub-server.jks"), "changeit", 443);
    }

    public static UpdateServerStandIn start(File keyStore, String password, int port) throws Exception {
        HttpsServer server = StandInHttp.httpsServer(keyStore, password, "127.0.0.1", port);
        UpdateServerStandIn standIn = new UpdateServerStandIn(server);
        server.createContext("/", standIn::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return standIn;
    }

    /** The manifest served at {@link #MANIFEST_PATH}; null serves 404 there. */
    public void setManifest(String json) {
        if (json == null) bodies.remove(MANIFEST_PATH);
        else bodies.put(MANIFEST_PATH, json.getBytes(StandardCharsets.UTF_8));
    }

    /** Serves {@code file} at {@code path}, the path of the entry's url, e.g. "/download/v6/pos.apk". */
    public void setPackage(String path, File file) {
        bodies.put(path, file);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Object body = bodies.get(exchange.getRequestURI().getPath());
            if (body == null || !"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] bytes = body instanceof File
                    ? Files.readAllBytes(((File) body).toPath())
                    : (byte[]) body;
            exchange.getResponseHeaders().set("Content-Type", body instanceof File
                    ? "application/vnd.android.package-archive" : "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
