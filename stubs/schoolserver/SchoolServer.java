// Stand-in for the school's openapi/gensee server and the live-class site: every answer is computed from data.json and the request.
package schoolserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;

/**
 * Answers the app's HTTP calls from a local HttpServer on the loopback interface instead of the
 * remote servers: interceptor() rewrites each request for one of HOSTS to plain http on this
 * server's port, and handle() routes it by path, reading the first segment as a school key (a path
 * that starts at openapi goes to the first school). The "start", "end" and "publish" values in
 * data.json are second offsets added to the moment the server was built, so lesson dates shift
 * with every run. Feedback sent to setFeedback.php is only appended to an in-memory list, which
 * feedbacks() reads back, and it is lost on stop(). An exception in a handler becomes a 500 reply
 * carrying the exception text.
 */
public class SchoolServer {
    /** Hosts the app's code names; interceptor() sends them here. */
    private static final List<String> HOSTS = Arrays.asList("www.service.example", "www.school.example");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "schoolserver");
        thread.setDaemon(true);
        return thread;
    });
    private final String address;
    /** Epoch seconds the data's "start", "end" and "publish" offsets count from. */
    private final long now0 = System.currentTimeMillis() / 1000;
    private final List<JsonObject> schools;
    private final List<Map<String, String>> feedbacks = new ArrayList<>();

    private SchoolServer(File dataFile, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        address = "127.0.0.1:" + server.getAddress().getPort();
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        // Lenient parsing skips the file's leading // comment.
        JsonObject data = JsonParser.parseString(text.replace("{address}", address)).getAsJsonObject();
        schools = objects(data, "schools").collect(Collectors.toList());
        objects(data, "feedbacks").forEach(f -> feedbacks.add(strings(f)));
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public static SchoolServer start(File dataFile, int port) {
        try {
            return new SchoolServer(dataFile, port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String address() {
        return address;
    }

    public Interceptor interceptor() {
        int port = server.getAddress().getPort();
        return chain -> {
            HttpUrl url = chain.request().url();
            if (!HOSTS.contains(url.host())) return chain.proceed(chain.request());
            HttpUrl local = url.newBuilder().scheme("http").host("127.0.0.1").port(port).build();
            return chain.proceed(chain.request().newBuilder().url(local).build());
        };
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public List<Map<String, String>> feedbacks() {
        synchronized (feedbacks) {
            return feedbacks.stream().map(LinkedHashMap::new).collect(Collectors.toList());
        }
    }

    public static void main(String[] args) {
        File file = new File(args.length > 0 ? args[0] : "stubs/schoolserver/data.json");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
        System.out.println(start(file, port).address());
    }

    // ---- routing ----

    private void handle(HttpExchange exchange) throws IOException {
        // Empty segments drop out, so doubled slashes ("gensee//login.php") resolve as single ones; the
        // whole text is used, as a leading "//" would otherwise be read as a host.
        String rawPath = exchange.getRequestURI().toString().replaceAll("[?#].*", "");
        List<String> parts = Arrays.stream(rawPath.split("/"))
                .filter(s -> !s.isEmpty()).map(SchoolServer::decode).collect(Collectors.toList());
        Map<String, String> params = params(exchange);
        String path = String.join("/", parts);
        if (path.equals("openapi/gensee/getConfig.php")) {
            json(exchange, ok(configs()));
            return;
        }
        // Without a school prefix (the app's default base URL) the first school answers.
        JsonObject school = parts.isEmpty() ? null
                : parts.get(0).equals("openapi") ? schools.get(0) : find(schools.stream(), "key", parts.remove(0));
        path = String.join("/", parts);
        if (school == null) {
            notFound(exchange);
        } else if (parts.size() == 3 && path.startsWith("openapi/gensee/")) {
            JsonObject answer = api(school, parts.get(2), params);
            if (answer == null) notFound(exchange); else json(exchange, answer);
        } else if (path.equals("gensee/integration/site/training/courseware/list")) {
            json(exchange, coursewares(school, params));
        } else if (parts.size() == 5 && path.startsWith("gensee/training/site/s/")) {
            html(exchange, joinPage(school, parts.get(4), params));
        } else if (path.equals("vod/play")) {
            String page = vodPage(school, params);
            if (page == null) notFound(exchange); else html(exchange, page);
        } else if (path.equals("download")) {
            JsonObject app = school.getAsJsonObject("app");
            html(exchange, page(text(app, "name"), "<p>" + escape(text(app, "name")) + " V " + escape(text(app, "version")) + "</p>"));
        } else if (path.endsWith(".png") || path.endsWith(".jpg")) {
            reply(exchange, 200, "image/png", png(0x808080 | (path.hashCode() & 0x7f7f7f)));
        } else {
            notFound(exchange);
        }
    }

    /** One openapi/gensee/*.php call; null for an unknown file. */
    private JsonObject api(JsonObject school, String file, Map<String, String> params) {
        JsonObject user = find(objects(school, "users"), "user_id", params.get("user_id"));
        JsonObject course = find(objects(school, "courses"), "id", params.get("cid"));
        switch (file) {
            case "login.php": {
                JsonObject found = objects(school, "users")
                        .filter(u -> text(u, "user_name").equals(params.get("username")) && text(u, "passwd").equals(params.get("passwd")))
                        .findFirst().orElse(null);
                if (found == null) return fail("用户名或密码错误");
                JsonObject answer = found.deepCopy();
                answer.remove("passwd");
                return ok(answer);
            }
            case "getVersion.php":
                return ok(school.get("app"));
            case "getAllCourse.php":
                if (user == null) return fail("用户不存在");
                return ok(list(courses(school, user).map(this::course)));
            case "getCourse.php":
                if (user == null) return fail("用户不存在");
                return ok(list(courses(school, user).flatMap(this::hours).sorted(byStart())));
            case "getAllCourseHour.php":
                if (course == null) return fail("课程不存在");
                return ok(list(hours(course)));
            case "getCourseHourRecord.php":
                if (course == null) return fail("课程不存在");
                if (user == null) return fail("用户不存在");
                return ok(list(objects(course, "hours").map(h -> record(h, text(user, "user_id")))));
            case "getPushMessage.php":
                return messages(school, params.get("type"), user);
            case "setFeedback.php": {
                String content = params.getOrDefault("content", "").trim();
                if (content.isEmpty()) return fail("反馈内容不能为空");
                if (user == null) return fail("用户不存在");
                Map<String, String> feedback = new LinkedHashMap<>();
                feedback.put("school", text(school, "key"));
                feedback.put("user_id", text(user, "user_id"));
                feedback.put("user_realname", params.getOrDefault("user_realname", ""));
                feedback.put("content", content);
                feedback.put("time", String.valueOf(System.currentTimeMillis() / 1000));
                synchronized (feedbacks) {
                    feedbacks.add(feedback);
                }
                return ok(null);
            }
            default:
                return null;
        }
    }

    // ---- answers ----

    private JsonArray configs() {
        return list(schools.stream().map(s -> {
            JsonObject config = new JsonObject();
            config.addProperty("name", text(s, "name"));
            config.addProperty("web_domain", "http://" + address + "/" + text(s, "key"));
            config.addProperty("gensee_domain", address + "/" + text(s, "key") + "/gensee");
            config.addProperty("vod_gensee_domain", address + "/" + text(s, "key") + "/gensee");
            config.addProperty("gensee_account", text(s, "gensee_account"));
            config.addProperty("gensee_passwd", text(s, "gensee_passwd"));
            return config;
        }));
    }

    private Stream<JsonObject> courses(JsonObject school, JsonObject user) {
        return objects(school, "courses").filter(c -> StreamSupport.stream(c.getAsJsonArray("students").spliterator(), false)
                .anyMatch(id -> id.getAsString().equals(text(user, "user_id"))));
    }

    private JsonObject course(JsonObject course) {
        long start = objects(course, "hours").mapToLong(h -> time(h, "start")).min().orElse(now0);
        long end = objects(course, "hours").mapToLong(h -> time(h, "end")).max().orElse(now0);
        long minutes = objects(course, "hours").mapToLong(h -> (time(h, "end") - time(h, "start")) / 60).sum();
        JsonObject answer = new JsonObject();
        for (String key : new String[]{"id", "name"}) answer.addProperty(key, text(course, key));
        answer.addProperty("duration", String.valueOf(minutes));
        answer.addProperty("title_page", text(course, "title_page"));
        answer.addProperty("start_time", String.valueOf(start));
        answer.addProperty("end_time", String.valueOf(end));
        answer.addProperty("fmt_information", text(course, "fmt_information"));
        answer.addProperty("fmts_date", format("yyyy-MM-dd", start));
        answer.addProperty("fmte_date", format("yyyy-MM-dd", end));
        return answer;
    }

    private Stream<JsonObject> hours(JsonObject course) {
        return objects(course, "hours").map(h -> {
            JsonObject answer = new JsonObject();
            answer.addProperty("id", text(h, "id"));
            answer.addProperty("name", text(h, "name"));
            answer.addProperty("title_page", text(course, "title_page"));
            answer.addProperty("duration", String.valueOf((time(h, "end") - time(h, "start")) / 60));
            answer.addProperty("start_time", String.valueOf(time(h, "start")));
            answer.addProperty("end_time", String.valueOf(time(h, "end")));
            answer.addProperty("course_id", text(course, "id"));
            answer.addProperty("course_name", text(course, "name"));
            for (String key : new String[]{"teacher_id", "teachername"}) answer.addProperty(key, text(h, key));
            answer.addProperty("dept_name", text(course, "dept_name"));
            for (String key : new String[]{"gensee_course_id", "tea_passwd", "ass_passwd", "stu_passwd", "sdk_id",
                    "look_back", "vod_url", "extend_vod_url"}) answer.addProperty(key, text(h, key));
            answer.addProperty("extend_vod_type", h.get("extend_vod_type").getAsInt());
            answer.addProperty("baijiayun_app_url", text(h, "baijiayun_app_url"));
            return answer;
        });
    }

    /** The user's attendance of one lesson hour: absent when an ended hour has no record for them. */
    private JsonObject record(JsonObject hour, String userId) {
        long start = time(hour, "start"), end = time(hour, "end");
        JsonObject attended = end <= now() ? find(objects(hour, "records"), "user_id", userId) : null;
        JsonObject answer = new JsonObject();
        answer.addProperty("alltime", (end - start) / 60);
        answer.addProperty("study_flag", attended == null ? 0 : attended.get("study_flag").getAsInt());
        answer.addProperty("name", text(hour, "name"));
        answer.addProperty("duration", String.valueOf((end - start) / 60));
        answer.addProperty("teacher_id", text(hour, "teacher_id"));
        answer.addProperty("start_time", String.valueOf(start));
        answer.addProperty("end_time", String.valueOf(end));
        answer.addProperty("date", format("yyyy-MM-dd", start));
        answer.addProperty("fmt_time", format("HH:mm", start) + "-" + format("HH:mm", end));
        answer.addProperty("online_time", attended == null ? "0" : text(attended, "online_time"));
        answer.addProperty("point", attended == null ? "0" : text(attended, "point"));
        answer.addProperty("defeng", attended == null ? "0" : text(attended, "defeng"));
        return answer;
    }

    /** Type 1 news and 2 school notices from the data; type 3 from the user's lesson hours not yet over. */
    private JsonObject messages(JsonObject school, String type, JsonObject user) {
        if ("1".equals(type) || "2".equals(type)) {
            return ok(list(objects(school, "messages").filter(m -> text(m, "type").equals(type))
                    .sorted(Comparator.comparingLong(m -> -time(m, "publish"))).map(m -> {
                        JsonObject answer = new JsonObject();
                        for (String key : new String[]{"id", "title", "content"}) answer.addProperty(key, text(m, key));
                        answer.addProperty("publish_time", String.valueOf(time(m, "publish")));
                        return answer;
                    })));
        }
        if (!"3".equals(type)) return fail("消息类型错误");
        if (user == null) return fail("用户不存在");
        return ok(list(courses(school, user).flatMap(this::hours)
                .filter(h -> Long.parseLong(text(h, "end_time")) > now()).sorted(byStart()).map(h -> {
                    for (String key : new String[]{"look_back", "vod_url", "extend_vod_url", "extend_vod_type", "baijiayun_app_url"}) h.remove(key);
                    h.addProperty("title", "直播通知：" + text(h, "course_name"));
                    h.addProperty("content", "<p>您报名的《" + escape(text(h, "course_name")) + "》" + escape(text(h, "name"))
                            + " 将于 " + format("MM月dd日 HH:mm", Long.parseLong(text(h, "start_time"))) + " 开始直播。</p>");
                    h.addProperty("publish_time", String.valueOf(Long.parseLong(text(h, "start_time")) - 20 * 60));
                    return h;
                })));
    }

    /** The live-class site's courseware list: the recordings of the lesson hour whose sdk_id is roomId. */
    private JsonObject coursewares(JsonObject school, Map<String, String> params) {
        if (!text(school, "gensee_account").equals(params.get("loginName")) || !text(school, "gensee_passwd").equals(params.get("password"))) {
            return fail("登录名或密码错误");
        }
        JsonObject answer = new JsonObject();
        JsonObject hour = lessonHour(school, "sdk_id", params.get("roomId")).orElse(null);
        answer.add("coursewares", list(hour == null ? Stream.empty() : objects(hour, "vods").map(v -> {
            JsonObject vod = new JsonObject();
            vod.addProperty("id", text(v, "id"));
            vod.addProperty("number", text(hour, "gensee_course_id"));
            vod.addProperty("roomId", text(hour, "sdk_id"));
            vod.addProperty("subject", text(v, "subject"));
            vod.addProperty("url", "http://" + address + "/" + text(school, "key") + "/gensee/training/site/v/" + text(v, "id"));
            vod.addProperty("token", text(v, "token"));
            vod.addProperty("createdTime", time(hour, "end") * 1000);
            return vod;
        })));
        return answer;
    }

    /** The live-class join page: a genseet:// link only for the lesson's student token. */
    private String joinPage(JsonObject school, String number, Map<String, String> params) {
        JsonObject hour = lessonHour(school, "gensee_course_id", number).orElse(null);
        if (hour == null || !text(hour, "stu_passwd").equals(params.get("token"))) {
            return page("课堂", "<p>课堂不存在或口令错误</p>");
        }
        String nickname = params.getOrDefault("nickname", "");
        String link = "genseet://" + address + "/" + text(school, "key") + "/gensee/training/site/s/" + number
                + "?nickname=" + encode(nickname) + "&uid=" + encode(params.getOrDefault("uid", "")) + "&token=" + encode(text(hour, "stu_passwd"));
        return page(text(hour, "name"), "<p>" + escape(nickname) + "，欢迎进入课堂</p><a href=\"" + link + "\">进入课堂</a>");
    }

    /** The recorded-lesson page extend_vod_url points at, for type 1 (nickname/uid) or type 2 (user_name/user_number). */
    private String vodPage(JsonObject school, Map<String, String> params) {
        JsonObject hour = lessonHour(school, "id", params.get("id")).orElse(null);
        if (hour == null || text(hour, "extend_vod_url").isEmpty()) return null;
        String viewer = params.getOrDefault("nickname", params.getOrDefault("user_name", ""));
        String number = params.getOrDefault("uid", params.getOrDefault("user_number", ""));
        return page(text(hour, "name"), "<h3>" + escape(text(hour, "name")) + " 回看</h3><p>" + escape(viewer) + " (" + escape(number) + ")</p>");
    }

    // ---- helpers ----

    private long now() {
        return System.currentTimeMillis() / 1000;
    }

    private long time(JsonObject o, String key) {
        return now0 + o.get(key).getAsLong();
    }

    private static Comparator<JsonObject> byStart() {
        return Comparator.comparingLong(h -> Long.parseLong(text(h, "start_time")));
    }

    private static Optional<JsonObject> lessonHour(JsonObject school, String key, String value) {
        return objects(school, "courses").flatMap(c -> objects(c, "hours")).filter(h -> text(h, key).equals(value)).findFirst();
    }

    private static Stream<JsonObject> objects(JsonObject o, String key) {
        JsonArray array = o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
        return StreamSupport.stream(array.spliterator(), false).map(JsonElement::getAsJsonObject);
    }

    private static JsonObject find(Stream<JsonObject> objects, String key, String value) {
        return value == null ? null : objects.filter(o -> text(o, key).equals(value)).findFirst().orElse(null);
    }

    private static String text(JsonObject o, String key) {
        JsonElement value = o.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static Map<String, String> strings(JsonObject o) {
        Map<String, String> map = new LinkedHashMap<>();
        o.keySet().forEach(key -> map.put(key, text(o, key)));
        return map;
    }

    private static JsonArray list(Stream<JsonObject> objects) {
        JsonArray array = new JsonArray();
        objects.forEach(array::add);
        return array;
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", "0");
        answer.addProperty("message", "ok");
        if (data != null) answer.add("data", data);
        return answer;
    }

    private static JsonObject fail(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", "1");
        answer.addProperty("message", message);
        return answer;
    }

    private static String format(String pattern, long seconds) {
        return new SimpleDateFormat(pattern).format(new Date(seconds * 1000));
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body>" + body + "</body></html>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    /** Query parameters and url-encoded form fields together; the app's GETs end in a stray "&". */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> params = new HashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return params;
    }

    private static void json(HttpExchange exchange, JsonObject answer) throws IOException {
        reply(exchange, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void html(HttpExchange exchange, String page) throws IOException {
        reply(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        reply(exchange, 404, "text/plain; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    /** A 64x64 PNG of one colour. */
    private static byte[] png(int rgb) throws IOException {
        int size = 64;
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < size; y++) {
                deflate.write(0);
                for (int x = 0; x < size; x++) deflate.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
            }
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream ihdr = new DataOutputStream(header);
        ihdr.writeInt(size);
        ihdr.writeInt(size);
        ihdr.write(new byte[]{8, 2, 0, 0, 0});
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
