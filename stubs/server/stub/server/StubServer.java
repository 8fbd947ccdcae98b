// Stand-in for the servers the plug-in talks to: the IM server (/im/*, for stubs/wfc), the app server (/jplat-im/im/*)
// and the business API (dropbox, teamwork, friends, emoji). One HTTP server on 127.0.0.1 (JDK only), state in memory,
// seeded from stubs/server/seed.json. Run: java stubs/server/stub/server/StubServer.java <port>
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
    private static final String[] USER_TEXT = {"uid", "name", "displayName", "portrait", "mobile", "email", "address", "company", "social", "extra"};

    private final HttpServer http;
    private final ExecutorService pool;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Map<String, Object>> groups = new LinkedHashMap<>();
    private final Map<String, Map<String, Map<String, Object>>> members = new HashMap<>();
    private final List<Map<String, Object>> messages = new ArrayList<>();
    private final Map<String, List<Object[]>> events = new HashMap<>();
    private final Map<String, Long> friendRequests = new HashMap<>();
    private final Map<String, Map<String, Object>> teamWorks = new HashMap<>();
    private final Map<String, StoredFile> files = new LinkedHashMap<>();
    private List<Object> friends = new ArrayList<>();
    private List<Object> emoji = new ArrayList<>();
    private long lastUid = 1000, lastSeq, lastFile;

    static final class StoredFile {
        String id, fileName, suffix, md5;
        long category;
        Map<String, Object> extra;
        byte[] bytes;
        final Set<String> relations = new LinkedHashSet<>();
    }

    static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String msg) { super(msg); this.status = status; }
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("StubServer listening on http://127.0.0.1:" + s.port());
    }

    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    private StubServer(int port) throws IOException {
        seed(map(Json.parse(readSeed())));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    private static String readSeed() throws IOException {
        String path = System.getProperty("stub.seed", "stubs/server/seed.json");
        if (Files.exists(Paths.get(path))) return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        try (InputStream in = StubServer.class.getResourceAsStream("/seed.json")) {
            if (in == null) throw new IOException("seed not found: " + path);
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    private void seed(Map<String, Object> seed) {
        for (Object u : list(seed.get("users"))) saveUser(map(u));
        for (Object o : list(seed.get("groups"))) {
            Map<String, Object> g = map(o);
            String gid = s(g, "target");
            Map<String, Object> group = obj("target", gid, "name", s(g, "name"), "portrait", s(g, "portrait"), "owner", s(g, "owner"),
                    "type", n(g, "type"), "memberCount", 0L, "extra", s(g, "extra"), "mute", n(g, "mute"), "joinType", n(g, "joinType"),
                    "privateChat", n(g, "privateChat"), "searchable", n(g, "searchable"), "updateDt", now());
            groups.put(gid, group);
            Map<String, Map<String, Object>> ms = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : map(g.get("members")).entrySet()) {
                ms.put(e.getKey(), obj("groupId", gid, "memberId", e.getKey(), "alias", "", "type", e.getValue(), "updateDt", now(), "createDt", now()));
            }
            members.put(gid, ms);
        }
        for (Object t : list(seed.get("teamWorks"))) teamWorks.put(s(map(t), "id"), map(t));
        for (Object f : list(seed.get("files"))) {
            Map<String, Object> m = map(f);
            storeFile(s(m, "id"), s(m, "fileName"), Base64.getDecoder().decode(s(m, "base64")), n(m, "category"), null);
        }
        friends = list(seed.get("friends"));
        emoji = list(seed.get("emoji"));
        for (Map.Entry<String, Object> e : map(seed.get("friendRequests")).entrySet()) friendRequests.put(e.getKey(), ((Number) e.getValue()).longValue());
        for (Object m : list(seed.get("messages"))) send(s(map(m), "sender"), map(m));
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        Object answer;
        int status = 200;
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith("/dropbox/document/download/")) {
                download(ex, path.substring(path.lastIndexOf('/') + 1));
                return;
            }
            synchronized (this) {
                if (path.startsWith("/im/")) {
                    String text = new String(body, StandardCharsets.UTF_8).trim();
                    answer = im(path, text.isEmpty() ? new LinkedHashMap<>() : map(Json.parse(text)), ex.getRequestHeaders().getFirst("token"));
                } else {
                    Map<String, String> params = new HashMap<>();
                    Map<String, StoredFile> uploads = new HashMap<>();
                    parseForm(ex.getRequestURI().getRawQuery(), params);
                    String type = ex.getRequestHeaders().getFirst("Content-Type");
                    if (type != null && type.startsWith("multipart/")) {
                        parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), params, uploads);
                    } else {
                        parseForm(new String(body, StandardCharsets.UTF_8), params);
                    }
                    String host = ex.getRequestHeaders().getFirst("Host");
                    answer = business(path, params, uploads, ex.getRequestHeaders().getFirst("uid"), "http://" + (host != null ? host : "127.0.0.1:" + port()));
                }
            }
        } catch (Fail f) {
            status = f.status;
            answer = obj("code", (long) f.status, "msg", f.getMessage());
        } catch (Exception e) {
            status = 500;
            answer = obj("code", 500L, "msg", String.valueOf(e));
        }
        reply(ex, status, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int r; (r = in.read(buf)) > 0; ) out.write(buf, 0, r);
        return out.toByteArray();
    }

    private static void parseForm(String text, Map<String, String> into) throws IOException {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            // A pair with no '=' or with an empty name is dropped, so "a&=b&c=1" keeps only c.
            // Standard urlencoded parsing would also keep a with the value "" and the pair named
            // "" with the value b.
            if (eq > 0) into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** Splits a multipart body (read as ISO-8859-1, byte for byte) into text fields and files. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params, Map<String, StoredFile> uploads) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String content = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            String name = attr(head, "name");
            String fileName = attr(head, "filename");
            if (name == null) continue;
            if (fileName != null) {
                StoredFile f = new StoredFile();
                f.fileName = new String(fileName.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                f.bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                uploads.put(name, f);
            } else {
                params.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static String attr(String head, String key) {
        // Only a quoted value that follows exactly "; " is found, as in form-data; name="file";
        // filename="a.png". An unquoted value or other spacing gives null, and a part without a
        // name is then skipped, though MIME also allows unquoted token values.
        int at = head.indexOf("; " + key + "=\"");
        if (at < 0) return null;
        int start = at + key.length() + 4;
        return head.substring(start, head.indexOf('"', start));
    }

    // ---------------------------------------------------------------- IM server

    private Object im(String path, Map<String, Object> req, String token) {
        if (path.equals("/im/connect")) {
            String uid = tokens.get(s(req, "token"));
            if (uid == null || !uid.equals(s(req, "userId"))) throw new Fail(401, "unknown token");
            return obj("code", 0L, "userId", uid);
        }
        String me = tokens.get(token);
        if (me == null) throw new Fail(401, "unknown token");
        switch (path) {
            case "/im/send":
                Map<String, Object> m = send(me, req);
                return obj("messageUid", m.get("messageUid"), "serverTime", m.get("serverTime"));
            case "/im/pull": {
                long cursor = n(req, "cursor");
                List<Object> out = new ArrayList<>();
                for (Object[] e : queue(me)) {
                    if ((Long) e[0] > cursor) {
                        out.add(e[1]);
                        cursor = (Long) e[0];
                    }
                }
                return obj("cursor", cursor, "events", out);
            }
            case "/im/history":
                return obj("messages", history(me, map(req.get("conversation")), n(req, "beforeUid"), n(req, "count")));
            case "/im/recall":
                return recall(me, n(req, "messageUid"));
            case "/im/read": {
                Map<String, Object> c = map(req.get("conversation"));
                for (String u : parties(c)) {
                    if (!u.equals(me)) push(u, obj("kind", "read", "conversation", seenBy(c, me, u), "userId", me, "readDt", n(req, "readDt")));
                }
                return obj("code", 0L);
            }
            case "/im/users": {
                List<Object> out = new ArrayList<>();
                for (Object uid : list(req.get("uids"))) {
                    if (users.containsKey(String.valueOf(uid))) out.add(users.get(String.valueOf(uid)));
                }
                return obj("users", out);
            }
            case "/im/group":
                return group(s(req, "groupId"));
            case "/im/group/members": {
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> gm : groupMembers(s(req, "groupId")).values()) {
                    if (n(gm, "type") != 4) out.add(gm);
                }
                return obj("members", out);
            }
            case "/im/group/mute":
                return setMemberType(me, req, 3);
            case "/im/group/allow":
                return setMemberType(me, req, 5);
            case "/im/group/modify":
                return modifyGroup(me, req);
            case "/im/friend/unread":
                return obj("count", friendRequests.getOrDefault(me, 0L));
            case "/im/friend/clear":
                friendRequests.put(me, 0L);
                return obj("code", 0L);
            case "/im/friend/request": {
                String target = s(req, "targetUid");
                if (!users.containsKey(target)) throw new Fail(404, "no such user");
                friendRequests.put(target, friendRequests.getOrDefault(target, 0L) + 1);
                push(target, obj("kind", "friendRequest", "from", me, "reason", s(req, "reason")));
                return obj("code", 0L);
            }
            default:
                throw new Fail(404, "no such path " + path);
        }
    }

    private Map<String, Object> send(String me, Map<String, Object> req) {
        Map<String, Object> c = map(req.get("conversation"));
        Map<String, Object> conv = obj("type", n(c, "type"), "target", s(c, "target"), "line", n(c, "line"));
        if (n(conv, "type") == 0 && !users.containsKey(s(conv, "target"))) throw new Fail(404, "no such user");
        if (n(conv, "type") == 1) {
            long type = memberType(s(conv, "target"), me);
            if (type == 4) throw new Fail(403, "not a member");
            if (type == 3 || (n(group(s(conv, "target")), "mute") == 1 && type != 1 && type != 2 && type != 5)) throw new Fail(403, "muted");
        }
        List<Object> toUsers = req.get("toUsers") == null ? null : list(req.get("toUsers"));
        long time = Math.max(now(), messages.isEmpty() ? 0 : n(messages.get(messages.size() - 1), "serverTime") + 1);
        Map<String, Object> m = obj("messageUid", ++lastUid, "serverTime", time, "sender", me, "conversation", conv,
                "payload", req.get("payload"), "toUsers", toUsers);
        messages.add(m);
        for (String u : parties(n(conv, "type") == 0 ? obj("type", 0L, "target", s(conv, "target"), "sender", me) : conv)) {
            if (!u.equals(me) && (toUsers == null || toUsers.isEmpty() || toUsers.contains(u))) push(u, obj("kind", "message", "message", view(m, u)));
        }
        return m;
    }

    private List<Object> history(String me, Map<String, Object> c, long beforeUid, long count) {
        List<Object> out = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0 && out.size() < (count > 0 ? count : 20); i--) {
            Map<String, Object> m = messages.get(i);
            Map<String, Object> mc = map(m.get("conversation"));
            if ((beforeUid > 0 && n(m, "messageUid") >= beforeUid) || n(mc, "type") != n(c, "type") || n(mc, "line") != n(c, "line")) continue;
            String sender = s(m, "sender");
            boolean mine = n(c, "type") == 0
                    ? (sender.equals(me) && s(mc, "target").equals(s(c, "target"))) || (sender.equals(s(c, "target")) && s(mc, "target").equals(me))
                    : s(mc, "target").equals(s(c, "target")) && (sender.equals(me) || m.get("toUsers") == null || list(m.get("toUsers")).isEmpty() || list(m.get("toUsers")).contains(me));
            if (mine) out.add(0, view(m, me));
        }
        return out;
    }

    private Object recall(String me, long uid) {
        for (Map<String, Object> m : messages) {
            if (n(m, "messageUid") != uid) continue;
            Map<String, Object> c = map(m.get("conversation"));
            long type = n(c, "type") == 1 ? memberType(s(c, "target"), me) : -1;
            if (!s(m, "sender").equals(me) && type != 1 && type != 2) throw new Fail(403, "not allowed");
            m.put("recalled", true);
            m.put("operatorId", me);
            for (String u : parties(n(c, "type") == 0 ? obj("type", 0L, "target", s(c, "target"), "sender", s(m, "sender")) : c)) {
                push(u, obj("kind", "recall", "messageUid", uid, "operatorId", me));
            }
            return obj("code", 0L, "operatorId", me);
        }
        throw new Fail(404, "no such message");
    }

    private Object setMemberType(String me, Map<String, Object> req, long type) {
        String gid = s(req, "groupId");
        long mine = memberType(gid, me);
        if (mine != 1 && mine != 2) throw new Fail(403, "only the owner or a manager");
        boolean set = Boolean.TRUE.equals(req.get("isSet"));
        for (Object id : list(req.get("memberIds"))) {
            Map<String, Object> gm = groupMembers(gid).get(String.valueOf(id));
            if (gm == null) continue;
            long cur = n(gm, "type");
            if (set ? (cur == 0 || cur == 3 || cur == 5) : cur == type) {
                gm.put("type", set ? type : 0L);
                gm.put("updateDt", now());
            }
        }
        for (String u : parties(obj("type", 1L, "target", gid))) push(u, obj("kind", "groupMembers", "groupId", gid));
        return obj("code", 0L);
    }

    /** type: the ModifyGroupInfoType sent by the SDK, its name (e.g. "Modify_Group_Mute") or its value(): 0 name, 1 portrait, 2 extra, 3 mute. */
    private Object modifyGroup(String me, Map<String, Object> req) {
        String gid = s(req, "groupId");
        Map<String, Object> g = group(gid);
        long mine = memberType(gid, me);
        if (mine != 1 && mine != 2) throw new Fail(403, "only the owner or a manager");
        Object t = req.get("type");
        int index = t instanceof Number ? ((Number) t).intValue() : -1;
        String kind = index >= 0 && index < 4 ? new String[]{"name", "portrait", "extra", "mute"}[index] : String.valueOf(t).toLowerCase();
        String value = s(req, "value");
        if (kind.contains("mute")) {
            g.put("mute", "1".equals(value) || "true".equals(value) ? 1L : 0L);
        } else if (kind.contains("name") || kind.contains("portrait") || kind.contains("extra")) {
            g.put(kind.contains("name") ? "name" : kind.contains("portrait") ? "portrait" : "extra", value);
        } else {
            throw new Fail(400, "unknown type " + t);
        }
        g.put("updateDt", now());
        for (String u : parties(obj("type", 1L, "target", gid))) push(u, obj("kind", "groupInfo", "groupId", gid));
        return obj("code", 0L);
    }

    /** Everyone in a conversation: a single chat {target, sender} gives both users, a group its members. */
    private List<String> parties(Map<String, Object> c) {
        List<String> out = new ArrayList<>();
        if (n(c, "type") == 0) {
            out.add(s(c, "target"));
            if (c.get("sender") != null && !s(c, "sender").equals(s(c, "target"))) out.add(s(c, "sender"));
        } else {
            for (Map<String, Object> gm : groupMembers(s(c, "target")).values()) {
                if (n(gm, "type") != 4) out.add(s(gm, "memberId"));
            }
        }
        return out;
    }

    /** A single-chat conversation as the other side sees it: its target is the one who acted. */
    private static Map<String, Object> seenBy(Map<String, Object> c, String actor, String viewer) {
        if (n(c, "type") != 0 || actor.equals(viewer)) return c;
        return obj("type", 0L, "target", actor, "line", n(c, "line"));
    }

    private Map<String, Object> view(Map<String, Object> m, String viewer) {
        Map<String, Object> v = new LinkedHashMap<>(m);
        v.put("conversation", seenBy(map(m.get("conversation")), s(m, "sender"), viewer));
        return v;
    }

    private Map<String, Object> group(String gid) {
        Map<String, Object> g = groups.get(gid);
        if (g == null) throw new Fail(404, "no such group");
        long count = 0;
        for (Map<String, Object> gm : members.get(gid).values()) if (n(gm, "type") != 4) count++;
        g.put("memberCount", count);
        return g;
    }

    private Map<String, Map<String, Object>> groupMembers(String gid) {
        group(gid);
        return members.get(gid);
    }

    private long memberType(String gid, String uid) {
        if (!groups.containsKey(gid)) throw new Fail(404, "no such group");
        Map<String, Object> gm = members.get(gid).get(uid);
        return gm == null ? 4 : n(gm, "type");
    }

    private List<Object[]> queue(String uid) {
        return events.computeIfAbsent(uid, k -> new ArrayList<>());
    }

    private void push(String uid, Map<String, Object> event) {
        queue(uid).add(new Object[]{++lastSeq, event});
    }

    // ---------------------------------------------------------------- app server and business API

    private Object business(String path, Map<String, String> p, Map<String, StoredFile> uploads, String uidHeader, String base) {
        switch (path) {
            case "/jplat-im/im/login": {
                for (Map<String, Object> u : users.values()) {
                    if (!s(u, "mobile").isEmpty() && s(u, "mobile").equals(p.get("mobile")) && p.get("code") != null && !p.get("code").isEmpty()) {
                        return ok(obj("userId", s(u, "uid"), "token", issueToken(s(u, "uid"))));
                    }
                }
                return envelope(401, "手机号或验证码错误", null);
            }
            case "/jplat-im/im/user/create": {
                if (p.get("userId") == null || p.get("userId").isEmpty()) return envelope(400, "缺少userId", null);
                Map<String, Object> u = obj("uid", p.get("userId"));
                for (String k : new String[]{"name", "displayName", "mobile"}) if (p.get(k) != null) u.put(k, p.get(k));
                saveUser(u);
                for (String uid : users.keySet()) push(uid, obj("kind", "userInfo", "uid", p.get("userId")));
                return ok(obj("userId", p.get("userId")));
            }
            case "/jplat-im/im/getToken":
                if (!users.containsKey(p.get("userId"))) return envelope(404, "用户不存在", null);
                return ok(obj("token", issueToken(p.get("userId")), "userId", p.get("userId")));
            case "/dropbox/document/md5":
                for (StoredFile f : files.values()) {
                    if (f.md5.equalsIgnoreCase(String.valueOf(p.get("md5")))) return ok(fileData(f, base));
                }
                return envelope(200, "文件不存在", null);
            case "/dropbox/document/upload": {
                StoredFile up = uploads.get("file");
                if (up == null) return envelope(400, "缺少文件", null);
                Map<String, Object> extra = null;
                if (p.get("extra") != null && !p.get("extra").isEmpty()) {
                    extra = new LinkedHashMap<>();
                    for (Map.Entry<String, Object> e : map(Json.parse(p.get("extra"))).entrySet()) extra.put(e.getKey(), String.valueOf(e.getValue()));
                    extra.putIfAbsent("width", "0");
                    extra.putIfAbsent("height", "0");
                }
                long category = p.get("fileCategory") == null ? 0 : Long.parseLong(p.get("fileCategory"));
                return ok(fileData(storeFile("f" + (++lastFile), up.fileName, up.bytes, category, extra), base));
            }
            case "/dropbox/file/relation": {
                StoredFile f = files.get(p.get("id"));
                if (f == null) return envelope(404, "文件不存在", null);
                f.relations.add(uidHeader != null ? uidHeader : "");
                return ok(obj("id", f.id, "uid", uidHeader, "relations", (long) f.relations.size()));
            }
            case "/jplat/teamwork/queryTeamWorkStatus":
            case "/platform/teamwork/queryTeamWorkStatus": {
                Map<String, Object> tw = teamWorks.get(p.get("id"));
                if (tw == null) return envelope(404, "协同不存在", null);
                if ("closed".equals(tw.get("status"))) return envelope(400, "该协同已结束", null);
                return ok(tw);
            }
            case "/imserver/friends/details": {
                String uid = p.get("uid") != null ? p.get("uid") : uidHeader;
                String friend = p.get("friendId");
                for (Object o : friends) {
                    Map<String, Object> f = map(o);
                    if ((s(f, "uid").equals(uid) && s(f, "friendId").equals(friend)) || (s(f, "uid").equals(friend) && s(f, "friendId").equals(uid))) {
                        return ok(Collections.singletonList(obj("friendFlag", f.get("friendFlag"), "sendMessageFlag", f.get("sendMessageFlag"))));
                    }
                }
                return ok(Collections.singletonList(obj("friendFlag", false, "sendMessageFlag", false)));
            }
            case "/imserver/emoji/list": {
                List<Object> out = new ArrayList<>();
                for (Object o : emoji) {
                    List<Object> items = new ArrayList<>();
                    for (Object i : list(map(o).get("childrenItems"))) {
                        String url = base + "/dropbox/document/download/" + s(map(i), "file");
                        items.add(obj("titleName", s(map(i), "titleName"), "titleUrl", url, "emojiUrl", url));
                    }
                    out.add(obj("name", s(map(o), "name"), "childrenItems", items));
                }
                return ok(out);
            }
            default:
                throw new Fail(404, "no such path " + path);
        }
    }

    private void download(HttpExchange ex, String id) throws IOException {
        StoredFile f;
        synchronized (this) {
            f = files.get(id);
        }
        if (f == null) {
            reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = f.suffix.matches("jpe?g|png|gif|webp|bmp") ? "image/" + f.suffix.replace("jpg", "jpeg")
                : f.suffix.equals("mp4") ? "video/mp4" : f.suffix.equals("mp3") ? "audio/mpeg" : "application/octet-stream";
        reply(ex, 200, type, f.bytes);
    }

    private StoredFile storeFile(String id, String fileName, byte[] bytes, long category, Map<String, Object> extra) {
        StoredFile f = new StoredFile();
        f.id = id;
        f.fileName = fileName;
        f.suffix = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase() : "";
        f.bytes = bytes;
        f.extra = extra;
        // Media sent with thumbnail info as category 0 is told apart by its suffix: 1 image, 2 video; plain files stay 0.
        f.category = category != 0 || extra == null ? category : f.suffix.matches("jpe?g|png|gif|webp|bmp") ? 1 : 2;
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) hex.append(String.format("%02x", b));
            f.md5 = hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        files.put(id, f);
        return f;
    }

    private static Map<String, Object> fileData(StoredFile f, String base) {
        return obj("id", f.id, "uri", base + "/dropbox/document/download/" + f.id, "fileName", f.fileName, "suffix", f.suffix,
                "size", String.valueOf(f.bytes.length), "fileCategory", f.category, "md5", f.md5, "extra", f.extra);
    }

    private String issueToken(String uid) {
        String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        tokens.put(token, uid);
        return token;
    }

    private void saveUser(Map<String, Object> u) {
        Map<String, Object> user = users.computeIfAbsent(s(u, "uid"), k -> new LinkedHashMap<>());
        for (String k : USER_TEXT) if (u.containsKey(k) || !user.containsKey(k)) user.put(k, s(u, k));
        user.put("gender", n(u.containsKey("gender") ? u : user, "gender"));
        user.put("type", n(u.containsKey("type") ? u : user, "type"));
    }

    private static Map<String, Object> ok(Object data) {
        return envelope(200, "ok", data);
    }

    private static Map<String, Object> envelope(int status, String msg, Object data) {
        return obj("statusCode", (long) status, "msg", msg, "data", data);
    }

    // ---------------------------------------------------------------- small helpers

    private static long now() { return System.currentTimeMillis(); }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return o == null ? new LinkedHashMap<>() : (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return o == null ? new ArrayList<>() : (List<Object>) o;
    }

    private static String s(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v == null ? "" : String.valueOf(v);
    }

    private static long n(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v instanceof Number ? ((Number) v).longValue() : v instanceof String && !((String) v).isEmpty() ? Long.parseLong((String) v) : 0;
    }

    /** Tiny JSON reader/writer: objects are LinkedHashMaps, arrays ArrayLists, numbers Long or Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            return new Json(text).value();
        }

        private Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                ws();
                if (s.charAt(i) == '}') { i++; return m; }
                do {
                    ws();
                    String k = string();
                    ws();
                    if (s.charAt(i++) != ':') throw new IllegalArgumentException("':' expected at " + i);
                    m.put(k, value());
                    ws();
                } while (s.charAt(i++) == ',');
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                ws();
                if (s.charAt(i) == ']') { i++; return l; }
                do {
                    l.add(value());
                    ws();
                } while (s.charAt(i++) == ',');
                return l;
            }
            if (c == '"') return string();
            for (Object[] w : new Object[][]{{"true", true}, {"false", false}, {"null", null}}) {
                if (s.startsWith((String) w[0], i)) { i += ((String) w[0]).length(); return w[1]; }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String num = s.substring(start, i);
            if (num.isEmpty()) throw new IllegalArgumentException("bad JSON at " + start);
            return num.matches("-?\\d+") ? (Object) Long.valueOf(num) : Double.valueOf(num);
        }

        private String string() {
            if (s.charAt(i++) != '"') throw new IllegalArgumentException("string expected at " + i);
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
            return b.toString();
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        static String write(Object o) {
            StringBuilder b = new StringBuilder();
            write(o, b);
            return b.toString();
        }

        private static void write(Object o, StringBuilder b) {
            if (o instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    b.append(sep);
                    write(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                    sep = ",";
                }
                b.append('}');
            } else if (o instanceof List) {
                b.append('[');
                String sep = "";
                for (Object v : (List<?>) o) {
                    b.append(sep);
                    write(v, b);
                    sep = ",";
                }
                b.append(']');
            } else if (o instanceof String) {
                b.append('"');
                for (char c : ((String) o).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            } else {
                b.append(o);
            }
        }
    }
}
