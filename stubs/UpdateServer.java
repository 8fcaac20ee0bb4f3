/*
 * Stand-in for the app's update server (https://updates.example), which can't be had here.
 * It serves one real APK over HTTPS on 127.0.0.1:443 with a self-signed certificate for
 * updates.example:
 *   GET /api/app-release  the release JSON that AppUpdater.check reads, computed from the APK
 *                         (version code, name and minSdk from `aapt dump badging`, sha256 and size
 *                         from its bytes)
 *   GET /app/app.apk      the APK itself
 * Run: java stubs/UpdateServer.java APK [KEYSTORE]
 * KEYSTORE (PKCS12, password "changeit", default target/update-server.p12) is made with keytool
 * when missing; clients trust it with -Djavax.net.ssl.trustStore, and reach this machine for
 * updates.example with -Djdk.net.hosts.file=stubs/hosts.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer
{
    public static void main(String[] args) throws Exception
    {
        File apk = new File(args[0]);
        File keystore = new File(args.length > 1 ? args[1] : "target/update-server.p12");
        char[] password = "changeit".toCharArray();
        if (!keystore.exists() && new ProcessBuilder("keytool", "-genkeypair", "-alias", "updates", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=updates.example", "-ext", "SAN=dns:updates.example", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                "-storepass", "changeit").inheritIO().start().waitFor() != 0) throw new IllegalStateException("keytool failed");

        Process dump = new ProcessBuilder("aapt", "dump", "badging", apk.getPath()).redirectErrorStream(true).start();
        String badging = new String(dump.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (dump.waitFor() != 0) throw new IllegalStateException("Not an APK: " + badging);
        byte[] bytes = Files.readAllBytes(apk.toPath());
        StringBuilder sha256 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) sha256.append(String.format("%02x", b & 255));
        String release = "{\"available\":true,\"version_code\":" + field(badging, "versionCode='(\\d+)'") + ",\"version\":\"" + field(badging, "versionName='([^']*)'")
                + "\",\"min_sdk\":" + field(badging, "sdkVersion:'(\\d+)'") + ",\"sha256\":\"" + sha256 + "\",\"size\":" + bytes.length + "}";

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(keystore)) { store.load(input, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/app-release", exchange -> send(exchange, "application/json", release.getBytes(StandardCharsets.UTF_8)));
        server.createContext("/app/app.apk", exchange -> send(exchange, "application/vnd.android.package-archive", bytes));
        server.start();
        System.out.println("ready: " + release);
    }

    private static String field(String badging, String pattern)
    {
        Matcher match = Pattern.compile(pattern).matcher(badging);
        if (!match.find()) throw new IllegalStateException("No " + pattern + " in the APK");
        return match.group(1);
    }

    /** Only GET of the exact path is served; anything else is 404. */
    private static void send(HttpExchange exchange, String type, byte[] body) throws java.io.IOException
    {
        boolean found = "GET".equals(exchange.getRequestMethod()) && exchange.getHttpContext().getPath().equals(exchange.getRequestURI().getPath());
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
        try (OutputStream output = exchange.getResponseBody()) { if (found) output.write(body); }
    }
}
