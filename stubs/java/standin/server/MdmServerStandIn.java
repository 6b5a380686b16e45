/*
 * Stand-in for the device-management (MDM) server that pairs the devices, receives their data and
 * commands them. It is a plain stand-in for local runs and tests, not a rebuild of any product's server.
 * Everything it answers comes from what it was started with (e-mail, password, profile file), what it
 * received, and the command queue under its directory.
 *
 * Protocol (client side: ApptecClientService.connectToServer): TLS on localhost; the request is
 * "MDM \r\n" + header lines + blank line + a JSON payload of Content-Length characters; the answer is
 * one line ending in "\n", then the connection is closed.
 *   {"AT998":id}                    -> {"name":"localhost","port":"<this port>"}
 *   {"AT999":"email;password"}      -> {"apptecId":"dev-NNNN","profile":"<Base64(JSON {profile:Base64(xml)})>"}
 *                                      or {"errorMsg":"#002 invalid credentials"}
 *   {"AT021":id,"EV001"|"EV002":"<unixSeconds>;<Base64(JSON {cid,info})>"} -> {} (logged as "ack")
 *   {"AT021":id,"mode":...,...}     -> the queued commands merged into one object keyed by command code, or {}
 * A first line starting with "GET " is served as HTTP from <dir>/www (APK downloads, version answers, pages);
 * "POST " is answered the same way (its body is read and not used).
 *
 * Files under <dir>:
 *   server.p12, server.crt, truststore.p12  self-signed certificate for CN=localhost (made with keytool at the
 *                                           first start, password "changeit"), also naming the hosts that the
 *                                           JVM's -Djdk.net.hosts.file points at 127.0.0.1; clients trust truststore.p12
 *   log.jsonl                               one JSON line per pairing / upload / ack / download
 *   devices.counter                         last device number handed out
 *   queue/<deviceId>/*, queue/all/*         one command JSON object per file, e.g.
 *                                           {"CK004":{"cid":"1","params":{"subject":"S","message":"M","date":"D"}}};
 *                                           files are sent in name order, once, then deleted; a file whose
 *                                           command code is already in the answer waits for the next request;
 *                                           a file that is not a JSON object is renamed to *.bad
 *   www/<path>                              served for "GET /<path>"; for "GET /<path>?<query>" the file is
 *                                           www/<path>_<query> where every character of the query other than
 *                                           A-Z a-z 0-9 . - _ is replaced by '_'
 *                                           (e.g. /app/appdist.php?app=x&apil=19 -> www/app/appdist.php_app_x_apil_19);
 *                                           a directory serves its index.html
 */
package standin.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * start must run first: it creates the directories, has keytool make any missing certificate
 * files, loads server.p12 into a TLS server socket on the loopback address with only TLSv1.2 and
 * TLSv1.3 enabled, and starts a daemon accept thread that gives each connection its own daemon
 * thread. handle sends GET and POST lines to serveGet and otherwise reads the headers and payload,
 * and answer picks the reply from the payload's keys. The lock object covers request answers,
 * queue writes, log reads and every log append, so two of its threads never change the queue
 * files, devices.counter or log.jsonl at once.
 */
public class MdmServerStandIn {

    /** Password of server.p12 and truststore.p12. */
    public static final String STORE_PASSWORD = "changeit";
    /** Host name the server listens on and announces in the AT998 answer. */
    public static final String HOST = "localhost";

    private static final String ALIAS = "standin-server";
    private static final int HEADER_TIMEOUT_MS = 10000;
    private static final int EXTRA_READ_TIMEOUT_MS = 2000;
    private static final int MAX_PAYLOAD = 64 * 1024 * 1024;

    private final File dir;
    private final int requestedPort;
    private final String email;
    private final String password;
    private final File profileXml;
    private final Object lock = new Object();

    private volatile boolean running;
    private SSLServerSocket serverSocket;
    private Thread acceptThread;
    private int queueCounter;

