// Stand-in for the app's backend servers (config, data servers, update API, cfg and web hosts), run in-process on 127.0.0.1:80 and :443.
package stubs;

import com.alritor.wxyt.util.CryptoUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The stand-in backend. Every host name resolves to 127.0.0.1 (LoopbackResolverProvider), so one
 * handler serves all hosts and routes by path and query; a request it does not know is a config
 * request (the config addresses stay encrypted in UrlBuilder).
 */
public class StandInServer {
    static final String PASSWORD = "changeit";
    /** The https host names the app's code names in plain text. */
    static final String[] HTTPS_HOSTS = {"cfg.provider.example", "pics.example", "weather.example", "app.vendor.example"};
    static final String WEB = "http://web.stand-in.example";
    static final String IMG = "http://img.stand-in.example/img/";
    static final String[] DATA_SERVERS = {
            "http://data1.stand-in.example/wxyt/data/?s=1", "http://data2.stand-in.example/wxyt/data/?s=2"};

    private static boolean started;
    static int sId;
    static String key;
    static String word;
    static String sData;
    static int dz;
    static int updateVer;
    static byte[] apk;

    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        try {
            HttpServer http;
            HttpsServer https;
            try {
                http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
                https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            } catch (java.net.BindException e) {
                // Another JVM on this machine already serves the stand-in (and wrote its keystore).
                System.out.println("[stand-in] ports 80/443 in use: using the stand-in already running");
                return;
            }
            File ks = new File(System.getProperty("javax.net.ssl.trustStore", "target/stubs.jks"));
            makeKeyStore(ks);
            SecureRandom random = new SecureRandom();
            sId = 1 + random.nextInt(9999);
            word = String.valueOf(100000 + random.nextInt(900000));
            StringBuilder k = new StringBuilder();
            for (int i = 0; i < 12; i++) {
                k.append("abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(56)));
            }
            key = k.toString();
            sData = CryptoUtil.encryptToBase64(key, String.join("||", DATA_SERVERS));
            dz = (int) (System.currentTimeMillis() / 1000);
            Matcher m = Pattern.compile("android:versionCode=\"(\\d+)\"")
                    .matcher(new String(Files.readAllBytes(Paths.get("AndroidManifest.xml")), StandardCharsets.UTF_8));
            updateVer = (m.find() ? Integer.parseInt(m.group(1)) : 0) + 1;
            apk = makeApk();

            KeyStore store = KeyStore.getInstance(ks, PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(store, PASSWORD.toCharArray());
            // The default provider: inside Robolectric that is Conscrypt, as for the app's own client.
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            // Started outside Robolectric (e.g. @BeforeClass) this is SunJSSE: an engine made now sets up its
            // named groups before Conscrypt, which can't, becomes the first provider.
            ssl.createSSLEngine();
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            for (HttpServer s : new HttpServer[]{http, https}) {
                s.createContext("/", StandInServer::handle);
                s.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stand-in");
                    t.setDaemon(true);
                    return t;
                }));
                s.start();
            }
            System.out.println("[stand-in] listening on 127.0.0.1:80 and :443, update ver " + updateVer);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server failed to start", e);
        }
    }

    /** A self-signed certificate for the https host names, made with keytool. */
    static void makeKeyStore(File ks) throws IOException, InterruptedException {
        ks.getParentFile().mkdirs();
        Files.deleteIfExists(ks.toPath());
        StringBuilder san = new StringBuilder("SAN=dns:localhost,ip:127.0.0.1");
        for (String h : HTTPS_HOSTS) {
            san.append(",dns:").append(h);
        }
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=stand-in", "-ext", san.toString(), "-keystore", ks.getPath(),
                "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
    }

    static byte[] makeApk() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bos)) {
            zip.putNextEntry(new ZipEntry("stand-in.txt"));
            zip.write(("stand-in update, versionCode " + updateVer + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return bos.toByteArray();
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            Map<String, String> q = parse(query);
            String accept = ex.getRequestHeaders().getFirst("Accept");
            String type = q.get("type");
            // The update API answers over HTTPS only.
            if (path.startsWith("/wxyt/api/") && "update".equals(type) && ex instanceof HttpsExchange) {
                log("update", path);
                json(ex, "{\"ver\":" + updateVer + ",\"desc\":" + quote("新版本 " + updateVer + "：云图加载更快")
                        + ",\"url\":" + quote("http://app.vendor.example/wxyt/download/wxyt-" + updateVer + ".apk") + "}");
            } else if (path.endsWith(".apk")) {
                log("apk", path);
                send(ex, 200, "application/vnd.android.package-archive", apk);
            } else if (path.endsWith("/c.json")) {
                log("cfg", path);
                json(ex, "{\"error\":0,\"web\":" + quote(WEB) + ",\"tqq\":{\"s\":1,\"title\":" + quote("天气球")
                        + ",\"url\":" + quote(WEB + "/tqq/") + ",\"img\":" + quote(IMG + "tqq/ball/0.png") + "}}");
            } else if (path.startsWith("/server/config/")) {
                log("server config", path);
                json(ex, "{\"error\":0,\"web\":" + quote(WEB) + "}");
            } else if (path.endsWith("/nodata.jpg")) {
                log("nodata", path);
                send(ex, 200, "image/jpeg", image("nodata", "-", 0, 480, 360, false));
            } else if (path.startsWith("/img/")) {
                log("image", path);
                image(ex, path.substring(5).split("/"), q.containsKey("big"));
            } else if ("weatherpic".equals(type) || "dzldlist".equals(type)) {
                String sign = CryptoUtil.encryptToBase64(key, String.valueOf(((Long.parseLong(word) + 1992 - 3) * 17 / 8) % sId));
                if (!sign.equals(q.get("m"))) {
                    log(type + " bad signature", path);
                    json(ex, "{\"error\":4,\"msg\":\"bad signature\"}");
                } else if ("dzldlist".equals(type)) {
                    log("dzldlist", path);
                    json(ex, "{\"provinceName\":[\"北京\",\"上海\",\"广东\"],"
                            + "\"cityName\":[[\"北京市\",\"大兴\"],[\"上海市\",\"青浦\"],[\"广州\",\"深圳\",\"汕头\"]],"
                            + "\"cityCode\":[[\"beijing\",\"daxing\"],[\"shanghai\",\"qingpu\"],[\"guangzhou\",\"shenzhen\",\"shantou\"]]}");
                } else {
                    String place = q.containsKey("place") ? q.get("place") : q.containsKey("city") ? q.get("city")
                            : q.containsKey("hour") ? q.get("hour") : "-";
                    log("weatherpic " + q.get("pictype") + "/" + place, path);
                    json(ex, pictures(q.get("pictype"), place));
                }
            } else if ((accept != null && accept.contains("text/html"))
                    || path.matches("/(app/message|message|privacy|wxyt/frame|tqq)/.*")) {
                log("page", path);
                send(ex, 200, "text/html; charset=utf-8", ("<html><head><meta charset=\"utf-8\"><title>stand-in</title></head>"
                        + "<body><h1>stand-in page</h1><p>" + path + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                log("config", "");
                json(ex, "{\"s_id\":" + sId + ",\"key\":" + quote(key) + ",\"word\":" + quote(word)
                        + ",\"s_data\":" + quote(sData) + ",\"dz\":" + dz + "}");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** jmtq1 is the latest frame, jmtq2 the frames oldest first (one for the forecast types), bg a background. */
    static String pictures(String pictype, String place) {
        boolean radar = "ldpt".equals(pictype) || "dzld".equals(pictype);
        int frames = "qgkqwrqxtjybt".equals(pictype) || "jslyb".equals(pictype) ? 1 : 6;
        long step = (radar ? 6 : 30) * 60 * 1000L;
        long now = System.currentTimeMillis() / step * step;
        SimpleDateFormat fmt = new SimpleDateFormat("MM月dd日 HH:mm");
        String base = IMG + pictype + "/" + place + "/";
        StringBuilder list = new StringBuilder();
        for (int f = frames - 1; f >= 0; f--) {
            list.append(list.length() == 0 ? "" : ",").append("{\"pic\":").append(quote(base + f + ".jpg"))
                    .append(",\"time\":").append(quote(fmt.format(new Date(now - f * step)))).append("}");
        }
        return "{\"jmtq1\":{\"time\":" + quote(fmt.format(new Date(now))) + ",\"pic\":" + quote(base + "0.jpg")
                + ",\"picBig\":" + quote(base + "0.jpg?big=1") + "},\"jmtq2\":[" + list + "],"
                + "\"bg\":{\"n\":1,\"u\":" + quote(IMG + "bg/1/0.jpg") + "}}";
    }

    /** /img/TYPE/PLACE/FRAME.jpg or .png: a solid picture, colour from type and frame, size from type. */
    static void image(HttpExchange ex, String[] parts, boolean big) throws IOException {
        String type = parts[0];
        String place = parts.length > 2 ? String.join("/", java.util.Arrays.copyOfRange(parts, 1, parts.length - 1)) : "-";
        String file = parts[parts.length - 1];
        int frame = Integer.parseInt(file.substring(0, file.indexOf('.')));
        boolean radar = type.equals("ldpt") || type.equals("dzld") || type.equals("tqq");
        int w = (type.equals("tqq") ? 160 : radar ? 600 : 640) * (big ? 2 : 1);
        int h = (type.equals("tqq") ? 160 : radar ? 600 : 480) * (big ? 2 : 1);
        boolean png = file.endsWith(".png");
        send(ex, 200, png ? "image/png" : "image/jpeg", image(type, place, frame, w, h, png));
    }

    static byte[] image(String type, String place, int frame, int w, int h, boolean png) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        float hue = (type.hashCode() & 0xffff) / 65536f;
        g.setColor(Color.getHSBColor(hue, 0.6f, 0.9f - 0.1f * (frame % 6)));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(12, w / 20)));
        g.drawString(type + " " + place + " #" + frame, w / 20, h / 2);
        g.dispose();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, png ? "png" : "jpg", bos);
        return bos.toByteArray();
    }

    /** Raw query values, not URL-decoded: m is sent as unescaped Base64. The last non-empty value wins. */
    static Map<String, String> parse(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int i = pair.indexOf('=');
                String name = i < 0 ? pair : pair.substring(0, i);
                String value = i < 0 ? "" : pair.substring(i + 1);
                if (!value.isEmpty() || !map.containsKey(name)) {
                    map.put(name, value);
                }
            }
        }
        return map;
    }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                default: b.append(c);
            }
        }
        return b.append('"').toString();
    }

    static void json(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    static void log(String what, String path) {
        System.out.println("[stand-in] " + what + " " + path);
    }
}
