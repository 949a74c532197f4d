package io.didomi.sdk;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Runs the platform's stand-in (stubs/platform-server) as a process on loopback port 443 for one test
 * class. The surefire argLine maps the platform's host names there and trusts the key that the
 * build made in the stand-in's state folder (target/platform).
 */
public final class PlatformStandIn {
    private static final Path STATE = Paths.get(System.getProperty("javax.net.ssl.trustStore")).getParent();
    private static final Path FILES = STATE.resolve("files");
    private static final Path EVENTS = STATE.resolve("events.log");
    private static final String PASSWORD = "changeit";
    private static Process process;

    private PlatformStandIn() {
    }

    public static void start(String... country) throws Exception {
        if (listening()) {
            throw new IllegalStateException("port 443 of the loopback address is taken");
        }
        reset();
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.add("../stubs/platform-server/PlatformServer.java");
        command.add(FILES.toString());
        command.add(STATE.toString());
        command.addAll(Arrays.asList(country));
        File log = STATE.resolve("server.log").toFile();
        process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        for (int i = 0; !listening(); i++) {
            if (!process.isAlive() || i > 600) {
                throw new IllegalStateException("the stand-in did not start: " + new String(Files.readAllBytes(log.toPath())));
            }
            Thread.sleep(100);
        }
    }

    public static void stop() throws InterruptedException {
        if (process != null) {
            process.destroy();
            process.waitFor();
        }
    }

    /** Empties the served files and the events log. */
    public static void reset() throws Exception {
        if (Files.exists(FILES)) {
            try (Stream<Path> paths = Files.walk(FILES)) {
                paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        Files.deleteIfExists(EVENTS);
    }

    /** Stores a file that the stand-in serves, e.g. "tcf/v1/vendor-list.json". */
    public static void store(String path, String content) throws Exception {
        store(path, content, System.currentTimeMillis());
    }

    /** The same, as last modified at the given time. */
    public static void store(String path, String content, long modifiedMillis) throws Exception {
        Path file = FILES.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
        Files.setLastModifiedTime(file, FileTime.fromMillis(modifiedMillis));
    }

    /** The bodies posted to /events, one a line. */
    public static List<String> events() throws Exception {
        return Files.exists(EVENTS) ? Files.readAllLines(EVENTS) : new ArrayList<>();
    }

    /**
     * A server under the platform's host name, on a port of its own, that answers every request
     * with the status given and no body; the stand-in's key serves it.
     */
    public static HttpsServer answeringWithoutABody(int status) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(STATE.resolve("platform.p12"))) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static boolean listening() {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 443)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
