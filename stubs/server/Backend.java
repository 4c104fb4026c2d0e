/*
 * Stand-in for the app's backend API server (the one flipboard/service/FlipboardApi.java and
 * FeedSectionUpdater call). It serves those paths on this machine only, from the sections, items,
 * users, magazines, comments and notifications in stubs/server/data.json, and keeps the changes
 * calls make (flips, follows, comments, likes, state pushes) in memory until it stops.
 *
 * Start (JDK 17, no build):  java stubs/server/Backend.java [port]
 *   port: the argument, else env BACKEND_PORT, else 8099; data file: env BACKEND_DATA, else
 *   stubs/server/data.json (or data.json beside the working directory).
 * Point the app at it with its own base-URL setting: the global shared preference
 * "pref_key_flap_base_url_override" (file flipboard_settings) = http://localhost:8099, which
 * FlapBaseUrlOverrides.getBaseUrl() returns (also set from Settings > internal tools).
 * Under /tracker it also stands in for the issue tracker of flipboard/jira/JiraApi.kt (see tracker()).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;

public class Backend {
    private static Map<String, Object> data;
    private static int nextId = 5000;

    public static void main(String[] args) throws IOException {
        String portText = args.length > 0 ? args[0] : System.getenv().getOrDefault("BACKEND_PORT", "8099");
        String dataPath = System.getenv("BACKEND_DATA");
        if (dataPath == null) {
            dataPath = Files.exists(Path.of("stubs/server/data.json")) ? "stubs/server/data.json" : "data.json";
        }
        data = obj(Json.parse(Files.readString(Path.of(dataPath))));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(portText)), 0);
        server.createContext("/", Backend::handle);
        server.createContext("/tracker", Backend::tracker);
        server.start();
        System.out.println("backend stand-in on http://localhost:" + portText + " with " + dataPath);
    }

    // ---- request plumbing ----

    /** One request: its path parts, query and form values, and the user it acts for. */
    static class Req {
        String method, host, name, uid;
        List<String> path = new ArrayList<>();
        Map<String, List<String>> params = new LinkedHashMap<>();
        byte[] body;
        HttpExchange ex;

        String get(String key) {
            List<String> values = params.get(key);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        List<String> all(String key) {
            return params.getOrDefault(key, List.of());
        }

        int getInt(String key, int fallback) {
            try {
                return Integer.parseInt(get(key));
            } catch (RuntimeException e) {
                return fallback;
            }
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.ex = ex;
        r.method = ex.getRequestMethod();
        r.host = "http://" + ex.getRequestHeaders().getFirst("Host");
        for (String part : ex.getRequestURI().getRawPath().split("/")) {
            if (!part.isEmpty()) r.path.add(part);
        }
        parsePairs(ex.getRequestURI().getRawQuery(), r.params);
        r.body = readBody(ex);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parsePairs(new String(r.body, StandardCharsets.UTF_8), r.params);
        }
        // v1/<group>/<name>/<uid>: the name picks the call, the last segment or userid the user
        r.name = r.path.size() > 2 ? r.path.get(2) : "";
        r.uid = r.get("userid") != null ? r.get("userid") : r.path.size() > 3 ? r.path.get(3) : "0";
        int status = 200;
        byte[] out;
        String contentType = "application/json";
        try {
            Object answer;
            synchronized (Backend.class) {
                answer = route(r);
            }
            if (answer instanceof byte[] bytes) {
                out = bytes;
                contentType = "image/png";
            } else if (answer instanceof String page) {
                out = page.getBytes(StandardCharsets.UTF_8);
                contentType = "text/html";
            } else if (answer instanceof Lines lines) {
                StringBuilder sb = new StringBuilder();
                for (Object line : lines.lines) sb.append(Json.write(line)).append('\n');
                out = sb.toString().getBytes(StandardCharsets.UTF_8);
            } else if (answer == null) {
                status = 404;
                out = Json.write(fail(404, "no such call: " + ex.getRequestURI().getPath())).getBytes(StandardCharsets.UTF_8);
            } else if (answer instanceof Integer code) {
                status = code;
                out = new byte[0];
            } else {
                out = Json.write(answer).getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            out = Json.write(fail(500, String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
        }
        System.out.println(r.method + " " + ex.getRequestURI().getPath() + " -> " + status);
        ex.getResponseHeaders().set("Content-Type", contentType);
        // the app refuses static files that lack this header (see FlipboardService.downloadFile)
        ex.getResponseHeaders().set("X-Flipboard-Server", "stand-in");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) ex.getResponseBody().write(out);
        ex.close();
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        byte[] raw = ex.getRequestBody().readAllBytes();
        if (!"deflate".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) return raw;
        for (boolean nowrap : new boolean[]{false, true}) {
            try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(raw), new Inflater(nowrap))) {
                return in.readAllBytes();
            } catch (IOException e) {
                // not this flavour of deflate; try the next, else take the bytes as they came
            }
        }
        return raw;
    }

    private static void parsePairs(String text, Map<String, List<String>> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            into.computeIfAbsent(key, k -> new ArrayList<>()).add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** Answer of one JSON object per line, as updateFeed and the streaming search are read. */
    record Lines(List<Object> lines) {}

    // ---- routing: one case per call of FlipboardApi ----

    private static Object route(Req r) {
        if (r.path.size() == 2 && r.path.get(0).equals("img")) return png(r.path.get(1));
        if (r.path.size() == 2 && r.path.get(0).equals("s")) return redirect(r, str(map("links").get(r.path.get(1))));
        if (r.path.size() == 2 && r.path.get(0).equals("section")) return sectionMeta(decode(r.path.get(1)));
        if (r.path.size() == 2 && r.path.get(0).equals("page")) return map("pages").get(r.path.get(1));
        if (r.path.size() < 3 || !r.path.get(0).equals("v1")) return null;
        if (r.path.get(1).equals("static")) return staticFile(r);
        if (r.path.get(1).equals("users") && r.name.equals("edu")) return ok("results", array());
        switch (r.name) {
            // feeds, search, state
            case "updateFeed": return updateFeed(r);
            case "sectionSearch": return search(r);
            case "getState": return getState(r);
            case "putState": return putState(r);
            case "userInfo": return userInfo(r, user(r.uid));
            // social
            case "commentary": case "activity": return commentary(r, true);
            case "comments": return commentary(r, false);
            case "reply": return reply(r);
            case "replyRemove": return replyRemove(r);
            case "deleteComment": return deleteComment(r);
            case "like": case "unlike": return like(r, r.name.equals("like"));
            case "compose": return flip(r);
            case "follow": case "unfollow": return follow(r, r.name.equals("follow"));
            case "followers": return ok("items", usersOut(followersOf(r.get("serviceUserid"))), "pageKey", null);
            case "suggestedFollowers": return ok("items", usersOut(suggested(r.uid)), "pageKey", null);
            case "findFollowersByEmail": return ok("items", usersOut(byEmail(r.all("email"))));
            case "block": case "unblock": return block(r, r.name.equals("block"));
            case "blocks": return ok("items", usersOut(strings(user(r.uid).get("blocked"))));
            case "unreadCount": return unreadCount(r);
            case "shortenURL": return shorten(r, r.get("url"));
            case "shortenSection": return shorten(r, r.host + "/section/" + URLEncoder.encode(r.get("sectionid"), StandardCharsets.UTF_8));
            case "lengthenURL": return lengthen(r);
            case "reserveURL": case "imageURL": case "uploadImage": return ok("result", r.host + "/img/" + color(nextId++) + ".png");
            case "vote": return vote(r);
            case "flagItem": case "flagAd": case "negativePreferences": case "registerNotification":
            case "unregisterNotification": case "authorizeToken": case "requestMagicLink": case "logout":
                return ok();
            case "getMyThanksLists": return ok("items", map("lists").getOrDefault(String.valueOf(r.get("pageKey")), array()));
            case "getMyFlipboardLists": return ok("results", map("lists").getOrDefault(String.valueOf(r.get("pageKey")), array()), "defaultLocations", false);
            // magazines and communities
            case "createMagazine": return createMagazine(r);
            case "magazines": return ok("magazines", magazinesOut(r, m -> r.get("ownerid") == null || str(m.get("userid")).equals(r.get("ownerid"))));
            case "contributorMagazines": return ok("magazines", magazinesOut(r, m -> strings(m.get("contributors")).contains(r.get("contributorid"))));
            case "magazineContributors": return contributors(magazine(r.get("sectionid")), r);
            case "deleteMagazine": return deleteMagazine(r);
            case "addToMagazine": case "removeFromMagazine": return magazineItem(r, r.name.equals("addToMagazine"));
            case "relatedStories": return relatedStories(r);
            case "acceptContributorInvite": return acceptInvite(r);
            case "editMagazine": return editMagazine(r);
            case "moveMagazineAfterMagazine": return moveMagazine(r);
            // the magazines one is a member of: one's own and those one contributes to
            case "member": return ok("communities", magazinesOut(r, m -> str(m.get("userid")).equals(r.get("ownerid")) || strings(m.get("contributors")).contains(r.get("ownerid"))));
            case "members": return contributors(magazine(r.get("target")), r);
            case "join": case "unjoin": return join(r, r.name.equals("join"));
            // accounts
            case "login": return login(r);
            case "loginWithMagicLink": case "loginWithToken": case "loginWithSSOWithToken": case "connectWithSSOWithToken":
                return findUser(r.get("email")) != null ? userInfo(r, findUser(r.get("email"))) : fail(1100, "unknown email", "errorcode", 1100);
            case "connect": return createAccount(r, r.get("email"));
            case "checkEmail": return checkEmail(r);
            case "checkUsername": return ok("username", r.get("username"), "available", findUser(r.get("username")) == null);
            case "updateEmail": case "updateAccount": case "updateAccountProfile": case "changePassword": return updateAccount(r);
            // boards and favourites
            case "boards": return boards(r, null);
            case "createBoard": return createBoard(r);
            case "updateBoard": return updateBoard(r);
            case "deleteBoards": return deleteBoards(r);
            case "recommendBoards": return ok("editorialResults", topics());
            case "customizeBoard": return ok("groups", array(obj("title", sectionMeta(str(r.get("topicId"))).get("title"), "subsections", topics())));
            case "sectionContentGuide": return contentGuide(r);
            case "listPackages": return ok("packages", map("packages").getOrDefault(r.uid, array()));
            case "getCarouselFavorites": case "addCarouselFavorites": case "removeCarouselFavorites":
            case "optoutCarouselFavorite": case "moveCarouselFavorite":
                return favorites(r);
            default: return null;
        }
    }

    // ---- feeds ----

    /**
     * updateFeed: for each asked section, a metadata line, its items (limit from pageKey on) each
     * tagged with the asked sectionID, and an end-of-stream line; a userMetadata line first.
     */
    private static Object updateFeed(Req r) {
        List<Object> lines = new ArrayList<>();
        Map<String, Object> u = user(r.uid);
        if (!u.isEmpty()) {
            lines.add(obj("type", "userMetadata", "user", obj("userid", num(u.get("userid")),
                    "stateRevisions", obj("user", String.valueOf(toc(r.uid).get("revision"))), "myServices", array(service(u)))));
        }
        int limit = r.getInt("limit", 0) > 0 ? r.getInt("limit", 0) : 20;
        int from = r.getInt("pageKey", 0);
        String ids = r.get("sections") == null ? "" : r.get("sections");
        for (String sectionId : ids.split(",")) {
            if (sectionId.isEmpty()) continue;
            String key = sectionId.startsWith("auth/") ? sectionId.substring(5) : sectionId;
            Map<String, Object> meta = sectionMeta(key);
            List<Map<String, Object>> items = feedItems(key, r);
            if (!meta.isEmpty()) lines.add(obj("type", "metadata", "sectionID", sectionId, "section", meta));
            int end = Math.min(items.size(), from + Math.max(limit, 0));
            for (int i = from; i < end; i++) {
                Map<String, Object> line = new LinkedHashMap<>(items.get(i));
                line.put("sectionID", sectionId);
                line.put("pageKey", String.valueOf(i + 1));
                lines.add(line);
            }
            Map<String, Object> eos = obj("type", "metadata", "sectionID", sectionId, "eos", true);
            if (end < items.size()) eos.put("pageKey", String.valueOf(end));
            else eos.put("neverLoadMore", true);
            if (items.isEmpty()) eos.put("noItemsText", "Nothing here yet.");
            lines.add(eos);
        }
        return new Lines(lines);
    }

    /** The items of a section id: a stored section, a magazine, a profile, likes, notifications, or the cover stories. */
    private static List<Map<String, Object>> feedItems(String key, Req r) {
        List<Map<String, Object>> out = new ArrayList<>();
        Map<String, Object> section = find("sections", "remoteid", key);
        Map<String, Object> magazine = magazine(key);
        if (key.contains("notifications")) {
            for (Map<String, Object> n : listOf("notifications")) {
                if (str(n.get("userid")).equals(r.uid)) out.add(0, notificationOut(n, r));
            }
            user(r.uid).put("notificationsReadAt", now());
        } else if (key.contains("likes")) {
            for (Map<String, Object> item : listOf("items")) {
                if (likers(str(item.get("id"))).contains(r.uid)) out.add(itemOut(item, r));
            }
        } else if (!section.isEmpty() || !magazine.isEmpty()) {
            if (section.isEmpty()) out.add(coverOut(magazine, r));
            for (String id : strings((section.isEmpty() ? magazine : section).get("items"))) {
                Map<String, Object> item = find("items", "id", id);
                if (!item.isEmpty()) out.add(itemOut(item, r));
            }
        } else if (key.contains("user%2F") || key.contains("user/")) {
            String owner = key.replaceAll(".*user(%2F|/)", "");
            for (Map<String, Object> m : listOf("magazines")) {
                if (str(m.get("userid")).equals(owner)) out.add(obj("type", "section", "id", "m" + m.get("magazineTarget"),
                        "title", m.get("title"), "section", sectionMeta(str(m.get("remoteid"))), "dateCreated", now(),
                        "detailSectionLink", obj("type", "magazine", "remoteid", m.get("remoteid"), "title", m.get("title"), "feedType", "magazine", "service", "flipboard")));
            }
        } else if (key.contains("coverstories")) {
            // cover stories: the newest items of the sections in the user's toc, else of all sections
            List<String> toc = new ArrayList<>();
            for (Object s : list(obj(toc(r.uid).get("data")).get("tocSections"))) toc.add(str(obj(s).get("remoteid")));
            for (Map<String, Object> s : listOf("sections")) {
                if (toc.isEmpty() || toc.contains(str(s.get("remoteid")))) {
                    for (String id : strings(s.get("items"))) {
                        Map<String, Object> item = find("items", "id", id);
                        if (!item.isEmpty() && out.stream().noneMatch(o -> o.get("id").equals(id))) out.add(itemOut(item, r));
                    }
                }
            }
            out.sort((a, b) -> Long.compare(num(b.get("dateCreated")), num(a.get("dateCreated"))));
        }
        return out;
    }

    /** recommendBoards: the topic sections, offered by the first-launch topic picker. */
    private static List<Object> topics() {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> s : listOf("sections")) {
            if ("topic".equals(s.get("feedType"))) out.add(obj("remoteid", s.get("remoteid"), "title", s.get("title"), "feedType", "topic", "service", "flipboard"));
        }
        return out;
    }

    private static Map<String, Object> sectionMeta(String key) {
        Map<String, Object> s = find("sections", "remoteid", key);
        if (!s.isEmpty()) return obj("remoteid", s.get("remoteid"), "title", s.get("title"), "description", s.get("description"),
                "feedType", s.get("feedType"), "service", "flipboard", "followers", num(s.get("followers")), "sourceURL", s.get("sourceURL"),
                "canAddToFlipboard", true, "dynamicFeed", s.get("dynamicFeed"));
        Map<String, Object> m = magazine(key);
        if (!m.isEmpty()) return obj("remoteid", m.get("remoteid"), "title", m.get("title"), "description", m.get("description"),
                "feedType", "magazine", "service", "flipboard", "magazineTarget", m.get("magazineTarget"),
                "magazineVisibility", m.get("magazineVisibility"), "userid", str(m.get("userid")),
                "authorDisplayName", user(str(m.get("userid"))).get("name"), "authorUsername", user(str(m.get("userid"))).get("username"),
                "magazineContributorsCanInviteOthers", m.get("magazineContributorsCanInviteOthers"), "canAddToFlipboard", true,
                "profileSectionLink", profileLink(str(m.get("userid"))));
        if (key.contains("coverstories")) return obj("remoteid", "auth/flipboard/coverstories", "title", "Cover Stories", "service", "flipboard");
        Map<String, Object> u = key.matches(".*user(%2F|/).*") ? user(key.replaceAll(".*user(%2F|/)", "")) : obj();
        if (!u.isEmpty()) return obj("remoteid", key, "title", u.get("name"), "description", u.get("description"), "feedType", "profile",
                "service", "flipboard", "userid", str(u.get("userid")), "authorDisplayName", u.get("name"), "authorUsername", u.get("username"),
                "canAddToFlipboard", true);
        return obj();
    }

    /** The link to a user's profile, as a magazine's metadata and a notification carry it. */
    private static Map<String, Object> profileLink(String uid) {
        Map<String, Object> u = user(uid);
        return obj("type", "user", "remoteid", "flipboard/user%2F" + uid, "feedType", "profile", "service", "flipboard",
                "title", u.get("name"), "userID", uid, "username", u.get("username"));
    }

    /** A magazine's cover, the first item of its feed: its title, description and image, signed by its owner. */
    private static Map<String, Object> coverOut(Map<String, Object> m, Req r) {
        Map<String, Object> owner = user(str(m.get("userid")));
        return obj("type", "sectionCover", "id", "cover" + m.get("magazineTarget"), "service", "flipboard", "title", m.get("title"),
                "description", m.get("description"), "dateCreated", now(), "coverImage", image(r, str(m.get("image"))),
                "section", obj("remoteid", m.get("remoteid"), "title", m.get("title"), "feedType", "magazine", "service", "flipboard",
                        "tileImage", image(r, str(m.get("image")))),
                "authorDisplayName", owner.get("name"), "authorUsername", owner.get("username"), "authorImage", image(r, str(owner.get("image"))));
    }

    private static Map<String, Object> itemOut(Map<String, Object> item, Req r) {
        Map<String, Object> out = new LinkedHashMap<>(item);
        String id = str(item.get("id"));
        out.put("service", "flipboard");
        out.put("itemActivityId", id);
        out.put("feedItemSocialId", id);
        out.put("canReply", true);
        out.putIfAbsent("strippedTitle", item.get("title"));
        if (item.get("image") instanceof String name) out.put("image", image(r, name));
        Map<String, Object> author = user(str(item.get("userid")));
        if (!author.isEmpty()) {
            out.putIfAbsent("authorDisplayName", author.get("name"));
            out.put("authorUsername", author.get("username"));
            out.put("authorImage", image(r, str(author.get("image"))));
        }
        out.put("isLiked", likers(id).contains(r.uid));
        out.put("commentary", commentaryItem(id, r, false, false));
        return out;
    }

    private static Map<String, Object> notificationOut(Map<String, Object> n, Req r) {
        Map<String, Object> from = user(str(n.get("fromUserid")));
        Map<String, Object> out = obj("type", "notification", "id", n.get("id"), "notificationType", n.get("notificationType"),
                "text", n.get("text"), "userid", num(n.get("fromUserid")), "authorDisplayName", from.get("name"),
                "authorUsername", from.get("username"), "authorImage", image(r, str(from.get("image"))), "dateCreated", num(n.get("dateCreated")),
                "sectionLinks", array(profileLink(str(n.get("fromUserid")))));
        Map<String, Object> item = find("items", "id", str(n.get("itemId")));
        if (!item.isEmpty()) out.put("referredByItems", array(itemOut(item, r)));
        return out;
    }

    // ---- search ----

    /** sectionSearch: topics, magazines and people whose title holds the query, by category. */
    private static Object search(Req r) {
        String q = r.get("q") == null ? "" : r.get("q").toLowerCase();
        Map<String, List<Object>> found = new LinkedHashMap<>();
        for (Map<String, Object> s : listOf("sections")) {
            if (str(s.get("title")).toLowerCase().contains(q)) {
                found.computeIfAbsent(str(s.get("feedType")), k -> array()).add(obj("title", s.get("title"), "remoteid", s.get("remoteid"),
                        "feedType", s.get("feedType"), "service", "flipboard", "description", s.get("description"),
                        "imageURL", r.host + "/img/" + s.get("image") + ".png", "category", s.get("feedType")));
            }
        }
        for (Map<String, Object> m : listOf("magazines")) {
            if (str(m.get("title")).toLowerCase().contains(q)) {
                found.computeIfAbsent("magazine", k -> array()).add(obj("title", m.get("title"), "remoteid", m.get("remoteid"),
                        "feedType", "magazine", "service", "flipboard", "description", m.get("description"),
                        "imageURL", r.host + "/img/" + m.get("image") + ".png", "category", "magazine"));
            }
        }
        for (Map<String, Object> u : listOf("users")) {
            if ((str(u.get("name")) + " " + str(u.get("username"))).toLowerCase().contains(q)) {
                found.computeIfAbsent("profile", k -> array()).add(obj("title", u.get("name"), "remoteid", "flipboard/user%2F" + u.get("userid"),
                        "feedType", "profile", "service", "flipboard", "userid", str(u.get("userid")), "description", u.get("description"),
                        "imageURL", r.host + "/img/" + u.get("image") + ".png", "category", "profile"));
            }
        }
        List<Object> categories = array();
        for (Map.Entry<String, List<Object>> e : found.entrySet()) {
            String title = Character.toUpperCase(e.getKey().charAt(0)) + e.getKey().substring(1) + "s";
            categories.add(obj("category", e.getKey(), "categoryTitle", title, "categoryList", e.getKey(), "searchResultItems", e.getValue()));
        }
        if (r.get("nostream") != null) return ok("stream", categories);
        return new Lines(categories);
    }

    // ---- user state ----

    private static Map<String, Object> toc(String uid) {
        return obj(map("states").computeIfAbsent(uid, k -> obj("revision", 0, "data", obj("tocSections", array()))));
    }

    private static Object getState(Req r) {
        Map<String, Object> state = toc(r.uid);
        int revision = (int) num(state.get("revision"));
        if (revision == 0) return ok("userid", num(r.uid));
        return ok("userid", num(r.uid), "revision", revision,
                "state", obj("type", "user", "revision", revision, "unmodified", revision == r.getInt("revision", -1), "data", state.get("data")));
    }

    /** putState: body data=<state JSON>; a push older than the stored revision is refused. */
    private static Object putState(Req r) {
        Map<String, Object> state = toc(r.uid);
        int revision = (int) num(state.get("revision"));
        if (r.getInt("revision", revision) < revision) return fail(1300, "revision " + r.get("revision") + " is older than " + revision);
        String text = r.get("data");
        if (text == null) return fail(400, "no data");
        Object parsed = Json.parse(text);
        state.put("data", parsed instanceof Map && obj(parsed).containsKey("data") ? obj(parsed).get("data") : parsed);
        state.put("revision", revision + 1);
        return ok("userid", num(r.uid), "revision", revision + 1, "state", obj("type", "user", "revision", revision + 1));
    }

    private static void addToToc(String uid, Map<String, Object> tocSection, boolean add) {
        Map<String, Object> state = toc(uid);
        Map<String, Object> stateData = obj(state.get("data"));
        List<Object> sections = list(stateData.get("tocSections"));
        sections.removeIf(s -> str(obj(s).get("remoteid")).equals(tocSection.get("remoteid")));
        if (add) sections.add(tocSection);
        stateData.put("tocSections", sections);
        state.put("revision", (int) num(state.get("revision")) + 1);
    }

    private static Object userInfo(Req r, Map<String, Object> u) {
        if (u.isEmpty()) return fail(1101, "unknown user");
        String uid = str(u.get("userid"));
        Map<String, Object> state = toc(uid);
        return ok("userid", num(uid), "privateProfile", Boolean.TRUE.equals(u.get("privateProfile")),
                "myServices", array(service(u)),
                "magazines", magazinesOut(r, m -> str(m.get("userid")).equals(uid)),
                "states", array(obj("type", "user", "revision", state.get("revision"), "data", state.get("data"))));
    }

    private static Map<String, Object> service(Map<String, Object> u) {
        return obj("service", "flipboard", "userid", str(u.get("userid")), "serviceUsername", u.get("username"),
                "screenName", u.get("username"), "name", u.get("name"), "email", u.get("email"), "description", u.get("description"), "confirmedEmail", true);
    }

    // ---- comments, likes, flips, follows ----

    private static Object commentary(Req r, boolean withLikes) {
        List<Object> items = array();
        for (String oid : r.all("oid")) items.add(commentaryItem(oid, r, true, withLikes));
        return ok("items", items);
    }

    /** The commentary of one item: its counts, its comments (replies nested) and likes when asked. */
    private static Map<String, Object> commentaryItem(String oid, Req r, boolean withEntries, boolean withLikes) {
        List<Object> entries = array();
        int comments = 0;
        for (Map<String, Object> c : listOf("comments")) {
            if (str(c.get("oid")).equals(oid)) {
                comments++;
                if (c.get("parent") == null && withEntries) entries.add(commentOut(c, r));
            }
        }
        List<String> likers = likers(oid);
        if (withEntries && withLikes) {
            for (String liker : likers) entries.add(obj("type", "like", "id", "like-" + oid + "-" + liker, "userid", num(liker),
                    "authorDisplayName", user(liker).get("name"), "service", "flipboard"));
        }
        int shares = 0;
        for (Map<String, Object> m : listOf("magazines")) if (strings(m.get("items")).contains(oid)) shares++;
        Map<String, Object> out = obj("id", oid, "commentary", entries, "commentCount", comments, "likeCount", likers.size(), "shareCount", shares);
        // A user's posts ("flipboard-_posts_:m:<uid>-0", asked by the profile) carry the profile's follower count.
        if (oid.startsWith("flipboard-_posts_:m:")) {
            int followers = followersOf(oid.substring(20, oid.lastIndexOf('-'))).size();
            out.put("profileMetrics", array(obj("type", "follower", "value", String.valueOf(followers), "raw", followers)));
        }
        return out;
    }

    private static Map<String, Object> commentOut(Map<String, Object> c, Req r) {
        Map<String, Object> author = user(str(c.get("userid")));
        List<Object> replies = array();
        for (Map<String, Object> reply : listOf("comments")) {
            if (c.get("id").equals(reply.get("parent"))) replies.add(commentOut(reply, r));
        }
        Map<String, Object> out = obj("type", "comment", "id", c.get("id"), "text", c.get("text"), "userid", num(c.get("userid")),
                "authorDisplayName", author.get("name"), "authorUsername", author.get("username"),
                "authorImage", image(r, str(author.get("image"))),
                "dateCreated", num(c.get("dateCreated")), "service", "flipboard", "canDelete", str(c.get("userid")).equals(r.uid));
        if (!replies.isEmpty()) out.put("referredByItems", replies);
        Object vote = map("votes").get(c.get("id") + "/" + r.uid);
        if (vote != null) out.put("userVote", str(vote).toUpperCase());
        return out;
    }

    /** The user's vote on a comment (up, down or none), kept per comment and user. */
    private static Object vote(Req r) {
        map("votes").put(r.get("oid") + "/" + r.uid, r.get("vote"));
        return ok();
    }

    private static Object reply(Req r) {
        String oid = r.get("oid");
        String text = r.get("text");
        if (oid == null || text == null || text.isBlank()) return fail(400, "oid and text are needed");
        Map<String, Object> c = obj("id", "c" + nextId++, "oid", oid, "userid", r.uid, "text", text, "dateCreated", now());
        String parent = r.get("parent");
        if (parent != null && !parent.isEmpty()) c.put("parent", parent);
        listOf("comments").add(c);
        notify(str(find("items", "id", oid).get("userid")), r.uid, "comment", "commented: " + text, oid);
        return ok("result", commentOut(c, r));
    }

    private static Object replyRemove(Req r) {
        boolean removed = listOf("comments").removeIf(c -> c.get("id").equals(r.get("target")) && str(c.get("userid")).equals(r.uid));
        return removed ? ok("result", obj("id", r.get("target"))) : fail(404, "no such comment of this user");
    }

    private static Object deleteComment(Req r) {
        boolean removed = listOf("comments").removeIf(c -> c.get("id").equals(r.get("commentid")) && str(c.get("oid")).equals(r.get("oid"))
                && str(c.get("userid")).equals(r.uid));
        return removed ? ok() : fail(404, "no such comment of this user");
    }

    private static List<String> likers(String oid) {
        return strings(map("likes").computeIfAbsent(oid, k -> array()));
    }

    private static Object like(Req r, boolean like) {
        String oid = r.get("oid");
        if (oid == null) return fail(400, "oid is needed");
        List<Object> likers = list(map("likes").computeIfAbsent(oid, k -> array()));
        likers.remove(r.uid);
        if (like) {
            likers.add(r.uid);
            notify(str(find("items", "id", oid).get("userid")), r.uid, "like", "liked your flip", oid);
        }
        map("likes").put(oid, likers);
        return ok("result", obj("likeCount", likers.size(), "isLiked", like));
    }

    /** compose: a flip of url (with the message as caption) into each target magazine; with no url, a status of the message. */
    private static Object flip(Req r) {
        String url = r.get("url") == null ? "" : r.get("url");
        boolean text = url.isEmpty() && r.get("message") != null && !r.get("message").isBlank();
        if (url.isEmpty() && !text || r.all("target").isEmpty()) return fail(400, "url or message, and target are needed");
        Map<String, Object> item = text ? obj("id", "i" + nextId++, "type", "status", "text", r.get("message"), "plainText", r.get("message"),
                "userid", r.uid, "dateCreated", now())
                : find("items", "sourceURL", url);
        if (text) {
            listOf("items").add(item);
        } else if (item.isEmpty() || r.get("message") != null && !r.get("message").isBlank()) {
            Map<String, Object> flipped = obj("id", "i" + nextId++, "type", "post", "sourceURL", url, "userid", r.uid,
                    "title", item.isEmpty() ? url : item.get("title"), "excerptText", r.get("message"),
                    "sourceDomain", url.replaceAll("^\\w+://([^/]+).*$", "$1"), "dateCreated", now(), "image", item.getOrDefault("image", color(nextId)));
            listOf("items").add(flipped);
            item = flipped;
        }
        for (String target : r.all("target")) {
            Map<String, Object> m = magazine(target);
            if (m.isEmpty()) return fail(404, "no magazine " + target);
            List<Object> items = list(m.get("items"));
            items.add(0, item.get("id"));
            m.put("items", items);
            notify(str(m.get("userid")), r.uid, "addedPost", "flipped into " + m.get("title"), str(item.get("id")));
        }
        return ok("result", item.get("id"));
    }

    private static Object follow(Req r, boolean follow) {
        Map<String, Object> me = user(r.uid);
        List<Object> following = list(me.get("following"));
        for (String other : r.all("serviceUserid")) {
            Map<String, Object> u = user(other);
            if (u.isEmpty()) return fail(404, "no user " + other);
            following.remove(other);
            if (follow) {
                following.add(other);
                notify(other, r.uid, "followYou", "started following you", null);
            }
            addToToc(r.uid, obj("remoteid", "flipboard/user%2F" + other, "title", u.get("name"), "service", "flipboard",
                    "feedType", "profile", "userid", other), follow);
        }
        me.put("following", following);
        return ok();
    }

    private static List<String> followersOf(String uid) {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> u : listOf("users")) if (strings(u.get("following")).contains(uid)) out.add(str(u.get("userid")));
        return out;
    }

    /** Users that uid neither is nor follows. */
    private static List<String> suggested(String uid) {
        List<String> out = new ArrayList<>();
        List<String> following = strings(user(uid).get("following"));
        for (Map<String, Object> u : listOf("users")) if (!str(u.get("userid")).equals(uid) && !following.contains(str(u.get("userid")))) out.add(str(u.get("userid")));
        return out;
    }

    private static List<String> byEmail(List<String> emails) {
        List<String> out = new ArrayList<>();
        for (String email : emails) if (findUser(email) != null) out.add(str(findUser(email).get("userid")));
        return out;
    }

    private static Object block(Req r, boolean block) {
        Map<String, Object> me = user(r.uid);
        List<Object> blocked = list(me.get("blocked"));
        for (String other : r.all("serviceUserid")) {
            blocked.remove(other);
            if (block) blocked.add(other);
        }
        me.put("blocked", blocked);
        return ok();
    }

    private static void notify(String to, String from, String type, String text, String itemId) {
        if (to.isEmpty() || to.equals(from)) return;
        listOf("notifications").add(obj("id", "n" + nextId++, "userid", to, "fromUserid", from, "notificationType", type,
                "text", text, "itemId", itemId, "dateCreated", now()));
    }

    private static Object unreadCount(Req r) {
        long readAt = num(user(r.uid).get("notificationsReadAt"));
        int unread = 0;
        for (Map<String, Object> n : listOf("notifications")) {
            if (str(n.get("userid")).equals(r.uid) && num(n.get("dateCreated")) > readAt) unread++;
        }
        return ok("unreadCount", unread);
    }

    // ---- links ----

    private static Object shorten(Req r, String url) {
        if (url == null) return fail(400, "url is needed");
        String code = Integer.toString(nextId++, 36);
        map("links").put(code, url);
        return ok("result", r.host + "/s/" + code, "permalink", url);
    }

    private static Object lengthen(Req r) {
        String url = r.get("url") == null ? "" : r.get("url");
        Object target = map("links").get(url.substring(url.lastIndexOf('/') + 1));
        return target == null ? fail(404, "unknown short link") : ok("result", target);
    }

    private static Object redirect(Req r, String url) {
        if (url.isEmpty()) return null;
        r.ex.getResponseHeaders().set("Location", url);
        return 302;
    }

    // ---- magazines, communities ----

    private static Map<String, Object> magazine(String id) {
        if (id == null) return obj();
        for (Map<String, Object> m : listOf("magazines")) {
            if (id.equals(m.get("remoteid")) || id.equals(m.get("magazineTarget")) || ("auth/" + m.get("remoteid")).equals(id)) return m;
        }
        return obj();
    }

    private static Map<String, Object> magazineOut(Map<String, Object> m, Req r) {
        Map<String, Object> owner = user(str(m.get("userid")));
        return obj("remoteid", m.get("remoteid"), "magazineTarget", m.get("magazineTarget"), "title", m.get("title"),
                "description", m.get("description"), "service", "flipboard", "feedType", "magazine",
                "magazineVisibility", m.get("magazineVisibility"), "image", image(r, str(m.get("image"))),
                "author", obj("userid", str(m.get("userid")), "authorDisplayName", owner.get("name"), "authorUsername", owner.get("username")),
                "magazineContributorsCanInviteOthers", m.get("magazineContributorsCanInviteOthers"));
    }

    private static List<Object> magazinesOut(Req r, java.util.function.Predicate<Map<String, Object>> which) {
        List<Object> out = array();
        for (Map<String, Object> m : listOf("magazines")) if (which.test(m)) out.add(magazineOut(m, r));
        return out;
    }

    private static Object createMagazine(Req r) {
        if (r.get("title") == null || r.get("title").isBlank()) return fail(400, "title is needed");
        int target = nextId++;
        Map<String, Object> m = obj("remoteid", "flipboard/magazine%2F" + target, "magazineTarget", String.valueOf(target),
                "title", r.get("title"), "description", r.get("description"), "userid", r.uid,
                "magazineVisibility", r.get("magazineVisibility") == null ? "public" : r.get("magazineVisibility"),
                "image", color(target), "contributors", array(), "items", array());
        listOf("magazines").add(m);
        return ok("magazine", magazineOut(m, r));
    }

    private static Object contributors(Map<String, Object> m, Req r) {
        if (m.isEmpty()) return fail(404, "no such magazine");
        // The contributors' entries; the screens show the owner from the magazine itself.
        List<Object> out = array();
        for (Object link : usersOut(strings(m.get("contributors")))) {
            Map<String, Object> u = obj(link);
            out.add(obj("type", "contributor", "id", u.get("userid"), "userid", u.get("userid"),
                    "authorDisplayName", u.get("name"), "authorUsername", u.get("username"), "authorDescription", u.get("description"),
                    "authorImage", image(r, str(user(str(u.get("userid"))).get("image"))), "service", "flipboard",
                    "sectionLinks", array(obj("type", "user", "remoteid", u.get("remoteid"), "feedType", "profile",
                            "title", u.get("name"), "userid", u.get("userid"), "service", "flipboard"))));
        }
        return ok("contributors", out, "pageKey", null);
    }

    private static Object deleteMagazine(Req r) {
        Map<String, Object> m = magazine(r.get("target"));
        if (m.isEmpty() || !str(m.get("userid")).equals(r.uid)) return fail(404, "no such magazine of this user");
        listOf("magazines").remove(m);
        return ok();
    }

    /** addToMagazine / removeFromMagazine: the item (by oid, else url) in or out of the magazine; an add of no item subscribes. */
    private static Object magazineItem(Req r, boolean add) {
        Map<String, Object> m = magazine(r.get("target"));
        if (m.isEmpty()) return fail(404, "no such magazine");
        if (add && r.get("oid") == null && r.get("url") == null) {
            addToToc(r.uid, obj("remoteid", m.get("remoteid"), "title", m.get("title"), "service", "flipboard", "feedType", "magazine"), true);
            return ok();
        }
        Map<String, Object> item = r.get("oid") != null ? find("items", "id", r.get("oid")) : find("items", "sourceURL", r.get("url"));
        if (item.isEmpty()) return fail(404, "no such item");
        List<Object> items = list(m.get("items"));
        items.remove(item.get("id"));
        if (add) items.add(0, item.get("id"));
        m.put("items", items);
        return ok();
    }

    /** relatedStories: one group of the items of the asked section. */
    private static Object relatedStories(Req r) {
        return new Lines(array(obj("type", "group", "items", feedItems(str(r.get("sections")), r))));
    }

    /** sectionContentGuide: the sections of the user's board that is asked for. */
    private static Object contentGuide(Req r) {
        List<Object> groups = array();
        for (Object b : boardsOf(r.uid)) {
            if (str(obj(b).get("remoteid")).equals(r.get("section"))) groups.add(obj("title", obj(b).get("title"), "groupid", obj(b).get("boardId"), "sections", obj(b).get("subsections")));
        }
        return ok("groups", groups);
    }

    private static Object acceptInvite(Req r) {
        Map<String, Object> m = magazine(r.get("target"));
        if (m.isEmpty()) return fail(404, "no such magazine");
        List<Object> contributors = list(m.get("contributors"));
        if (!contributors.contains(r.uid)) contributors.add(r.uid);
        m.put("contributors", contributors);
        return ok("section", magazineOut(m, r));
    }

    /** editMagazine: key=... and value=... pairs, matched by position. */
    private static Object editMagazine(Req r) {
        Map<String, Object> m = magazine(r.get("target"));
        if (m.isEmpty()) return fail(404, "no such magazine");
        List<String> keys = r.all("key"), values = r.all("value");
        for (int i = 0; i < Math.min(keys.size(), values.size()); i++) {
            if (values.get(i) != null && !values.get(i).isEmpty()) m.put(keys.get(i), values.get(i));
        }
        return ok();
    }

    private static Object moveMagazine(Req r) {
        List<Map<String, Object>> mags = listOf("magazines");
        Map<String, Object> moving = magazine(r.get("moveId"));
        if (moving.isEmpty()) return fail(404, "no such magazine");
        mags.remove(moving);
        mags.add(mags.indexOf(magazine(r.get("anchorId"))) + 1, moving);
        return ok();
    }

    private static Object join(Req r, boolean join) {
        Map<String, Object> m = magazine(r.get("target"));
        if (m.isEmpty()) return fail(404, "no such community");
        List<Object> members = list(m.get("contributors"));
        members.remove(r.uid);
        if (join) members.add(r.uid);
        m.put("contributors", members);
        addToToc(r.uid, obj("remoteid", m.get("remoteid"), "title", m.get("title"), "service", "flipboard", "feedType", "magazine"), join);
        return ok("communities", array(magazineOut(m, r)));
    }

    // ---- accounts ----

    private static Map<String, Object> user(String uid) {
        return find("users", "userid", uid);
    }

    private static Map<String, Object> findUser(String nameOrEmail) {
        if (nameOrEmail == null) return null;
        for (Map<String, Object> u : listOf("users")) {
            if (nameOrEmail.equalsIgnoreCase(str(u.get("username"))) || nameOrEmail.equalsIgnoreCase(str(u.get("email")))) return u;
        }
        return null;
    }

    private static List<Object> usersOut(List<String> ids) {
        List<Object> out = array();
        for (String id : ids) {
            Map<String, Object> u = user(id);
            if (!u.isEmpty()) out.add(obj("userid", str(u.get("userid")), "userID", str(u.get("userid")), "service", "flipboard", "title", u.get("name"),
                    "name", u.get("name"), "username", u.get("username"), "screenname", u.get("username"),
                    "description", u.get("description"), "remoteid", "flipboard/user%2F" + u.get("userid"), "feedType", "profile"));
        }
        return out;
    }

    private static Object login(Req r) {
        // The app makes a new account by logging in with forgetCurrentAccount: the e-mail becomes a new user.
        if ("true".equals(r.get("forgetCurrentAccount"))) return createAccount(r, r.get("username"));
        Map<String, Object> u = findUser(r.get("username"));
        if (u == null || !str(u.get("password")).equals(r.get("password"))) return fail(1100, "wrong user name or password", "errorcode", 1100);
        return userInfo(r, u);
    }

    private static Object createAccount(Req r, String email) {
        if (email == null || r.get("password") == null) return fail(400, "email and password are needed");
        if (findUser(email) != null) return fail(1107, "that email is taken", "errorcode", 1107);
        String uid = String.valueOf(nextId++);
        listOf("users").add(obj("userid", uid, "username", email.replaceAll("@.*", ""), "name", r.get("realName"), "email", email,
                "password", r.get("password"), "image", color(nextId), "following", array(), "blocked", array()));
        return userInfo(r, user(uid));
    }

    private static Object checkEmail(Req r) {
        String email = r.get("email") == null ? "" : r.get("email");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return ok("valid", false, "errorcode", 3108);
        return findUser(email) != null ? ok("valid", false, "errorcode", 3109) : ok("valid", true);
    }

    private static Object updateAccount(Req r) {
        Map<String, Object> u = user(r.uid);
        if (u.isEmpty()) return fail(1101, "unknown user");
        if (r.get("newPassword") != null) {
            if (!str(u.get("password")).equals(r.get("password"))) return fail(1100, "wrong password");
            u.put("password", r.get("newPassword"));
            return ok();
        }
        for (String[] field : new String[][]{{"email", "email"}, {"password", "password"}, {"realName", "name"},
                {"description", "description"}, {"username", "username"}, {"privateProfile", "privateProfile"}}) {
            if (r.get(field[0]) != null) u.put(field[1], field[0].equals("privateProfile") ? Boolean.valueOf(r.get(field[0])) : r.get(field[0]));
        }
        return r.name.equals("updateEmail") ? ok("result", u.get("email")) : userInfo(r, u);
    }

    // ---- boards, favourites, static files ----

    private static List<Object> boardsOf(String uid) {
        return list(map("boards").computeIfAbsent(uid, k -> array()));
    }

    private static Object boards(Req r, String only) {
        List<Object> out = array();
        String ids = r.get("boardIds") != null ? r.get("boardIds") : only;
        for (Object b : boardsOf(r.uid)) {
            if (ids == null || List.of(ids.split(",")).contains(str(obj(b).get("boardId")))) out.add(b);
        }
        return ok("results", out);
    }

    private static Object createBoard(Req r) {
        String id = "b" + nextId++;
        List<Object> sections = array();
        for (String s : r.all("addSection")) sections.add(obj("remoteid", s));
        Map<String, Object> board = obj("boardId", id, "remoteid", "flipboard/board%2F" + id, "title", r.get("title"),
                "description", r.get("description"), "service", "flipboard", "feedType", "board", "version", 1, "subsections", sections);
        if (r.get("rootTopic") != null) board.put("rootTopic", obj("remoteid", r.get("rootTopic")));
        List<Object> boards = boardsOf(r.uid);
        boards.add(board);
        map("boards").put(r.uid, boards);
        return ok("results", array(board));
    }

    private static Object updateBoard(Req r) {
        Map<String, Object> board = null;
        for (Object b : boardsOf(r.uid)) if (str(obj(b).get("boardId")).equals(r.get("boardId"))) board = obj(b);
        if (board == null) return fail(404, "no such board");
        List<Object> sections = list(board.get("subsections"));
        for (String s : r.all("removeSection")) sections.removeIf(x -> str(obj(x).get("remoteid")).equals(s));
        for (String s : r.all("addSection")) sections.add(obj("remoteid", s));
        for (String s : r.all("addMagazines")) sections.add(obj("remoteid", s, "feedType", "magazine"));
        board.put("subsections", sections);
        for (String key : new String[]{"title", "description", "ranking"}) if (r.get(key) != null) board.put(key, r.get(key));
        board.put("version", num(board.get("version")) + 1);
        return ok("results", array(board));
    }

    private static Object deleteBoards(Req r) {
        boardsOf(r.uid).removeIf(b -> r.all("boardId").contains(str(obj(b).get("boardId"))));
        return ok();
    }

    /** Carousel favourites: the user's list of section ids, changed by add, remove and move, with the user's opt-outs. */
    private static Object favorites(Req r) {
        List<Object> favs = list(map("favorites").computeIfAbsent(r.uid, k -> array()));
        List<String> add = new ArrayList<>(r.all("sections"));
        add.addAll(r.all("addSections"));
        if (r.get("sectionId") != null) add.add(r.get("sectionId"));
        if (r.name.startsWith("add") || r.name.startsWith("optout")) for (String s : add) if (!favs.contains(s)) favs.add(s);
        if (r.name.startsWith("remove") || r.name.startsWith("optout")) {
            favs.removeAll(r.name.startsWith("remove") ? r.all("sections") : r.all("removeSections"));
        }
        if (r.name.startsWith("move")) {
            int from = r.getInt("fromIndex", -1), to = r.getInt("toIndex", -1);
            if (from >= 0 && from < favs.size() && to >= 0 && to < favs.size()) favs.add(to, favs.remove(from));
        }
        map("favorites").put(r.uid, favs);
        List<Object> results = array();
        for (Object id : favs) {
            Map<String, Object> meta = sectionMeta(str(id));
            results.add(meta.isEmpty() ? obj("remoteid", id) : meta);
        }
        // The dynamic feeds the user opted out of, while they are not among the favourites.
        List<Object> optOuts = array();
        for (Object id : list(map("optOuts").getOrDefault(r.uid, array()))) if (!favs.contains(id)) optOuts.add(sectionMeta(str(id)));
        return ok("results", results, "optout", obj("results", optOuts), "version", favs.size());
    }

    /** v1/static/<file>: files held in the data file's "static" part, with ETag and 304. */
    private static Object staticFile(Req r) {
        String name = r.path.get(r.path.size() - 1);
        Object file = map("static").get(name);
        if (file == null) return null;
        // A guide section's image (imageURL: a colour) is served here, as items' images are.
        file = Json.parse(Json.write(file).replaceAll("\"imageURL\"\\s*:\\s*\"([0-9a-f]{6})\"", "\"imageURL\":\"" + r.host + "/img/$1.png\""));
        // Pages the stand-in serves (/page/<name>) are named by their path; the app is given the whole address.
        file = Json.parse(Json.write(file).replace("\"/page/", "\"" + r.host + "/page/"));
        // The guide's current edition is the one of the asked locale, when the guide has one.
        List<Object> editions = list(obj(file).get("editions"));
        if (editions.stream().anyMatch(e -> str(obj(e).get("locale")).equals(r.get("locale")))) {
            for (Object e : editions) obj(e).put("currentEdition", str(obj(e).get("locale")).equals(r.get("locale")));
        }
        String etag = "\"" + Integer.toHexString(Json.write(file).hashCode()) + "\"";
        r.ex.getResponseHeaders().set("ETag", etag);
        if (etag.equals(r.ex.getRequestHeaders().getFirst("If-None-Match"))) return 304;
        return file;
    }

    /** /img/<rrggbb>.png: one solid square, the placeholder every image URL points at. */
    private static byte[] png(String name) {
        int rgb;
        try {
            rgb = Integer.parseInt(name.replace(".png", ""), 16);
        } catch (NumberFormatException e) {
            rgb = 0x888888;
        }
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static Map<String, Object> image(Req r, String color) {
        String url = r.host + "/img/" + color + ".png";
        return obj("smallURL", url, "mediumURL", url, "largeURL", url, "xlargeURL", url, "original_width", 640, "original_height", 480);
    }

    private static String color(int seed) {
        return String.format("%06x", (seed * 2654435761L) & 0xffffffL);
    }

    // ---- issue tracker: the calls of flipboard/jira/JiraApi.kt, under /tracker ----

    /** The files attached to the tracker's issues, by attachment id. */
    private static final Map<String, byte[]> attachmentFiles = new LinkedHashMap<>();

    /**
     * The issue tracker the report screen files to (IssueReporter's address, the setting
     * "pref_key_issue_tracker_base_url" = http://localhost:8099/tracker): its reporters are the users, its projects
     * "trackerProjects" (id to key) of the data file; the issues and files it is sent are kept in memory.
     */
    private static void tracker(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/tracker".length());
        String host = "http://" + ex.getRequestHeaders().getFirst("Host");
        byte[] body = readBody(ex);
        Object answer;
        synchronized (Backend.class) {
            answer = trackerCall(ex, path, host, body);
        }
        // A filed issue is answered 200 here, whereas Jira answers the creation of an issue with
        // 201 Created.
        int status = answer instanceof Integer code ? code : answer == null ? 404 : obj(answer).containsKey("errors") ? 400 : 200;
        byte[] out = answer instanceof byte[] bytes ? bytes : answer instanceof Integer ? new byte[0]
                : Json.write(answer == null ? obj("errorMessages", array("not found: " + path)) : answer).getBytes(StandardCharsets.UTF_8);
        System.out.println(ex.getRequestMethod() + " /tracker" + path + " -> " + status);
        ex.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "application/octet-stream" : "application/json");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) ex.getResponseBody().write(out);
        ex.close();
    }

    private static Object trackerCall(HttpExchange ex, String path, String host, byte[] body) {
        boolean get = ex.getRequestMethod().equals("GET");
        if (get && path.equals("/rest/api/3/user/search")) {
            Map<String, List<String>> query = new LinkedHashMap<>();
            parsePairs(ex.getRequestURI().getRawQuery(), query);
            String q = query.getOrDefault("query", List.of("")).get(0).toLowerCase();
            List<Object> found = array();
            for (Map<String, Object> u : listOf("users")) {
                if ((u.get("name") + " " + u.get("username") + " " + u.get("email")).toLowerCase().contains(q)) {
                    found.add(obj("accountId", str(u.get("userid")), "displayName", u.get("name"), "avatarUrls", obj("48x48", host + "/img/" + u.get("image") + ".png")));
                }
            }
            return found;
        }
        if (!get && path.equals("/rest/api/2/issue")) return fileIssue(obj(obj(Json.parse(new String(body, StandardCharsets.UTF_8))).get("fields")), host);
        if (get && path.matches("/secure/attachment/\\d+/.*")) return attachmentFiles.get(path.split("/")[3]);
        if (!path.matches("/rest/api/2/issue/[^/]+(/attachments)?")) return null;
        // an issue is named by its key or its id
        Map<String, Object> issue = find("trackerIssues", "key", path.split("/")[5]);
        if (issue.isEmpty()) issue = find("trackerIssues", "id", path.split("/")[5]);
        if (issue.isEmpty()) return null;
        if (get) return issue;
        // attachments: each file part of the form; refused, as the tracker does, without the no-check token
        if (!"no-check".equals(ex.getRequestHeaders().getFirst("X-Atlassian-Token"))) return 403;
        List<Object> added = array();
        String boundary = "--" + ex.getRequestHeaders().getFirst("Content-Type").replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        // Every part that carries a filename is kept, whatever its form field is named, whereas
        // Jira takes attachments only from parts named file.
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            String head = split < 0 ? "" : part.substring(0, split);
            if (!head.contains("filename=\"")) continue;
            String id = String.valueOf(nextId++), name = head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
            attachmentFiles.put(id, part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            added.add(obj("id", id, "filename", name, "size", attachmentFiles.get(id).length, "content", host + "/tracker/secure/attachment/" + id + "/" + name));
        }
        list(obj(issue.get("fields")).get("attachment")).addAll(added);
        return added;
    }

    /** Files an issue in the project its fields name, keyed by the project's key and its count of issues. */
    private static Object fileIssue(Map<String, Object> fields, String host) {
        // Only the project's id is read, so fields that name the project by its key get the "valid
        // project is required" error here, whereas Jira accepts either its key or its id.
        String project = str(map("trackerProjects").get(str(obj(fields.get("project")).get("id"))));
        if (project.isEmpty()) return obj("errors", obj("project", "valid project is required"));
        String id = String.valueOf(nextId++);
        String key = project + "-" + (listOf("trackerIssues").stream().filter(i -> str(i.get("key")).startsWith(project + "-")).count() + 1);
        fields.put("attachment", array());
        Map<String, Object> issue = obj("id", id, "key", key, "self", host + "/tracker/rest/api/2/issue/" + id);
        listOf("trackerIssues").add(obj("id", id, "key", key, "self", issue.get("self"), "fields", fields));
        return issue;
    }

    // ---- data helpers ----

    private static Map<String, Object> ok(Object... pairs) {
        Map<String, Object> out = obj("success", true, "code", 200, "time", now());
        out.putAll(obj(pairs));
        return out;
    }

    private static Map<String, Object> fail(int code, String message, Object... pairs) {
        Map<String, Object> out = obj("success", false, "code", code, "errormessage", message, "time", now());
        out.putAll(obj(pairs));
        return out;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> listOf(String part) {
        return (List<Map<String, Object>>) (List<?>) list(data.computeIfAbsent(part, k -> array()));
    }

    private static Map<String, Object> map(String part) {
        return obj(data.computeIfAbsent(part, k -> obj()));
    }

    private static Map<String, Object> first(String part) {
        return listOf(part).isEmpty() ? obj() : listOf(part).get(0);
    }

    private static Map<String, Object> find(String part, String key, String value) {
        for (Map<String, Object> m : listOf(part)) if (value != null && value.equals(str(m.get(key)))) return m;
        return obj();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    static Map<String, Object> obj(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) if (pairs[i + 1] != null) m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    static List<Object> array(Object... items) {
        return new ArrayList<>(List.of(items));
    }

    private static List<String> strings(Object o) {
        List<String> out = new ArrayList<>();
        for (Object x : list(o)) out.add(str(x));
        return out;
    }

    private static String str(Object o) {
        if (o instanceof Double d && d == Math.rint(d)) return String.valueOf(d.longValue());
        return o == null ? "" : String.valueOf(o);
    }

    private static long num(Object o) {
        try {
            return o instanceof Number n ? n.longValue() : Long.parseLong(str(o));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A small JSON reader and writer: objects are LinkedHashMaps, arrays ArrayLists, numbers Longs or Doubles. */
    static class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json j = new Json(text);
            Object value = j.value();
            j.space();
            if (j.i != text.length()) throw new IllegalArgumentException("extra text at " + j.i);
            return value;
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private Object value() {
            space();
            if (i >= s.length()) throw new IllegalArgumentException("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                space();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                do {
                    space();
                    String key = string();
                    space();
                    expect(':');
                    m.put(key, value());
                    space();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') throw new IllegalArgumentException("expected } at " + (i - 1));
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                space();
                if (s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                do {
                    l.add(value());
                    space();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') throw new IllegalArgumentException("expected ] at " + (i - 1));
                return l;
            }
            if (c == '"') return string();
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw new IllegalArgumentException("unexpected " + c + " at " + start);
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        }

        private void expect(char c) {
            if (s.charAt(i++) != c) throw new IllegalArgumentException("expected " + c + " at " + (i - 1));
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> sb.append('\n');
                    case 't' -> sb.append('\t');
                    case 'r' -> sb.append('\r');
                    case 'b' -> sb.append('\b');
                    case 'f' -> sb.append('\f');
                    case 'u' -> {
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                    }
                    default -> sb.append(e);
                }
            }
        }

        static String write(Object o) {
            StringBuilder sb = new StringBuilder();
            write(o, sb);
            return sb.toString();
        }

        private static void write(Object o, StringBuilder sb) {
            if (o == null || o instanceof Boolean || o instanceof Number) {
                sb.append(o);
            } else if (o instanceof Map<?, ?> m) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    write(String.valueOf(e.getKey()), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                }
                sb.append('}');
            } else if (o instanceof List<?> l) {
                sb.append('[');
                for (int k = 0; k < l.size(); k++) {
                    if (k > 0) sb.append(',');
                    write(l.get(k), sb);
                }
                sb.append(']');
            } else {
                sb.append('"');
                for (char c : o.toString().toCharArray()) {
                    if (c == '"' || c == '\\') sb.append('\\').append(c);
                    else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
                sb.append('"');
            }
        }
    }
}
