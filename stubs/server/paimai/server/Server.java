/*
 * Stand-in: the server replacement (stubs/server) used for running and testing the app here, in
 * place of the app's real server.
 * JDK com.sun.net.httpserver on 127.0.0.1. Serves
 *   POST|GET /?service=User.Xxx   the 42 services (Services), signed params, PhalApi envelope;
 *   POST /uploadfile.php          multipart "file[]" parts, kept in memory;
 *   GET  /<path>                  uploads ("upload/...") and seed files (img/, music/, *.html).
 * Server.start(18080) / stop(); main() runs it alone: java paimai.server.Server [port].
 */
package paimai.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Server implements HttpHandler {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    /** Seed directory when not on the classpath (run from /work/main). */
    private static final String SEED_DIR = "stubs/server-data/";

    public final Store store = new Store();
    private final Services services = new Services(store);
    private final HttpServer http;
    private final ExecutorService pool;

    private Server(int port) throws IOException, JSONException {
        store.load(new String(seedFile("seed.json"), UTF8), System.currentTimeMillis());
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this);
        pool = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "paimai-server");
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(pool);
        http.start();
    }

    /** Starts a server with a fresh store from the seed; port 0 picks a free port. */
    public static Server start(int port) {
        try {
            return new Server(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException("server-data/seed.json: " + e, e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        Server s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("paimai server replacement on http://127.0.0.1:" + s.port() + "/");
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("/".equals(path)) {
                api(ex);
            } else if ("/uploadfile.php".equals(path)) {
                upload(ex);
            } else {
                file(ex, path.substring(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", ("Internal Server Error: " + e).getBytes(UTF8));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex) throws Exception {
        Map<String, String> p = new LinkedHashMap<String, String>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        if ("POST".equals(ex.getRequestMethod())) parseForm(new String(readAll(ex.getRequestBody()), UTF8), p);
        String service = p.remove("service");
        String sign = p.remove("sign");
        JSONObject res = new JSONObject();
        JSONObject data;
        if (sign == null || !sign.equals(sign(p))) {
            res.put("ret", 406).put("data", new JSONObject()).put("msg", "非法请求:签名错误");
        } else if (service == null || (data = call(service, p)) == null) {
            res.put("ret", 400).put("data", new JSONObject()).put("msg", "非法请求:服务" + service + "不存在");
        } else {
            res.put("ret", 200).put("data", data).put("msg", "");
        }
        send(ex, 200, "application/json; charset=utf-8", res.toString().getBytes(UTF8));
    }

    private JSONObject call(String service, Map<String, String> p) throws Exception {
        synchronized (store) {
            return services.call(service, p);
        }
    }

    /** The SimpleMd5Fileter rule: values sorted by key, concatenated, md5 lowercase hex. */
    static String sign(Map<String, String> params) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (String v : new TreeMap<String, String>(params).values()) sb.append(v);
        return md5(sb.toString());
    }

    static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static void parseForm(String form, Map<String, String> into) throws Exception {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    /** multipart/form-data: every part with a filename is stored as upload/<id>_<name>. */
    private void upload(HttpExchange ex) throws Exception {
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        int bi = ct == null ? -1 : ct.indexOf("boundary=");
        if (!"POST".equals(ex.getRequestMethod()) || bi < 0) {
            uploadAnswer(ex, 1, "", "请上传文件");
            return;
        }
        String boundary = ct.substring(bi + 9).split(";")[0].trim().replace("\"", "");
        byte[] body = readAll(ex.getRequestBody());
        byte[] delim = ("--" + boundary).getBytes(LATIN1);
        byte[] next = ("\r\n--" + boundary).getBytes(LATIN1);
        List<String> paths = new ArrayList<String>();
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int hs = pos + delim.length;
            if (hs + 2 > body.length || (body[hs] == '-' && body[hs + 1] == '-')) break;
            int he = indexOf(body, "\r\n\r\n".getBytes(LATIN1), hs);
            int end = he < 0 ? -1 : indexOf(body, next, he + 4);
            if (end < 0) break;
            String headers = new String(body, hs, he - hs, UTF8);
            String name = headerParam(headers, "filename");
            if (name != null && "file[]".equals(headerParam(headers, "name"))) {
                name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
                String path = "upload/" + store.nextId() + "_" + (name.isEmpty() ? "file" : name);
                byte[] content = new byte[end - he - 4];
                System.arraycopy(body, he + 4, content, 0, content.length);
                synchronized (store) {
                    store.uploads.put(path, content);
                }
                paths.add(path);
            }
            pos = end + 2;
        }
        if (paths.isEmpty()) {
            uploadAnswer(ex, 1, "", "没有收到文件");
        } else {
            StringBuilder info = new StringBuilder();
            for (String s : paths) info.append(info.length() > 0 ? "," : "").append(s);
            uploadAnswer(ex, 0, info.toString(), "");
        }
    }

    private void uploadAnswer(HttpExchange ex, int ret, String info, String msg) throws Exception {
        JSONObject o = new JSONObject().put("ret", ret).put("info", info).put("msg", msg);
        send(ex, 200, "application/json; charset=utf-8", o.toString().getBytes(UTF8));
    }

    private static String headerParam(String headers, String key) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition:")) continue;
            for (String part : line.split(";")) {
                part = part.trim();
                if (part.startsWith(key + "=")) return part.substring(key.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** GET of an uploaded file or a seed file (images, music, html pages). */
    private void file(HttpExchange ex, String path) throws Exception {
        String type = contentType(path);
        byte[] body = null;
        if (type != null && !path.contains("..")) {
            if (path.startsWith("upload/")) {
                synchronized (store) {
                    body = store.uploads.get(path);
                }
            } else {
                body = seedFile(path);
            }
        }
        if (body == null) {
            send(ex, 404, "text/plain; charset=utf-8", "Not Found".getBytes(UTF8));
        } else {
            send(ex, 200, type, body);
        }
    }

    private static String contentType(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".gif")) return "image/gif";
        if (p.endsWith(".webp")) return "image/webp";
        if (p.endsWith(".wav")) return "audio/wav";
        if (p.endsWith(".mp3")) return "audio/mpeg";
        if (p.endsWith(".html")) return "text/html; charset=utf-8";
        if (p.startsWith("upload/")) return "application/octet-stream";
        return null;
    }

    /** A file of the seed data: classpath server-data/<path>, else stubs/server-data/<path>. */
    private static byte[] seedFile(String path) throws IOException {
        InputStream in = Server.class.getClassLoader().getResourceAsStream("server-data/" + path);
        if (in == null) {
            File f = new File(SEED_DIR + path);
            if (!f.isFile()) {
                if ("seed.json".equals(path)) throw new IOException("seed not found: " + f.getAbsolutePath());
                return null;
            }
            in = new FileInputStream(f);
        }
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }
}
