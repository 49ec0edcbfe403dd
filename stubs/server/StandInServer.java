package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the measurement server that the SDK talks to (jobs-sdk.md §3: installation
 * validation R1, static config R2, job details R3, log zip upload R4, queue notify R5, update file
 * R6, and the heat-map coverage that ServerTileDownloader asks for), and for the operator's
 * plain-http hosts that the app names: the help form's POST, the task-killer list and the
 * auto-update page. Those keep their URLs and reach it through the JVM's http proxy setting
 * (http.proxyHost/http.proxyPort); it answers them by path. A plain com.sun.net.httpserver on
 * 127.0.0.1. Every answer is computed from the request and the files of its data folder (job XML
 * files job_ID_LICENCE.xml, profile.properties, operators.csv, coverage.csv, task_killers.csv, one
 * update file *.apk, appautoupdate-LANG.html). The licence is always refused: qoeStatus and
 * qosStatus are 0.
 */
public class StandInServer {

    public static final Pattern VALIDATOR = Pattern.compile(".*/NxRayWS/(\\d+)/installationValidator/([^/]*)/([^/]*)");
    public static final Pattern QUEUE = Pattern.compile(".*/process/\\d+/queue/[^/]*/([^/]*)");
    public static final Pattern COVERAGE = Pattern.compile(".*/process/\\d+/coverage/[^/]*/[^/]*");
    public static final Pattern JOB_FILE = Pattern.compile("job_(\\d+)_(qoe|qos|passive|active)\\.xml");
    public static final Pattern FEEDBACK = Pattern.compile("/appFeedback/service/feedback/application/([^/]+)/([^/]+)/([^/]+)/?");

    public final HttpServer server;
    public final ExecutorService executor = Executors.newCachedThreadPool();
    public final File dataDir;
    public final File storeDir;
    public final List<String> answered = Collections.synchronizedList(new ArrayList<String>());
    /** Per install id: client id, last secured packet id, expected packet id. */
    public final Map<String, int[]> installs = new ConcurrentHashMap<>();
    /** main prints each answered request. */
    public volatile boolean print;

