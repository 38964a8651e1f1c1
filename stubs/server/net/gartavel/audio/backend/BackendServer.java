// Stand-in for the app's back end (m2.app-host.example and the file hosts), written from the app's
// requests for tests and the start command; it serves stubs/server/catalog.json. Not the real server.
package net.gartavel.audio.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Serves https on 443 and http on 80 for every host name; start() once per JVM, reset() between tests. */
public final class BackendServer {
    private static final String CATALOG = "stubs/server/catalog.json";
    private static final Pattern IMG = Pattern.compile("files/img/(s?)(\\d+)\\.jpg");
    private static final Pattern NAME = Pattern.compile("files/name/(s?)(\\d+)\\.mp3");
    private static final Gson GSON = new Gson();
    private static BackendServer running;

    /** One received POST: its path as sent (e.g. "php/event_send.php") and its form fields (last value wins). */
    public static final class Post {
        public final String path;
        public final Map<String, String> params;

        Post(String path, Map<String, String> params) {
            this.path = path;
            this.params = params;
        }
    }

    static final class Data {
        String ad_allow;
        JsonObject sale;
        List<String> emails;
        List<SetRow> sets;
        List<Item> items;
        List<Hint> hints;
        List<Review> reviews;
    }

    static final class SetRow {
        String id, name, desc;
        int type_id;
    }

    static final class Item {
        String id, uid, set_id, name, author, duration, iap_id, has_img, text;
        List<Slide> slides;
    }

    static final class Slide {
        String text, sound;
    }

    static final class Hint {
        String id, header, text;
        int type_id;
    }

    static final class Review {
        long id, item_id;
        String user_id;
        int rating;
        String text;
        int published;
        String date;
        int vote_num;
        String timestamp, src;
    }

    private Data data;
    private final Set<String> votes = new HashSet<>();
    private final List<Post> posts = new ArrayList<>();
    /** While true every connection is dropped unanswered, as when the host is unreachable; reset() clears it. */
    public volatile boolean down;
    /** While true file bodies go out 1 KB every 50 ms, as over a slow line; reset() clears it. */
    public volatile boolean slow;
    /** While true file bodies go out with no length (chunked transfer); reset() clears it. */
    public volatile boolean chunked;
    /** While above 0 file bodies stop after this many bytes and the connection drops; reset() clears it. */
    public volatile int cut;
    /** While set, file bodies wait after their headers until it counts down; reset() releases and clears it. */
    public volatile CountDownLatch hold;

    /** Starts the server on first call; later calls return the running instance. */
    public static synchronized BackendServer start() throws Exception {
        if (running == null) running = new BackendServer();
        return running;
    }

    public static void main(String[] args) throws Exception {
        start();
    }

