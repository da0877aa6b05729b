/*
 * Stand-in for the app's server, which can't be had here. Own code written from the app's requests
 * (see threads/DataUpdater): an in-memory store seeded from stubs/server/seed.json (photos from
 * stubs/server/photos), served on localhost with the JDK's HTTP server. Replies are
 * {"response": {...}} in the shapes the app's helpers parse. Payment is a billing service: a paid
 * advert stays awaiting payment until markPaid(adid), which only a test calls.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

    static class Cat { long id, parent; String title; List<Cat> items = new ArrayList<>(); }

    static class User { long id; String email, phone, pwd, displayname, fbuserid; }

    static class Ad {
        long id, categoryid, owner;
        String title, description, location, price, posted, expires;
        boolean onmenu, featured, urgent;
        int status;
        double amountdue;
        JSONArray features = new JSONArray();
        JSONObject contact = new JSONObject();
        List<JSONObject> media = new ArrayList<>();
    }

    record Media(String mime, byte[] bytes) { }

    static final int PUBLISHED = 0x10, AWAITING_PAYMENT = 2, PAID = 4;
    static final String[] CONTACT_KEYS = {"phone", "mobile", "sms", "skype", "email", "web"};

    private final int port;
    private HttpServer http;
    private final SimpleDateFormat dates = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final List<Cat> topCategories = new ArrayList<>();
    private final Map<Long, Cat> categories = new HashMap<>();
    private final Map<Long, List<String>> presets = new HashMap<>();
    private final JSONArray brands;
    private final Map<Long, Ad> ads = new LinkedHashMap<>();
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, Long> devices = new HashMap<>(); // device uuid -> signed-in user id, 0 for none
    private final Map<Long, Media> media = new HashMap<>();
    private long nextAd = 1000, nextUser = 1, nextMedia = 1, nextFeature = 1;

    /** Loads the seed; start() opens the port. */
    public StubServer(int port) throws IOException, JSONException {
        this.port = port;
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8));
        addCategories(seed.getJSONArray("categories"), -1, topCategories);
        JSONObject p = seed.getJSONObject("presets");
        for (java.util.Iterator<String> it = p.keys(); it.hasNext(); ) {
            String cat = it.next();
            List<String> keys = new ArrayList<>();
            for (int i = 0; i < p.getJSONArray(cat).length(); i++)
                keys.add(p.getJSONArray(cat).getString(i));
            presets.put(Long.parseLong(cat), keys);
        }
        brands = seed.getJSONArray("brands");
        JSONArray seedAds = seed.getJSONArray("ads");
        for (int i = 0; i < seedAds.length(); i++) {
            JSONObject s = seedAds.getJSONObject(i);
            Ad ad = new Ad();
            ad.id = s.getLong("id");
            ad.categoryid = s.getLong("categoryid");
            ad.title = s.getString("title");
            ad.description = s.getString("description");
            ad.location = s.getString("location");
            ad.price = s.getString("price");
            ad.posted = s.getString("date_posted");
            ad.expires = s.getString("date_expires");
            ad.onmenu = s.getInt("onmenu") > 0;
            ad.featured = s.getInt("featured") > 0;
            ad.urgent = s.getInt("urgent") > 0;
            ad.status = PUBLISHED;
            JSONArray f = s.getJSONArray("features");
            for (int j = 0; j < f.length(); j++)
                ad.features.put(feature(j + 1, f.getJSONArray(j).getString(0), f.getJSONArray(j).getString(1)));
            ad.contact = s.getJSONObject("contactinfo");
            if (s.has("photo"))
                addMedia(ad, "image/png", Files.readAllBytes(Paths.get("stubs/server/photos", s.getString("photo"))));
            ads.put(ad.id, ad);
        }
    }

    private void addCategories(JSONArray arr, long parent, List<Cat> into) throws JSONException {
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            Cat c = new Cat();
            c.id = o.getLong("catid");
            c.parent = parent;
            c.title = o.getString("title");
            if (o.has("items"))
                addCategories(o.getJSONArray("items"), c.id, c.items);
            into.add(c);
            categories.put(c.id, c);
        }
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** The billing service's word that an advert is paid: it is then paid and published. */
    public synchronized void markPaid(long adid) {
        Ad ad = ads.get(adid);
        ad.status = PAID | PUBLISHED;
        ad.amountdue = 0;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String[] p = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        String device = ex.getRequestHeaders().getFirst("deviceid");
        byte[] body = ex.getRequestBody().readAllBytes();
        int status = 200;
        JSONObject r;
        try {
            if (method.equals("GET") && p[0].equals("media") && p.length == 2) {
                Media m = media.get(Long.parseLong(p[1]));
                if (m != null) {
                    send(ex, 200, m.mime(), m.bytes());
                    return;
                }
                r = null;
            } else {
                r = route(method, p, query(ex.getRequestURI().getRawQuery()), body, device,
                        ex.getRequestHeaders().getFirst("Content-Type"));
            }
            if (r == null) {
                status = 404;
                r = code(404, "Not found");
            }
        } catch (JSONException | NumberFormatException e) {
            status = 400;
            r = code(400, "Bad request: " + e.getMessage());
        }
        log(method + " " + ex.getRequestURI() + " -> " + status);
        send(ex, status, "application/json; charset=utf-8", ("{\"response\":" + r + "}").getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject route(String method, String[] p, Map<String, String> q, byte[] body, String device, String type)
            throws JSONException {
        String what = method + " " + p[0] + (p.length > 1 ? "/" + (p[1].matches("-?\\d+") ? "#" : p[1]) : "");
        long id = p.length > 1 && p[1].matches("-?\\d+") ? Long.parseLong(p[1]) : 0;
        JSONObject json = method.equals("GET") || p[0].equals("media") ? null
                : new JSONObject(body.length == 0 ? "{}" : new String(body, StandardCharsets.UTF_8));
        switch (what) {
            case "POST device": return device(device);
            case "GET categories": return categories();
            case "GET brands": return new JSONObject().put("lastupdated", now()).put("brands", brands);
            case "GET presetfeatures/#": return presets(id);
            case "GET ads/menu": return ads(published(a -> a.onmenu));
            case "GET ads/latest": return ads(published(a -> true).stream().limit(20).collect(Collectors.toList()));
            case "GET ads/#": return ads(window(published(inCategory(id)), q.getOrDefault("startindex", "0"), q.getOrDefault("endindex", "10")));
            case "POST ads/search": return search(json);
            case "PUT ads/#": return putAd(id, json, device);
            case "GET ad/#": return ads.containsKey(id) ? ads(List.of(ads.get(id))) : null;
            case "POST ad/#": return updateAd(id, json, device);
            case "GET transaction/#": return transaction(id);
            case "PUT user": return register(json, device);
            case "POST user": return login(json, device);
            case "POST user/facebooklink": return facebookLink(json, device);
            case "POST media/#": return upload(id, body, type, device);
            default: return null;
        }
    }

    // ---- devices and users

    private JSONObject device(String device) throws JSONException {
        if (device != null && devices.containsKey(device))
            return code(1001, "Device known").put("uuid", device);
        String uuid = UUID.randomUUID().toString();
        devices.put(uuid, 0L);
        return code(device == null || device.isEmpty() ? 1000 : 1002, "Device registered").put("uuid", uuid);
    }

    private User signedIn(String device) {
        return device == null ? null : users.get(devices.getOrDefault(device, 0L));
    }

    private User findUser(Predicate<User> test) {
        return users.values().stream().filter(test).findFirst().orElse(null);
    }

    private JSONObject register(JSONObject b, String device) throws JSONException {
        String email = b.optString("emailaddr").trim(), phone = b.optString("phonenumber").trim(), pwd = b.optString("pwd");
        if (email.isEmpty() || phone.isEmpty() || pwd.isEmpty())
            return code(1003, "E-mail address, phone number and password are required");
        if (findUser(u -> email.equalsIgnoreCase(u.email)) != null)
            return code(1001, "This e-mail address is already registered");
        if (findUser(u -> phone.equals(u.phone)) != null)
            return code(1002, "This phone number is already registered");
        String name = (b.optString("fname") + " " + b.optString("lname")).trim();
        User u = newUser(email, b.optString("displayname").trim().isEmpty() ? (name.isEmpty() ? email : name) : b.optString("displayname").trim());
        u.phone = phone;
        u.pwd = pwd;
        if (device != null && devices.containsKey(device))
            devices.put(device, u.id);
        return code(1000, "Welcome " + u.displayname).put("userid", u.id).put("displayname", u.displayname);
    }

    private User newUser(String email, String displayname) {
        User u = new User();
        u.id = nextUser++;
        u.email = email;
        u.displayname = displayname;
        users.put(u.id, u);
        return u;
    }

    private JSONObject login(JSONObject b, String device) throws JSONException {
        String who = b.optString("phonenumber").trim(), pwd = b.optString("pwd");
        if (who.isEmpty() || pwd.isEmpty())
            return code(1006, "A phone number or e-mail address and a password are needed");
        User u = findUser(x -> who.equals(x.phone) || who.equalsIgnoreCase(x.email));
        if (u == null)
            return code(1001, "No user with this phone number or e-mail address");
        if (!pwd.equals(u.pwd))
            return code(1004, "Wrong password");
        return code(1005, "Welcome back " + u.displayname).put("uuid", signIn(device, u))
                .put("userid", u.id).put("displayname", u.displayname);
    }

    /** Signs the device in as the user; an unknown device gets a new uuid. */
    private String signIn(String device, User u) {
        if (device == null || !devices.containsKey(device))
            device = UUID.randomUUID().toString();
        devices.put(device, u.id);
        return device;
    }

    /**
     * 2000 new user made from the Facebook profile, 2002 linked to the user with that e-mail,
     * 2005 already linked, 2006 linked to the user the app names; 2001 no Facebook id, 2003 that
     * user is linked to another Facebook account, 2004 no e-mail to make a user from; 2008 the app
     * names a user the server doesn't know, so it should forget it.
     */
    private JSONObject facebookLink(JSONObject b, String device) throws JSONException {
        String fb = b.optString("fbuserid").trim(), email = b.optString("email").trim();
        long userid = Long.parseLong(b.optString("userid", "-1").trim());
        if (fb.isEmpty())
            return code(2001, "Facebook did not give a user id");
        User u = findUser(x -> fb.equals(x.fbuserid));
        int code;
        if (u != null) {
            code = 2005;
        } else if (userid > 0) {
            u = users.get(userid);
            if (u == null)
                return code(2008, "Your account is unknown here, please sign in again");
            if (u.fbuserid != null)
                return code(2003, "Your account is linked to another Facebook account");
            code = 2006;
        } else if (email.isEmpty()) {
            return code(2004, "Facebook did not give an e-mail address");
        } else if ((u = findUser(x -> email.equalsIgnoreCase(x.email))) != null) {
            code = 2002;
        } else {
            u = newUser(email, b.optString("displayname").trim().isEmpty() ? email : b.optString("displayname").trim());
            code = 2000;
        }
        u.fbuserid = fb;
        signIn(device, u);
        return code(code, "Linked to Facebook").put("userid", u.id).put("displayname", u.displayname)
                .put("facebookid", fb.matches("\\d+") ? Long.parseLong(fb) : 0);
    }

    // ---- categories and ads

    private JSONObject categories() throws JSONException {
        return new JSONObject().put("lastupdated", now()).put("categories", tree(topCategories));
    }

    private JSONArray tree(List<Cat> cats) throws JSONException {
        JSONArray arr = new JSONArray();
        for (Cat c : cats) {
            JSONObject o = new JSONObject().put("catid", String.valueOf(c.id)).put("title", c.title)
                    .put("endnode", c.items.isEmpty() ? "1" : "0");
            if (!c.items.isEmpty())
                o.put("items", tree(c.items));
            arr.put(o);
        }
        return arr;
    }

    private JSONObject presets(long categoryid) throws JSONException {
        JSONArray arr = new JSONArray();
        List<String> keys = presets.getOrDefault(categoryid, List.of());
        for (int i = 0; i < keys.size(); i++)
            arr.put(new JSONObject().put("order", String.valueOf(i + 1)).put("categoryid", String.valueOf(categoryid))
                    .put("featurekey", keys.get(i)));
        return new JSONObject().put("lastupdated", now()).put("presetfeatures", arr);
    }

    /** The category and all below it; -1 is every category. */
    private Predicate<Ad> inCategory(long categoryid) {
        Set<Long> ids = new HashSet<>();
        List<Cat> todo = new ArrayList<>(categoryid == -1 ? topCategories : List.of());
        if (categories.containsKey(categoryid))
            todo.add(categories.get(categoryid));
        while (!todo.isEmpty()) {
            Cat c = todo.remove(todo.size() - 1);
            ids.add(c.id);
            todo.addAll(c.items);
        }
        return a -> ids.contains(a.categoryid);
    }

    /** Published adverts that pass the test, newest first. */
    private List<Ad> published(Predicate<Ad> test) {
        return ads.values().stream().filter(a -> (a.status & PUBLISHED) != 0).filter(test)
                .sorted(Comparator.comparing((Ad a) -> a.posted).thenComparing(a -> a.id).reversed())
                .collect(Collectors.toList());
    }

    private static List<Ad> window(List<Ad> list, String start, String end) {
        int from = Math.min(Math.max(Integer.parseInt(start), 0), list.size());
        return list.subList(from, Math.max(from, Math.min(Integer.parseInt(end), list.size())));
    }

    private JSONObject ads(List<Ad> list) throws JSONException {
        JSONArray arr = new JSONArray();
        for (Ad a : list)
            arr.put(new JSONObject().put("id", String.valueOf(a.id)).put("categoryid", String.valueOf(a.categoryid))
                    .put("urgent", a.urgent ? "1" : "0").put("featured", a.featured ? "1" : "0").put("onmenu", a.onmenu ? "1" : "0")
                    .put("date_posted", a.posted).put("date_expires", a.expires).put("title", a.title)
                    .put("description", a.description).put("location", a.location).put("price", a.price)
                    .put("status", String.valueOf(a.status)).put("features", a.features)
                    .put("mediaitems", new JSONArray(a.media)).put("contactinfo", a.contact));
        return new JSONObject().put("lastupdated", now()).put("ads", arr);
    }

    private JSONObject search(JSONObject b) throws JSONException {
        String criteria = b.optString("criteria").trim().toLowerCase(), location = b.optString("location").trim().toLowerCase();
        double min = number(b.optString("minPrice"), Double.NEGATIVE_INFINITY), max = number(b.optString("maxPrice"), Double.POSITIVE_INFINITY);
        boolean urgent = b.optBoolean("urgent"), featured = b.optBoolean("featured"), photos = b.optBoolean("photos");
        List<Ad> found = published(inCategory(b.optLong("categoryid", -1)).and(a ->
                (a.title + " " + a.description).toLowerCase().contains(criteria)
                && a.location.toLowerCase().contains(location)
                && number(a.price, Double.NaN) >= min && number(a.price, Double.NaN) <= max
                && (!urgent || a.urgent) && (!featured || a.featured) && (!photos || !a.media.isEmpty())));
        int index = b.optInt("index", 0);
        return ads(window(found, String.valueOf(index), String.valueOf(index + b.optInt("limit", 15))));
    }

    private static double number(String s, double empty) {
        try {
            return s.trim().isEmpty() ? empty : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /** Creates an advert of the signed-in user: published when free, else awaiting payment. */
    private JSONObject putAd(long categoryid, JSONObject b, String device) throws JSONException {
        User u = signedIn(device);
        if (u == null)
            return code(501, "Please log in or register to post an advert");
        if (!categories.containsKey(categoryid) || b.optString("title").trim().isEmpty())
            return code(1002, "The advert could not be created");
        Ad ad = new Ad();
        ad.id = nextAd++;
        ad.owner = u.id;
        ad.categoryid = categoryid;
        fill(ad, b);
        ad.amountdue = Math.max(0, b.optDouble("paymentrequired", 0));
        ad.status = ad.amountdue > 0 ? AWAITING_PAYMENT : PUBLISHED;
        Date posted = new Date();
        ad.posted = dates.format(posted);
        ad.expires = b.optString("endDate");
        try {
            dates.parse(ad.expires);
        } catch (ParseException e) {
            ad.expires = dates.format(new Date(posted.getTime() + 86400000L * Math.max(1, b.optInt("numDays", 30))));
        }
        ads.put(ad.id, ad);
        return code(1000, ad.amountdue > 0 ? "Your advert will be published once paid" : "Your advert has been published")
                .put("adid", String.valueOf(ad.id)).put("status", String.valueOf(ad.status)).put("features", ad.features);
    }

    /** The owner's advert, or the refusal: 501 not signed in, 601 not the owner's advert. */
    private Object ownAd(long adid, String device) throws JSONException {
        User u = signedIn(device);
        Ad ad = ads.get(adid);
        if (u == null)
            return code(501, "Please log in first");
        return ad != null && ad.owner == u.id ? ad : code(601, "This advert is not yours");
    }

    private JSONObject updateAd(long adid, JSONObject b, String device) throws JSONException {
        Object own = ownAd(adid, device);
        if (!(own instanceof Ad ad))
            return (JSONObject) own;
        fill(ad, b);
        return code(600, "Your advert has been updated").put("features", ad.features);
    }

    private void fill(Ad ad, JSONObject b) throws JSONException {
        ad.title = b.optString("title").trim();
        ad.description = b.optString("description");
        ad.location = b.optString("location");
        ad.price = b.optString("price");
        ad.urgent = b.optBoolean("urgent");
        ad.featured = "1".equals(b.optString("featured"));
        ad.onmenu = "1".equals(b.optString("visbleonmenu"));
        ad.features = new JSONArray();
        JSONArray f = b.optJSONArray("features");
        for (int i = 0; f != null && i < f.length(); i++) {
            JSONObject o = f.getJSONObject(i);
            ad.features.put(feature(o.optInt("featureorder", i + 1), o.optString("featurekey"), o.optString("featureval")));
        }
        ad.contact = new JSONObject();
        JSONObject c = b.optJSONObject("contactinfo");
        for (String key : CONTACT_KEYS)
            if (c != null && !c.optString(key).trim().isEmpty())
                ad.contact.put(key, c.optString(key).trim());
    }

    private JSONObject feature(int order, String key, String text) throws JSONException {
        return new JSONObject().put("featureid", String.valueOf(nextFeature++)).put("order", String.valueOf(order))
                .put("feature", key).put("text", text);
    }

    private JSONObject transaction(long adid) throws JSONException {
        Ad ad = ads.get(adid);
        if (ad == null)
            return code(1002, "No such advert");
        return new JSONObject().put("transaction", new JSONObject().put("transactionid", "TX" + adid)
                .put("adid", String.valueOf(adid)).put("status", String.valueOf(ad.status))
                .put("amountdue", String.valueOf(ad.amountdue)));
    }

    /** Stores a photo of the owner's advert and lists it among the advert's media items. */
    private JSONObject upload(long adid, byte[] bytes, String type, String device) throws JSONException {
        Object own = ownAd(adid, device);
        if (!(own instanceof Ad ad))
            return (JSONObject) own;
        if (bytes.length == 0)
            return code(1002, "No photo received");
        JSONObject item = addMedia(ad, type == null ? "application/octet-stream" : type, bytes);
        return code(1000, "Photo uploaded").put("mediaid", item.getString("mediaid")).put("url", item.getString("url"));
    }

    /** Keeps a photo, served at media/<id>, and lists it among the advert's media items. */
    private JSONObject addMedia(Ad ad, String mime, byte[] bytes) throws JSONException {
        long mediaid = nextMedia++;
        media.put(mediaid, new Media(mime, bytes));
        BufferedImage img = null;
        try {
            img = ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            // not an image format the JDK reads: no size
        }
        JSONObject item = new JSONObject().put("mediaid", String.valueOf(mediaid)).put("description", "").put("mime", mime)
                .put("url", "http://localhost:" + port + "/media/" + mediaid)
                .put("width", String.valueOf(img == null ? 0 : img.getWidth()))
                .put("height", String.valueOf(img == null ? 0 : img.getHeight()));
        ad.media.add(item);
        return item;
    }

    // ---- plumbing

    private static JSONObject code(int code, String message) {
        return new JSONObject(Map.of("code", String.valueOf(code), "message", message));
    }

    private String now() {
        return dates.format(new Date());
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        return q;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private static void log(String s) {
        System.out.println("[stubserver] " + s);
    }

    /** Starts the server on localhost, port args[0] or 8080; runs until killed. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new StubServer(port).start();
        log("listening on http://localhost:" + port + "/");
    }
}
