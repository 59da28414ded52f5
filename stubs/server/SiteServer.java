/*
 * Stand-in for the site's server, which can't be had: a small working replacement on the JDK's HTTP
 * server. It answers the paths the app calls (1.php, 2-11, 17, 19-22, 24-28, 30-38 .php, the uploads,
 * the /profile/ and /mail/ images, b.asp and c.asp, ReceiptVerifier2/task_verify2.php) from state kept
 * in memory and the content of stubs/server/site-data.txt (system property site.data may override);
 * area, city and age labels come from the app's src/main/res/values/arrays.xml.
 * Requests and replies are MCrypt hex over "v1","v2",... and fields joined by <> and lines by <n>.
 * It speaks HTTPS only, with the key and certificate for 127.0.0.1 that the build makes
 * (target/site-server.p12, src/build/aar.sh; system property site.keystore may override); a client
 * trusts it through tls(), as a device trusts the site's certificate.
 * Run alone: mvn -q compile && java -cp target/classes server.SiteServer [port]  (default 18080)
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import site.talk.aqua.MCrypt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SiteServer {

    static final String V = "<>";
    static final String L = "<n>";
    static final String PHOTO = "_-_-_-PHOTO_-_-_-";
    static final int PAGE = 15;
    static final Pattern API = Pattern.compile("/(\\d+)\\.php");
    static final String ASP_ERROR = "<html><body><p>このページは表示できません。</p></body></html>";
    static final Set<String> APIS = new HashSet<>(List.of("3", "4", "5", "6", "7", "8", "9", "10", "11",
            "17", "19", "20", "21", "22", "24", "25", "26", "27", "28", "30", "31", "32", "33", "34", "35", "36", "37", "38"));

    static class Member {
        int seq;
        String name, sex, age, area, city, comment, image = "no", code = "-", info = "2", date, push;
        int points;
        boolean withdrawn, specialSeen;
        Set<Integer> blocked = new HashSet<>(), unlocked = new HashSet<>(), readNotices = new HashSet<>(), viewed = new HashSet<>();
    }

    static class Mail {
        int seq, from, to;
        String body, date, photo;
        boolean read, notified;
    }

    private final int requestedPort;
    private HttpsServer http;
    private ExecutorService pool;
    private final SecureRandom random = new SecureRandom();

    //内容(データファイル)
    private final Map<String, String> settings = new HashMap<>();
    private final Map<String, List<String>> arrays = new HashMap<>();
    private final List<String[]> welcomes = new ArrayList<>(), notices = new ArrayList<>(), helps = new ArrayList<>();
    private final Map<String, String> pages = new HashMap<>(), aspPages = new HashMap<>();
    private final Map<String, Integer> products = new LinkedHashMap<>();
    private final List<String> ngWords = new ArrayList<>();
    private String[] menu = {"off", "-", "-", "-"};
    private String special, publicKey;

    //状態
    private final Map<String, Member> keys = new HashMap<>();
    private final Map<Integer, Member> members = new LinkedHashMap<>();
    private final Map<Integer, Mail> mails = new LinkedHashMap<>();
    private final Map<String, byte[]> profileImages = new HashMap<>(), mailImages = new HashMap<>();
    private final Map<String, String> oneTimeKeys = new HashMap<>();
    private final Map<String, String[]> reservations = new HashMap<>();
    private final List<String> reports = new ArrayList<>(), contacts = new ArrayList<>();
    private final Map<String, String> onceReplies = new HashMap<>();
    private boolean maintenance;
    private int nextSeq = 1001, nextMail = 1, takenKeys;

    public SiteServer(int port) {
        this.requestedPort = port;
        try {
            loadData(System.getProperty("site.data", "stubs/server/site-data.txt"));
            loadArrays("src/main/res/values/arrays.xml");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) {
        SiteServer server = new SiteServer(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        server.start();
        System.out.println("SiteServer on https://127.0.0.1:" + server.port());
    }

    public void start() {
        try {
            http = HttpsServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
            http.setHttpsConfigurator(new HttpsConfigurator(tls()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        http.createContext("/", this::handle);
        pool = Executors.newFixedThreadPool(4);
        http.setExecutor(pool);
        http.start();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    //TLSの鍵と証明書(127.0.0.1)。クライアントはこれで本サーバーを信頼する
    public static SSLContext tls() throws Exception {
        char[] pass = "site-server".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("site.keystore", "target/site-server.p12")))) {
            store.load(in, pass);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, pass);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    //テスト用: メンテナンス切替、ポイント、3.phpで受けたプッシュID
    public synchronized void setMaintenance(boolean on) {
        maintenance = on;
    }

    //テスト用: 次のn個の2.phpの鍵を使用済みとして断る
    public synchronized void takeNextKeys(int n) {
        takenKeys = n;
    }

    //テスト用: 次のpathへの要求には本文bodyをそのまま返す(空の応答、復号できないエラーページなど。nullは404)
    public synchronized void replyOnce(String path, String body) {
        onceReplies.put(path, body);
    }

    public synchronized int getPoints(String key) {
        return keys.get(key).points;
    }

    public synchronized void setPoints(String key, int points) {
        keys.get(key).points = points;
    }

    public synchronized String pushId(String key) {
        Member m = keys.get(key);
        return m == null ? null : m.push;
    }

    // ---------------------------------------------------------------- データ読込

    private void loadData(String file) throws IOException {
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String kind = line.substring(0, line.indexOf('|'));
            String rest = line.substring(kind.length() + 1);
            switch (kind) {
                case "set": {
                    String[] f = rest.split("\\|", 2);
                    settings.put(f[0], f[1]);
                    break;
                }
                case "member": {
                    String[] f = rest.split("\\|", 9);
                    Member m = new Member();
                    m.seq = Integer.parseInt(f[0]);
                    m.name = f[1];
                    m.sex = f[2];
                    m.age = f[3];
                    m.area = f[4];
                    m.city = f[5];
                    m.image = f[6];
                    m.code = f[7];
                    m.comment = f[8];
                    members.put(m.seq, m);
                    break;
                }
                case "welcome": welcomes.add(rest.split("\\|", 2)); break;
                case "notice": notices.add(rest.split("\\|", 5)); break;
                case "help": helps.add(rest.split("\\|", 3)); break;
                case "page":
                case "asp": {
                    String[] f = rest.split("\\|", 2);
                    (kind.equals("page") ? pages : aspPages).put(f[0], f[1]);
                    break;
                }
                case "menu": menu = rest.split("\\|", 4); break;
                case "product": {
                    String[] f = rest.split("\\|");
                    products.put(f[0], Integer.parseInt(f[1]));
                    break;
                }
                case "ng": ngWords.add(rest); break;
                case "special": special = rest; break;
                case "pubkey": publicKey = rest; break;
                default: throw new IOException("unknown line: " + line);
            }
        }
        maintenance = "1".equals(settings.get("maintenance"));
        long now = System.currentTimeMillis();
        for (Member m : members.values()) {
            m.date = date(new Date(now - m.seq * 3600_000L));
            m.points = num("initial_points");
        }
    }

    private void loadArrays(String file) throws IOException {
        String xml = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        Matcher a = Pattern.compile("<string-array name=\"([^\"]+)\">(.*?)</string-array>", Pattern.DOTALL).matcher(xml);
        while (a.find()) {
            List<String> items = new ArrayList<>();
            Matcher i = Pattern.compile("<item>(.*?)</item>", Pattern.DOTALL).matcher(a.group(2));
            while (i.find()) {
                items.add(i.group(1).trim());
            }
            arrays.put(a.group(1), items);
        }
    }

    private String label(String codes, String labels, String code) {
        List<String> c = arrays.get(codes), l = arrays.get(labels);
        int i = c == null ? -1 : c.indexOf(code);
        return i < 0 || i >= l.size() ? "-" : l.get(i);
    }

    private String areaLabel(Member m) {
        return label("area_code", "area_label", m.area);
    }

    private String cityLabel(Member m) {
        return label("city_code_" + m.area, "city_label_" + m.area, m.city);
    }

    private String ageLabel(Member m) {
        return label("age_code", "age_label", m.age);
    }

    private int num(String name) {
        return Integer.parseInt(settings.get(name));
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        byte[] out;
        String type = "text/html; charset=UTF-8";
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            Object reply;
            synchronized (this) {
                reply = onceReplies.containsKey(path) ? onceReplies.remove(path) : route(path, ex, body);
            }
            if (reply == null) {
                code = 404;
                out = "not found".getBytes(StandardCharsets.UTF_8);
            } else if (reply instanceof byte[]) {
                out = (byte[]) reply;
                type = "image/jpeg";
            } else {
                out = ((String) reply).getBytes(StandardCharsets.UTF_8);
                if (reply == ASP_ERROR) {
                    code = 403;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            out = "error".getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (out.length > 0) {
                os.write(out);
            }
        }
    }

    private Object route(String path, HttpExchange ex, byte[] body) throws Exception {
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        switch (path) {
            case "/1.php":
                String host = "127.0.0.1:" + port();
                return join(V, "0", maintenance ? "1" : "0", host, host, host, settings.get("maintenance_message"));
            case "/2.php":
                return enc(regist(dec(query.get("param"))));
            case "/upload_profile.php":
                return upload(ex, body, profileImages);
            case "/upload_mail.php":
                return upload(ex, body, mailImages);
            case "/ReceiptVerifier2/task_verify2.php":
                return verify(form(new String(body, StandardCharsets.UTF_8)));
            case "/b.asp":
                return asp("b", "030", query);
            case "/c.asp":
                return asp("c", "040", query);
            default:
        }
        if (path.startsWith("/profile/")) {
            return profileImages.get(path.substring(9));
        }
        if (path.startsWith("/mail/")) {
            return mailImages.get(path.substring(6));
        }
        Matcher m = API.matcher(path);
        if (!m.matches() || !APIS.contains(m.group(1))) {
            return null;
        }
        String param = form(new String(body, StandardCharsets.UTF_8)).get("param");
        String[] a = args(param == null || param.isEmpty() ? "" : dec(param));
        return enc(api(m.group(1), a, keys.get(a[0])));
    }

    private static Map<String, String> form(String s) {
        Map<String, String> map = new HashMap<>();
        if (s == null) {
            return map;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    //"v1","v2",... → 値 (値の中のカンマ・改行はそのまま)
    static String[] args(String plain) {
        if (plain.length() >= 2 && plain.startsWith("\"") && plain.endsWith("\"")) {
            return plain.substring(1, plain.length() - 1).split("\",\"", -1);
        }
        return new String[]{plain};
    }

    static String enc(String plain) throws Exception {
        return MCrypt.bytesToHex(new MCrypt().encrypt(plain));
    }

    static String dec(String hex) throws Exception {
        return hex == null ? "" : new String(new MCrypt().decrypt(hex), StandardCharsets.UTF_8);
    }

    static String join(String sep, Object... fields) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            sb.append(i == 0 ? "" : sep).append(fields[i]);
        }
        return sb.toString();
    }

    //利用者の文字列から区切り文字を除く
    static String clean(String s) {
        return s == null ? "" : s.replace(V, "＜＞").replace(L, "＜n＞");
    }

    static String show(String body) {
        return PHOTO.equals(body) ? "(画像)" : clean(body);
    }

    static String date(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
    }

    private String token(int n) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- 平文の応答

    private String regist(String key) {
        if (takenKeys > 0) {
            takenKeys--;
            return "NG";
        }
        if (key.isEmpty() || keys.containsKey(key)) {
            return "NG";
        }
        Member m = new Member();
        m.seq = nextSeq++;
        m.points = num("initial_points");
        keys.put(key, m);
        members.put(m.seq, m);
        return "OK";
    }

    //multipart/form-data の "image" パートを保存 → x<>OK<>folder
    private String upload(HttpExchange ex, byte[] body, Map<String, byte[]> store) {
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        int b = ct == null ? -1 : ct.indexOf("boundary=");
        if (b < 0) {
            return join(V, "x", "NG");
        }
        String boundary = "--" + ct.substring(b + 9).replace("\"", "").trim();
        String s = new String(body, StandardCharsets.ISO_8859_1);
        for (int start = s.indexOf(boundary); start >= 0; start = s.indexOf(boundary, start + 1)) {
            int head = s.indexOf("\r\n\r\n", start);
            int end = s.indexOf("\r\n" + boundary, head + 1);
            if (head < 0 || end < 0) {
                break;
            }
            Matcher f = Pattern.compile("name=\"image\"; filename=\"([A-Za-z0-9._-]+)\"").matcher(s.substring(start, head));
            if (f.find()) {
                String folder = new SimpleDateFormat("yyyyMMdd").format(new Date()) + token(8);
                store.put(folder + "/" + f.group(1), Arrays.copyOfRange(body, head + 4, end));
                return join(V, "x", "OK", folder);
            }
        }
        return join(V, "x", "NG");
    }

    private String asp(String page, String type, Map<String, String> q) {
        String id = q.get("key") + "/" + type;
        String key2 = q.get("key2");
        if (key2 == null || !key2.equals(oneTimeKeys.get(id))) {
            return ASP_ERROR;
        }
        oneTimeKeys.remove(id);
        return aspPages.get(page);
    }

    //レシート検証: 公開鍵で署名を確かめ、20.phpの予約と照合してからポイント加算
    private String verify(Map<String, String> f) {
        Member me = keys.get(f.get("param"));
        String json = f.get("settle_json"), sig = f.get("settle_signature");
        String[] r = reservations.get(f.get("settle_key"));
        if (me == null || json == null || sig == null || r == null || !r[0].equals(f.get("param"))) {
            return join(V, "x", "NG");
        }
        Matcher pid = Pattern.compile("\"productId\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        if (!pid.find() || !pid.group(1).equals(r[1])) {
            return join(V, "x", "NG");
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initVerify(key);
            s.update(json.getBytes(StandardCharsets.UTF_8));
            if (!s.verify(Base64.getDecoder().decode(sig))) {
                return join(V, "x", "NG");
            }
        } catch (Exception e) {
            return join(V, "x", "NG");
        }
        reservations.remove(f.get("settle_key"));
        me.points += products.get(r[1]);
        return join(V, "x", "OK");
    }

    // ---------------------------------------------------------------- 暗号化される応答

    private String api(String no, String[] a, Member me) {
        switch (no) {
            case "24": {
                List<String> lines = new ArrayList<>();
                for (String[] h : helps) {
                    lines.add(join(V, h[0], h[1]));
                }
                return String.join(L, lines);
            }
            case "25": {
                String page = a.length > 1 ? pages.get(a[1]) : null;
                for (String[] h : helps) {
                    if (a.length > 1 && h[0].equals(a[1])) {
                        page = h[2];
                    }
                }
                return page == null ? "NG" : join(V, "OK", page);
            }
            case "33":
                if (me == null || me.name == null) {
                    return join(V, "OK3", "-", "-", "-", "-", "-", "-", "-");
                }
                return me.withdrawn ? join(V, "OK1", "-", "-", "-", "-", "-", "-", "-") : "OK2" + V + profile(me);
            case "32":
                for (Member m : members.values()) {
                    if (a.length > 1 && !m.code.equals("-") && m.code.equals(a[1])) {
                        keys.put(a[0], m);
                        return "OK" + V + profile(m);
                    }
                }
                return "ERR1";
            default:
        }
        if (me == null) {
            return "NG";
        }
        switch (no) {
            case "3":
                me.push = a[1];
                return "OK";
            case "4": return profileRegist(me, a);
            case "5": return mailbox(me);
            case "6": return conversation(me, a);
            case "7": return photoView(me, a);
            case "8": return notice(me, a);
            case "9": return send(me, a);
            case "10": return memberProfile(me, a);
            case "11": return search(me, a);
            case "17": return favorites(me, a);
            case "19": {
                String pts = join(V, "OK", me.points);
                return products.isEmpty() ? join(L, "OK", pts) : join(L, "OK", pts, String.join(V, products.keySet()));
            }
            case "20":
                if (!products.containsKey(a[2]) || a[1].isEmpty()) {
                    return "NG";
                }
                reservations.put(a[1], new String[]{a[0], a[2]});
                return "OK";
            case "21": return profileEdit(me, a);
            case "22":
                if (me.name == null) {
                    return "NG";
                }
                return join(V, clean(me.name), me.sex, areaLabel(me), cityLabel(me), ageLabel(me), clean(me.comment),
                        me.image, clean(me.comment), me.info);
            case "26":
                if (a[1].trim().isEmpty()) {
                    return "NG";
                }
                contacts.add(me.seq + ":" + a[1]);
                return "OK";
            case "27":
                me.withdrawn = true;
                return "OK";
            case "28": {
                List<Member> users = users(me);
                int from = Math.max(0, (Integer.parseInt(a[1]) - 1) * PAGE);
                List<String> rows = new ArrayList<>();
                for (int i = from; i < users.size() && i < from + PAGE; i++) {
                    rows.add(userRow(users.get(i)));
                }
                return String.join(L, rows);
            }
            case "30":
            case "31": {
                Member p = member(a[1]);
                if (p == null || p == me) {
                    return "NG";
                }
                if (no.equals("30")) {
                    reports.add(me.seq + ">" + p.seq);
                } else {
                    me.blocked.add(p.seq);
                }
                return "OK";
            }
            case "34":
                if (me.name == null) {
                    return "NG";
                }
                me.withdrawn = false;
                return "OK" + V + profile(me);
            case "35": {
                Member p = member(a[1]);
                if (p == null || p == me) {
                    return "NG";
                }
                if (!me.unlocked.contains(p.seq)) {
                    if (me.points < num("cost_unlock")) {
                        return "ERR1";
                    }
                    me.points -= num("cost_unlock");
                    me.unlocked.add(p.seq);
                }
                return "OK";
            }
            case "36": return String.join(V, menu);
            case "37":
                if (!(a[1].equals("030") || a[1].equals("040")) || a[2].isEmpty()) {
                    return "NG";
                }
                oneTimeKeys.put(a[0] + "/" + a[1], a[2]);
                return "OK";
            case "38":
                if (special == null || me.specialSeen) {
                    return "";
                }
                me.specialSeen = true;
                return special;
            default:
                return "NG";
        }
    }

    //name, area code, city code, sex code, age code, comment, photo_flg
    private String profile(Member m) {
        return join(V, clean(m.name), m.area, m.city, m.sex, m.age, clean(m.comment), m.image.equals("no") ? "off" : "on");
    }

    private Member member(String seq) {
        try {
            Member m = members.get(Integer.parseInt(seq));
            return m == null || m.name == null || m.withdrawn ? null : m;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private boolean ng(String... texts) {
        for (String t : texts) {
            for (String w : ngWords) {
                if (t.contains(w)) {
                    return true;
                }
            }
        }
        return false;
    }

    //"KEY","NICK","AREA","CITY","SEX","AGE","COMMENT","on|off","FOLDER|no","FILE|no","ANDROID_ID","MODEL"
    private String profileRegist(Member me, String[] a) {
        if (a.length < 10) {
            return "ERR2";
        }
        if (ng(a[1], a[6])) {
            return "ERR1";
        }
        String image = a[7].equals("on") ? a[8] + "/" + a[9] : "no";
        if (!image.equals("no") && !profileImages.containsKey(image)) {
            return "ERR2";
        }
        boolean first = me.name == null;
        me.name = a[1];
        me.area = a[2];
        me.city = a[3];
        me.sex = a[4];
        me.age = a[5];
        me.comment = a[6];
        me.image = image;
        if (first) {
            me.date = date(new Date());
            for (String[] w : welcomes) {
                Member from = members.get(Integer.parseInt(w[0]));
                if (from != null) {
                    addMail(from, me, w[1], null);
                }
            }
        }
        return "OK";
    }

    //"KEY","NICK","AREA","CITY","AGE","COMMENT","on|off","FOLDER|no","FILE|no","PUSH"
    private String profileEdit(Member me, String[] a) {
        if (a.length < 10 || me.name == null) {
            return "ERR2";
        }
        if (ng(a[1], a[5])) {
            return "ERR1";
        }
        if (a[6].equals("on")) {
            if (!profileImages.containsKey(a[7] + "/" + a[8])) {
                return "ERR2";
            }
            me.image = a[7] + "/" + a[8];
        }
        me.name = a[1];
        me.area = a[2];
        me.city = a[3];
        me.age = a[4];
        me.comment = a[5];
        me.info = a[9];
        return "OK";
    }

    private Mail addMail(Member from, Member to, String body, String photo) {
        Mail m = new Mail();
        m.seq = nextMail++;
        m.from = from.seq;
        m.to = to.seq;
        m.body = body;
        m.photo = photo;
        m.date = date(new Date());
        mails.put(m.seq, m);
        return m;
    }

    private int unread(Member me) {
        int n = 0;
        for (Mail m : mails.values()) {
            if (m.to == me.seq && !m.read && !me.blocked.contains(m.from)) {
                n++;
            }
        }
        return n;
    }

    //新着ポップアップ: まだ知らせていない未読の最新メール {名前, 本文}。知らせたら印を付ける
    private String[] popup(Member me) {
        Mail last = null;
        for (Mail m : mails.values()) {
            if (m.to == me.seq && !m.read && !m.notified && !me.blocked.contains(m.from)) {
                m.notified = true;
                last = m;
            }
        }
        return last == null ? null : new String[]{clean(members.get(last.from).name), show(last.body)};
    }

    private String popupLine(Member me) {
        String[] p = popup(me);
        return p == null ? "0" : join(V, "1", p[0], p[1]);
    }

    private boolean visible(Member me, Member m) {
        return m != me && m.name != null && !m.withdrawn && !me.blocked.contains(m.seq);
    }

    //新しく登録した順
    private List<Member> users(Member me) {
        List<Member> list = new ArrayList<>();
        for (Member m : members.values()) {
            if (visible(me, m)) {
                list.add(m);
            }
        }
        list.sort(Comparator.comparing((Member m) -> m.date).thenComparing(m -> m.seq).reversed());
        return list;
    }

    //"3", seq, regist date, -, comment, image, sex, name, area, age
    private String userRow(Member m) {
        return join(V, "3", m.seq, m.date, "-", clean(m.comment), m.image, m.sex, clean(m.name), areaLabel(m), ageLabel(m));
    }

    private String mailbox(Member me) {
        List<String> lines = new ArrayList<>();
        lines.add(String.valueOf(unread(me)));
        Map<Integer, Mail> last = new LinkedHashMap<>();
        Set<Integer> unreadFrom = new HashSet<>();
        for (Mail m : mails.values()) {
            int other = m.from == me.seq ? m.to : m.to == me.seq ? m.from : -1;
            if (other >= 0) {
                last.put(other, m);
                if (m.to == me.seq && !m.read) {
                    unreadFrom.add(other);
                }
            }
        }
        for (Map.Entry<Integer, Mail> e : last.entrySet()) {
            Member p = members.get(e.getKey());
            Mail m = e.getValue();
            if (visible(me, p)) {
                lines.add(join(V, "1", p.seq, m.date, unreadFrom.contains(p.seq) ? "2" : "1", show(m.body), p.image,
                        p.sex, clean(p.name), areaLabel(p), m.from == me.seq ? "1" : "2"));
            }
        }
        for (String[] n : notices) {
            lines.add(join(V, "2", n[0], n[1], me.readNotices.contains(Integer.parseInt(n[0])) ? "1" : "2", n[3], "info"));
        }
        List<Member> users = users(me);
        for (int i = 0; i < users.size() && i < PAGE; i++) {
            lines.add(userRow(users.get(i)));
        }
        return String.join(L, lines);
    }

    //"KEY","partner seq","0": 相手から自分へのメール(既読にする)
    private String conversation(Member me, String[] a) {
        Member p = member(a[1]);
        List<String> rows = new ArrayList<>();
        if (p != null) {
            for (Mail m : mails.values()) {
                if (m.from == p.seq && m.to == me.seq) {
                    m.read = true;
                    rows.add(join(V, m.seq, clean(m.body), m.date, m.photo == null ? "no" : "on", p.image, p.sex,
                            clean(p.name), areaLabel(p)));
                }
            }
        }
        String head = join(V, unread(me), p != null && me.unlocked.contains(p.seq) ? "on" : "off", num("cost_unlock"));
        rows.add(0, popupLine(me));
        rows.add(0, head);
        return String.join(L, rows);
    }

    //"KEY","mail seq": 写真の閲覧(初回だけポイントを引く)
    private String photoView(Member me, String[] a) {
        Mail m = null;
        try {
            m = mails.get(Integer.parseInt(a[1]));
        } catch (NumberFormatException e) {
            // 該当なし
        }
        if (m == null || m.photo == null || (m.to != me.seq && m.from != me.seq)) {
            return join(V, unread(me), "0", "-", "-", "NG", "-");
        }
        if (m.to == me.seq && !me.viewed.contains(m.seq)) {
            if (me.points < num("cost_photo")) {
                return join(V, unread(me), "0", "-", "-", "ERR2");
            }
            me.points -= num("cost_photo");
            me.viewed.add(m.seq);
        }
        String[] p = popup(me);
        return join(V, unread(me), p == null ? "0" : "1", p == null ? "-" : p[0], p == null ? "-" : p[1], "OK", m.photo);
    }

    //"KEY","info seq","seq type": お知らせ(既読にする)
    private String notice(Member me, String[] a) {
        for (String[] n : notices) {
            if (n[0].equals(a[1])) {
                me.readNotices.add(Integer.parseInt(n[0]));
                String[] p = popup(me);
                return join(V, unread(me), p == null ? "0" : "1", p == null ? "-" : p[0], p == null ? "-" : p[1],
                        n[1], n[4], n[2]);
            }
        }
        return "NG";
    }

    //"KEY","partner seq","MSG","on|off","FOLDER|-","FILE|-"
    private String send(Member me, String[] a) {
        Member p = member(a[1]);
        if (a.length < 6 || me.name == null || p == null || p == me || p.blocked.contains(me.seq) || me.blocked.contains(p.seq)) {
            return "ERR3";
        }
        if (ng(a[2])) {
            return "ERR1";
        }
        int sent = 0;
        for (Mail m : mails.values()) {
            if (m.from == me.seq && m.to == p.seq) {
                sent++;
            }
        }
        if (!me.unlocked.contains(p.seq) && sent >= num("limit")) {
            return "ERR3";
        }
        String photo = a[3].equals("on") ? a[4] + "/" + a[5] : null;
        if (photo != null && !mailImages.containsKey(photo)) {
            return "ERR3";
        }
        if (me.points < num("cost_send")) {
            return "ERR2";
        }
        me.points -= num("cost_send");
        Mail m = addMail(me, p, a[2], photo);
        return join(V, "OK", p.seq, m.date, "1", show(m.body), p.image, p.sex, clean(p.name), areaLabel(p), "1");
    }

    //"KEY","member seq": name, sex, age, area city, comment, image, limiter, cost, unread, new-mail flag[, name, msg]
    private String memberProfile(Member me, String[] a) {
        Member p = member(a[1]);
        if (p == null) {
            return "NG";
        }
        String row = join(V, clean(p.name), p.sex, ageLabel(p), areaLabel(p) + " " + cityLabel(p), clean(p.comment), p.image,
                me.unlocked.contains(p.seq) ? "on" : "off", num("cost_unlock"), unread(me));
        String[] n = popup(me);
        return n == null ? join(V, row, "0") : join(V, row, "1", n[0], n[1]);
    }

    //"KEY","PAGE","SORT","SEX","NAME","AGE","AREA","CITY" ("-" / "-#-#-#-" = 指定なし)
    private String search(Member me, String[] a) {
        List<Member> found = new ArrayList<>();
        for (Member m : users(me)) {
            if ((a[3].equals("-") || a[3].equals(m.sex)) && (a[4].equals("-#-#-#-") || m.name.contains(a[4]))
                    && (a[5].equals("-") || a[5].equals(m.age)) && (a[6].equals("-") || a[6].equals(m.area))
                    && (a[7].equals("-") || a[7].equals(m.city))) {
                found.add(m);
            }
        }
        if (a[2].equals("2")) {
            Collections.reverse(found);
        }
        List<String> lines = new ArrayList<>();
        lines.add(String.valueOf(unread(me)));
        lines.add(popupLine(me));
        int from = Math.max(0, (Integer.parseInt(a[1]) - 1) * PAGE);
        for (int i = from; i < found.size() && i < from + PAGE; i++) {
            Member m = found.get(i);
            lines.add(join(V, m.seq, m.image, m.sex, clean(m.name), ageLabel(m), areaLabel(m), clean(m.comment)));
        }
        return String.join(L, lines);
    }

    //"KEY","SEQ1<>SEQ2...": お気に入りの行 (Activity_Main_Other1 は [4] を地域として表示する)
    private String favorites(Member me, String[] a) {
        List<String> lines = new ArrayList<>();
        lines.add(String.valueOf(unread(me)));
        lines.add(popupLine(me));
        for (String seq : a[1].split(V)) {
            Member m = member(seq);
            if (m != null && visible(me, m)) {
                lines.add(join(V, m.seq, m.image, m.sex, clean(m.name), areaLabel(m), ageLabel(m), clean(m.comment)));
            }
        }
        return String.join(L, lines);
    }
}
