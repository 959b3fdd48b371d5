/*
 * Serves the app's REST paths from an HTTP server on loopback with four worker threads, answering
 * from a data folder read once at construction (private RSA key, users file, catalogue .properties
 * files in sorted name order), while project files are read from disk on each request. Every
 * request whose client-key header does not decrypt with the private key gets 403; otherwise paths
 * under BASE are routed to sign-in, rating, image, file and project handlers. Sign-in tokens and
 * received ratings are kept only in memory for the life of the instance, and any exception while
 * answering becomes a 500 with no body.
 */
package stubcloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

/**
 * STUB CLOUD: a small stand-in for the vendor's REST server, which can't be had here. It serves
 * the client's paths under DomusServer.SERVER_URL on loopback and computes every answer from its
 * data folder: the catalogue (one .properties file a project), the users file, the project files
 * on disk and the private key that matches the app's public key.
 *
 * Run alone: java ... stubcloud.StubCloud PORT DATA_DIR; in tests: StubCloud.start(0, dataDir).
 */
public class StubCloud implements HttpHandler {

    public static final String BASE = "/api/domus3d/cloud/v2/";
    private static final int PAGE = 30;

    private final HttpServer server;
    private final File files;
    private final PrivateKey privateKey;
    private final Properties users = new Properties();
    private final List<Properties> catalogue = new ArrayList<>();
    /** Sign-in token to user name. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** keycode/project_id to the ratings received since start. */
    private final Map<String, Integer> likes = new ConcurrentHashMap<>();

