// Replacement for the app's task server (the real one can't be had here): an HTTP server on
// 127.0.0.1 answering the app's <server>/mobile/<name>.json calls from state kept in memory while
// it runs (users, SMS codes, reservations, answers, history rows), with the tasks and their
// questions read from stubs/server/tasks.json. Uploaded photos are written under a temp directory
// and served at <server>/upload/user/<name> and <server>/upload/photo/<userId>/<name>.
package taskserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static java.nio.charset.StandardCharsets.UTF_8;

public class TaskServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final long RESERVE_HOURS = 2;
    private static final long CODE_MINUTES = 30;
    private static final int CODES_PER_DAY = 5;

    private record Hold(String userId, LocalDateTime end) {}
    private record Code(String code, LocalDateTime made) {}

    private final HttpServer http;
    private final Path files;
    private final JsonObject data;
    private final Map<String, JsonObject> tasks = new LinkedHashMap<>();   // taskId -> task with its place
    private final Map<String, JsonObject> users = new LinkedHashMap<>();   // userId -> user
    private final Map<String, Code> codes = new HashMap<>();               // phone -> last code
    private final Map<String, Integer> sent = new HashMap<>();             // phone|day -> codes sent
    private final Map<String, Hold> holds = new HashMap<>();               // taskId -> reservation
    private final Map<String, JsonArray> answers = new HashMap<>();        // userId/taskId -> answers
    private final List<JsonObject> rows = new ArrayList<>();               // activity rows, oldest first
    private final Random random = new Random();
    private Map<String, String> q;

    private TaskServer(int port) throws IOException {
        data = JsonParser.parseString(Files.readString(Paths.get(System.getProperty("ct.server.data", "stubs/server/tasks.json")), UTF_8)).getAsJsonObject();
        for (JsonElement p : data.getAsJsonArray("places")) {
            for (JsonElement e : p.getAsJsonObject().getAsJsonArray("tasks")) {
                JsonObject t = e.getAsJsonObject();
                for (String k : new String[]{"name", "location", "lantitude", "longitude"})
                    t.add(k, p.getAsJsonObject().get(k));
                int photos = 0;
                for (JsonElement qe : survey(t))
                    photos += Integer.parseInt(str(qe.getAsJsonObject(), "takePhotos"));
                t.addProperty("photoCount", String.valueOf(photos));
                t.addProperty("questionCount", String.valueOf(survey(t).size()));
                tasks.put(str(t, "taskId"), t);
            }
        }
        files = Files.createTempDirectory("ct-server");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static TaskServer start(int port) {
        try {
            return new TaskServer(port);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        try (var walk = Files.walk(files)) {
            walk.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        } catch (IOException ignored) {
        }
    }

    /** The last SMS code made for that phone, or null. */
    public synchronized String codeFor(String phone) {
        Code c = codes.get(phone);
        return c == null ? null : c.code();
    }

    public static void main(String[] args) {
        TaskServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("Task server at " + s.url());
    }

    // ---------------------------------------------------------------- HTTP

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/upload/")) {
                Path f = files.resolve(path.substring(1)).normalize();
                if (f.startsWith(files) && Files.isRegularFile(f))
                    send(ex, 200, "image/jpeg", Files.readAllBytes(f));
                else
                    send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
                return;
            }
            q = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null)
                for (String kv : raw.split("&")) {
                    int i = kv.indexOf('=');
                    if (i > 0)
                        q.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
                }
            JsonObject body = null;
            if ("POST".equals(ex.getRequestMethod()))
                body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), UTF_8)).getAsJsonObject();
            String name = path.startsWith("/mobile/") && path.endsWith(".json") ? path.substring(8, path.length() - 5) : "";
            JsonObject r = switch (name) {
                case "sendCode" -> sendCode();
                case "checkCode" -> code(codeState(p("username"), p("code")));
                case "userChangePasswd" -> changePasswd();
                case "checkUser" -> code(p("username").isEmpty() ? (byKey("nickname", p("nickname")) == null ? "0" : "-1")
                        : (byKey("username", p("username")) == null ? "0" : "-1"));
                case "userLogin" -> login();
                case "userInfo" -> users.containsKey(p("userId")) ? userAnswer(users.get(p("userId"))) : code("010101");
                case "saveUser" -> saveUser(body.getAsJsonObject("results"));
                case "tasks" -> tasks();
                case "updateTaskStatus" -> updateTaskStatus();
                case "task" -> task();
                case "saveQuestion" -> saveQuestion(body);
                case "historys" -> historys();
                case "history" -> history();
                case "activities" -> activities();
                case "activityDetails" -> activityDetails();
                default -> null;
            };
            if (r == null)
                send(ex, 404, "text/plain", "no such call".getBytes(UTF_8));
            else
                send(ex, 200, "application/json;charset=utf-8", GSON.toJson(r).getBytes(UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String p(String key) {
        return q.getOrDefault(key, "");
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static double num(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JsonObject code(String code) {
        JsonObject r = new JsonObject();
        r.addProperty("resultcode", code);
        return r;
    }

    private static JsonArray page(List<JsonObject> list, String pageno, String rows) {
        int n = (int) num(rows), from = n <= 0 ? 0 : Math.max(0, ((int) num(pageno) - 1) * n);
        JsonArray a = new JsonArray();
        for (int i = from; i < list.size() && (n <= 0 || i < from + n); i++)
            a.add(list.get(i));
        return a;
    }

    // ---------------------------------------------------------------- users

    private JsonObject sendCode() {
        String phone = p("username");
        String key = phone + "|" + LocalDate.now();
        int n = sent.getOrDefault(key, 0);
        if (n >= CODES_PER_DAY)
            return code("010101");
        sent.put(key, n + 1);
        String c = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, new Code(c, LocalDateTime.now()));
        System.out.println("[SMS to " + phone + "] 验证码: " + c);
        return code(byKey("username", phone) == null ? "0" : "010102");
    }

    private String codeState(String phone, String code) {
        Code c = codes.get(phone);
        if (c == null || !c.code().equals(code))
            return "-1";
        return c.made().plusMinutes(CODE_MINUTES).isBefore(LocalDateTime.now()) ? "010101" : "0";
    }

    private JsonObject changePasswd() {
        JsonObject u = byKey("username", p("phone"));
        if (u == null)
            return code("010101");
        if (!codeState(p("phone"), p("verifycode")).equals("0"))
            return code("-1");
        u.addProperty("password", p("password"));
        return code("0");
    }

    private JsonObject login() {
        JsonObject u = byKey("username", p("username"));
        if (u == null)
            return code("010101");
        return str(u, "password").equals(p("password")) ? userAnswer(u) : code("010102");
    }

    private JsonObject byKey(String key, String value) {
        for (JsonObject u : users.values())
            if (!value.isEmpty() && str(u, key).equals(value))
                return u;
        return null;
    }

    private JsonObject userAnswer(JsonObject u) {
        JsonObject r = code("0");
        r.addProperty("userId", str(u, "userId"));
        JsonObject info = u.deepCopy();
        info.remove("password");
        JsonArray proof = info.getAsJsonArray("proofPhotos");
        while (proof.size() < 4)
            proof.add("");
        double week = 0, total = 0;
        int weekPoints = 0, totalPoints = 0;
        LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);
        for (JsonObject row : rewards(str(u, "userId"))) {
            boolean thisWeek = !LocalDate.parse(str(row, "actionDay")).isBefore(monday);
            total += num(str(row, "money"));
            totalPoints += (int) num(str(row, "points"));
            if (thisWeek) {
                week += num(str(row, "money"));
                weekPoints += (int) num(str(row, "points"));
            }
        }
        JsonObject bonus = new JsonObject();
        bonus.addProperty("weekMoney", String.format("%.2f", week));
        bonus.addProperty("weekPoint", String.valueOf(weekPoints));
        bonus.addProperty("totalMoney", String.format("%.2f", total));
        bonus.addProperty("totalPoints", String.valueOf(totalPoints));
        JsonArray b = new JsonArray();
        b.add(bonus);
        info.add("bonus", b);
        r.add("userInfo", info);
        for (String k : new String[]{"doTask", "takeTask", "lookTask"})
            r.add(k, data.get(k));
        return r;
    }

    private JsonObject saveUser(JsonObject in) throws IOException {
        String id = str(in, "userId");
        JsonObject u;
        if (id.isEmpty()) {
            if (str(in, "username").isEmpty() || byKey("username", str(in, "username")) != null)
                return code("010102");
            id = String.valueOf(users.size() + 1);
            u = new JsonObject();
            u.addProperty("userId", id);
            u.addProperty("imageUrl", "");
            u.add("proofPhotos", new JsonArray());
            users.put(id, u);
        } else if ((u = users.get(id)) == null) {
            return code("010101");
        }
        for (String k : new String[]{"username", "nickname", "city", "birthday", "job", "taobaoName", "taobao"})
            u.addProperty(k, str(in, k));
        if (!str(in, "password").isEmpty())
            u.addProperty("password", str(in, "password"));
        String sex = str(in, "sex"), special = str(in, "isSpecial");
        u.addProperty("sex", sex.equals("0") ? "男" : sex.equals("1") ? "女" : sex.equals("-1") ? "" : sex);
        u.addProperty("isSpecial", special.equals("1") ? "是" : special.equals("0") ? "否" : special);
        u.add("places", in.has("places") ? in.get("places") : new JsonArray());
        if (!str(in, "userPhoto").isEmpty())
            u.addProperty("imageUrl", store(str(in, "userPhoto"), "upload/user", "u" + id + "_avatar"));
        JsonArray proof = u.getAsJsonArray("proofPhotos");
        JsonArray photos = in.has("photos") ? in.getAsJsonArray("photos") : new JsonArray();
        for (int i = 0; i < photos.size(); i++) {
            String b64 = str(photos.get(i).getAsJsonObject(), "photoData");
            if (b64.isEmpty())
                continue;
            String name = store(b64, "upload/user", "u" + id + "_proof" + (i + 1));
            if (i < proof.size())
                proof.set(i, new JsonPrimitive(name));
            else
                proof.add(name);
        }
        JsonObject r = code("0");
        r.addProperty("userId", id);
        return r;
    }

    /** Writes the Base64 data to files/dir and gives the file name. */
    private String store(String b64, String dir, String prefix) throws IOException {
        String name = prefix + "_" + System.nanoTime() + ".jpg";
        Path d = files.resolve(dir);
        Files.createDirectories(d);
        Files.write(d.resolve(name), Base64.getMimeDecoder().decode(b64));
        return name;
    }

    // ---------------------------------------------------------------- tasks

    private JsonArray survey(JsonObject t) {
        return data.getAsJsonObject("surveys").getAsJsonArray(str(t, "surveyId"));
    }

    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private double distanceTo(JsonObject t) {
        return distance(num(p("lantitude")), num(p("longitude")), num(str(t, "lantitude")), num(str(t, "longitude")));
    }

    private boolean done(String userId, String taskId) {
        return answers.containsKey(userId + "/" + taskId);
    }

    private boolean heldByOther(String taskId, String userId) {
        Hold h = holds.get(taskId);
        return h != null && !h.userId().equals(userId) && h.end().isAfter(LocalDateTime.now());
    }

    /** The task as the app reads it, for that user. */
    private JsonObject taskOut(JsonObject t, String userId) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"taskId", "title", "name", "location", "lantitude", "longitude"})
            o.add(k, t.get(k));
        o.addProperty("distance", String.valueOf(Math.round(distanceTo(t))));
        for (String k : new String[]{"money", "points", "surveyId", "photoCount", "questionCount", "remark"})
            o.add(k, t.get(k));
        o.addProperty("status", done(userId, str(t, "taskId")) ? "1" : "0");
        Hold h = holds.get(str(t, "taskId"));
        o.addProperty("actionTime", h == null ? "" : h.end().format(TIME));
        o.addProperty("reserveUserId", h == null ? "" : h.userId());
        o.add("remarks", t.get("remarks"));
        return o;
    }

    private JsonObject tasks() {
        String userId = p("userId"), type = p("type");
        double radius = num(p("radius")) > 0 ? num(p("radius")) : 5000;
        List<JsonObject> near = new ArrayList<>();
        for (JsonObject t : tasks.values()) {
            if (distanceTo(t) > radius)
                continue;
            String id = str(t, "taskId");
            boolean canTake = !done(userId, id) && !heldByOther(id, userId);
            if (type.equals("0") || type.isEmpty() || type.equals("1") && canTake || type.equals("2") && !canTake)
                near.add(t);
        }
        near.sort(Comparator.comparingDouble(this::distanceTo));
        JsonArray rob = new JsonArray();
        for (Map.Entry<String, Hold> h : holds.entrySet())
            if (h.getValue().userId().equals(userId) && h.getValue().end().isAfter(LocalDateTime.now()) && !done(userId, h.getKey()))
                rob.add(taskOut(tasks.get(h.getKey()), userId));
        JsonObject r = code(near.isEmpty() ? "-1" : "0");
        r.add("robList", rob);
        if (near.isEmpty())
            return r;
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : near)
            out.add(taskOut(t, userId));
        JsonArray result = page(out, p("pageno"), p("rows"));
        r.addProperty("total", String.valueOf(out.size()));
        if (result.size() > 0)
            r.add("result", result);
        Map<String, JsonObject> places = new LinkedHashMap<>();
        for (JsonElement e : result) {
            JsonObject t = e.getAsJsonObject();
            JsonObject place = places.get(str(t, "name"));
            if (place == null) {
                place = new JsonObject();
                for (String k : new String[]{"name", "location", "lantitude", "longitude"})
                    place.add(k, t.get(k));
                place.add("details", new JsonArray());
                places.put(str(t, "name"), place);
            }
            place.getAsJsonArray("details").add(t);
            place.addProperty("num", String.valueOf(place.getAsJsonArray("details").size()));
        }
        JsonArray mapList = new JsonArray();
        places.values().forEach(mapList::add);
        r.add("mapList", mapList);
        return r;
    }

    private JsonObject updateTaskStatus() {
        String taskId = p("taskId"), userId = p("userId");
        JsonObject t = tasks.get(taskId);
        if (t == null || !users.containsKey(userId))
            return code("-1");
        Hold h = holds.get(taskId);
        LocalDateTime now = LocalDateTime.now();
        if (p("status").equals("2")) {
            if (heldByOther(taskId, userId) || done(userId, taskId))
                return code("-1");
            h = new Hold(userId, now.plusHours(RESERVE_HOURS));
            holds.put(taskId, h);
            addRow(t, userId, "robQuestion", "1", "");
            JsonObject r = code("0");
            r.addProperty("actionTime", h.end().format(TIME));
            return r;
        }
        if (p("status").equals("3")) {
            if (h == null || !h.userId().equals(userId) || !h.end().isAfter(now) || done(userId, taskId))
                return code("-1");
            addRow(t, userId, "execQuestion", "1", "");
            return code("0");
        }
        return code("-1");
    }

    /** The task's questions, with this user's answers filled in when given. */
    private JsonArray questions(JsonObject t, JsonArray given) {
        JsonArray out = new JsonArray();
        for (JsonElement e : survey(t)) {
            JsonObject qn = e.getAsJsonObject().deepCopy();
            qn.add("taskId", t.get("taskId"));
            qn.add("surveyId", t.get("surveyId"));
            JsonObject a = null;
            if (given != null)
                for (JsonElement ae : given)
                    if (str(ae.getAsJsonObject(), "questionId").equals(str(qn, "questionId")))
                        a = ae.getAsJsonObject();
            for (JsonElement oe : qn.getAsJsonArray("options")) {
                JsonObject o = oe.getAsJsonObject();
                String value = "";
                if (a != null && a.has("options"))
                    for (JsonElement ge : a.getAsJsonArray("options")) {
                        JsonObject g = ge.getAsJsonObject();
                        if (str(g, "optionId").equals(str(o, "optionId")))
                            value = str(qn, "type").equals("6") ? str(g, "optionTitle") : str(g, "value");
                    }
                o.addProperty("value", value);
            }
            qn.add("photos", a != null && a.has("photos") ? a.get("photos") : new JsonArray());
            out.add(qn);
        }
        return out;
    }

    private JsonObject task() {
        JsonObject t = tasks.get(p("taskId"));
        if (t == null)
            return code("-1");
        JsonObject r = code("0");
        r.add("result", questions(t, null));
        return r;
    }

    private JsonObject saveQuestion(JsonObject body) throws IOException {
        String taskId = p("taskId"), userId = p("userId");
        JsonObject t = tasks.get(taskId);
        if (t == null || !users.containsKey(userId) || body == null || !body.has("results"))
            return code("-1");
        JsonArray given = body.getAsJsonArray("results").deepCopy();
        for (JsonElement e : given) {
            JsonObject a = e.getAsJsonObject();
            JsonArray names = new JsonArray();
            if (a.has("photos"))
                for (JsonElement pe : a.getAsJsonArray("photos")) {
                    String b64 = str(pe.getAsJsonObject(), "photoData");
                    if (!b64.isEmpty())
                        names.add(store(b64, "upload/photo/" + userId, taskId + "_" + str(a, "questionId")));
                }
            a.add("photos", names);
        }
        boolean again = done(userId, taskId);
        answers.put(userId + "/" + taskId, given);
        Hold h = holds.get(taskId);
        if (h != null && h.userId().equals(userId))
            holds.remove(taskId);
        String title = str(body, "taskTitle");
        addRow(t, userId, "answerQuestion", again ? "2" : "1", title);
        return code("0");
    }

    // ---------------------------------------------------------------- history and feed

    private void addRow(JsonObject t, String userId, String actionType, String status, String title) {
        LocalDateTime now = LocalDateTime.now();
        JsonObject row = new JsonObject();
        row.add("taskId", t.get("taskId"));
        row.addProperty("taskTitle", title.isEmpty() ? str(t, "title") : title);
        row.add("terminalName", t.get("name"));
        row.addProperty("actiontime", now.format(TIME));
        row.addProperty("actionDay", now.toLocalDate().toString());
        row.addProperty("actionType", actionType);
        row.addProperty("status", status);
        row.add("money", t.get("money"));
        row.add("points", t.get("points"));
        row.addProperty("userId", userId);
        row.addProperty("activityId", String.valueOf(rows.size() + 1));
        row.addProperty("type", "item");
        rows.add(row);
    }

    /** That user's rows, newest first, of that action type (any when null). */
    private List<JsonObject> rowsOf(String userId, String actionType) {
        List<JsonObject> out = new ArrayList<>();
        for (int i = rows.size() - 1; i >= 0; i--) {
            JsonObject row = rows.get(i);
            if (str(row, "userId").equals(userId) && (actionType == null || str(row, "actionType").equals(actionType)))
                out.add(row);
        }
        return out;
    }

    private List<JsonObject> rewards(String userId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject row : rowsOf(userId, "answerQuestion"))
            if (str(row, "status").equals("1"))
                out.add(row);
        return out;
    }

    private JsonObject historys() {
        List<JsonObject> list = p("type").equals("1") ? rewards(p("userId")) : rowsOf(p("userId"), "answerQuestion");
        JsonObject r = code("0");
        r.addProperty("total", String.valueOf(list.size()));
        r.add("result", page(list, p("pageno"), p("rows")));
        return r;
    }

    private JsonObject history() {
        JsonObject t = tasks.get(p("taskId"));
        JsonArray given = answers.get(p("userId") + "/" + p("taskId"));
        if (t == null || given == null)
            return code("-1");
        JsonObject r = code("0");
        r.add("result", questions(t, given));
        return r;
    }

    private JsonObject activities() {
        List<JsonObject> list = rowsOf(p("userId"), null);
        JsonArray result = new JsonArray();
        String day = "";
        for (JsonElement e : page(list, p("pageno"), p("rows"))) {
            JsonObject row = e.getAsJsonObject();
            if (!str(row, "actionDay").equals(day)) {
                day = str(row, "actionDay");
                JsonObject title = new JsonObject();
                title.addProperty("type", "title");
                title.addProperty("actiontime", day);
                title.addProperty("actionDay", day);
                result.add(title);
            }
            result.add(row);
        }
        JsonObject r = code("0");
        r.addProperty("total", String.valueOf(list.size()));
        r.add("result", result);
        return r;
    }

    private JsonObject activityDetails() {
        JsonArray result = new JsonArray();
        for (JsonObject row : rowsOf(p("userId"), null))
            if (str(row, "taskId").equals(p("taskId")))
                result.add(row);
        JsonObject r = code("0");
        r.add("result", result);
        return r;
    }
}