    private BackendServer() throws Exception {
        reset();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("test.server.keystore"))) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress(80), 50);
        for (HttpServer s : new HttpServer[]{https, http}) {
            s.createContext("/", this::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend-stand-in");
                t.setDaemon(true);
                return t;
            }));
            s.start();
        }
    }

    /** Reloads the catalog and forgets votes and received posts. */
    public synchronized void reset() throws IOException {
        try (Reader r = new InputStreamReader(new FileInputStream(CATALOG), StandardCharsets.UTF_8)) {
            data = GSON.fromJson(r, Data.class);
        }
        votes.clear();
        posts.clear();
        down = false;
        slow = false;
        chunked = false;
        cut = 0;
        if (hold != null) hold.countDown();
        hold = null;
    }

    public synchronized List<Post> posts() {
        return new ArrayList<>(posts);
    }

    private void handle(HttpExchange ex) throws IOException {
        if (down) {
            ex.close();
            return;
        }
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            if (path.equals("get.php") || path.startsWith("files/")) {
                Map<String, String> q = form(ex.getRequestURI().getRawQuery());
                String ext = path.equals("get.php") ? q.get("ext") : path.substring(path.lastIndexOf('.') + 1);
                body = file(path, q);
                type = "mp3".equals(ext) ? "audio/mpeg" : "jpg".equals(ext) ? "image/jpeg"
                        : "zip".equals(ext) ? "application/zip" : "text/plain; charset=utf-8";
            } else {
                Map<String, String> p = form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
                Object reply = "POST".equals(ex.getRequestMethod()) ? request(path, p) : null;
                body = reply == null ? null : GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
            ex.close();
            return;
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            ex.sendResponseHeaders(200, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", type);
            boolean file = !type.startsWith("application/json");
            ex.sendResponseHeaders(200, file && chunked ? 0 : body.length);
            CountDownLatch h = hold;
            if (file && h != null) try {
                h.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            if (file && cut > 0 && cut < body.length) {
                ex.getResponseBody().write(body, 0, cut);
                ex.getResponseBody().flush();
                throw new IOException("cut");
            }
            for (int at = 0; at < body.length; at += slow ? 1024 : body.length) {
                ex.getResponseBody().write(body, at, Math.min(slow ? 1024 : body.length, body.length - at));
                ex.getResponseBody().flush();
                if (slow) try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }
        ex.close();
    }

    private synchronized Object request(String path, Map<String, String> p) throws IOException {
        posts.add(new Post(path, p));
        String type = p.get("type_id");
        switch (path.endsWith(".php") ? path.substring(0, path.length() - 4) : path) {
            case "php/sql_sets_get": {
                JsonArray a = new JsonArray();
                for (SetRow s : data.sets) {
                    if (!String.valueOf(s.type_id).equals(type)) continue;
                    JsonObject o = new JsonObject();
                    o.addProperty("id", s.id);
                    o.addProperty("name", s.name);
                    o.addProperty("desc", s.desc);
                    o.addProperty("count", String.valueOf(itemsOf(s.id).size()));
                    a.add(o);
                }
                return a;
            }
            case "php/sql_hint_getlist": {
                JsonArray a = new JsonArray();
                for (Hint h : data.hints) {
                    if (String.valueOf(h.type_id).equals(type)) a.add(GSON.toJsonTree(h));
                }
                return a;
            }
            case "php/sql_items_get": {
                JsonArray a = new JsonArray();
                SetRow s = set(p.get("set_id"));
                if (s != null && String.valueOf(s.type_id).equals(p.get("typeid"))) {
                    for (Item i : itemsOf(s.id)) a.add(itemJson(i));
                }
                return a;
            }
            case "php/sql_items_search": {
                JsonArray a = new JsonArray();
                String text = p.containsKey("text") ? p.get("text").trim().toLowerCase(Locale.ROOT) : "";
                for (Item i : data.items) {
                    if (!text.isEmpty() && (i.name.toLowerCase(Locale.ROOT).contains(text)
                            || i.author.toLowerCase(Locale.ROOT).contains(text))) a.add(itemJson(i));
                }
                return a;
            }
            case "php/get_param":
                if ("ad_allow".equals(p.get("p0"))) return Arrays.asList(data.ad_allow);
                // The licence answer never carries the caller's code, so premium is never activated.
                if ("sub_get".equals(p.get("p0"))) return Arrays.asList("0".equals(p.get("uid")) ? "" : "0", data.sale);
                return new JsonArray();
            case "api/item_getrating": {
                Item item = item(p.get("iid"));
                JsonObject o = new JsonObject();
                o.addProperty("result", item == null ? "ERROR" : "OK");
                o.addProperty("rating", item == null ? 0 : average(item.id));
                List<Review> list = new ArrayList<>();
                for (Review r : data.reviews) {
                    if (item != null && String.valueOf(r.item_id).equals(item.id)) list.add(r);
                }
                o.add("reviews", GSON.toJsonTree(list));
                return o;
            }
            case "php/sql_rating_send": {
                Item item = item(p.get("iid"));
                if (item == null) return Arrays.asList("ERROR");
                Review r = new Review();
                for (Review old : data.reviews) r.id = Math.max(r.id, old.id);
                r.id++;
                r.item_id = Long.parseLong(item.id);
                r.user_id = nz(p.get("uid"));
                r.rating = Integer.parseInt(p.get("rate"));
                r.text = URLDecoder.decode(nz(p.get("text")), "UTF-8");
                r.date = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
                r.timestamp = String.valueOf(System.currentTimeMillis() / 1000);
                r.src = p.containsKey("pla") ? p.get("pla") : "Android";
                data.reviews.add(r);
                return Arrays.asList("OK");
            }
            case "api/rating_addvote": {
                JsonObject o = new JsonObject();
                Review found = null;
                for (Review r : data.reviews) {
                    if (String.valueOf(r.id).equals(p.get("rating_id"))) found = r;
                }
                if (found == null) o.addProperty("result", "ERROR");
                else if (!votes.add(found.id + "/" + p.get("user_id"))) o.addProperty("result", "EXIST");
                else {
                    found.vote_num++;
                    o.addProperty("result", "OK");
                }
                return o;
            }
            case "php/sub_getfree": {
                String email = nz(p.get("email")).trim().toLowerCase(Locale.ROOT);
                if (data.emails.contains(email)) return Arrays.asList("EMAIL_EXIST");
                data.emails.add(email);
                return Arrays.asList("OK");
            }
            case "php/sql_user_auth":
            case "api/iap_check":
                return Arrays.asList("ERROR");
            case "php/sql_push_sendid":
            case "api/user_sync":
            case "php/event_send":
                return Arrays.asList("OK");
            default:
                return null;
        }
    }

    private synchronized byte[] file(String path, Map<String, String> q) throws IOException {
        Matcher m;
        if (path.equals("get.php")) {
            Item i = null;
            for (Item it : data.items) {
                if (q.containsKey("id") ? it.id.equals(q.get("id")) : it.uid.equals(q.get("uid"))) i = it;
            }
            return i == null ? null : itemFile(i, q.get("ext"));
        } else if ((m = IMG.matcher(path)).matches()) {
            if (m.group(1).isEmpty()) {
                Item i = item(m.group(2));
                return i == null || !"1".equals(i.has_img) ? null : jpeg(Integer.parseInt(i.id), 160, 160);
            }
            return set(m.group(2)) == null ? null : jpeg(1000 + Integer.parseInt(m.group(2)), 160, 160);
        } else if ((m = NAME.matcher(path)).matches()) {
            return (m.group(1).isEmpty() ? item(m.group(2)) != null : set(m.group(2)) != null) ? mp3(2) : null;
        }
        return null;
    }

    /** The file get.php gives for an item: mp3 for tales/music, txt for texts, zip for slide films. */
    private byte[] itemFile(Item i, String ext) throws IOException {
        int type = set(i.set_id).type_id;
        if ("mp3".equals(ext) && (type == 7 || type == 4)) return mp3(seconds(i.duration));
        if ("txt".equals(ext) && type == 9) return i.text.getBytes(StandardCharsets.UTF_8);
        if (!"zip".equals(ext) || type != 8) return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int n = 1; n <= i.slides.size(); n++) {
                Slide s = i.slides.get(n - 1);
                zip.putNextEntry(new ZipEntry(n + ".jpg"));
                zip.write(jpeg(Integer.parseInt(i.id) * 10 + n, 320, 240));
                if (s.text != null) {
                    zip.putNextEntry(new ZipEntry(n + ".txt"));
                    zip.write(s.text.getBytes(StandardCharsets.UTF_8));
                }
                if (s.sound != null) {
                    zip.putNextEntry(new ZipEntry(n + ".mp3"));
                    zip.write(mp3(seconds(s.sound)));
                }
            }
        }
        return bytes.toByteArray();
    }

    private JsonObject itemJson(Item i) throws IOException {
        SetRow s = set(i.set_id);
        JsonObject o = new JsonObject();
        o.addProperty("id", i.id);
        o.addProperty("uid", i.uid);
        o.addProperty("name", i.name);
        o.addProperty("author", i.author);
        o.addProperty("duration", i.duration);
        o.addProperty("set_id", i.set_id);
        double rating = average(i.id);
        o.addProperty("rating", rating > 0 ? String.format(Locale.ROOT, "%.1f", rating) : "");
        byte[] f = itemFile(i, s.type_id == 9 ? "txt" : s.type_id == 8 ? "zip" : "mp3");
        o.addProperty("mp3_size", f == null ? "" : String.valueOf(f.length));
        o.addProperty("caf_size", "");
        o.addProperty("iap_id", nz(i.iap_id));
        o.addProperty("page_id", String.valueOf(s.type_id));
        o.addProperty("has_img", nz(i.has_img));
        o.addProperty("set_name", s.name);
        return o;
    }

    /** Mean of the stored rates (1-5) of an item, 0 when none. */
    private double average(String itemId) {
        int sum = 0, n = 0;
        for (Review r : data.reviews) {
            if (String.valueOf(r.item_id).equals(itemId) && r.rating > 0) {
                sum += r.rating;
                n++;
            }
        }
        return n == 0 ? 0 : (double) sum / n;
    }

    private List<Item> itemsOf(String setId) {
        List<Item> list = new ArrayList<>();
        for (Item i : data.items) {
            if (i.set_id.equals(setId)) list.add(i);
        }
        return list;
    }

    private Item item(String id) {
        for (Item i : data.items) {
            if (i.id.equals(id)) return i;
        }
        return null;
    }

    private SetRow set(String id) {
        for (SetRow s : data.sets) {
            if (s.id.equals(id)) return s;
        }
        return null;
    }

    /** "ss", "mm:ss" or "hh:mm:ss" in seconds. */
    static int seconds(String duration) {
        int s = 0;
        for (String part : duration.split(":")) s = s * 60 + Integer.parseInt(part.trim());
        return s;
    }

    /** Silent CBR MP3 of at least the given length: MPEG-2 Layer III, 8 kbps, 16 kHz, mono; 36-byte frames of 36 ms. */
    static byte[] mp3(int seconds) {
        byte[] b = new byte[(seconds * 1000 + 35) / 36 * 36];
        for (int i = 0; i < b.length; i += 36) {
            b[i] = (byte) 0xFF;
            b[i + 1] = (byte) 0xF3;
            b[i + 2] = (byte) 0x18;
            b[i + 3] = (byte) 0xC0;
        }
        return b;
    }

    /** A solid-colour JPEG whose colour follows the key. */
    static byte[] jpeg(int key, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Arrays.fill(((DataBufferInt) img.getRaster().getDataBuffer()).getData(),
                Color.HSBtoRGB(key * 0.618034f % 1, 0.6f, 0.9f));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    private static Map<String, String> form(String s) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null) return m;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int eq = kv.indexOf('=');
            m.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