    private StubCloud(int port, File data) throws Exception {
        files = new File(data, "files").getCanonicalFile();
        byte[] key = Base64.getMimeDecoder().decode(Files.readAllBytes(new File(data, "private_key.b64").toPath()));
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key));
        try (InputStream in = new FileInputStream(new File(data, "users.properties"))) {
            users.load(in);
        }
        File[] entries = new File(data, "catalogue").listFiles();
        Arrays.sort(entries);
        for (File entry : entries) {
            Properties project = new Properties();
            try (InputStream in = new FileInputStream(entry)) {
                project.load(in);
            }
            catalogue.add(project);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    public static StubCloud start(int port, File data) throws Exception {
        return new StubCloud(port, data);
    }

    public static void main(String[] args) throws Exception {
        StubCloud cloud = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Stub cloud at " + cloud.url());
    }

    /** What the app's domus.server setting takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The project's ratings: the catalogue's count plus those received. */
    public int ratings(String keycode, String projectId) {
        Properties project = find(keycode, projectId);
        return Integer.parseInt(project.getProperty("ratings")) + likes.getOrDefault(keycode + "/" + projectId, 0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status;
        byte[] body = null;
        try {
            Answer answer = answer(exchange);
            status = answer.status;
            body = answer.body;
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static final class Answer {
        final int status;
        final byte[] body;

        Answer(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }
    }

    private static Answer status(int status) {
        return new Answer(status, null);
    }

    private static Answer xml(String xml) {
        return new Answer(200, xml.getBytes(StandardCharsets.UTF_8));
    }

    private Answer answer(HttpExchange exchange) throws Exception {
        if (!clientKeyDecrypts(exchange.getRequestHeaders().getFirst("DS3DCloud-Client"))) {
            return status(403);
        }
        String path = exchange.getRequestURI().getRawPath();
        if (!path.startsWith(BASE)) {
            return status(404);
        }
        List<String> segments = new ArrayList<>();
        for (String segment : path.substring(BASE.length()).split("/")) {
            if (!segment.isEmpty()) segments.add(URLDecoder.decode(segment, "UTF-8"));
        }
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        boolean post = "POST".equals(exchange.getRequestMethod());

        if (segments.isEmpty()) {
            return status(404);
        } else if (post && segments.equals(Arrays.asList("auth"))) {
            return signIn(authorization);
        } else if (post && segments.size() == 5 && segments.get(0).equals("users") && segments.get(2).equals("ratings")) {
            return rate(segments.get(1), segments.get(3), segments.get(4), authorization);
        } else if (segments.size() == 4 && segments.get(0).equals("companies") && isResource(segments, "images")) {
            return image(new File(files, "companies/" + segments.get(1)), query);
        } else if (segments.get(0).equals("projects")) {
            return projects(segments.subList(1, segments.size()), query, authorization);
        }
        return status(404);
    }

    private static boolean isResource(List<String> segments, String kind) {
        int n = segments.size();
        return n >= 2 && segments.get(n - 2).equals("resources") && segments.get(n - 1).equals(kind);
    }

    private Answer projects(List<String> segments, Map<String, String> query, String authorization) throws Exception {
        int n = segments.size();
        if (isResource(segments, "images") || isResource(segments, "files")) {
            List<String> prefix = segments.subList(0, n - 2);
            String visibleTo;
            if (prefix.isEmpty()) {
                visibleTo = "";
            } else if (prefix.size() == 2 && prefix.get(0).equals("tokens")) {
                visibleTo = "token:" + prefix.get(1);
            } else if (prefix.size() == 1) {
                int denied = checkToken(prefix.get(0), authorization);
                if (denied != 0) return status(denied);
                visibleTo = prefix.get(0);
            } else {
                return status(404);
            }
            File folder = null;
            for (Properties project : visible(visibleTo)) {
                File projectFolder = projectFolder(project);
                if (isInside(projectFolder, resolve(query.get("path")))) folder = projectFolder;
            }
            if (folder == null) return status(404);
            return segments.get(n - 1).equals("images") ? image(folder, query) : file(folder, query);
        }
        if (n == 0) {
            return xml(list(visible(""), query));
        }
        if (n == 1) {
            int denied = checkToken(segments.get(0), authorization);
            return denied != 0 ? status(denied) : xml(list(visible(segments.get(0)), query));
        }
        Properties project = null;
        if (n == 2 && segments.get(0).equals("tokens")) {
            project = only(visible("token:" + segments.get(1)));
        } else if (n == 2) {
            project = pick(visible(""), segments.get(0), segments.get(1));
        } else if (n == 3) {
            int denied = checkToken(segments.get(0), authorization);
            if (denied != 0) return status(denied);
            project = pick(visible(segments.get(0)), segments.get(1), segments.get(2));
        }
        return project == null ? status(404) : xml(projectDetails(project));
    }

    /**
     * "" gives the public projects, a user name that user's private ones, "token:T" the project
     * shared by token T.
     */
    private List<Properties> visible(String to) {
        List<Properties> result = new ArrayList<>();
        for (Properties project : catalogue) {
            String owner = project.getProperty("owner", "");
            String token = project.getProperty("token", "");
            boolean shown = to.startsWith("token:") ? token.equals(to.substring(6))
                    : owner.equals(to) && token.isEmpty();
            if (shown) result.add(project);
        }
        return result;
    }

    private static Properties pick(List<Properties> projects, String keycode, String projectId) {
        for (Properties project : projects) {
            if (project.getProperty("keycode").equals(keycode) && project.getProperty("uuid").equals(projectId)) {
                return project;
            }
        }
        return null;
    }

    private static Properties only(List<Properties> projects) {
        return projects.isEmpty() ? null : projects.get(0);
    }

    private Properties find(String keycode, String projectId) {
        return pick(catalogue, keycode, projectId);
    }

    /** 0 when the "Token" header belongs to the user, else the status to answer. */
    private int checkToken(String user, String authorization) {
        if (authorization == null || !authorization.startsWith("Token ")) return 401;
        String owner = tokens.get(authorization.substring(6));
        if (owner == null) return 401;
        return owner.equals(user) ? 0 : 403;
    }

    private Answer signIn(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) return status(401);
        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return status(401);
        }
        int colon = credentials.indexOf(':');
        if (colon < 0) return status(401);
        String user = credentials.substring(0, colon);
        String password = credentials.substring(colon + 1);
        if (password.isEmpty() || !password.equals(users.getProperty(user))) return status(401);
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return xml("<auth><token>" + token + "</token></auth>");
    }

    private Answer rate(String user, String keycode, String projectId, String authorization) {
        int denied = checkToken(user, authorization);
        if (denied != 0) return status(denied);
        if (find(keycode, projectId) == null) return status(404);
        likes.merge(keycode + "/" + projectId, 1, Integer::sum);
        return status(200);
    }

    private boolean clientKeyDecrypts(String header) {
        if (header == null) return false;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return cipher.doFinal(Base64.getDecoder().decode(header)).length > 0;
        } catch (Exception e) {
            return false;
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    /** Server paths may use "\"; they are relative to the files folder. */
    private File resolve(String path) {
        return path == null ? null : new File(files, path.replace('\\', '/'));
    }

    private static boolean isInside(File folder, File file) throws IOException {
        return file != null && file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
    }

    private File projectFolder(Properties project) {
        return new File(files, "projects/" + project.getProperty("keycode") + "/" + project.getProperty("uuid"));
    }

    private Answer file(File folder, Map<String, String> query) throws IOException {
        File file = resolve(query.get("path"));
        if (!isInside(folder, file) || !file.isFile()) return status(404);
        return new Answer(200, Files.readAllBytes(file.toPath()));
    }

    /** The image scaled to the asked height, in the format its name gives. */
    private Answer image(File folder, Map<String, String> query) throws IOException {
        File file = resolve(query.get("path"));
        if (!isInside(folder, file) || !file.isFile()) return status(404);
        BufferedImage source = ImageIO.read(file);
        if (source == null) return status(415);
        int height = Integer.parseInt(query.getOrDefault("height", String.valueOf(source.getHeight())));
        int width = Math.max(1, Math.round(source.getWidth() * (float) height / source.getHeight()));
        String format = file.getName().toLowerCase().endsWith(".png") ? "png" : "jpg";
        BufferedImage scaled = new BufferedImage(width, height,
                format.equals("png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = scaled.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(source, 0, 0, width, height, null);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, format, out);
        return new Answer(200, out.toByteArray());
    }

    private String list(List<Properties> projects, Map<String, String> query) throws Exception {
        int start = Integer.parseInt(query.getOrDefault("start", "0"));
        int count = Integer.parseInt(query.getOrDefault("count", String.valueOf(PAGE)));
        if (start >= projects.size() && !projects.isEmpty()) {
            // Past the end the last page is repeated, as the real server does.
            start = (projects.size() - 1) / count * count;
        }
        StringBuilder xml = new StringBuilder("<progettiList>");
        for (int i = start; i < Math.min(projects.size(), start + count); i++) {
            xml.append(projectInfo(projects.get(i)));
        }
        return xml.append("</progettiList>").toString();
    }

    /**
     * The project's own uuid comes before its company's: the client takes the first match at any
     * depth.
     */
    private String projectInfo(Properties p) throws Exception {
        StringBuilder xml = new StringBuilder("<progetti>");
        tag(xml, "uuid", p.getProperty("uuid"));
        tag(xml, "keycode", p.getProperty("keycode"));
        tag(xml, "var_uuid", p.getProperty("var_uuid"));
        tag(xml, "descrizione", p.getProperty("description"));
        tag(xml, "nome_cliente", p.getProperty("customer"));
        tag(xml, "uploadDate", p.getProperty("uploadDate"));
        tag(xml, "data_modifica", p.getProperty("modified"));
        tag(xml, "size", String.valueOf(projectFiles(p).stream().mapToLong(File::length).sum()));
        tag(xml, "tipology", p.getProperty("tipology"));
        tag(xml, "navdefault", p.getProperty("navdefault"));
        tag(xml, "ratings", String.valueOf(ratings(p.getProperty("keycode"), p.getProperty("uuid"))));
        tag(xml, "downloads", p.getProperty("downloads"));
        tag(xml, "preview", p.getProperty("preview"));
        xml.append("<company>");
        tag(xml, "uuid", p.getProperty("company.id"));
        tag(xml, "id", p.getProperty("company.id"));
        tag(xml, "name", p.getProperty("company.name"));
        tag(xml, "logo", p.getProperty("company.logo"));
        return xml.append("</company></progetti>").toString();
    }

    /** Info, then the attachments and the files on disk side by side. */
    private String projectDetails(Properties p) throws Exception {
        StringBuilder xml = new StringBuilder("<project>").append(projectInfo(p));
        for (int i = 1; p.containsKey("attachment." + i); i++) {
            String[] a = p.getProperty("attachment." + i).split("\\|", -1);
            xml.append("<progetti_allegati>");
            String[] names = {"tipo", "prog_num", "nome", "variante", "descrizione", "file1Path", "file2Path", "data_modifica"};
            for (int j = 0; j < names.length; j++) tag(xml, names[j], a[j]);
            xml.append("</progetti_allegati>");
        }
        for (File file : projectFiles(p)) {
            xml.append("<files>");
            tag(xml, "path", files.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/'));
            tag(xml, "hash", sha1(file));
            tag(xml, "ref1", "0");
            tag(xml, "ref2", "0");
            tag(xml, "size", String.valueOf(file.length()));
            xml.append("</files>");
        }
        return xml.append("</project>").toString();
    }

    private List<File> projectFiles(Properties project) throws IOException {
        try (Stream<Path> walk = Files.walk(projectFolder(project).toPath())) {
            return walk.filter(Files::isRegularFile).sorted().map(Path::toFile).collect(Collectors.toList());
        }
    }

    private static String sha1(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file.toPath()))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void tag(StringBuilder xml, String name, String value) {
        String text = value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        xml.append('<').append(name).append('>').append(text).append("</").append(name).append('>');
    }
}
