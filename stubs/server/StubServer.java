/*
 * Stand-in for the two servers that the app reaches and that can't be had here: the holiday feed
 * (https://holidays.dist.be/<year>.json) and the UI release server (https://ui-releases.example).
 * One HTTPS server on 127.0.0.1:443 answers for both names with the certificate in server.p12; the
 * JVM reaches it through the hosts file and trust store beside this file (-Djdk.net.hosts.file,
 * -Djavax.net.ssl.trustStore), so no URL in the app changes.
 *
 * The feed serves feed/<year>.json, made from the shared holiday facts. A release is built from a
 * folder of the UI files and a version number: /releases/ui-<n>.zip, and /release.json, an envelope
 * {payload, signature} signed with release-key.der, whose public half is the app's
 * src/main/assets/update-public.der.
 *
 * Start (as root, from the project folder): java stubs/server/StubServer.java [ui-folder version]
 */
package server;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    static final String HOME = "stubs/server/";
    static final String[] UI_FILES = {"index.html", "style.css", "app.js", "icons.js", "features.js", "font.woff2", "widget.json"};
    /** What the server answers, by path; a path it doesn't hold gets 404. */
    public static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private static HttpsServer server;

    /** Starts the server once for this JVM and loads the holiday feed. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        for (File year : new File(HOME + "feed").listFiles()) files.put("/" + year.getName(), Files.readAllBytes(year.toPath()));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(HOME + "server.p12")) {
            keys.load(in, "calendar".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "calendar".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
    }

    /** Publishes the UI files in folder as release version: the zip, then the signed release.json. */
    public static void release(Path folder, int version) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (String name : UI_FILES) {
                out.putNextEntry(new ZipEntry(name));
                out.write(Files.readAllBytes(folder.resolve(name)));
                out.closeEntry();
            }
        }
        String zipUrl = "https://ui-releases.example/releases/ui-" + version + ".zip";
        files.put(zipUrl.substring("https://ui-releases.example".length()), zip.toByteArray());
        StringBuilder sha256 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(zip.toByteArray())) sha256.append(String.format("%02x", b & 255));
        byte[] payload = String.format("{\"version\":%d,\"minNative\":21,\"bridge\":2,\"zipUrl\":\"%s\",\"sha256\":\"%s\"}",
                version, zipUrl, sha256).getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Files.readAllBytes(Paths.get(HOME + "release-key.der")))));
        signer.update(payload);
        files.put("/release.json", String.format("{\"payload\":\"%s\",\"signature\":\"%s\"}",
                Base64.getEncoder().encodeToString(payload), Base64.getEncoder().encodeToString(signer.sign()))
                .getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        start();
        if (args.length == 2) release(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("serving holidays.dist.be and ui-releases.example on 127.0.0.1:443: " + files.keySet());
    }
}
