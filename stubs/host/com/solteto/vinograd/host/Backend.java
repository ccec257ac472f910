// Stand-in for the app's backend (the four api hosts, all under /v2/): a local https server answering from stubs/data/.
package com.solteto.vinograd.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Routes by the file name of the path and the type parameter; the host is ignored. Each folder of
 * stubs/data/ is a publication: issues.properties holds its catalogue, and every issue has a folder
 * named after its id with <id>.pdf, cover.png, <id>_toc.xml, <id>_toc.html, advest.html and an
 * optional media/ folder (mmedia.xml and the folders html/, audio/, gallery/).
 */
public class Backend {

    private static final File DATA = new File("stubs/data");
    private static final char[] PASSWORD = "standin".toCharArray();
    private static final String[] FIELDS = {"title", "price", "month", "year", "headline", "story", "issuenum", "date"};

    private static boolean started;
    private static HttpsServer server;

    /**
     * Robolectric may load this class in several sandbox class loaders of one JVM: a port already
     * taken means another copy runs the server.
     */
    public static synchronized void start() {
        if (started) {
            return;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream("stubs/backend.p12")) {
                keyStore.load(in, PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, PASSWORD);
            // the default TLS provider: under Robolectric that is Conscrypt, and there the JDK's own
            // TLS classes fail to initialise (Conscrypt's EC parameters reject some of their curves)
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);

            // the address the hosts file gives the app's hosts (-Djdk.net.hosts.file)
            InetAddress address = InetAddress.getByName("api.publishlike.com");
            server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", Backend::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            System.out.println("Backend: https on " + address.getHostAddress() + ":443 from " + DATA.getAbsolutePath());
        } catch (BindException e) {
            System.out.println("Backend: port 443 taken, the server runs already");
        } catch (Exception e) {
            throw new IllegalStateException("Backend stand-in did not start", e);
        }
        started = true;
    }

    /** The server this copy of the class runs, or null when another copy runs it. */
    public static HttpsServer server() {
        return server;
    }

    /**
     * Tokens sent to register.api.php, oldest first. The list is kept in the system properties so
     * that every class loader's copy of this class sees the one the server fills.
     */
    public static List<String> registeredTokens() {
        List<String> tokens = tokens();
        synchronized (tokens) {
            return new ArrayList<>(tokens);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<String> tokens() {
        return (List<String>) System.getProperties().computeIfAbsent("backend.registeredTokens",
                k -> Collections.synchronizedList(new ArrayList<String>()));
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> p = params(ex);
            String path = ex.getRequestURI().getPath();
            String name = path.startsWith("/v2/") ? path.substring(4) : "";
            String type = p.getOrDefault("type", "");
            String code = p.getOrDefault("code", "");
            File issue = issue(code);

            if (name.equals("publishlike.api.php") && type.equals("xmllist")) {
                send(ex, 200, "text/xml; charset=utf-8", catalogue(code));
            } else if (name.equals("publishlike.api.php") && type.equals("advest")) {
                send(ex, 200, "text/html; charset=utf-8", read(issue, "advest.html"));
            } else if (name.equals("solteto.api.php") && type.equals("bigcover")) {
                send(ex, 200, "image/png", read(issue, "cover.png"));
            } else if (name.equals("solteto.api.php") && type.equals("toc")) {
                send(ex, 200, "application/zip", previews(code));
            } else if (name.equals("reader.api.php") && type.equals("zip")) {
                sendRange(ex, issue == null ? null : zip(Map.of(code + ".pdf", new File(issue, code + ".pdf"))));
            } else if (name.equals("media.api.php") && type.equals("mmzip2")) {
                sendRange(ex, media(issue));
            } else if (name.equals("download2.php") && type.equals("one_xml_toc")) {
                send(ex, 200, "text/xml; charset=utf-8", read(issue, code + "_toc.xml"));
            } else if (name.equals("reader.api.php") && type.equals("contentdone")) {
                send(ex, 200, "text/plain", text("ok"));
            } else if (name.equals("redirect.php") && p.containsKey("url")) {
                ex.getResponseHeaders().set("Location", p.get("url"));
                send(ex, 302, "text/plain", new byte[0]);
            } else if (name.equals("purchase_validate.php")) {
                // the store stand-in sells nothing, so no purchase is valid
                send(ex, 200, "application/json", text("[]"));
            } else if (name.equals("purchase.api.php")) {
                send(ex, 200, "text/xml; charset=utf-8", issueHash(p));
            } else if (name.equals("register.api.php") && p.containsKey("token")) {
                List<String> tokens = tokens();
                tokens.add(p.get("token"));
                while (tokens.size() > 20) {
                    tokens.remove(0);
                }
                send(ex, 200, "text/plain", text("ok"));
            } else if (name.equals("subscription.api.php")) {
                // no mail has a subscription here
                String action = p.getOrDefault("action", "");
                if (action.equals("get_issues") || action.equals("check_quittance")) {
                    send(ex, 200, "text/plain", text("false"));
                } else {
                    send(ex, 200, "application/json", text("{\"error\":\"no subscription\"}"));
                }
            } else {
                send(ex, 404, "text/plain", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", null);
        }
    }

    /** Query parameters, plus the form fields of a POST body. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String s : new String[]{query, body}) {
            if (s == null || s.isEmpty()) {
                continue;
            }
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return p;
    }

    /** The folder of the issue with this id in any publication, or null. */
    private static File issue(String code) {
        File[] publications = DATA.listFiles(File::isDirectory);
        if (!code.matches("[A-Za-z0-9_-]+") || publications == null) {
            return null;
        }
        for (File publication : publications) {
            File issue = new File(publication, code);
            if (issue.isDirectory()) {
                return issue;
            }
        }
        return null;
    }

    private static Properties publication(String pubId) throws IOException {
        File file = new File(DATA, pubId + "/issues.properties");
        if (!pubId.matches("[A-Za-z0-9_-]+") || !file.isFile()) {
            return null;
        }
        Properties p = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            p.load(in);
        }
        return p;
    }

    /**
     * The issue catalogue. The app's pull parsers give any text to the last opened tag, so the XML
     * has no whitespace between elements, and the publication id is an attribute.
     */
    private static byte[] catalogue(String pubId) throws IOException {
        Properties p = publication(pubId);
        if (p == null) {
            return null;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><catalogue><publication id=\"")
                .append(pubId).append("\"><title>").append(escape(p.getProperty("title")))
                .append("</title><sort_direct>").append(p.getProperty("sort_direct")).append("</sort_direct>");
        for (String id : p.getProperty("issues").split(",")) {
            xml.append("<issue><id>").append(id).append("</id>");
            for (String field : FIELDS) {
                xml.append('<').append(field).append('>').append(escape(p.getProperty(id + "." + field)))
                        .append("</").append(field).append('>');
            }
            xml.append("</issue>");
        }
        return text(xml.append("</publication></catalogue>").toString());
    }

    /** The previews zip: a flat <id>_toc.html for each issue of the publication that has one. */
    private static byte[] previews(String pubId) throws IOException {
        Properties p = publication(pubId);
        if (p == null) {
            return null;
        }
        Map<String, File> entries = new LinkedHashMap<>();
        for (String id : p.getProperty("issues").split(",")) {
            File preview = new File(DATA, pubId + "/" + id + "/" + id + "_toc.html");
            if (preview.isFile()) {
                entries.put(preview.getName(), preview);
            }
        }
        return zip(entries);
    }

    /**
     * The media zip: the issue's media/ folder (mmedia.xml at the root, the folders html/, audio/,
     * gallery/), each folder as its own entry before its files.
     */
    private static byte[] media(File issue) throws IOException {
        if (issue == null || !new File(issue, "media/mmedia.xml").isFile()) {
            return null;
        }
        Path root = issue.toPath().resolve("media");
        Map<String, File> entries = new LinkedHashMap<>();
        try (Stream<Path> files = Files.walk(root)) {
            files.filter(f -> !f.equals(root)).sorted().forEach(f -> entries.put(
                    root.relativize(f).toString().replace(File.separatorChar, '/') + (Files.isDirectory(f) ? "/" : ""), f.toFile()));
        }
        return zip(entries);
    }

    /**
     * Zips files under the given entry names; a name ending in "/" is a folder entry. Entries take
     * the file times, so the same data always gives the same bytes (a continued download fits).
     */
    private static byte[] zip(Map<String, File> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, File> e : entries.entrySet()) {
                String name = e.getKey();
                File file = e.getValue();
                if (!file.exists()) {
                    return null;
                }
                ZipEntry entry = new ZipEntry(name);
                entry.setTime(file.lastModified());
                zip.putNextEntry(entry);
                if (!name.endsWith("/")) {
                    zip.write(Files.readAllBytes(file.toPath()));
                }
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] issueHash(Map<String, String> p) {
        File issue = issue(p.getOrDefault("issueID", ""));
        if (issue == null || !"get".equals(p.get("action"))) {
            return null;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        return text("<response><hashToken>" + token + "</hashToken><issueId>" + issue.getName() + "</issueId></response>");
    }

    private static byte[] read(File dir, String name) throws IOException {
        File file = dir == null ? null : new File(dir, name);
        return file != null && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;");
    }

    /** Sends the body with its length; a null body is a 404. */
    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        if (body == null) {
            status = 404;
            body = new byte[0];
        }
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
        log(ex, status, body.length);
    }

    /** Sends a download, or from a "Range: bytes=from-[to]" request on only that part (206). */
    private static void sendRange(HttpExchange ex, byte[] body) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        if (body == null || range == null || !range.startsWith("bytes=")) {
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            send(ex, 200, "application/zip", body);
            return;
        }
        String[] r = range.substring(6).split("-", 2);
        int from = Integer.parseInt(r[0].trim());
        int to = r.length > 1 && !r[1].trim().isEmpty() ? Math.min(Integer.parseInt(r[1].trim()), body.length - 1) : body.length - 1;
        if (from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
            ex.sendResponseHeaders(416, -1);
            ex.close();
            log(ex, 416, 0);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/zip");
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        ex.sendResponseHeaders(206, to - from + 1);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body, from, to - from + 1);
        }
        log(ex, 206, to - from + 1);
    }

    private static void log(HttpExchange ex, int status, int length) {
        System.out.println("Backend: " + ex.getRequestMethod() + " https://" + ex.getRequestHeaders().getFirst("Host")
                + ex.getRequestURI() + " -> " + status + " (" + length + " bytes)");
    }
}
