/*
 * Stand-in for the app's server (App.URL): the orienteering event back end that the real app talks
 * to and that can't be had here. Written from the callers in src/main/java (see ENDPOINTS.md), not
 * from any real server. The JDK's com.sun.net.httpserver on 127.0.0.1 and a free port, all state in
 * memory, seeded in seed(); nothing persists. The SMS "sent" by /sendMobileKey.do is only kept here,
 * where the test or run that plays the phone reads it with smsCode().
 *
 * The server answers under the base path BASE, so url() is "http://127.0.0.1:<port>/lsg": the JDK's
 * server refuses a request target that starts with "//", and under a base path an App.URL ending
 * in "/" still works (repeated slashes in a path count as one).
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;

/**
 * The server stand-in. start() gives a seeded server; its state is in the public fields below, so a
 * test can read or change it (under synchronized (server) when the app may be calling).
 */
public class StubServer {

    // ---- seed, shared by the start and the tests ----
    public static final String BASE = "/lsg";
    public static final int ACTIVITY_ID = 7;
    public static final String PASSWORD = "123456";
    /** Member of the paid team PAID_TEAM_ID (route 1), and the teammate. */
    public static final String PAID_PHONE = "13800000001";
    public static final String PAID_MATE_PHONE = "13800000002";
    /** Member of the unpaid team UNPAID_TEAM_ID (route 1), and the teammate. */
    public static final String UNPAID_PHONE = "13800000003";
    public static final String UNPAID_MATE_PHONE = "13800000004";
    /** An account in no team. */
    public static final String LONE_PHONE = "13800000005";
    /** A phone with no account (to register). */
    public static final String NEW_PHONE = "13900000009";
    public static final int ROUTE_1 = 21;
    public static final int ROUTE_2 = 22;
    public static final int PAID_TEAM_ID = 31;
    public static final int UNPAID_TEAM_ID = 32;
    public static final String IMG_ACTIVITY = "/img/activity.png";
    public static final String IMG_FLAG = "/img/flag.png";
    public static final String IMG_AD = "/img/ad.png";
    public static final String IMG_SHARE = "/img/share.png";
    public static final String APK_PATH = "/download/lsg.apk";

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    // ---- state ----
    public static class Account {
        public String phone, password, openid;
        public String username, nickname, sex, birthdateStr, cardType, cardNumber, clothesSize, headImgUrl;
    }

    public static class Activity {
        public int id;
        public String title, imgUrl;
        public LocalDateTime startTime, endTime;
        /** "APPLY" while paying is allowed. */
        public String activityStatusType;
    }

    public static class Route {
        public int id;
        public String name;
        public final List<Point> points = new ArrayList<Point>();
    }

    public static class Point {
        public int id, sortNumber;
        public String name, explain, flagImgUrl, adImgUrl, adText, shareImgUrl;
        public LocalDateTime endTime;
        public int adStayTime, shareCredits;
        public final List<Task> tasks = new ArrayList<Task>();
    }

    public static class Task {
        public int id, credits, questionId;
        /** SIGN, ANSWER, ACCOMPLISH or SHARE. */
        public String type;
        /** SIGN/ACCOMPLISH: the text of the QR code to scan; ANSWER: the right answer. */
        public String taskResult, taskText;
        public Point point;
    }

    public static class Team {
        public int id, routeId;
        public String teamNumber, name;
        public final List<String> members = new ArrayList<String>();
        public double price;
        /** ALREADY_APPLY, ALERADY_PAY, UNDERWAY or ALREADY_ACCOMPLISH. */
        public String status;
        public int credits, lastTaskCredits;
        /** Index of the current task in the route's tasks (points in order); = their count when done. */
        public int taskIndex;
        public LocalDateTime startTime, endTime;
        public final Set<Integer> sharedPoints = new LinkedHashSet<Integer>();
        /** Answers to the current ANSWER task: phone → correct; the window ends at answerEnd. */
        public final Map<String, Boolean> answers = new LinkedHashMap<String, Boolean>();
        public LocalDateTime answerEnd;
    }

    public static class Order {
        public String orderNumber;
        public int teamId;
        public double amount;
        /** PENDING, PAID or CANCELLED. */
        public String status;
    }

    public static class Feedback {
        public String phone, content;
    }

