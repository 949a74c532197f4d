// PlatformServer: a stand-in for the consent platform's two HTTPS hosts, for the tests and the
// example app. One JDK-only program (no build needed), on port 443 of 127.0.0.1 (run it as root):
//
//   java stubs/platform-server/PlatformServer.java <files folder> <state folder> [country code]
//   java stubs/platform-server/PlatformServer.java keys <state folder>     (only makes the keys)
//
// sdk.consent-platform.example
//   GET /{apiKey}/didomi_config.json?platform=app&target=<package>  (or &target_type=notice&target=<id>)
//       serves <files>/<apiKey>/<target>/didomi_config.json, else <files>/<apiKey>/didomi_config.json
//   GET /tcf/v1/vendor-list.json, /tcf/v2/vendor-list.json  serve <files>/tcf/v1|v2/vendor-list.json
//   a file not modified since the If-Modified-Since date answers 304; a missing file 404
// api.consent-platform.example
//   GET /locations/current  answers {"country_code": "<country code>"} (null without one)
//   POST /events  appends the body (one event, or an array of queued events) as a line to
//                 <state>/events.log and answers {}
//
// The state folder gets, when it holds none yet, a self-signed key made with keytool (SAN for both
// host names) in platform.p12 and its certificate in truststore.p12 (PKCS12, password changeit),
// the trust store a client names in -Djavax.net.ssl.trustStore. Each request is printed.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PlatformServer {
    private static final String SDK_HOST = "sdk.consent-platform.example";
    private static final String API_HOST = "api.consent-platform.example";
    private static final String PASSWORD = "changeit";

    public static void main(String[] args) throws Exception {
        if (args[0].equals("keys")) {
            makeKeys(Paths.get(args[1]));
            return;
        }
        Path files = Paths.get(args[0]).toAbsolutePath().normalize();
        Path state = Paths.get(args[1]);
        String country = args.length > 2 ? "\"" + args[2] + "\"" : "null";

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(makeKeys(state))) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        Path events = state.resolve("events.log");
        server.createContext("/", exchange -> {
            String request = exchange.getRequestMethod() + " https://" + host(exchange) + exchange.getRequestURI();
            try {
                System.out.println(request + " -> " + handle(exchange, files, events, country));
            } catch (Exception e) {
                System.out.println(request + " -> " + e);
                reply(exchange, 500, "{}");
            }
        });
        server.start();
        System.out.println("Platform stand-in on https://127.0.0.1:443 for " + SDK_HOST + " and " + API_HOST);
    }

    private static String host(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return host == null ? "" : host.replaceFirst(":443$", "");
    }

    private static int handle(HttpExchange exchange, Path files, Path events, String country) throws IOException {
        String host = host(exchange);
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if (host.equals(API_HOST) && method.equals("POST") && path.equals("/events")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Files.write(events, (body.trim() + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            return reply(exchange, 200, "{}");
        }
        if (host.equals(API_HOST) && method.equals("GET") && path.equals("/locations/current")) {
            return reply(exchange, 200, "{\"country_code\": " + country + "}");
        }
        if (host.equals(SDK_HOST) && method.equals("GET") && path.matches("/[^/]+/didomi_config\\.json")) {
            Path key = files.resolve(path.split("/")[1]);
            String query = exchange.getRequestURI().getQuery();
            for (String parameter : query == null ? new String[0] : query.split("&")) {
                if (parameter.startsWith("target=")) {
                    Path forTarget = key.resolve(parameter.substring(7)).resolve("didomi_config.json");
                    if (Files.exists(forTarget)) {
                        return serve(exchange, files, forTarget);
                    }
                }
            }
            return serve(exchange, files, key.resolve("didomi_config.json"));
        }
        if (host.equals(SDK_HOST) && method.equals("GET") && path.matches("/tcf/v[12]/vendor-list\\.json")) {
            return serve(exchange, files, files.resolve(path.substring(1)));
        }
        return reply(exchange, 404, "{}");
    }

    private static int serve(HttpExchange exchange, Path files, Path file) throws IOException {
        if (!file.normalize().startsWith(files) || !Files.isRegularFile(file)) {
            return reply(exchange, 404, "{}");
        }
        long modified = Files.getLastModifiedTime(file).toMillis() / 1000;
        exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                Instant.ofEpochSecond(modified).atZone(ZoneOffset.UTC)));
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        if (since != null && modified <= ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond()) {
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
            return 304;
        }
        return reply(exchange, 200, new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    private static int reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
        return status;
    }

    /** Makes the key store and the clients' trust store unless the state folder has them. */
    private static Path makeKeys(Path state) throws Exception {
        Path keyStore = state.resolve("platform.p12");
        Path trustStore = state.resolve("truststore.p12");
        if (Files.exists(keyStore) && Files.exists(trustStore)) {
            return keyStore;
        }
        Files.createDirectories(state);
        Files.deleteIfExists(keyStore);
        Files.deleteIfExists(trustStore);
        Path certificate = state.resolve("platform.crt");
        keytool("-genkeypair", "-alias", "platform", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=" + SDK_HOST, "-ext", "SAN=dns:" + SDK_HOST + ",dns:" + API_HOST,
                "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", PASSWORD);
        keytool("-exportcert", "-rfc", "-alias", "platform", "-keystore", keyStore.toString(), "-storepass", PASSWORD,
                "-file", certificate.toString());
        keytool("-importcert", "-noprompt", "-alias", "platform", "-file", certificate.toString(),
                "-storetype", "PKCS12", "-keystore", trustStore.toString(), "-storepass", PASSWORD);
        return keyStore;
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        command.addAll(Arrays.asList(args));
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + command);
        }
    }
}