    public MdmServerStandIn(File dir, int port, String email, String password, File profileXml) {
        this.dir = dir;
        this.requestedPort = port;
        this.email = email;
        this.password = password;
        this.profileXml = profileXml;
    }

    /** Makes the certificate if needed, binds the TLS port on localhost and starts accepting connections. */
    public synchronized void start() throws Exception {
        if (running) {
            return;
        }
        if (profileXml != null && !profileXml.isFile()) {
            throw new FileNotFoundException("profile file not found: " + profileXml);
        }
        dir.mkdirs();
        new File(dir, "queue").mkdirs();
        new File(dir, "www").mkdirs();
        ensureCertificates();

        KeyStore ks = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(new File(dir, "server.p12"));
        try {
            ks.load(in, STORE_PASSWORD.toCharArray());
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);

        serverSocket = (SSLServerSocket) ctx.getServerSocketFactory()
                .createServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress());
        List<String> protocols = new ArrayList<String>();
        for (String p : serverSocket.getSupportedProtocols()) {
            if (p.equals("TLSv1.2") || p.equals("TLSv1.3")) {
                protocols.add(p);
            }
        }
        if (!protocols.contains("TLSv1.2")) {
            serverSocket.close();
            throw new IOException("TLSv1.2 is not supported by this JDK");
        }
        serverSocket.setEnabledProtocols(protocols.toArray(new String[0]));