    public final Activity activity = new Activity();
    public final Map<Integer, Route> routes = new LinkedHashMap<Integer, Route>();
    public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    /** (mobile + " " + keyTypeStr) → the code last sent. */
    public final Map<String, String> smsCodes = new HashMap<String, String>();
    /** token → phone. */
    public final Map<String, String> tokens = new HashMap<String, String>();
    public final Map<Integer, Team> teams = new LinkedHashMap<Integer, Team>();
    public final Map<String, Order> orders = new LinkedHashMap<String, Order>();
    public final List<Feedback> feedback = new ArrayList<Feedback>();
    /** Served bytes by path (images, apk, uploaded head images). */
    public final Map<String, byte[]> files = new HashMap<String, byte[]>();
    public String appVersion = "1.1";
    /** Path → a raw body answered to every POST there in place of the stand-in's own reply (an error page, say). */
    public final Map<String, String> replies = new HashMap<String, String>();
    /** How long the team may answer an ANSWER task, from its first answer. */
    public long answerWindowMillis = 5 * 60 * 1000;

    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private HttpServer server;
    private ExecutorService executor;
    private int uploads, orderSeq;

    /** A seeded server on 127.0.0.1 and a free port. */
    public static StubServer start() throws IOException {
        StubServer s = new StubServer();
        s.seed();
        s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                s.handle(ex);
            }
        });
        s.executor = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }
        });
        s.server.setExecutor(s.executor);
        s.server.start();
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The code last "sent" to this phone for MOBKEY_REGISTER or MOBKEY_FORGETPWD, or null. */
    public synchronized String smsCode(String mobile, String keyTypeStr) {
        return smsCodes.get(mobile + " " + keyTypeStr);
    }

    /** The team the phone belongs to, or null. */
    public synchronized Team teamOf(String phone) {
        for (Team t : teams.values()) {
            if (t.members.contains(phone)) {
                return t;
            }
        }
        return null;
    }

    /** The route's tasks, points in order. */
    public synchronized List<Task> routeTasks(int routeId) {
        List<Task> list = new ArrayList<Task>();
        for (Point p : routes.get(routeId).points) {
            list.addAll(p.tasks);
        }
        return list;
    }

    /** The team's current task, or null when its route is done. */
    public synchronized Task currentTask(Team team) {
        List<Task> list = routeTasks(team.routeId);
        return team.taskIndex < list.size() ? list.get(team.taskIndex) : null;
    }

    // ---- seed ----
    private void seed() throws IOException {
        LocalDateTime now = now();
        activity.id = ACTIVITY_ID;
        activity.title = "城市定向挑战赛";
        activity.imgUrl = IMG_ACTIVITY;
        activity.startTime = now.minusHours(1);
        activity.endTime = now.plusDays(1);
        activity.activityStatusType = "APPLY";

        Route r1 = route(ROUTE_1, "A线");
        Point p = point(r1, 101, "钟楼", "钟楼位于老城中心，从这里出发。");
        task(p, 1001, "SIGN", 10, "LSG-P101", "到达钟楼，扫描签到二维码", 0);
        task(p, 1002, "ANSWER", 20, "B", "钟楼建于哪一年？ A.1900 B.1928 C.1950", 501);
        p = point(r1, 102, "图书馆", "市图书馆，藏书百万。");
        task(p, 1003, "SIGN", 10, "LSG-P102", "到达图书馆，扫描签到二维码", 0);
        task(p, 1004, "ACCOMPLISH", 30, "LSG-T1004", "全队在图书馆门前合影，然后扫描服务台的任务二维码", 0);
        task(p, 1005, "SHARE", 0, "", "把本点图片分享到朋友圈", 0);
        p = point(r1, 103, "湖心亭", "湖心亭是终点。");
        task(p, 1006, "SIGN", 10, "LSG-P103", "到达湖心亭，扫描签到二维码", 0);
        task(p, 1007, "ANSWER", 20, "A", "湖心亭四周是什么？ A.湖水 B.草地 C.沙漠", 502);

        Route r2 = route(ROUTE_2, "B线");
        p = point(r2, 201, "北门", "公园北门。");
        task(p, 2001, "SIGN", 10, "LSG-P201", "到达北门，扫描签到二维码", 0);
        task(p, 2002, "ACCOMPLISH", 30, "LSG-T2002", "在北门找到任务二维码并扫描", 0);
        p = point(r2, 202, "南门", "公园南门是终点。");
        task(p, 2003, "SIGN", 10, "LSG-P202", "到达南门，扫描签到二维码", 0);
        task(p, 2004, "ANSWER", 20, "C", "公园有几个门？ A.一个 B.两个 C.四个", 503);

        account(PAID_PHONE, "小明");
        account(PAID_MATE_PHONE, "小红");
        account(UNPAID_PHONE, "小刚");
        account(UNPAID_MATE_PHONE, "小丽");
        account(LONE_PHONE, "小王");
        team(PAID_TEAM_ID, "A01", "飞鹰队", ROUTE_1, "ALERADY_PAY", 0, PAID_PHONE, PAID_MATE_PHONE);
        team(UNPAID_TEAM_ID, "A02", "猎豹队", ROUTE_1, "ALREADY_APPLY", 0, UNPAID_PHONE, UNPAID_MATE_PHONE);
        Team t = team(33, "A03", "雄狮队", ROUTE_1, "ALREADY_ACCOMPLISH", 90, "13800000011", "13800000012");
        t.taskIndex = routeTasks(ROUTE_1).size();
        t.startTime = activity.startTime.plusMinutes(5);
        t.endTime = t.startTime.plusMinutes(40);
        t = team(34, "A04", "海豚队", ROUTE_1, "UNDERWAY", 30, "13800000013");
        t.taskIndex = 2;
        t.startTime = activity.startTime.plusMinutes(10);
        t = team(35, "B01", "火狐队", ROUTE_2, "UNDERWAY", 40, "13800000021", "13800000022");
        t.taskIndex = 2;
        t.startTime = activity.startTime.plusMinutes(3);
        t = team(36, "B02", "白鹭队", ROUTE_2, "UNDERWAY", 10, "13800000023");
        t.taskIndex = 1;
        t.startTime = activity.startTime.plusMinutes(8);

        files.put(IMG_ACTIVITY, png(0x3366cc));
        files.put(IMG_FLAG, png(0xcc3333));
        files.put(IMG_AD, png(0x33aa55));
        files.put(IMG_SHARE, png(0xeeaa22));
        // An empty zip archive is the apk.
        byte[] apk = new byte[22];
        // Being an empty archive, it has no manifest, so Android's package installer refuses it.
        apk[0] = 'P';
        apk[1] = 'K';
        apk[2] = 5;
        apk[3] = 6;
        files.put(APK_PATH, apk);
    }

    private Route route(int id, String name) {
        Route r = new Route();
        r.id = id;
        r.name = name;
        routes.put(id, r);
        return r;
    }

    private Point point(Route r, int id, String name, String explain) {
        Point p = new Point();
        p.id = id;
        p.sortNumber = r.points.size() + 1;
        p.name = name;
        p.explain = explain;
        p.endTime = activity.endTime;
        p.flagImgUrl = IMG_FLAG;
        p.adImgUrl = IMG_AD;
        p.adText = "http://www.example.com/";
        p.adStayTime = 3;
        p.shareImgUrl = IMG_SHARE;
        p.shareCredits = 5;
        r.points.add(p);
        return p;
    }

    private void task(Point p, int id, String type, int credits, String result, String text, int questionId) {
        Task t = new Task();
        t.id = id;
        t.type = type;
        t.credits = credits;
        t.taskResult = result;
        t.taskText = text;
        t.questionId = questionId;
        t.point = p;
        p.tasks.add(t);
    }

    private void account(String phone, String nickname) {
        Account a = new Account();
        a.phone = phone;
        a.password = PASSWORD;
        a.nickname = nickname;
        a.username = nickname;
        a.sex = "MAN";
        a.birthdateStr = "1990-01-01";
        a.cardType = "ID_CHINA";
        a.clothesSize = "M";
        accounts.put(phone, a);
    }

    private Team team(int id, String number, String name, int routeId, String status, int credits, String... members) {
        Team t = new Team();
        t.id = id;
        t.teamNumber = number;
        t.name = name;
        t.routeId = routeId;
        t.status = status;
        t.credits = credits;
        t.price = 100.0;
        t.members.addAll(Arrays.asList(members));
        for (String m : members) {
            if (!accounts.containsKey(m)) {
                account(m, name + "队员");
            }
        }
        teams.put(id, t);
        return t;
    }

    private static byte[] png(int rgb) throws IOException {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- HTTP ----
    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
            if (!path.startsWith(BASE + "/")) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            path = path.substring(BASE.length());
            byte[] body = readAll(ex.getRequestBody());
            if ("GET".equals(ex.getRequestMethod())) {
                byte[] data;
                synchronized (this) {
                    data = files.get(path);
                }
                if (data == null) {
                    send(ex, 404, "text/plain", new byte[0]);
                } else {
                    String type = path.endsWith(".png") ? "image/png"
                            : path.endsWith(".jpg") ? "image/jpeg" : "application/vnd.android.package-archive";
                    send(ex, 200, type, data);
                }
                return;
            }
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> form = new HashMap<String, String>();
            byte[] file = null;
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                file = multipart(contentType, body, form);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), form);
            }
            Map<String, Object> reply;
            synchronized (this) {
                if (replies.containsKey(path)) {
                    send(ex, 200, "text/html;charset=UTF-8", replies.get(path).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                reply = call(path, ex.getRequestHeaders().getFirst("Authentication"), form, file);
            }
            if (reply == null) {
                send(ex, 404, "text/plain", new byte[0]);
            } else {
                send(ex, 200, "application/json;charset=UTF-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", new byte[0]);
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Form fields; a field sent twice keeps its first value. */
    private static void parseForm(String body, Map<String, String> form) {
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            form.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Puts the text parts into form and returns the bytes of the part named "file" (or null). */
    private static byte[] multipart(String contentType, byte[] body, Map<String, String> form) {
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].trim();
        if (boundary.startsWith("\"")) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] file = null;
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, next - 2); // CRLF before the delimiter
            int n = head.indexOf("name=\"");
            String name = n < 0 ? "" : head.substring(n + 6, head.indexOf('"', n + 6));
            if (head.contains("filename=")) {
                if (name.equals("file")) {
                    file = content;
                }
            } else {
                form.putIfAbsent(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
        return file;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- endpoints ----
    private Map<String, Object> call(String path, String token, Map<String, String> f, byte[] file) {
        switch (path) {
            case "/sendMobileKey.do":
                return sendMobileKey(f);
            case "/register.do":
                return register(f);
            case "/login.do":
                return login(f);
            case "/forgetPassword.do":
                return forgetPassword(f);
            case "/wxlogin.do":
                return wxlogin(f);
            case "/wxBindLogin.do":
                return wxBindLogin(f);
            default:
                break;
        }
        String phone = token == null ? null : tokens.get(token);
        if (phone == null || !accounts.containsKey(phone)) {
            // Unknown token: a status the app has no branch for.
            return reply("NOT_LOGIN", "请先登录", path.equals("/getRoutesByActivity.do") ? new ArrayList<Object>() : null);
        }
        Account a = accounts.get(phone);
        Team team = teamOf(phone);
        if (team != null) {
            expire(team);
        }
        switch (path) {
            case "/out.do":
                tokens.remove(token);
                return reply("OK", "退出成功", null);
            case "/getUser.do":
                return reply("OK", "", user(a));
            case "/updateUserInfo.do":
                return updateUserInfo(a, f);
            case "/updateHeadImg.do":
                return updateHeadImg(a, file);
            case "/feedback.do":
                Feedback fb = new Feedback();
                fb.phone = phone;
                fb.content = get(f, "content");
                feedback.add(fb);
                return reply("OK", "提交成功", null);
            case "/checkAppUpdate.do":
                Map<String, Object> v = new LinkedHashMap<String, Object>();
                v.put("version", appVersion);
                v.put("downloadUrl", url() + APK_PATH);
                return reply("OK", "", v);
            case "/getActivitysByUser.do":
                return reply("OK", "", Arrays.asList(activityInfo(team)));
            case "/getCoordiantePoint.do":
                return coordinatePoints(team);
            case "/getActivityTask.do":
                return activityTask(phone, team);
            case "/userCommitTask.do":
                return commitTask(phone, team, f);
            case "/getCoordinateShareAndAd.do":
                return shareAndAd(f);
            case "/shareSignTask.do":
                return shareSignTask(team, f);
            case "/getTeamDto.do":
                return team == null ? reply("NOT_EXIST", "未参加活动", null) : reply("OK", "", teamInfo(team));
            case "/getRoutesByActivity.do":
                List<Object> list = new ArrayList<Object>();
                for (Route r : routes.values()) {
                    Map<String, Object> m = new LinkedHashMap<String, Object>();
                    m.put("id", r.id);
                    m.put("name", r.name);
                    list.add(m);
                }
                return reply("OK", "", list);
            case "/getTeamRanking.do":
                return ranking(f);
            case "/getAppPayPackage.do":
                return payPackage(team);
            case "/orderPaySuccessfull.do":
                return orderPaid(get(f, "orderNumber"));
            case "/cancelOrder.do":
                return cancelOrder(get(f, "orderNumber"));
            default:
                return null;
        }
    }

    private Map<String, Object> sendMobileKey(Map<String, String> f) {
        String mobile = get(f, "mobile");
        String type = get(f, "keyTypeStr");
        boolean known = accounts.containsKey(mobile);
        if (type.equals("MOBKEY_REGISTER") && known) {
            return reply("ALREADY_EXIST", "用户已经注册", null);
        }
        if (type.equals("MOBKEY_FORGETPWD") && !known) {
            return reply("NOT_EXIST", "该号码未注册", null);
        }
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(mobile + " " + type, code);
        return reply("OK", "发送成功", null);
    }

    private Map<String, Object> register(Map<String, String> f) {
        String phone = get(f, "account");
        if (accounts.containsKey(phone)) {
            return reply("ALREADY_EXIST", "用户已经注册", null);
        }
        String key = phone + " MOBKEY_REGISTER";
        if (!get(f, "mobkey").equals(smsCodes.get(key))) {
            return reply("AUTH_FAILURE", "验证码错误", null);
        }
        smsCodes.remove(key);
        Account a = new Account();
        a.phone = phone;
        a.password = get(f, "password");
        accounts.put(phone, a);
        return reply("OK", "注册成功", null);
    }

    private Map<String, Object> login(Map<String, String> f) {
        Account a = accounts.get(get(f, "account"));
        if (a == null || !a.password.equals(get(f, "password"))) {
            return reply("FAILED", "用户名或密码错误", null);
        }
        return reply("OK", "登录成功", newToken(a));
    }

    private Map<String, Object> forgetPassword(Map<String, String> f) {
        Account a = accounts.get(get(f, "account"));
        if (a == null) {
            return reply("NOT_EXIST", "该号码未注册", null);
        }
        String key = a.phone + " MOBKEY_FORGETPWD";
        if (!get(f, "mobkey").equals(smsCodes.get(key))) {
            return reply("AUTH_FAILURE", "验证码错误", null);
        }
        smsCodes.remove(key);
        a.password = get(f, "password");
        return reply("OK", "修改成功", null);
    }

    private Map<String, Object> wxlogin(Map<String, String> f) {
        String openid = get(f, "wxuuid");
        for (Account a : accounts.values()) {
            if (a.openid != null && a.openid.equals(openid)) {
                return reply("OK", "登录成功", newToken(a));
            }
        }
        return reply("FAILED", "微信未绑定", null);
    }

    private Map<String, Object> wxBindLogin(Map<String, String> f) {
        Account a = accounts.get(get(f, "account"));
        if (a == null || !a.password.equals(get(f, "password"))) {
            return reply("FAILED", "用户名或密码错误", null);
        }
        String openid = get(f, "wxuuid");
        boolean real = !openid.isEmpty() && !openid.equals("openidNull") && !openid.equals("Null");
        if (a.openid != null && !a.openid.equals(openid)) {
            return reply("ALREADY_EXIST", "用户已经绑定微信", null);
        }
        if (real) {
            a.openid = openid;
        }
        return reply("OK", "登录成功", newToken(a));
    }

    private String newToken(Account a) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, a.phone);
        return token;
    }

    private static Map<String, Object> user(Account a) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("userAccount", a.phone);
        m.put("username", a.username);
        m.put("nickname", a.nickname);
        m.put("headImgUrl", a.headImgUrl);
        m.put("sex", a.sex);
        m.put("birthdateStr", a.birthdateStr);
        m.put("cardType", a.cardType);
        m.put("cardNumber", a.cardNumber);
        m.put("clothesSize", a.clothesSize);
        return m;
    }

    private Map<String, Object> updateUserInfo(Account a, Map<String, String> f) {
        a.nickname = get(f, "nickname");
        a.username = get(f, "username");
        a.sex = get(f, "sexStr");
        a.birthdateStr = get(f, "birthdateStr");
        String card = get(f, "cardTypeStr");
        switch (card) {
            case "中国大陆身份证":
                card = "ID_CHINA";
                break;
            case "中国香港身份证":
                card = "ID_HK";
                break;
            case "中国台湾身份证":
                card = "ID_TW";
                break;
            case "护照":
                card = "ID_FZ";
                break;
            case "其他":
                card = "OTHER";
                break;
            default:
                break;
        }
        a.cardType = card;
        a.cardNumber = get(f, "cardNumber");
        a.clothesSize = get(f, "clothesSize");
        return reply("OK", "修改成功", null);
    }

    private Map<String, Object> updateHeadImg(Account a, byte[] file) {
        if (file == null) {
            return reply("FAILED", "没有图片", null);
        }
        String path = "/upload/head/" + (++uploads) + ".jpg";
        files.put(path, file);
        a.headImgUrl = path;
        return reply("OK", "上传成功", path);
    }

    private Map<String, Object> activityInfo(Team team) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("id", activity.id);
        m.put("title", activity.title);
        m.put("imgUrl", activity.imgUrl);
        m.put("startTimeStr", fmt(activity.startTime));
        m.put("endTimeStr", fmt(activity.endTime));
        m.put("sysCurrTimeStr", fmt(now()));
        m.put("activityStatusType", activity.activityStatusType);
        m.put("teamStatus", team == null ? null : team.status);
        return m;
    }

    private Map<String, Object> coordinatePoints(Team team) {
        if (team == null) {
            return reply("UNSUPPORTED", "未参加活动", null);
        }
        List<Object> list = new ArrayList<Object>();
        for (Point p : routes.get(team.routeId).points) {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("id", p.id);
            m.put("sortNumber", p.sortNumber);
            m.put("name", p.name);
            m.put("endTimeStr", fmt(p.endTime));
            m.put("flagImgUrl", p.flagImgUrl);
            m.put("explain", p.explain);
            list.add(m);
        }
        return reply("OK", "", list);
    }

    /** Why this user can't work on a task now, or null. */
    private Map<String, Object> gate(Team team) {
        if (team == null) {
            return reply("UNSUPPORTED", "未参加活动", null);
        }
        if (team.status.equals("ALREADY_APPLY")) {
            return reply("BAD_REQUEST", "未缴费", null);
        }
        LocalDateTime now = now();
        if (now.isBefore(activity.startTime) || now.isAfter(activity.endTime)) {
            return reply("NO_PERMISSION", "活动未开始或已结束", null);
        }
        if (currentTask(team) == null) {
            return reply("ALREADY_EXIST", "任务已全部完成", null);
        }
        return null;
    }

    private Map<String, Object> activityTask(String phone, Team team) {
        Map<String, Object> no = gate(team);
        if (no != null) {
            return no;
        }
        Task task = currentTask(team);
        if (task.type.equals("ANSWER") && team.answers.containsKey(phone)) {
            return reply("ALREADY_ACCOMPLISH", "已回答", taskInfo(team, task, phone));
        }
        return reply("OK", "", taskInfo(team, task, phone));
    }

    private Map<String, Object> taskInfo(Team team, Task task, String phone) {
        Point p = task.point;
        List<Task> all = routeTasks(team.routeId);
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("id", task.id);
        m.put("taskId", task.id);
        m.put("taskType", task.type);
        m.put("taskResult", task.taskResult);
        m.put("taskText", task.taskText);
        m.put("credits", task.credits);
        m.put("sortNumber", p.tasks.indexOf(task) + 1);
        m.put("questionId", task.questionId);
        m.put("coordinatePointId", p.id);
        m.put("coordinatePointName", p.name);
        m.put("coordinatePointSortNumber", p.sortNumber);
        m.put("coorLastTask", p.tasks.get(p.tasks.size() - 1) == task);
        m.put("routeLastTask", all.get(all.size() - 1) == task);
        m.put("adText", p.adText);
        m.put("adImgUrl", p.adImgUrl);
        m.put("adStayTime", p.adStayTime);
        m.put("shareCredits", p.shareCredits);
        m.put("shareImgUrl", p.shareImgUrl);
        m.put("teamMembers", team.members.size());
        m.put("answerMembers", team.answers.size());
        m.put("answerOkCount", okCount(team));
        m.put("success", Boolean.TRUE.equals(team.answers.get(phone)));
        long remain = 0;
        if (task.type.equals("ANSWER")) {
            remain = team.answerEnd == null ? answerWindowMillis
                    : Math.max(0, Duration.between(now(), team.answerEnd).toMillis());
        }
        m.put("remainTime", "" + remain);
        return m;
    }

    private static int okCount(Team team) {
        int ok = 0;
        for (Boolean b : team.answers.values()) {
            if (b) {
                ok++;
            }
        }
        return ok;
    }

    private Map<String, Object> commitTask(String phone, Team team, Map<String, String> f) {
        Map<String, Object> no = gate(team);
        if (no != null) {
            return no;
        }
        Task task = currentTask(team);
        if (!get(f, "taskId").equals("" + task.id)) {
            return reply("UNSUPPORTED", "任务已结束", null);
        }
        String type = get(f, "answerTypeStr");
        String answer = get(f, "answerResult");
        if (type.equals("SKIP")) {
            start(team);
            team.lastTaskCredits = 0;
            advance(team);
            return reply("OK", "已跳过", null);
        }
        if (type.equals("ACCOMPLISH") && (task.type.equals("SIGN") || task.type.equals("ACCOMPLISH"))) {
            if (!answer.equals(task.taskResult)) {
                return reply("FAILED", "二维码不正确", null);
            }
            start(team);
            team.credits += task.credits;
            team.lastTaskCredits = task.credits;
            advance(team);
            return reply("OK", "任务完成", null);
        }
        if (type.equals("ANSWER") && task.type.equals("ANSWER")) {
            start(team);
            if (!team.answers.containsKey(phone)) {
                team.answers.put(phone, answer.equals(task.taskResult));
                if (team.answerEnd == null) {
                    team.answerEnd = now().plus(answerWindowMillis, ChronoUnit.MILLIS);
                }
            }
            Map<String, Object> result = taskInfo(team, task, phone);
            if (team.answers.size() >= team.members.size()) {
                closeAnswer(team);
                result.put("remainTime", "0");
            }
            return reply("ALREADY_ACCOMPLISH", "已回答", result);
        }
        return reply("UNSUPPORTED", "任务类型不符", null);
    }

    /** The first accepted commit sets the team under way. */
    private void start(Team team) {
        if (team.status.equals("ALERADY_PAY")) {
            team.status = "UNDERWAY";
            team.startTime = now();
        }
    }

    /** Closes the current ANSWER task when its window has ended. */
    private void expire(Team team) {
        Task task = currentTask(team);
        if (task != null && task.type.equals("ANSWER") && team.answerEnd != null && !now().isBefore(team.answerEnd)) {
            closeAnswer(team);
        }
    }

    private void closeAnswer(Team team) {
        Task task = currentTask(team);
        int members = team.members.size();
        if (okCount(team) >= (members + 1) / 2) {
            team.credits += task.credits;
            team.lastTaskCredits = task.credits;
        } else {
            team.lastTaskCredits = 0;
        }
        advance(team);
    }

    private void advance(Team team) {
        team.taskIndex++;
        team.answers.clear();
        team.answerEnd = null;
        if (currentTask(team) == null) {
            team.status = "ALREADY_ACCOMPLISH";
            team.endTime = now();
        }
    }

    private Point findPoint(String id) {
        for (Route r : routes.values()) {
            for (Point p : r.points) {
                if (("" + p.id).equals(id)) {
                    return p;
                }
            }
        }
        return null;
    }

    private Map<String, Object> shareAndAd(Map<String, String> f) {
        Point p = findPoint(get(f, "coordinatePointId"));
        if (p == null) {
            return reply("NOT_EXIST", "没有这个点", null);
        }
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("coordinatePointId", p.id);
        m.put("adImgUrl", p.adImgUrl);
        m.put("adText", p.adText);
        m.put("adStayTime", p.adStayTime);
        m.put("shareCredits", p.shareCredits);
        m.put("shareImgUrl", p.shareImgUrl);
        m.put("shareText", p.name);
        return reply("OK", "", m);
    }

    private Map<String, Object> shareSignTask(Team team, Map<String, String> f) {
        if (team == null) {
            return reply("UNSUPPORTED", "未参加活动", null);
        }
        Point p = findPoint(get(f, "coordinatePointId"));
        if (p == null) {
            return reply("NOT_EXIST", "没有这个点", null);
        }
        if (!team.sharedPoints.add(p.id)) {
            return reply("ALREADY_EXIST", "已经分享过", null);
        }
        team.credits += p.shareCredits;
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("taskCredit", p.shareCredits);
        return reply("OK", "分享成功", m);
    }

    private Map<String, Object> teamInfo(Team t) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("id", t.id);
        m.put("teamNumber", t.teamNumber);
        m.put("name", t.name);
        m.put("credits", t.credits);
        m.put("lastTaskCredits", "" + t.lastTaskCredits);
        m.put("routeId", t.routeId);
        m.put("routeName", routes.get(t.routeId).name);
        m.put("activityName", activity.title);
        m.put("peopleNumber", t.members.size());
        m.put("price", t.price);
        m.put("status", t.status);
        return m;
    }

    private Map<String, Object> ranking(Map<String, String> f) {
        String route = get(f, "routeId");
        List<Team> list = new ArrayList<Team>();
        for (Team t : teams.values()) {
            if (route.isEmpty() || route.equals("" + t.routeId)) {
                list.add(t);
            }
        }
        final LocalDateTime now = now();
        list.sort(new Comparator<Team>() {
            public int compare(Team a, Team b) {
                return a.credits != b.credits ? b.credits - a.credits
                        : Long.compare(consumingTime(a, now), consumingTime(b, now));
            }
        });
        int page = get(f, "page").isEmpty() ? 1 : Integer.parseInt(get(f, "page"));
        int size = get(f, "pageSize").isEmpty() ? 10 : Integer.parseInt(get(f, "pageSize"));
        List<Object> out = new ArrayList<Object>();
        for (int i = (page - 1) * size; i < Math.min(list.size(), page * size); i++) {
            Team t = list.get(i);
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("teamNumber", t.teamNumber);
            m.put("name", t.name);
            m.put("credits", t.credits);
            m.put("consumingTime", consumingTime(t, now));
            m.put("startTimeStr", t.startTime == null ? "" : fmt(t.startTime));
            m.put("endTimeStr", t.endTime == null ? "" : fmt(t.endTime));
            out.add(m);
        }
        return reply("OK", "", out);
    }

    private static long consumingTime(Team t, LocalDateTime now) {
        if (t.startTime == null) {
            return 0;
        }
        return Duration.between(t.startTime, t.endTime != null ? t.endTime : now).toMillis();
    }

    private Map<String, Object> payPackage(Team team) {
        if (team == null || !team.status.equals("ALREADY_APPLY")) {
            return reply("FAILED", "无需缴费", null);
        }
        for (Order o : orders.values()) {
            if (o.teamId == team.id && o.status.equals("PENDING")) {
                return reply("AUTH_FAILURE", "正在缴费状态", null);
            }
        }
        Order o = new Order();
        o.orderNumber = now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + String.format("%04d", ++orderSeq);
        o.teamId = team.id;
        o.amount = team.price * team.members.size();
        o.status = "PENDING";
        orders.put(o.orderNumber, o);
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("orderNumber", o.orderNumber);
        // The same fixed partner id goes out for every order and team; a real WeChat Pay package
        // carries the merchant's own id.
        m.put("partnerid", "1900000109");
        // The prepay id is made here from the order number; in WeChat Pay it comes from WeChat's
        // unified-order call, so WeChat does not know this one.
        m.put("prepayid", "wx" + o.orderNumber);
        m.put("noncestr", Long.toHexString(random.nextLong()));
        m.put("timestamp", "" + Instant.now().getEpochSecond());
        // The sign is only the upper-case hex of a Java String hash of the order number and the
        // nonce. It is not a WeChat Pay signature over the sorted fields with the merchant key, so
        // WeChat would not accept it.
        m.put("sign", Integer.toHexString((o.orderNumber + m.get("noncestr")).hashCode()).toUpperCase());
        return reply("OK", "", m);
    }

    private Map<String, Object> orderPaid(String number) {
        Order o = orders.get(number);
        if (o == null) {
            return reply("NOT_EXIST", "没有这个订单", null);
        }
        if (!o.status.equals("PENDING")) {
            return reply("FAILED", "订单不是待支付", null);
        }
        o.status = "PAID";
        Team t = teams.get(o.teamId);
        if (t.status.equals("ALREADY_APPLY")) {
            t.status = "ALERADY_PAY";
        }
        return reply("OK", "支付成功", null);
    }

    private Map<String, Object> cancelOrder(String number) {
        Order o = orders.get(number);
        if (o == null) {
            return reply("NOT_EXIST", "没有这个订单", null);
        }
        if (!o.status.equals("PENDING")) {
            return reply("FAILED", "订单不是待支付", null);
        }
        o.status = "CANCELLED";
        return reply("OK", "订单已取消", null);
    }

    // ---- helpers ----
    private static Map<String, Object> reply(String status, String message, Object result) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("status", status);
        m.put("message", message);
        m.put("result", result);
        return m;
    }

    /** A form field, trimmed; "" when missing. */
    private static String get(Map<String, String> f, String name) {
        String v = f.get(name);
        return v == null ? "" : v.trim();
    }

    private static LocalDateTime now() {
        return LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
    }

    private static String fmt(LocalDateTime t) {
        return t == null ? null : t.format(TIME);
    }
}
