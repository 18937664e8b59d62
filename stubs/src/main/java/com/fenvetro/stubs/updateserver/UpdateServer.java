/*
 * Stand-in for the update server (an outside service): a small working replacement that answers what the
 * updater asks (URLManager, HttpRequest, ModuleManager) over HTTPS on 127.0.0.1, computed from a releases
 * folder laid out as releases/<module>/<version>/*.jar:
 *   GET /<module>/index.xml                      -> <index default="<newest version>"/>
 *   GET /<module>/<module>.jnlp?version-id=V     -> the JNLP of version V: its jars with version, md5, size, main
 *   GET /<module>/<jar>?version-id=V             -> the jar of version V (a full jar answers every request)
 * Other query parameters (whitelabel, current-version-id) are ignored; anything else is a 404.
 * The main jar of a version is the jar whose manifest names a Main-Class and which no other jar's Class-Path
 * names (of several, the one with a Class-Path of its own); its Main-Class is the JNLP's main class.
 * The certificate (SAN IP:127.0.0.1) and a trust store for the client are made with keytool on first start.
 */
package com.fenvetro.stubs.updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
    public static final String STORE_PASSWORD = "changeit";
    public static final String KEY_STORE = "server.p12";
    public static final String TRUST_STORE = "truststore.p12";
    public static final String PORT_FILE = "port";

    private static final String HOST = "127.0.0.1";
    private static final String ALIAS = "updateserver";
    private static final String INDEX_XML = "index.xml";
    private static final String JNLP_EXT = ".jnlp";
    private static final String JAR_EXT = ".jar";
    private static final String VERSION_ID = "version-id";
    private static final Pattern VERSION_PATTERN = Pattern.compile("\\d+(\\.\\d+)*");

    private final File releasesDir;
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Starts the server on 127.0.0.1.
     *
     * @param releasesDir   folder with releases/<module>/<version>/*.jar
     * @param storeDir      folder of the key store and the client's trust store (made on first start)
     * @param port          port to listen on, 0 for a free one
     */
    public UpdateServer(File releasesDir, File storeDir, int port) throws Exception {
        this.releasesDir = releasesDir;
        createStores(storeDir);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(storeDir, KEY_STORE))) {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, STORE_PASSWORD.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String[] path = uri.getPath().split("/");
            String reply = null;
            if (path.length == 3 && path[0].isEmpty()) {
                reply = reply(exchange, path[1], path[2], getParameters(uri.getRawQuery()).get(VERSION_ID));
            }
            if (reply == null) {
                send(exchange, 404, "text/plain", ("Not found: " + uri.getPath()).getBytes(StandardCharsets.UTF_8));
            }
            log(exchange.getRequestMethod() + " " + uri + " -> " + (reply == null ? "404" : reply));
        } catch (Exception e) {
            log(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + e);
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /**
     * Answers one request for a file of a module; returns what was sent, or null when there is no such file.
     */
    private String reply(HttpExchange exchange, String module, String name, String version) throws IOException {
        File moduleDir = new File(releasesDir, module);
        List<String> versions = getVersions(moduleDir);
        if (versions.isEmpty()) {
            return null;
        }

        String newest = versions.get(versions.size() - 1);
        if (INDEX_XML.equals(name)) {
            String index = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<index default=\"" + newest + "\"/>\n";
            send(exchange, 200, "text/xml; charset=UTF-8", index.getBytes(StandardCharsets.UTF_8));
            return INDEX_XML + " default " + newest;
        }

        if (version == null) {
            version = newest;
        }
        if (!versions.contains(version)) {
            return null;
        }

        File versionDir = new File(moduleDir, version);
        List<File> jars = getJars(versionDir);
        if ((module + JNLP_EXT).equals(name)) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            String codebase = "https://" + (host == null ? HOST + ":" + getPort() : host) + "/" + module + "/";
            send(exchange, 200, "application/x-java-jnlp-file", createJnlp(codebase, module, version, jars));
            return name + " " + version;
        }

        for (File jar : jars) {
            if (jar.getName().equals(name)) {
                send(exchange, 200, "application/java-archive", Files.readAllBytes(jar.toPath()));
                return name + " " + version;
            }
        }
        return null;
    }

    private static byte[] createJnlp(String codebase, String module, String version, List<File> jars) throws IOException {
        Map<File, Attributes> manifests = new HashMap<>();
        Set<String> classPath = new HashSet<>();
        for (File jar : jars) {
            try (JarFile jarFile = new JarFile(jar)) {
                Manifest manifest = jarFile.getManifest();
                Attributes attributes = manifest == null ? new Attributes() : manifest.getMainAttributes();
                manifests.put(jar, attributes);
                String jarClassPath = attributes.getValue(Attributes.Name.CLASS_PATH);
                if (jarClassPath != null) {
                    classPath.addAll(Arrays.asList(jarClassPath.trim().split("\\s+")));
                }
            }
        }

        List<File> mainJars = new ArrayList<>();
        for (File jar : jars) {
            if (manifests.get(jar).getValue(Attributes.Name.MAIN_CLASS) != null && !classPath.contains(jar.getName())) {
                mainJars.add(jar);
            }
        }
        if (mainJars.size() > 1) {
            // several jars start on their own (launcher.jar too): the main one names the libraries it runs with
            mainJars.removeIf(jar -> manifests.get(jar).getValue(Attributes.Name.CLASS_PATH) == null);
        }
        File mainJar = mainJars.size() == 1 ? mainJars.get(0) : null;

        StringBuilder jnlp = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        jnlp.append("<jnlp spec=\"1.0+\" codebase=\"").append(codebase).append("\" href=\"")
            .append(module).append(JNLP_EXT).append("?version-id=").append(version).append("\">\n");
        jnlp.append("  <resources>\n");
        List<File> ordered = new ArrayList<>(jars);
        if (mainJar != null) {
            ordered.remove(mainJar);
            ordered.add(0, mainJar);
        }
        for (File jar : ordered) {
            jnlp.append("    <jar href=\"").append(jar.getName()).append("\" version=\"").append(version)
                .append("\" md5=\"").append(md5(jar)).append("\" size=\"").append(jar.length()).append('"')
                .append(jar == mainJar ? " main=\"true\"" : "").append("/>\n");
        }
        jnlp.append("  </resources>\n");
        if (mainJar != null) {
            jnlp.append("  <application-desc main-class=\"")
                .append(manifests.get(mainJar).getValue(Attributes.Name.MAIN_CLASS)).append("\"/>\n");
        }
        jnlp.append("</jnlp>\n");
        return jnlp.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private static Map<String, String> getParameters(String query) {
        Map<String, String> parameters = new HashMap<>();
        if (query != null) {
            for (String parameter : query.split("&")) {
                int pos = parameter.indexOf('=');
                if (pos > 0) {
                    parameters.put(decode(parameter.substring(0, pos)), decode(parameter.substring(pos + 1)));
                }
            }
        }
        return parameters;
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    /**
     * The version folders of a module (digits and dots), oldest first.
     */
    static List<String> getVersions(File moduleDir) {
        List<String> versions = new ArrayList<>();
        String[] names = moduleDir.list();
        if (names != null) {
            for (String name : names) {
                if (VERSION_PATTERN.matcher(name).matches() && new File(moduleDir, name).isDirectory()) {
                    versions.add(name);
                }
            }
        }
        versions.sort(UpdateServer::compareVersions);
        return versions;
    }

    static int compareVersions(String version1, String version2) {
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");
        for (int i = 0; i < Math.min(parts1.length, parts2.length); i++) {
            int result = new BigInteger(parts1[i]).compareTo(new BigInteger(parts2[i]));
            if (result != 0) {
                return result;
            }
        }
        return Integer.compare(parts1.length, parts2.length);
    }

    private static List<File> getJars(File versionDir) {
        File[] files = versionDir.listFiles((dir, name) -> name.endsWith(JAR_EXT));
        List<File> jars = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
        Collections.sort(jars);
        return jars;
    }

    private static String md5(File file) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * Makes, with keytool, the server's key pair (SAN IP:127.0.0.1) and a trust store holding its certificate
     * for the client (-Djavax.net.ssl.trustStore), unless both are there.
     */
    private static void createStores(File storeDir) throws IOException, InterruptedException {
        File keyStore = new File(storeDir, KEY_STORE);
        File trustStore = new File(storeDir, TRUST_STORE);
        if (keyStore.isFile() && trustStore.isFile()) {
            return;
        }

        Files.createDirectories(storeDir.toPath());
        File certificate = new File(storeDir, "server.cer");
        for (File file : new File[] {keyStore, trustStore, certificate}) {
            Files.deleteIfExists(file.toPath());
        }
        keytool("-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
            "-dname", "CN=" + HOST, "-ext", "SAN=IP:" + HOST, "-storetype", "PKCS12",
            "-keystore", keyStore.getPath(), "-storepass", STORE_PASSWORD);
        keytool("-exportcert", "-rfc", "-alias", ALIAS, "-keystore", keyStore.getPath(), "-storepass", STORE_PASSWORD,
            "-file", certificate.getPath());
        keytool("-importcert", "-noprompt", "-alias", ALIAS, "-file", certificate.getPath(), "-storetype", "PKCS12",
            "-keystore", trustStore.getPath(), "-storepass", STORE_PASSWORD);
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] output = process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) {
            throw new IOException("keytool " + args[0] + " failed: " + new String(output, StandardCharsets.UTF_8));
        }
    }

    private static void log(String message) {
        System.out.println("[update server] " + message);
    }

    /**
     * Usage: UpdateServer <releases folder> <store folder> [port]; the port (a free one by default) is written
     * to <store folder>/port once the server listens.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: UpdateServer <releases folder> <store folder> [port]");
            return;
        }

        File storeDir = new File(args[1]);
        UpdateServer updateServer = new UpdateServer(new File(args[0]), storeDir, args.length > 2 ? Integer.parseInt(args[2]) : 0);
        Files.write(new File(storeDir, PORT_FILE).toPath(), String.valueOf(updateServer.getPort()).getBytes(StandardCharsets.US_ASCII));
        log("https://" + HOST + ":" + updateServer.getPort() + "/ serving " + new File(args[0]).getAbsolutePath()
            + "; trust store " + new File(storeDir, TRUST_STORE).getAbsolutePath());
    }
}
