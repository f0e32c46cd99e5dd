/*
 * Stand-in for the app maker's servers, which can't be had here: one small HTTP server (JDK
 * com.sun.net.httpserver) that keeps its data in memory and answers the calls that the app's code
 * makes, with the request and response shapes of the app's own request builders, parsers and
 * beans. A request for https://<host>.example/<path> reaches it as /<host>.example/<path> (see
 * ServerRedirect). Hosts: service.example (and its pre./beta./hw. twins) /api/ for the start
 * (tips, update check, ad config), the material center, the community and the print pin codes
 * (ibon/); albumservice.example
 * /api/ for private albums; photocdn.example for files (uploads, material packages, images);
 * cdn.example for the albums' default share picture (a plain grey placeholder JPEG made here).
 * api.account.example (and its pre./beta. twins): the sign-in stand-in of Accounts.
 * analytics.example/api/events: the analytics SDK's event uploads.
 * strategy.upload.example/upload/policy: upload targets; up.qiniu.example: the Qiniu-style upload
 * host (form and chunked uploads under signed upload tokens, see Uploads).
 * chaos.example/v1/strategy: the video download strategy (a config document: POST sets it).
 * strategy./openapi.cloudbeautify.example: the cloud effect list and its picture handling (cloudBeautify).
 * service.example/api/audio/sentences.json: the speech service (no recogniser: one sentence over
 * the uploaded take, no words).
 * Ads, billing, push and crash reports are not served here.
 * Run: java -cp <classes and gson> appserver.AppServer [port]   (default port 8080)
 */
package appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class AppServer {

    /** One request: its host, its path below the host (without a leading '/'), query and form fields. */
    static final class Call {
        final String method;
        final String host;
        final String path;
        final Map<String, String> params = new LinkedHashMap<>();
        final byte[] body;
        final String token;
        final String contentType;
        /** The Authorization header (the upload host's "UpToken <token>"), else null. */
        String authorization;

        Call(String method, String host, String path, String query, byte[] body, String contentType, String token) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.body = body;
            this.token = token;
            this.contentType = contentType;
            parseForm(query, params);
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            } else if (contentType != null && contentType.startsWith("multipart/form-data")) {
                // a form sent as parts (the app's text fields): each part is a field
                Uploads.multipart(this).forEach((name, value) -> params.putIfAbsent(name, new String(value, StandardCharsets.UTF_8)));
            }
        }

        String get(String key) {
            String value = params.get(key);
            return value == null || value.isEmpty() ? null : value;
        }

        long getLong(String key, long fallback) {
            try {
                String value = get(key);
                return value == null ? fallback : Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        /** The body as a JSON object, else the request's fields as one. */
        JsonObject json() {
            if (body.length > 0) {
                try {
                    JsonElement parsed = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                    if (parsed.isJsonObject()) {
                        return parsed.getAsJsonObject();
                    }
                } catch (RuntimeException notJson) {
                    // form body: fields below
                }
            }
            JsonObject fields = new JsonObject();
            params.forEach(fields::addProperty);
            return fields;
        }

        private static void parseForm(String text, Map<String, String> into) {
            if (text == null || text.isEmpty()) {
                return;
            }
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                try {
                    into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
                } catch (IllegalArgumentException notAForm) {
                    // a body sent without its own type (a file) is no form: it gives no field
                }
            }
        }
    }

    /** An answer: status, content type and bytes. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] bytes;

        Reply(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }

        static Reply json(JsonElement element) {
            return new Reply(200, "application/json; charset=utf-8", element.toString().getBytes(StandardCharsets.UTF_8));
        }

        /** The envelope that the app's callbacks read: ret 0, error_code 0, the data. */
        static Reply ok(JsonElement data) {
            JsonObject envelope = new JsonObject();
            envelope.addProperty("ret", 0);
            envelope.addProperty("error_code", 0);
            envelope.addProperty("msg", "");
            envelope.add("data", data == null ? new JsonObject() : data);
            return json(envelope);
        }

        /** A business error in the envelope: ret 1 and the given error_code. */
        static Reply fail(long errorCode, String message) {
            JsonObject envelope = new JsonObject();
            envelope.addProperty("ret", 1);
            envelope.addProperty("error_code", errorCode);
            envelope.addProperty("msg", message);
            envelope.addProperty("error", message);
            return json(envelope);
        }

        static Reply notFound() {
            return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The file host's address: a file stored under a key is read at FILE_HOST + key. */
    static final String FILE_HOST = "https://photocdn.example/";

    private final HttpServer http;
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, JsonArray> tips = new HashMap<>();
    private final List<JsonObject> releases = new ArrayList<>();
    private final Map<String, JsonObject> configs = new HashMap<>();
    private final Map<String, JsonElement> materials = new HashMap<>();
    private final JsonArray analyticsEvents = new JsonArray();
    /** The cloud effect groups posted to the effect list (cloudBeautify). */
    private final JsonArray effectGroups = new JsonArray();
    /** Print pin codes handed out (ibon/pincode.json), by code: their deadline in epoch ms. */
    private final Map<String, Long> pinCodes = new HashMap<>();
    private long nextMaterialId = 1;
    final Community community = new Community();
    final Albums albums = new Albums(community);
    final Accounts accounts = new Accounts();
    final Uploads uploads = new Uploads(files);

    private AppServer(HttpServer http) {
        this.http = http;
        // a signed-in account is one community user, whichever of its access tokens a call carries
        community.accountOf = accounts::accountOf;
        community.accountName = accounts::nameOf;
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free port. */
    public static AppServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        AppServer server = new AppServer(http);
        http.createContext("/", server::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return server;
    }

    /** The value for ServerRedirect.PROPERTY, e.g. http://127.0.0.1:8080 */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        AppServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("app server at " + server.baseUrl() + " (run the app with -D" + ServerRedirect.PROPERTY + "=" + server.baseUrl() + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String raw = exchange.getRequestURI().getRawPath();
            String[] parts = raw.substring(1).split("/", 2);
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                body = out.toByteArray();
            }
            String token = exchange.getRequestHeaders().getFirst("Access-Token");
            Call call = new Call(exchange.getRequestMethod(), parts[0], parts.length > 1 ? parts[1] : "",
                    exchange.getRequestURI().getRawQuery(), body,
                    exchange.getRequestHeaders().getFirst("Content-Type"), token);
            call.authorization = exchange.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                reply = route(call);
            }
        } catch (RuntimeException e) {
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.bytes.length == 0 ? -1 : reply.bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.bytes);
        }
    }

    private Reply route(Call call) {
        if (call.host.equals("photocdn.example")) {
            return file(call);
        }
        if (call.host.equals("cdn.example") && call.path.equals("api/res/imageurl/weixin-normal-share.jpg")) {
            return sharePicture();
        }
        if (call.host.endsWith("account.example")) {
            return accounts.route(call.path, call);
        }
        if (call.host.equals("analytics.example") && call.path.equals("api/events")) {
            return analytics(call);
        }
        if (call.host.endsWith("strategy.upload.example") && call.path.equals("upload/policy")) {
            return uploadPolicy(call);
        }
        if (call.host.equals("up.qiniu.example")) {
            return uploads.route(call);
        }
        if (call.host.equals("chaos.example") && call.path.equals("v1/strategy")) {
            return config("chaos/strategy", call, false);
        }
        if (call.host.endsWith("cloudbeautify.example")) {
            return cloudBeautify(call);
        }
        if (!call.path.startsWith("api/")) {
            return Reply.notFound();
        }
        String path = call.path.substring(4);
        if (call.host.equals("albumservice.example")) {
            return albums.route(path, call);
        }
        if (!call.host.endsWith("service.example")) {
            return Reply.notFound();
        }
        if (path.endsWith("tips/tips.json")) {
            return tips(path, call);
        }
        switch (path) {
            case "json/upgrade.json":
                return upgrade(call);
            case "json/adConfig.json":
                return config(path, call, false);
            case "common/init.json":
            case "feed/template_texts.json":
            case "business/ad_icon.json":
                return config(path, call, true);
            case "ibon/pincode.json":
                return pinCode();
            case "ibon/upload.json":
                return printUpload(call);
            case "audio/sentences.json":
                return sentences(call);
            case "feed/templates.json":
            case "feed/backgrounds.json":
                return material(path, call);
            default:
                break;
        }
        if (path.startsWith("json/")) {
            return material(path, call);
        }
        if (path.equals("tool/material/material_set.json")) {
            return materialSet(call);
        }
        return community.route(path, call);
    }

    /**
     * The cloud effect service (the picture processing is not rebuilt), in its envelope (meta, response):
     * the strategy host's effect list (strategy/handle/get) is the groups posted to it as JSON (each
     * {groupId, extra, effectList: [{effectId, extra}]}); the API host's pic/handle keeps the uploaded
     * photo on the file host and answers it done (status 1) at that address: the picture handed through.
     */
    private Reply cloudBeautify(Call call) {
        JsonObject reply = new JsonObject();
        JsonObject meta = new JsonObject();
        meta.addProperty("code", 0);
        meta.addProperty("msg", "");
        reply.add("meta", meta);
        if (call.path.equals("strategy/handle/get")) {
            if (call.contentType != null && call.contentType.startsWith("application/json")) {
                effectGroups.add(call.json());
            }
            reply.add("response", effectGroups);
            return Reply.json(reply);
        }
        byte[] photo = Uploads.multipart(call).get("photo");
        if (!call.path.equals("pic/handle") || photo == null) {
            return Reply.notFound();
        }
        String key = "cloudbeautify/" + community.newId() + ".jpg";
        files.put(key, photo);
        JsonObject status = new JsonObject();
        status.addProperty("status", 1);
        status.addProperty("picId", key);
        status.addProperty("url", FILE_HOST + key);
        reply.addProperty("response", status.toString());
        // the upload's entry (UploadInfo): the stored photo
        JsonObject upload = new JsonObject();
        upload.addProperty("type", "photo");
        upload.addProperty("data", key);
        upload.addProperty("fsize", String.valueOf(photo.length));
        upload.addProperty("mimeType", "image/jpeg");
        JsonArray data = new JsonArray();
        data.add(upload);
        reply.add("data", data);
        return Reply.json(reply);
    }

    /**
     * The speech service (a recogniser, not rebuilt): the uploaded WAV take is heard as one
     * sentence over the whole take (its length from the WAV header), with no words recognised.
     */
    private Reply sentences(Call call) {
        byte[] file = Uploads.multipart(call).get("file");
        if (file == null || file.length < 44) {
            return Reply.fail(400, "no audio");
        }
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.wrap(file).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        int bytesPerSecond = wav.getInt(28);
        long dataLength = wav.getInt(40) & 0xFFFFFFFFL;
        JsonObject sentence = new JsonObject();
        sentence.addProperty("bg", 0);
        sentence.addProperty("ed", bytesPerSecond <= 0 ? 0 : dataLength * 1000 / bytesPerSecond);
        sentence.addProperty("onebest", "");
        JsonArray items = new JsonArray();
        items.add(sentence);
        JsonObject data = new JsonObject();
        data.add("items", items);
        return Reply.ok(data);
    }

    /** A new ten-digit print pin code, good for a day (the convenience-store print flow). */
    private Reply pinCode() {
        String code = String.format("%010d", community.newId());
        long deadline = System.currentTimeMillis() + 24L * 3600 * 1000;
        pinCodes.put(code, deadline);
        JsonObject data = new JsonObject();
        data.addProperty("pincode", code);
        data.addProperty("deadline", String.valueOf(deadline));
        data.addProperty("free_num", 0);
        data.addProperty("is_free", false);
        return Reply.ok(data);
    }

    /** A picture for printing, taken under a pin code that is known and not past its deadline. */
    private Reply printUpload(Call call) {
        String code = call.get("pincode");
        Long deadline = code == null ? null : pinCodes.get(code);
        if (deadline == null || deadline < System.currentTimeMillis()) {
            return Reply.fail(404, "unknown or expired pin code");
        }
        if (call.body == null || call.body.length == 0) {
            return Reply.fail(400, "no picture");
        }
        files.put("ibon/" + code, call.body);
        JsonObject data = new JsonObject();
        data.addProperty("pincode", code);
        data.addProperty("size", call.body.length);
        return Reply.ok(data);
    }

    /** The albums' default share picture: a plain grey 64x64 JPEG. */
    private static Reply sharePicture() {
        BufferedImage picture = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Arrays.fill(((DataBufferInt) picture.getRaster().getDataBuffer()).getData(), 0xC0C0C0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(picture, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Reply(200, "image/jpeg", out.toByteArray());
    }

    /** Files: PUT or POST stores the body under the path, GET reads it back (a "!thumb" suffix is ignored). */
    private Reply file(Call call) {
        String name = call.path;
        int suffix = name.indexOf('!');
        if (suffix >= 0) {
            name = name.substring(0, suffix);
        }
        if (call.method.equals("GET")) {
            byte[] bytes = files.get(name);
            return bytes == null ? Reply.notFound() : new Reply(200, "application/octet-stream", bytes);
        }
        files.put(name, call.body);
        JsonObject stored = new JsonObject();
        stored.addProperty("url", FILE_HOST + name);
        stored.addProperty("file_size", call.body.length);
        return Reply.ok(stored);
    }

    /**
     * Upload policy (TokenFetcher, MtUploadService): count entries, each naming its upload
     * targets ("order": "qiniu", with a signed upload token for the Qiniu-style host) and the key
     * that the file is stored under; "photocdn" names the file host that serves it (url + key).
     */
    private Reply uploadPolicy(Call call) {
        JsonArray policies = new JsonArray();
        for (long i = 0; i < Math.max(1, call.getLong("count", 1)); i++) {
            JsonObject target = new JsonObject();
            String suffix = call.get("suffix") == null ? "" : call.get("suffix");
            // the upload SDK asks with "jpg", the uploader service with ".jpg": keys end in ".jpg"
            if (!suffix.isEmpty() && !suffix.startsWith(".")) {
                suffix = "." + suffix;
            }
            target.addProperty("key", (call.get("type") == null ? "file" : call.get("type")) + "/" + community.newId() + suffix);
            target.addProperty("token", call.token == null ? "" : call.token);
            target.addProperty("ttl", 3600);
            target.addProperty("url", FILE_HOST);
            target.addProperty("backup_url", FILE_HOST);
            target.addProperty("connect_timeout", 10);
            target.addProperty("socket_timeout", 30);
            JsonObject qiniu = new JsonObject();
            qiniu.addProperty("key", target.get("key").getAsString());
            qiniu.addProperty("token", uploads.token(target.get("key").getAsString(), 3600));
            qiniu.addProperty("ttl", 3600);
            // a Qiniu zone names its upload hosts as bare domains
            qiniu.addProperty("url", "up.qiniu.example");
            qiniu.addProperty("backup_url", "up.qiniu.example");
            // files above 4 MB go up in 256 KB chunks of 4 MB blocks
            qiniu.addProperty("chunk_size", 262144);
            qiniu.addProperty("threshold_size", 4194304);
            qiniu.addProperty("block_size", 4194304);
            qiniu.addProperty("connect_timeout", 10);
            qiniu.addProperty("socket_timeout", 30);
            JsonObject policy = new JsonObject();
            JsonArray order = new JsonArray();
            // the upload SDK runs each listed target by its provider: only "qiniu" takes uploads
            order.add("qiniu");
            policy.add("order", order);
            policy.add("photocdn", target);
            policy.add("qiniu", qiniu);
            policies.add(policy);
        }
        return Reply.json(policies);
    }

    /**
     * Analytics uploads (Teemo.uploadEvents): POST takes {"gid", "events": [...]} and keeps each
     * event with the gid that sent it, answering how many it took; a body without an events list
     * is refused (400), so the app keeps its events. GET lists the kept events, those of one
     * event_id when the call names it.
     */
    private Reply analytics(Call call) {
        if (call.method.equals("GET")) {
            JsonArray found = new JsonArray();
            for (JsonElement event : analyticsEvents) {
                if (call.get("event_id") == null || call.get("event_id").equals(event.getAsJsonObject().get("event_id").getAsString())) {
                    found.add(event);
                }
            }
            JsonObject list = new JsonObject();
            list.add("events", found);
            return Reply.json(list);
        }
        JsonObject upload = call.json();
        if (!upload.has("events") || !upload.get("events").isJsonArray()) {
            return new Reply(400, "text/plain", "no events".getBytes(StandardCharsets.UTF_8));
        }
        int taken = 0;
        for (JsonElement event : upload.getAsJsonArray("events")) {
            if (event.isJsonObject() && event.getAsJsonObject().has("event_id")) {
                JsonObject kept = event.getAsJsonObject().deepCopy();
                kept.add("gid", upload.get("gid"));
                analyticsEvents.add(kept);
                taken++;
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("accepted", taken);
        return Reply.json(answer);
    }

    /** Tips lists (TipsBean): POST adds one entry (cover_img, cover_des, detail_list), GET lists them in data_list. */
    private Reply tips(String path, Call call) {
        JsonArray list = tips.computeIfAbsent(path, key -> new JsonArray());
        if (!call.method.equals("GET")) {
            list.add(call.json());
        }
        JsonObject bean = new JsonObject();
        bean.add("data_list", list);
        return Reply.json(bean);
    }

    /**
     * Update check (UpgradeInfo): POST publishes a release (versionCode, isForce, contentZh,
     * contentEn, apkUrl, channel); GET answers the release with the highest versionCode, 404 while
     * none is published.
     */
    private Reply upgrade(Call call) {
        if (!call.method.equals("GET")) {
            JsonObject release = call.json();
            release.addProperty("versionCode", release.has("versionCode") ? release.get("versionCode").getAsInt() : 0);
            releases.add(release);
            return Reply.json(release);
        }
        JsonObject latest = null;
        for (JsonObject release : releases) {
            if (latest == null || release.get("versionCode").getAsInt() > latest.get("versionCode").getAsInt()) {
                latest = release;
            }
        }
        return latest == null ? Reply.notFound() : Reply.json(latest);
    }

    /**
     * A config document (AdInfo's isClose; the community's InitBean in the envelope): POST sets
     * fields, GET reads the document. Unset, a plain one is 404 and an enveloped one is empty.
     */
    private Reply config(String path, Call call, boolean enveloped) {
        JsonObject config = configs.get(path);
        if (!call.method.equals("GET")) {
            if (config == null) {
                config = new JsonObject();
                configs.put(path, config);
            }
            for (Map.Entry<String, JsonElement> field : call.json().entrySet()) {
                JsonElement value = field.getValue();
                if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                    String text = value.getAsString();
                    value = text.equals("true") || text.equals("false") ? new JsonPrimitive(Boolean.parseBoolean(text)) : value;
                }
                config.add(field.getKey(), value);
            }
        }
        if (enveloped) {
            return Reply.ok(config);
        }
        return config == null ? Reply.notFound() : Reply.json(config);
    }

    /**
     * Materials that the album picker lacks (PickerDownloadManager): "items" holds each material
     * sub-category named in zhuanji_list or holding a material of id_list; "fonts" is the text of
     * the list of json/font.json entries named in id_list.
     */
    private Reply materialSet(Call call) {
        List<String> ids = List.of(call.get("id_list") == null ? new String[0] : call.get("id_list").split(","));
        List<String> subCategories = List.of(call.get("zhuanji_list") == null ? new String[0] : call.get("zhuanji_list").split(","));
        JsonArray items = new JsonArray();
        JsonArray fonts = new JsonArray();
        for (Map.Entry<String, JsonElement> entry : materials.entrySet()) {
            JsonElement document = entry.getValue();
            JsonElement list = document.isJsonArray() ? document : document.getAsJsonObject().get("items");
            boolean wanted = document.isJsonObject() && document.getAsJsonObject().has("sub_category_id")
                    && subCategories.contains(document.getAsJsonObject().get("sub_category_id").getAsString());
            for (JsonElement material : list != null && list.isJsonArray() ? list.getAsJsonArray() : new JsonArray()) {
                boolean named = material.isJsonObject() && material.getAsJsonObject().has("material_id")
                        && ids.contains(material.getAsJsonObject().get("material_id").getAsString());
                if (named && entry.getKey().equals("json/font.json")) {
                    fonts.add(material);
                } else {
                    wanted |= named;
                }
            }
            if (wanted && document.isJsonObject()) {
                items.add(document);
            }
        }
        JsonObject set = new JsonObject();
        set.add("items", items);
        set.addProperty("fonts", fonts.toString());
        return Reply.ok(set);
    }

    /**
     * Material documents under json/<name>.json (MaterialUrls.getJsonPath, FontListRepository's
     * json/font.json; the text design's feed/templates.json and feed/backgrounds.json): the material center's catalog, a module, a sub-category with its materials
     * in "items", or a plain list. PUT sets the document (fields of an object, or a whole list);
     * POST adds one material (with a material_id when the call has none) to a list document or to
     * the "items" of an object; GET answers the document in the envelope, or, for a document nobody made, an empty one in
     * the shape its reader reads (as a server with no such materials yet): the font and text design lists are lists; a
     * module's document (a name MaterialUrls.getJsonPath gives a module, such as puzzle_detail_id_506_cid_2007, whose first
     * number is the module's id) holds in "items" the module, with that id and no categories, and a POST of a module's
     * categories adds them to it, dated (updated_at, by which MaterialDataControl.updateMelteNorData tells a tool's open
     * list to reload); so does a document named errorId=<id> (id above 0) read as a module is
     * (MaterialDataControl.requestServerData: the URL alone, for a module or special topic without a name such as 113 or 524)
     * or given categories; read with the common parameters (MaterialLoader, a sub-category's materials) it is an object
     * with no items, as are the others (the material center's catalog, errorId=0).
     */
    /** The material documents the app reads as plain lists (FontListRepository's font list, the text design's lists). */
    private static final List<String> LIST_DOCUMENTS = List.of("json/font.json", "feed/templates.json", "feed/backgrounds.json");

    /** A module's document: json/, a name of letters and ids, the module's id the first number in it (not errorId=<id>). */
    private static final Pattern MODULE_DOCUMENT = Pattern.compile("json/[a-z_]+?(\\d+)[a-z_0-9]*\\.json");

    /** A document getJsonPath names by an id it has no name for: a module's, a special topic's or a sub-category's. */
    private static final Pattern ID_DOCUMENT = Pattern.compile("json/errorId=([1-9]\\d*)\\.json");

    private static JsonElement emptyDocument(String path, boolean moduleRead) {
        if (LIST_DOCUMENTS.contains(path)) {
            return new JsonArray();
        }
        JsonObject document = new JsonObject();
        Matcher module = MODULE_DOCUMENT.matcher(path);
        Matcher byId = ID_DOCUMENT.matcher(path);
        if (module.matches() || moduleRead && byId.matches()) {
            JsonObject items = new JsonObject();
            items.addProperty("id", Long.parseLong((module.matches() ? module : byId).group(1)));
            document.add("items", items);
            return document;
        }
        document.add("items", new JsonArray());
        return document;
    }

    /** Gives a posted category or sub-category its updated_at, as the server dates what it changes. */
    private static void stampUpdatedAt(JsonElement entry, String changed) {
        if (entry.isJsonObject() && !entry.getAsJsonObject().has("updated_at")) {
            entry.getAsJsonObject().addProperty("updated_at", changed);
        }
    }

    private Reply material(String path, Call call) {
        JsonElement document = materials.get(path);
        // The app reads a document with its common parameters sent as a form (MaterialLoader).
        boolean form = call.contentType != null && (call.contentType.startsWith("application/x-www-form-urlencoded")
                || call.contentType.startsWith("multipart/form-data"));
        if (call.method.equals("GET") || form) {
            return Reply.ok(document == null ? emptyDocument(path, call.params.isEmpty()) : document);
        }
        JsonElement given = JsonParser.parseString(call.body.length == 0 ? "{}" : new String(call.body, StandardCharsets.UTF_8));
        if (call.method.equals("PUT")) {
            if (given.isJsonObject() && document != null && document.isJsonObject()) {
                for (Map.Entry<String, JsonElement> field : given.getAsJsonObject().entrySet()) {
                    document.getAsJsonObject().add(field.getKey(), field.getValue());
                }
            } else {
                document = given;
                if (document.isJsonObject() && !document.getAsJsonObject().has("items")) {
                    document.getAsJsonObject().add("items", new JsonArray());
                }
            }
            materials.put(path, document);
            return Reply.ok(document);
        }
        if (document == null) {
            // a document nobody made is the empty one GET answers
            document = emptyDocument(path, given.isJsonObject() && given.getAsJsonObject().has("categories"));
            materials.put(path, document);
        }
        JsonElement items = document.isJsonArray() ? document : document.getAsJsonObject().get("items");
        if (items != null && items.isJsonObject() && given.isJsonObject()) {
            // a module: the posted categories (with their sub-categories and materials) join its own, each
            // category and sub-category stamped with the time of the change (updated_at, seconds) unless the post gives one
            JsonObject module = items.getAsJsonObject();
            JsonArray categories = module.has("categories") ? module.getAsJsonArray("categories") : new JsonArray();
            String changed = String.valueOf(System.currentTimeMillis() / 1000);
            for (JsonElement category : given.getAsJsonObject().has("categories")
                    ? given.getAsJsonObject().getAsJsonArray("categories") : new JsonArray()) {
                stampUpdatedAt(category, changed);
                if (category.isJsonObject() && category.getAsJsonObject().get("sub_categories") instanceof JsonArray) {
                    category.getAsJsonObject().getAsJsonArray("sub_categories").forEach(sub -> stampUpdatedAt(sub, changed));
                }
                categories.add(category);
            }
            module.add("categories", categories);
            return Reply.ok(module);
        }
        if (items == null || !items.isJsonArray() || !given.isJsonObject()) {
            return Reply.fail(1, "this document has no list to add a material to");
        }
        JsonObject material = given.getAsJsonObject();
        if (!material.has("material_id")) {
            material.addProperty("material_id", nextMaterialId);
        }
        nextMaterialId = Math.max(nextMaterialId, material.get("material_id").getAsLong()) + 1;
        items.getAsJsonArray().add(material);
        if (document.isJsonObject()) {
            document.getAsJsonObject().addProperty("num", items.getAsJsonArray().size());
        }
        return Reply.ok(material);
    }
}