        running = true;
        acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "mdm-standin-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        out("listening on " + HOST + ":" + getPort() + " " + protocols + ", dir " + dir.getAbsolutePath()
                + ", truststore " + getTrustStore().getAbsolutePath());
    }

    /** Closes the listening socket; connections being handled finish on their own. */
    public synchronized void stop() {
        running = false;
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
        if (acceptThread != null) {
            try {
                acceptThread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            acceptThread = null;
        }
        out("stopped");
    }

    /** The bound port (the real one when started with port 0), or the requested port before start. */
    public int getPort() {
        SSLServerSocket s = serverSocket;
        return s != null ? s.getLocalPort() : requestedPort;
    }

    /** PKCS12 trust store (password "changeit") that holds the server certificate. */
    public File getTrustStore() {
        return new File(dir, "truststore.p12");
    }

    /**
     * Queues one command object for a device ("all" or null: for whichever device asks first).
     * @param commandJson e.g. {"CK004":{"cid":"1","params":{"subject":"S","message":"M","date":"D"}}}
     */
    public void queue(String deviceId, String commandJson) throws IOException {
        Json.parseObject(commandJson);
        synchronized (lock) {
            File qdir = queueDir(deviceId == null ? "all" : deviceId);
            qdir.mkdirs();
            String name = String.format("%013d-%04d.json", System.currentTimeMillis(), ++queueCounter);
            File tmp = new File(qdir, "." + name + ".tmp");
            Files.write(tmp.toPath(), commandJson.getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), new File(qdir, name).toPath(), StandardCopyOption.ATOMIC_MOVE);
        }
    }

    /** The lines of log.jsonl so far. */
    public List<String> log() throws IOException {
        synchronized (lock) {
            File f = new File(dir, "log.jsonl");
            if (!f.isFile()) {
                return new ArrayList<String>();
            }
            return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
        }
    }

    // ---------------------------------------------------------------- connections

    private void acceptLoop() {
        while (running) {
            final Socket s;
            try {
                s = serverSocket.accept();
            } catch (IOException e) {
                if (running) {
                    out("accept failed: " + e);
                    continue;
                }
                return;
            }
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    handle(s);
                }
            }, "mdm-standin-conn");
            t.setDaemon(true);
            t.start();
        }
    }

    private void handle(Socket s) {
        try {
            s.setSoTimeout(HEADER_TIMEOUT_MS);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream os = s.getOutputStream();
            String first = readLine(in);
            if (first == null) {
                return;
            }
            if (first.startsWith("GET ") || first.startsWith("POST ")) {
                serveGet(first, in, os);
                return;
            }
            int contentLength = -1;
            String line;
            while ((line = readLine(in)) != null && line.length() > 0) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                    contentLength = Integer.parseInt(line.substring(colon + 1).trim());
                }
            }
            if (contentLength > MAX_PAYLOAD) {
                throw new IOException("Content-Length too large: " + contentLength);
            }
            String payload = readPayload(s, in, contentLength);
            String answer = answer(payload);
            out("-> " + brief(answer));
            os.write((answer + "\n").getBytes(StandardCharsets.UTF_8));
            os.flush();
        } catch (Exception e) {
            out("connection failed: " + e);
        } finally {
            try {
                s.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Reads Content-Length bytes; as Content-Length counts characters, non-ASCII payloads are longer in
     * bytes, so it then keeps reading (short timeout) until the text has that many characters or parses as JSON.
     */
    private static String readPayload(Socket s, InputStream in, int contentLength) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int need = Math.max(contentLength, 0);
        while (buf.size() < need) {
            int n = in.read(b, 0, Math.min(b.length, need - buf.size()));
            if (n < 0) {
                break;
            }
            buf.write(b, 0, n);
        }
        String text = new String(buf.toByteArray(), StandardCharsets.UTF_8);
        s.setSoTimeout(EXTRA_READ_TIMEOUT_MS);
        while (text.length() < contentLength || contentLength < 0) {
            if (parses(text)) {
                break;
            }
            int n;
            try {
                n = in.read(b);
            } catch (SocketTimeoutException e) {
                break;
            }
            if (n < 0) {
                break;
            }
            buf.write(b, 0, n);
            text = new String(buf.toByteArray(), StandardCharsets.UTF_8);
        }
        return text;
    }

    private static boolean parses(String text) {
        try {
            Json.parse(text);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** One header line (ISO-8859-1), without CR/LF; null at end of stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (line.size() > 65536) {
                throw new IOException("header line too long");
            }
            line.write(c);
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        String l = new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
        return l.endsWith("\r") ? l.substring(0, l.length() - 1) : l;
    }

    // ---------------------------------------------------------------- MDM requests

    private String answer(String payload) throws IOException {
        Map<String, Object> req;
        try {
            req = Json.parseObject(payload.trim());
        } catch (IllegalArgumentException e) {
            out("<- unreadable payload (" + e.getMessage() + "): " + brief(payload));
            return Json.write(map("errorMsg", "#001 invalid request"));
        }
        synchronized (lock) {
            if (req.containsKey("AT998")) {
                return dictionary(req);
            } else if (req.containsKey("AT999")) {
                return pairing(str(req.get("AT999")));
            } else if (req.containsKey("EV001") || req.containsKey("EV002")) {
                return ack(req);
            } else if (req.containsKey("AT021")) {
                return upload(req);
            }
            out("<- unknown request: " + brief(payload));
            return Json.write(map("errorMsg", "#001 unknown request"));
        }
    }

    private String dictionary(Map<String, Object> req) throws IOException {
        String identifier = str(req.get("AT998"));
        out("<- dictionary lookup " + identifier);
        Map<String, Object> entry = entry("dictionary");
        entry.put("identifier", identifier);
        appendLog(entry);
        return Json.write(map("name", HOST, "port", String.valueOf(getPort())));
    }

    private String pairing(String credentials) throws IOException {
        int semi = credentials.indexOf(';');
        String gotEmail = semi < 0 ? credentials : credentials.substring(0, semi);
        String gotPassword = semi < 0 ? "" : credentials.substring(semi + 1);
        Map<String, Object> entry = entry("pairing");
        entry.put("email", gotEmail);
        if (!gotEmail.equalsIgnoreCase(email) || !gotPassword.equals(password)) {
            out("<- pairing " + gotEmail + ": refused");
            entry.put("result", "refused");
            appendLog(entry);
            return Json.write(map("errorMsg", "#002 invalid credentials"));
        }
        String deviceId = nextDeviceId();
        out("<- pairing " + gotEmail + ": device " + deviceId);
        entry.put("result", "paired");
        entry.put("device", deviceId);
        appendLog(entry);
        String profile = "";
        if (profileXml != null) {
            byte[] xml = Files.readAllBytes(profileXml.toPath());
            String inner = Json.write(map("profile", Base64.getEncoder().encodeToString(xml)));
            profile = Base64.getEncoder().encodeToString(inner.getBytes(StandardCharsets.UTF_8));
        }
        return Json.write(map("apptecId", deviceId, "profile", profile));
    }

    private String ack(Map<String, Object> req) throws IOException {
        String result = req.containsKey("EV001") ? "EV001" : "EV002";
        String value = str(req.get(result));
        Map<String, Object> entry = entry("ack");
        entry.put("device", str(req.get("AT021")));
        entry.put("result", result);
        int semi = value.indexOf(';');
        entry.put("ts", semi < 0 ? "" : value.substring(0, semi));
        try {
            byte[] raw = Base64.getMimeDecoder().decode(value.substring(semi + 1));
            Map<String, Object> params = Json.parseObject(new String(raw, StandardCharsets.UTF_8));
            entry.put("cid", params.get("cid"));
            entry.put("info", params.get("info"));
        } catch (IllegalArgumentException e) {
            entry.put("raw", value);
            entry.put("error", e.getMessage());
        }
        out("<- " + entry.get("device") + " " + result + " cid=" + entry.get("cid") + " info=" + brief(str(entry.get("info"))));
        appendLog(entry);
        return "{}";
    }

    private String upload(Map<String, Object> req) throws IOException {
        String deviceId = str(req.get("AT021"));
        String mode = req.containsKey("mode") ? str(req.get("mode")) : "default";
        out("<- " + deviceId + " upload mode=" + mode + " keys=" + req.keySet());
        Map<String, Object> commands = takeQueued(deviceId);
        Map<String, Object> entry = entry("upload");
        entry.put("device", deviceId);
        entry.put("mode", mode);
        entry.put("data", req);
        entry.put("answer", commands);
        appendLog(entry);
        return Json.write(commands);
    }

    /** Merges the queued command files of the device and of "all" (name order, one per code) and deletes those sent. */
    private Map<String, Object> takeQueued(String deviceId) {
        List<File> files = new ArrayList<File>();
        for (File qdir : new File[] { queueDir(deviceId), queueDir("all") }) {
            File[] list = qdir.listFiles();
            if (list == null) {
                continue;
            }
            for (File f : list) {
                if (f.isFile() && !f.getName().startsWith(".") && !f.getName().endsWith(".bad")) {
                    files.add(f);
                }
            }
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int c = a.getName().compareTo(b.getName());
                return c != 0 ? c : a.getPath().compareTo(b.getPath());
            }
        });
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        for (File f : files) {
            Map<String, Object> cmd;
            try {
                cmd = Json.parseObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim());
            } catch (Exception e) {
                out("queue file " + f + " is not a JSON object (" + e.getMessage() + "), renamed to .bad");
                f.renameTo(new File(f.getPath() + ".bad"));
                continue;
            }
            if (!Collections.disjoint(answer.keySet(), cmd.keySet())) {
                continue; // same command code already in this answer: waits for the next request
            }
            answer.putAll(cmd);
            if (!f.delete()) {
                out("could not delete sent queue file " + f);
            }
        }
        return answer;
    }

    private File queueDir(String deviceId) {
        return new File(new File(dir, "queue"), safeName(deviceId));
    }

    private String nextDeviceId() throws IOException {
        File counter = new File(dir, "devices.counter");
        int n = 0;
        if (counter.isFile()) {
            String s = new String(Files.readAllBytes(counter.toPath()), StandardCharsets.UTF_8).trim();
            if (s.length() > 0) {
                n = Integer.parseInt(s);
            }
        }
        n++;
        Files.write(counter.toPath(), String.valueOf(n).getBytes(StandardCharsets.UTF_8));
        return String.format("dev-%04d", n);
    }

    // ---------------------------------------------------------------- HTTP GET

    private void serveGet(String requestLine, InputStream in, OutputStream os) throws IOException {
        String line;
        int bodyLength = 0;
        while ((line = readLine(in)) != null && line.length() > 0) {
            if (line.toLowerCase().startsWith("content-length:")) {
                bodyLength = Integer.parseInt(line.substring(15).trim());
            }
        }
        in.readNBytes(Math.min(bodyLength, MAX_PAYLOAD)); // a POST body is read, not used
        String[] parts = requestLine.split(" ");
        String target = parts.length > 1 ? parts[1] : "/";
        int scheme = target.indexOf("://");
        if (scheme >= 0) {
            int slash = target.indexOf('/', scheme + 3);
            target = slash < 0 ? "/" : target.substring(slash);
        }
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        String query = q < 0 ? "" : target.substring(q + 1);
        String name;
        try {
            name = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
        } catch (IllegalArgumentException e) {
            name = path;
        }
        while (name.startsWith("/")) {
            name = name.substring(1);
        }
        if (query.length() > 0) {
            name = name + "_" + query.replaceAll("[^A-Za-z0-9._-]", "_");
        }
        File file = new File(new File(dir, "www"), name);
        if (file.isDirectory()) {
            file = new File(file, "index.html");
        }
        boolean bad = name.indexOf('\0') >= 0 || Arrays.asList(name.split("[/\\\\]")).contains("..");
        Map<String, Object> entry = entry(parts[0].toLowerCase());
        entry.put("path", target);
        entry.put("file", name);
        if (bad || !file.isFile()) {
            byte[] body = ("not found: " + target + "\n").getBytes(StandardCharsets.UTF_8);
            os.write(("HTTP/1.1 404 Not Found\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: "
                    + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            os.write(body);
            os.flush();
            entry.put("status", 404L);
        } else {
            long length = file.length();
            os.write(("HTTP/1.1 200 OK\r\nContent-Type: " + contentType(file) + "\r\nContent-Length: " + length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            Files.copy(file.toPath(), os);
            os.flush();
            entry.put("status", 200L);
            entry.put("bytes", length);
        }
        out("<- " + parts[0] + " " + target + " -> " + entry.get("status") + " www/" + name);
        synchronized (lock) {
            appendLog(entry);
        }
    }

    private static String contentType(File f) throws IOException {
        String n = f.getName().toLowerCase();
        if (n.endsWith(".apk")) {
            return "application/vnd.android.package-archive";
        } else if (n.endsWith(".html") || n.endsWith(".htm")) {
            return "text/html; charset=utf-8";
        } else if (n.endsWith(".json")) {
            return "application/json";
        } else if (n.endsWith(".js")) {
            return "application/javascript";
        } else if (n.endsWith(".css")) {
            return "text/css";
        } else if (n.endsWith(".png")) {
            return "image/png";
        }
        InputStream in = new FileInputStream(f);
        try {
            int c;
            do {
                c = in.read();
            } while (c == ' ' || c == '\t' || c == '\r' || c == '\n');
            if (c == '<') {
                return "text/html; charset=utf-8";
            } else if (c == '{' || c == '[') {
                return "application/json";
            }
            return "application/octet-stream";
        } finally {
            in.close();
        }
    }

    // ---------------------------------------------------------------- certificate

    /** Makes server.p12 (self-signed, CN=localhost) and truststore.p12 with keytool unless they exist. */
    private void ensureCertificates() throws IOException, InterruptedException {
        File keyStore = new File(dir, "server.p12");
        File trustStore = getTrustStore();
        File cert = new File(dir, "server.crt");
        if (!keyStore.isFile()) {
            trustStore.delete();
            cert.delete();
            keytool("-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=" + subjectNames(), "-storetype", "PKCS12",
                    "-keystore", keyStore.getPath(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
            out("made certificate " + keyStore);
        }
        if (!trustStore.isFile()) {
            cert.delete();
            keytool("-exportcert", "-rfc", "-alias", ALIAS, "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
                    "-storepass", STORE_PASSWORD, "-file", cert.getPath());
            keytool("-importcert", "-noprompt", "-alias", ALIAS, "-file", cert.getPath(), "-storetype", "PKCS12",
                    "-keystore", trustStore.getPath(), "-storepass", STORE_PASSWORD);
            out("made trust store " + trustStore);
        }
    }

    /** localhost, 127.0.0.1 and the names the JVM's hosts file (-Djdk.net.hosts.file) gives 127.0.0.1. */
    private static String subjectNames() throws IOException {
        StringBuilder names = new StringBuilder("dns:localhost,ip:127.0.0.1");
        String hosts = System.getProperty("jdk.net.hosts.file");
        if (hosts != null && new File(hosts).isFile()) {
            for (String line : Files.readAllLines(new File(hosts).toPath(), StandardCharsets.UTF_8)) {
                String[] fields = line.replaceAll("#.*", "").trim().split("\\s+");
                for (int i = 1; i < fields.length && fields[0].equals("127.0.0.1"); i++) {
                    if (!fields[i].equals("localhost")) {
                        names.append(",dns:").append(fields[i]);
                    }
                }
            }
        }
        return names.toString();
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        File bin = new File(new File(System.getProperty("java.home"), "bin"), "keytool");
        List<String> cmd = new ArrayList<String>();
        cmd.add(bin.canExecute() ? bin.getPath() : "keytool");
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        p.getOutputStream().close();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        if (rc != 0) {
            throw new IOException("keytool " + args[0] + " failed (" + rc + "): " + output.trim());
        }
    }

    // ---------------------------------------------------------------- helpers

    private Map<String, Object> entry(String type) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("time", Instant.now().toString());
        m.put("type", type);
        return m;
    }

    /** Appends one line to log.jsonl; callers hold the lock. */
    private void appendLog(Map<String, Object> entry) throws IOException {
        Writer w = new OutputStreamWriter(new java.io.FileOutputStream(new File(dir, "log.jsonl"), true),
                StandardCharsets.UTF_8);
        try {
            w.write(Json.write(entry));
            w.write("\n");
        } finally {
            w.close();
        }
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put(String.valueOf(kv[i]), kv[i + 1]);
        }
        return m;
    }

    private static String str(Object o) {
        if (o == null) {
            return "";
        }
        return o instanceof String ? (String) o : Json.write(o);
    }

    private static String safeName(String s) {
        String n = s.replaceAll("[^A-Za-z0-9._-]", "_");
        return n.length() == 0 || n.equals(".") || n.equals("..") ? "_" : n;
    }

    private static String brief(String s) {
        String one = s.replace("\r", "\\r").replace("\n", "\\n");
        return one.length() > 300 ? one.substring(0, 300) + "...(" + one.length() + " chars)" : one;
    }

    private static void out(String msg) {
        System.out.println("[mdm-standin " + Instant.now() + "] " + msg);
    }

    // ---------------------------------------------------------------- command line

    /** Options: --dir DIR --port N --email E --password P --profile FILE; runs until killed. */
    public static void main(String[] args) throws Exception {
        String dirName = "target/standin-server";
        int port = 8443;
        String mail = "user@example.com";
        String pass = "secret1";
        File profile = null;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (i + 1 >= args.length) {
                usage("missing value for " + a);
            }
            String v = args[++i];
            if (a.equals("--dir")) {
                dirName = v;
            } else if (a.equals("--port")) {
                port = Integer.parseInt(v);
            } else if (a.equals("--email")) {
                mail = v;
            } else if (a.equals("--password")) {
                pass = v;
            } else if (a.equals("--profile")) {
                profile = new File(v);
            } else {
                usage("unknown option " + a);
            }
        }
        final MdmServerStandIn server = new MdmServerStandIn(new File(dirName), port, mail, pass, profile);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                server.stop();
            }
        }));
        while (true) {
            Thread.sleep(60000);
        }
    }

    private static void usage(String problem) {
        System.err.println(problem);
        System.err.println("usage: MdmServerStandIn [--dir DIR] [--port N] [--email E] [--password P] [--profile FILE]");
        System.exit(2);
    }
}