    public StandInServer(int port, File dataDir, File storeDir) throws IOException {
        this.dataDir = dataDir;
        this.storeDir = storeDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static StandInServer start(int port, File dataDir) throws IOException {
        return start(port, dataDir, Files.createTempDirectory("stand-in").toFile());
    }

    /** Uploaded zips, help form bodies and the last validation body of each install are stored in storeDir. */
    public static StandInServer start(int port, File dataDir, File storeDir) throws IOException {
        return new StandInServer(port, dataDir, storeDir);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** "METHOD path -> status", one line per answered request. */
    public List<String> answered() {
        return answered;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Arguments: port, data folder, and optionally the folder that keeps uploads. */
    public static void main(String[] args) throws IOException {
        File store = args.length > 2 ? new File(args[2]) : Files.createTempDirectory("stand-in").toFile();
        StandInServer s = start(Integer.parseInt(args[0]), new File(args[1]), store);
        s.print = true;
        System.out.println("Stand-in server on 127.0.0.1:" + s.port() + ", uploads in " + store);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        // Through a proxy the request URI is absolute; the path alone decides.
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "127.0.0.1:" + port();
        }
        byte[] body = read(exchange.getRequestBody());
        int status = 404;
        byte[] reply = new byte[0];
        String type = "text/xml; charset=UTF-8";
        boolean paced = false;
        try {
            Matcher m;
            if ((m = VALIDATOR.matcher(path)).matches() && method.equals("POST")) {
                exchange.getResponseHeaders().add("TTL", profile().getProperty("installationValidator.TTL", "3600"));
                reply = utf8(validation(host, m.group(1), m.group(3)));
                Files.write(new File(storeDir, "validation-" + m.group(3) + ".xml").toPath(), body);
                status = 200;
            } else if (path.startsWith("/profile/") && method.equals("GET")) {
                reply = utf8(staticConfig(host));
                status = 200;
            } else if ((m = Pattern.compile("/jobs/(\\d+)").matcher(path)).matches()) {
                File job = jobFile(Integer.parseInt(m.group(1)));
                if (job != null) {
                    reply = utf8(new String(Files.readAllBytes(job.toPath()), StandardCharsets.UTF_8).replace("${host}", host));
                    status = 200;
                }
            } else if (path.startsWith("/hosting/") && method.equals("PUT")) {
                String md5 = exchange.getRequestHeaders().getFirst("Content-MD5");
                status = hex(MessageDigest.getInstance("MD5").digest(body)).equalsIgnoreCase(md5) ? 200 : 400;
                if (status == 200) {
                    Files.write(new File(storeDir, new File(path).getName()).toPath(), body);
                }
            } else if ((m = QUEUE.matcher(path)).matches() && method.equals("POST")) {
                reply = utf8(queued(m.group(1), new String(body, StandardCharsets.UTF_8)));
                status = 200;
            } else if (COVERAGE.matcher(path).matches()) {
                reply = utf8(coverage(query(uri.getRawQuery())));
                status = 200;
            } else if (path.startsWith("/update/") && path.endsWith(".apk") && new File(dataDir, new File(path).getName()).isFile()) {
                reply = Files.readAllBytes(new File(dataDir, new File(path).getName()).toPath());
                type = "application/vnd.android.package-archive";
                status = 200;
            } else if ((m = Pattern.compile("/download/(\\d+)").matcher(path)).matches()) {
                reply = new byte[Integer.parseInt(m.group(1))];
                for (int i = 0; i < reply.length; i++) {
                    reply[i] = (byte) i;
                }
                type = "application/octet-stream";
                paced = true;
                status = 200;
            } else if ((m = FEEDBACK.matcher(path)).matches() && method.equals("POST")) {
                Files.write(new File(storeDir, "feedback-" + answered.size() + ".json").toPath(), body);
                reply = utf8("{\"commentType\":\"" + m.group(1) + "\",\"countryId\":\"" + m.group(2) + "\",\"appId\":\"" + m.group(3) + "\",\"received\":" + body.length + "}");
                type = "application/json";
                status = 200;
            } else if (path.equals("/config/task_killers/taskKillersv2.json")) {
                reply = utf8(killers());
                type = "application/json";
                status = 200;
            } else if (path.startsWith("/config/appautoupdate/") && new File(dataDir, new File(path).getName()).isFile()) {
                reply = Files.readAllBytes(new File(dataDir, new File(path).getName()).toPath());
                type = "text/html; charset=UTF-8";
                status = 200;
            }
        } catch (IOException | NoSuchAlgorithmException | RuntimeException e) {
            status = 500;
            reply = utf8(String.valueOf(e));
        }
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, method.equals("HEAD") ? -1 : reply.length);
        if (!method.equals("HEAD")) {
            OutputStream out = exchange.getResponseBody();
            if (paced) {
                pace(out, reply);
            } else {
                out.write(reply);
            }
        }
        exchange.close();
        String line = method + " " + path + " -> " + status;
        answered.add(line);
        if (print) {
            System.out.println(line);
        }
    }

    /** Writes the body as a 16 Mbit/s link carries it: 16 kB each 8 ms. */
    public static void pace(OutputStream out, byte[] body) throws IOException {
        for (int off = 0; off < body.length; off += 16384) {
            out.write(body, off, Math.min(16384, body.length - off));
            out.flush();
            try {
                Thread.sleep(8);
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
    }

    /** R1: a new install gets the next client id, nothing secured and packet 1 expected. */
    public String validation(String host, String companyId, String installId) {
        int[] install = installs.computeIfAbsent(installId, k -> new int[] {installs.size() + 1, 0, 1});
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("serverGMTTimestamp", gmt.format(new Date()));
        fields.put("securedMsgInDB", String.valueOf(install[1]));
        fields.put("timeZoneOffset", String.valueOf(TimeZone.getDefault().getOffset(System.currentTimeMillis())));
        fields.put("ESHostingWSUrl", "http://" + host + "/hosting");
        fields.put("ESProcessWSUrl", "http://" + host + "/process");
        fields.put("expectedMsgInQueue", String.valueOf(install[2]));
        fields.put("userProfileUrl", "http://" + host + "/profile/" + companyId);
        fields.put("clientId", String.valueOf(install[0]));
        // The licence is refused, always.
        fields.put("qoeStatus", "0");
        fields.put("qosStatus", "0");
        return document(fields(fields));
    }

    /** R2: the fields of profile.properties, the update file, the job files and the operators. */
    public String staticConfig(String host) throws IOException {
        Map<String, String> fields = new TreeMap<>();
        Properties profile = profile();
        for (String name : profile.stringPropertyNames()) {
            if (!name.contains(".")) {
                fields.put(name, profile.getProperty(name));
            }
        }
        String[] updates = dataDir.list((dir, name) -> name.matches(".*-\\d+\\.\\d+\\.\\d+\\.\\d+\\.apk"));
        if (updates != null && updates.length > 0) {
            fields.put("versionFileURL", "http://" + host + "/update/" + updates[0]);
            fields.put("versionNumber", updates[0].replaceAll(".*-(\\d+\\.\\d+\\.\\d+\\.\\d+)\\.apk", "$1"));
        }
        StringBuilder jobs = new StringBuilder("<fields id=\"jobs\">\n");
        SimpleDateFormat stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (String name : sortedNames()) {
            Matcher m = JOB_FILE.matcher(name);
            if (m.matches()) {
                Map<String, String> job = new LinkedHashMap<>();
                job.put("lastUpdate", stamp.format(new Date(new File(dataDir, name).lastModified())));
                job.put("license", m.group(2));
                job.put("jobDetailsUrl", "http://" + host + "/jobs/" + m.group(1));
                jobs.append("<resource id=\"").append(m.group(1)).append("\">").append(fields(job)).append("</resource>\n");
            }
        }
        jobs.append("</fields>\n<fields id=\"operatorWhiteList\">\n");
        for (Map<String, String> operator : rows("operators.csv")) {
            String id = operator.remove("id");
            jobs.append("<resource id=\"").append(id).append("\">").append(fields(operator)).append("</resource>\n");
        }
        return document(fields(fields) + jobs + "</fields>\n");
    }

    /** R5: packet_id is secured, the next one is expected. */
    public String queued(String installId, String body) {
        Matcher m = Pattern.compile("<field id=\"packet_id\"><value>(\\d+)</value>").matcher(body);
        if (!m.find()) {
            throw new IllegalArgumentException("no packet_id");
        }
        int packetId = Integer.parseInt(m.group(1));
        int[] install = installs.computeIfAbsent(installId, k -> new int[] {installs.size() + 1, 0, 1});
        install[1] = packetId;
        install[2] = packetId + 1;
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("securedMsgInDB", String.valueOf(install[1]));
        fields.put("expectedMsgIdInQueue", String.valueOf(install[2]));
        return document(fields(fields));
    }

    /** The cells of coverage.csv of the asked precision (radius) that lie inside the asked box. */
    public String coverage(Map<String, String> query) throws IOException {
        int top = Integer.parseInt(query.get("top"));
        int bottom = Integer.parseInt(query.get("bottom"));
        int right = Integer.parseInt(query.get("right"));
        int left = Integer.parseInt(query.get("left"));
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data>\n");
        for (Map<String, String> cell : rows("coverage.csv")) {
            int latitude = Integer.parseInt(cell.get("latitude"));
            int longitude = Integer.parseInt(cell.get("longitude"));
            if (cell.get("precision").equals(query.get("radius"))
                    && latitude >= Math.min(top, bottom) && latitude <= Math.max(top, bottom)
                    && longitude >= Math.min(left, right) && longitude <= Math.max(left, right)) {
                cell.values().removeIf(String::isEmpty);
                out.append("<resource>").append(fields(cell)).append("</resource>\n");
            }
        }
        return out.append("</data>\n").toString();
    }

    /** The task-killer list of task_killers.csv (packageName,minSdk,maxSdk; empty bounds left out). */
    public String killers() throws IOException {
        StringBuilder out = new StringBuilder("{\"appKillers\":[");
        for (Map<String, String> killer : rows("task_killers.csv")) {
            out.append(out.charAt(out.length() - 1) == '[' ? "" : ",").append("{\"packageName\":\"").append(killer.get("packageName")).append('"');
            for (String bound : Arrays.asList("minSdk", "maxSdk")) {
                if (killer.get(bound) != null && killer.get(bound).length() > 0) {
                    out.append(",\"").append(bound).append("\":").append(Integer.parseInt(killer.get(bound)));
                }
            }
            out.append('}');
        }
        return out.append("]}").toString();
    }

    public File jobFile(int id) {
        for (String name : sortedNames()) {
            Matcher m = JOB_FILE.matcher(name);
            if (m.matches() && Integer.parseInt(m.group(1)) == id) {
                return new File(dataDir, name);
            }
        }
        return null;
    }

    public List<String> sortedNames() {
        String[] names = dataDir.list();
        List<String> sorted = new ArrayList<>(names == null ? Collections.<String>emptyList() : Arrays.asList(names));
        Collections.sort(sorted);
        return sorted;
    }

    public Properties profile() throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(new File(dataDir, "profile.properties"))) {
            properties.load(in);
        }
        return properties;
    }

    /** A CSV file of the data folder: a header line of names, then one row a line. */
    public List<Map<String, String>> rows(String name) throws IOException {
        List<String> lines = Files.readAllLines(new File(dataDir, name).toPath(), StandardCharsets.UTF_8);
        List<Map<String, String>> rows = new ArrayList<>();
        String[] header = lines.get(0).split(",", -1);
        for (String line : lines.subList(1, lines.size())) {
            if (line.trim().length() == 0) {
                continue;
            }
            String[] cells = line.split(",", -1);
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < header.length; i++) {
                row.put(header[i].trim(), i < cells.length ? cells[i].trim() : "");
            }
            rows.add(row);
        }
        return rows;
    }

    public static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return query;
    }

    public static String fields(Map<String, String> fields) {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            out.append("<field id=\"").append(field.getKey()).append("\"><value>").append(escape(field.getValue())).append("</value></field>");
        }
        return out.toString();
    }

    public static String document(String resource) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data><resource>\n" + resource + "</resource></data>\n";
    }

    public static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02x", b & 0xff));
        }
        return out.toString();
    }

    public static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
