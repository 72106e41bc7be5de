// Stand-in for the town's content platform and the other outside servers the app talks to (parking
// operator, air-quality service, YouTube/Vimeo/Dailymotion APIs, news feeds, images, PDFs). One JDK
// HttpServer set, serving the folder -Dbackend.data (default stubs/backend/data).
//
// API for test authors:
//   Backend b = Backend.start();  // serves ports 80 (HTTP), 443 (HTTPS, key -Dbackend.keystore) and
//                                 // 1115 (HTTP) on the address www.smart-town.example resolves to
//                                 // (hosts file -Djdk.net.hosts.file). Idempotent; a start() from
//                                 // another class loader (Robolectric sandbox) stops the servers of
//                                 // the earlier one (kept in System.getProperties() under
//                                 // "backend.servers") and takes over, with fresh state: so call
//                                 // start() in each @Before rather than keeping an old instance.
//   java backend.Backend          // the same in a process of its own (the start command's), until
//                                 // stopped; prints one line once serving.
//   b.reset();                    // back to the data folder: forgets answers, requests and state.
//   b.answer(part, status, body); // until reset, a request whose path?query (as sent, or with `//`
//                                 // collapsed) contains part gets status and body (JSON type when
//                                 // body starts with { or [, else text); it changes no state.
//                                 // The latest matching answer wins.
//   b.requests();                 // "METHOD host path?query" of every request in order (host without
//                                 // port, path and query as sent, e.g. "GET www.smart-town.example
//                                 // //v2/mobile_app/home?id=42").
//   State the app's requests change (all reset by reset()):
//   b.selectedCategories(regId);  // notification categories selected for reg_id (names); the data
//                                 // file's selected_categories until a POST changes them.
//   b.userInformations(regId);    // {first_name, last_name, email} last posted for reg_id, or null.
//   b.tokens();                   // fcm_reg_id values sent to register_user, in order.
//   b.reports();                  // received reports: Report.parts (part name -> text, e.g.
//                                 // "report[desc]"), Report.picture/pictureType/pictureName (the
//                                 // file part report[picture], or null).
//
// Request -> file (host ignored; the path has `//` collapsed and outer slashes dropped; D/N is the path):
//   1. if data/D/N is a folder: the first query value V (in query order) for which data/D/N/V or
//      data/D/N/V.<ext> exists (news_event_item?id=42&item_id=7 -> news_event_item/7.json,
//      get_map_block?title=Plan -> get_map_block/Plan.json, youtube videos?id=X -> videos/X.json);
//   2. else data/D/N or data/D/N.<ext> (home?id=42 -> v2/mobile_app/home.json, /feed/ -> feed.xml,
//      indice_ATMO.php -> indice_ATMO.php); none: 404.
//   Content type by extension: json, xml (RSS), html, png, jpg, pdf; any other is text; text is UTF-8.
// Requests with state, by last path segment (whatever the method), then answered with their file:
//   get_user_notification_categories: the file with selected_categories replaced by the reg_id's state;
//   post_user_notification_categories (reg_id, id, value=true|false): selects/unselects the category of
//     that id in get_user_notification_categories's existing_categories;
//   post_user_all_notification_categories (reg_id, value): selects all or none;
//   post_user_notification_informations (reg_id, first_name, last_name, email): stored;
//   register_user (fcm_reg_id): token stored;
//   reports (multipart POST): report stored;
//   sendExportTransactions.php (form POST secret, date_debut, date_fin as yyyyMMdd_HHmmss): 403 unless
//     secret = md5 hex of today's yyyyMMdd; else the file's {"result": [...]} where each transaction's
//     "ago" (minutes before date_fin) becomes "log_datetime", keeping those between date_debut and
//     date_fin, wrapped as while(1);/*{...}*/ (no file: 404).
//
// Sample data (app_id 42; images are small solid PNG/JPEG under img/, icons/ and assets/):
//   v2/mobile_app/home.json: gallery of 2 jpg, packer.color "12, 110, 80", categories: Agenda and News
//     (no blocks), Carte (one map block "Plan"), Culture (one rss block: culture feed), Mairie (one web
//     block), Ma ville (the six dedicated titles, pdf "Bulletin municipal", category "Démarches" (web
//     with url only, pdf), rss "Fil d'infos" (news feed), map "Plan", web "Site de la mairie" (link and
//     url), web "Piscine" (url only), videos YouTube aBcD3fGh1jK, Vimeo 76979871, Dailymotion x7tgad0
//     titled "Vidéo" until their providers answer "Vœux du maire", "La ville vue du ciel", "Carnaval
//     2024"), Signalement (Voirie, Éclairage public).
//   v2/mobile_app: news_event_item/7.json (news), 8.json (event, has "ends"), events.json (2 events),
//     council.json (3), phone_book.json (3), get_flurry_token.txt.
//   business_pages/42/get_past_notifs.json: a web row, an apptab row (cat//Signalement), an accueil row.
//   mobile_app/get_user_notification_categories.json: Travaux (id 1), Culture (2), Alertes (3); Travaux
//     and Alertes selected.
//   business_pages/42/get_map_block|get_map_markers/Plan.json: categories parcs ("Parcs et jardins",
//     icons/parc.png) and marches (empty label, img_url null: the app's fallback
//     assets/marche_goutte_30x30.png); markers: 2 parcs (Parc du Château has no desc), 1 marches, 1
//     musees (a category the block doesn't list).
//   mobile_app/parking_data.json, P1000/City/json/send/sendExportTransactions.php.json: street A1+A2 2
//     running of 10 spots (green), B1 2 of 4 (yellow; one more out of the 24 h range), C1 3 of 3 (red).
//   feed.xml (town-news /feed/): items of 02/04 (media:content), 15/04 (enclosure), 05/04/2024 (<img>
//     in content:encoded); culture/feed.xml: 2 items without images, the second has no pubDate (it has
//     ev:startdate). indice_ATMO.php "3 7"; docs/bulletin.pdf; pages/*.html.
//
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {

    /** A received multipart report. */
    public static final class Report {
        public final Map<String, String> parts = new LinkedHashMap<>();
        public byte[] picture;
        public String pictureType;
        public String pictureName;
    }

    private static final String KEY = "backend.servers";
    private static final String CATEGORIES = "get_user_notification_categories";
    private static Backend instance;

    private final Path data = Paths.get(System.getProperty("backend.data", "stubs/backend/data"));
    private final List<HttpServer> servers = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final List<Object[]> answers = new ArrayList<>();
    private final Map<String, List<String>> selected = new HashMap<>();
    private final Map<String, Map<String, String>> informations = new HashMap<>();
    private final List<String> tokens = new ArrayList<>();
    private final List<Report> reports = new ArrayList<>();

    public static synchronized Backend start() {
        Object running = System.getProperties().get(KEY);
        if (instance != null && running == instance.servers) {
            return instance;
        }
        if (running instanceof List) {
            for (Object server : (List<?>) running) {
                ((HttpServer) server).stop(0);
            }
        }
        instance = new Backend();
        try {
            instance.listen();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.getProperties().put(KEY, instance.servers);
        return instance;
    }

    /** The start command's backend process: prints one line once serving, then serves until stopped. */
    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Backend ready");
        Thread.currentThread().join();
    }

    public synchronized void reset() {
        requests.clear();
        answers.clear();
        selected.clear();
        informations.clear();
        tokens.clear();
        reports.clear();
    }

    public synchronized void answer(String pathPart, int status, String body) {
        answers.add(0, new Object[] {pathPart, status, body});
    }

    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized List<String> selectedCategories(String regId) {
        try {
            return selection(regId, categoriesFile());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized Map<String, String> userInformations(String regId) {
        return informations.get(regId);
    }

    public synchronized List<String> tokens() {
        return new ArrayList<>(tokens);
    }

    public synchronized List<Report> reports() {
        return new ArrayList<>(reports);
    }

    private void listen() throws Exception {
        InetAddress address = InetAddress.getByName("www.smart-town.example");
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "backend");
            thread.setDaemon(true);
            return thread;
        });
        HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer server : Arrays.asList(HttpServer.create(new InetSocketAddress(address, 80), 0),
                https, HttpServer.create(new InetSocketAddress(address, 1115), 0))) {
            server.createContext("/", this::handle);
            server.setExecutor(pool);
            server.start();
            servers.add(server);
        }
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "jalsano".toCharArray();
        KeyStore store = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        // The first provider's: in a Robolectric sandbox Conscrypt, where SunJSSE's session class
        // fails to initialise (Conscrypt's EC parameters reject the binary curves).
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        // As sent: getRawPath() would take the "v2" of "//v2/..." for an authority.
        String target = exchange.getRequestURI().toString();
        int mark = target.indexOf('?');
        String rawQuery = mark < 0 ? null : target.substring(mark + 1);
        String path = (mark < 0 ? target : target.substring(0, mark)).replaceAll("/+", "/");
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        Object[] answer = null;
        synchronized (this) {
            requests.add(exchange.getRequestMethod() + " " + host + " " + target);
            for (Object[] a : answers) {
                String part = (String) a[0];
                if (target.contains(part) || (path + (rawQuery == null ? "" : "?" + rawQuery)).contains(part)) {
                    answer = a;
                    break;
                }
            }
        }
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (answer != null) {
                String text = (String) answer[2];
                send(exchange, (Integer) answer[1], text.getBytes(StandardCharsets.UTF_8),
                        text.startsWith("{") || text.startsWith("[") ? type("json") : type(""));
            } else {
                serve(exchange, decode(path), query(rawQuery), body);
            }
        } catch (Exception e) {
            send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8), type(""));
        }
    }

    private void serve(HttpExchange exchange, String path, Map<String, String> query, byte[] body) throws Exception {
        String name = path.substring(path.lastIndexOf('/') + 1);
        String regId = query.get("reg_id");
        String value = query.get("value");
        synchronized (this) {
            switch (name) {
                case CATEGORIES: {
                    Path file = file(path, query);
                    if (file != null) {
                        JsonObject categories = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                        categories.add("selected_categories", new Gson().toJsonTree(selection(regId, categories)));
                        send(exchange, 200, categories.toString().getBytes(StandardCharsets.UTF_8), type("json"));
                        return;
                    }
                    break;
                }
                case "post_user_notification_categories": {
                    JsonObject categories = categoriesFile();
                    List<String> chosen = selection(regId, categories);
                    for (JsonElement category : categories.getAsJsonArray("existing_categories")) {
                        JsonObject c = category.getAsJsonObject();
                        if (c.get("id").getAsString().equals(query.get("id"))) {
                            chosen.remove(c.get("name").getAsString());
                            if ("true".equals(value)) {
                                chosen.add(c.get("name").getAsString());
                            }
                        }
                    }
                    selected.put(regId, chosen);
                    break;
                }
                case "post_user_all_notification_categories": {
                    List<String> chosen = new ArrayList<>();
                    if ("true".equals(value)) {
                        for (JsonElement category : categoriesFile().getAsJsonArray("existing_categories")) {
                            chosen.add(category.getAsJsonObject().get("name").getAsString());
                        }
                    }
                    selected.put(regId, chosen);
                    break;
                }
                case "post_user_notification_informations": {
                    Map<String, String> user = new LinkedHashMap<>();
                    for (String key : new String[] {"first_name", "last_name", "email"}) {
                        user.put(key, query.get(key));
                    }
                    informations.put(regId, user);
                    break;
                }
                case "register_user":
                    tokens.add(query.get("fcm_reg_id"));
                    break;
                case "reports":
                    if (body.length > 0) {
                        reports.add(multipart(exchange.getRequestHeaders().getFirst("Content-Type"), body));
                    }
                    break;
                case "sendExportTransactions.php":
                    transactions(exchange, path, query(new String(body, StandardCharsets.UTF_8)));
                    return;
                default:
                    break;
            }
        }
        Path file = file(path, query);
        if (file == null) {
            send(exchange, 404, ("Not found: " + path).getBytes(StandardCharsets.UTF_8), type(""));
        } else {
            send(exchange, 200, Files.readAllBytes(file), type(file.getFileName().toString()));
        }
    }

    /** The parking operator's export: transactions dated relative to date_fin, wrapped. */
    private void transactions(HttpExchange exchange, String path, Map<String, String> form) throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        byte[] digest = MessageDigest.getInstance("MD5").digest(day.format(new Date()).getBytes(StandardCharsets.UTF_8));
        Path file = file(path, form);
        if (!String.format("%032x", new BigInteger(1, digest)).equals(form.get("secret"))) {
            send(exchange, 403, "Bad secret".getBytes(StandardCharsets.UTF_8), type(""));
            return;
        }
        if (file == null) {
            send(exchange, 404, ("Not found: " + path).getBytes(StandardCharsets.UTF_8), type(""));
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
        Date from = format.parse(form.get("date_debut"));
        Date to = format.parse(form.get("date_fin"));
        JsonObject export = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        JsonArray result = new JsonArray();
        for (JsonElement element : export.getAsJsonArray("result")) {
            JsonObject transaction = element.getAsJsonObject().deepCopy();
            Date at = new Date(to.getTime() - transaction.remove("ago").getAsLong() * 60000L);
            if (!at.before(from) && !at.after(to)) {
                transaction.addProperty("log_datetime", format.format(at));
                result.add(transaction);
            }
        }
        export.add("result", result);
        send(exchange, 200, ("while(1);/*" + export + "*/").getBytes(StandardCharsets.UTF_8), type(""));
    }

    private JsonObject categoriesFile() throws IOException {
        Path file = file("/mobile_app/" + CATEGORIES, new HashMap<>());
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    /** The reg_id's selected category names (a copy), the file's until a POST set them. */
    private List<String> selection(String regId, JsonObject categories) {
        if (selected.containsKey(regId)) {
            return new ArrayList<>(selected.get(regId));
        }
        List<String> names = new ArrayList<>();
        for (JsonElement name : categories.getAsJsonArray("selected_categories")) {
            names.add(name.getAsString());
        }
        return names;
    }

    private Path file(String path, Map<String, String> query) throws IOException {
        Path file = data.resolve(path.replaceAll("^/+|/+$", ""));
        if (Files.isDirectory(file)) {
            for (String value : query.values()) {
                Path found = pick(file, value);
                if (found != null) {
                    return found;
                }
            }
        }
        return file.getParent() == null ? null : pick(file.getParent(), file.getFileName().toString());
    }

    /** dir/name, or else dir/name.<ext>. */
    private static Path pick(Path dir, String name) throws IOException {
        if (name.isEmpty() || name.contains("/") || !Files.isDirectory(dir)) {
            return null;
        }
        if (Files.isRegularFile(dir.resolve(name))) {
            return dir.resolve(name);
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(f -> f.getFileName().toString().startsWith(name + ".") && Files.isRegularFile(f))
                    .sorted().findFirst().orElse(null);
        }
    }

    private static String type(String fileName) {
        switch (fileName.substring(fileName.lastIndexOf('.') + 1)) {
            case "json": return "application/json; charset=utf-8";
            case "xml": return "application/rss+xml; charset=utf-8";
            case "html": return "text/html; charset=utf-8";
            case "png": return "image/png";
            case "jpg": return "image/jpeg";
            case "pdf": return "application/pdf";
            default: return "text/plain; charset=utf-8";
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    /** Query string or form body to an ordered map of decoded names and values. */
    private static Map<String, String> query(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                values.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return values;
    }

    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static final Pattern TYPE = Pattern.compile("(?im)^Content-Type:\\s*(.+?)\\s*$");

    private static Report multipart(String contentType, byte[] body) {
        byte[] delimiter = ("\r\n--" + contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"))
                .getBytes(StandardCharsets.ISO_8859_1);
        byte[] all = new byte[body.length + 2];
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        Report report = new Report();
        int at = indexOf(all, delimiter, 0);
        while (at >= 0 && at + delimiter.length + 1 < all.length && all[at + delimiter.length] != '-') {
            int start = at + delimiter.length + 2;
            int head = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(all, delimiter, head + 4);
            String headers = new String(all, start, head - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(all, head + 4, next);
            Matcher name = NAME.matcher(headers);
            Matcher fileName = FILENAME.matcher(headers);
            Matcher type = TYPE.matcher(headers);
            if (fileName.find()) {
                report.picture = content;
                report.pictureName = fileName.group(1);
                report.pictureType = type.find() ? type.group(1) : null;
            } else if (name.find()) {
                report.parts.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            at = next;
        }
        return report;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
