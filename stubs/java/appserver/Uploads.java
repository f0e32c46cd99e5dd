/*
 * Part of the app server stand-in (see AppServer): the Qiniu-style upload host up.qiniu.example
 * that the upload SDK sends files to. Upload tokens are "<access key>:<HMAC-SHA1 sign>:<policy>"
 * with the policy {"scope": "app:<key>", "deadline": <epoch s>} in URL-safe base64, signed here
 * with this server's own secret; a forged or late token is refused. Form upload: POST / as
 * multipart (token, key, file, optional crc32). Chunked upload: POST mkblk/<block size>, then
 * bput/<ctx>/<offset> for the next chunks of a block, then mkfile/<file size>/key/<base64 key>
 * with the blocks' ctx list as body; each call carries "Authorization: UpToken <token>". Stored
 * files are served at https://photocdn.example/<key>.
 */
package appserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Uploads {

    private static final String ACCESS_KEY = "appserver";
    private final byte[] secret = new byte[20];
    private final Map<String, byte[]> files;
    /** Blocks of chunked uploads by ctx: the bytes received so far. */
    private final Map<String, ByteArrayOutputStream> blocks = new HashMap<>();
    private long nextBlock = 1;

    Uploads(Map<String, byte[]> files) {
        this.files = files;
        new SecureRandom().nextBytes(secret);
    }

    /** A signed upload token for key, good for ttl seconds. */
    String token(String key, long ttlSeconds) {
        JsonObject policy = new JsonObject();
        policy.addProperty("scope", "app:" + key);
        policy.addProperty("deadline", System.currentTimeMillis() / 1000 + ttlSeconds);
        String encoded = base64(policy.toString().getBytes(StandardCharsets.UTF_8));
        return ACCESS_KEY + ":" + base64(sign(encoded)) + ":" + encoded;
    }

    /** The key that a token lets through, or null for a forged, malformed or late token. */
    private String allowedKey(String token) {
        String[] parts = token == null ? new String[0] : token.split(":");
        if (parts.length != 3 || !MessageDigest.isEqual(base64(sign(parts[2])).getBytes(StandardCharsets.UTF_8),
                parts[1].getBytes(StandardCharsets.UTF_8))) {
            return null;
        }
        JsonObject policy = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.UTF_8)).getAsJsonObject();
        if (policy.get("deadline").getAsLong() < System.currentTimeMillis() / 1000) {
            return null;
        }
        String scope = policy.get("scope").getAsString();
        return scope.substring(scope.indexOf(':') + 1);
    }

    private byte[] sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().encodeToString(bytes);
    }

    AppServer.Reply route(AppServer.Call call) {
        if (!call.method.equals("POST")) {
            return AppServer.Reply.notFound();
        }
        if (call.path.isEmpty()) {
            return form(call);
        }
        String auth = call.authorization;
        String key = auth != null && auth.startsWith("UpToken ") ? allowedKey(auth.substring(8)) : null;
        if (key == null) {
            return error(401, "bad token");
        }
        String[] path = call.path.split("/");
        switch (path[0]) {
            case "mkblk": {
                // This stub never reads the block size in mkblk/<size>. The block starts as the
                // first chunk's bytes, and nothing checks that later bput calls fill it to the
                // declared size. Qiniu, by contrast, takes the size given to mkblk as the block's
                // length.
                String ctx = "block" + nextBlock++;
                ByteArrayOutputStream block = new ByteArrayOutputStream();
                block.writeBytes(call.body);
                blocks.put(ctx, block);
                return chunk(ctx, block, call.body);
            }
            case "bput": {
                ByteArrayOutputStream block = path.length > 2 ? blocks.get(path[1]) : null;
                if (block == null || !path[2].equals(String.valueOf(block.size()))) {
                    return error(701, "unknown block or wrong offset");
                }
                block.writeBytes(call.body);
                return chunk(path[1], block, call.body);
            }
            case "mkfile": {
                String named = null;
                for (int i = 2; i + 1 < path.length; i += 2) {
                    if (path[i].equals("key")) {
                        named = new String(Base64.getUrlDecoder().decode(path[i + 1]), StandardCharsets.UTF_8);
                    }
                }
                if (named != null && !named.equals(key)) {
                    return error(401, "token does not allow this key");
                }
                ByteArrayOutputStream whole = new ByteArrayOutputStream();
                String list = new String(call.body, StandardCharsets.UTF_8);
                for (String ctx : list.isEmpty() ? new String[0] : list.split(",")) {
                    ByteArrayOutputStream block = blocks.get(ctx);
                    if (block == null) {
                        return error(701, "unknown block " + ctx);
                    }
                    whole.writeBytes(block.toByteArray());
                }
                if (!path[1].equals(String.valueOf(whole.size()))) {
                    return error(400, "file size does not match its blocks");
                }
                for (String ctx : list.split(",")) {
                    blocks.remove(ctx);
                }
                return stored(key, whole.toByteArray());
            }
            default:
                return AppServer.Reply.notFound();
        }
    }

    /** Form upload: the token's key must be the key field; a crc32 field must match the file. */
    private AppServer.Reply form(AppServer.Call call) {
        Map<String, byte[]> fields = multipart(call);
        String key = fields.containsKey("token") ? allowedKey(new String(fields.get("token"), StandardCharsets.UTF_8)) : null;
        if (key == null) {
            return error(401, "bad token");
        }
        if (fields.containsKey("key") && !key.equals(new String(fields.get("key"), StandardCharsets.UTF_8))) {
            return error(401, "token does not allow this key");
        }
        byte[] file = fields.get("file");
        if (file == null) {
            return error(400, "no file");
        }
        if (fields.containsKey("crc32") && Long.parseLong(new String(fields.get("crc32"), StandardCharsets.UTF_8)) != crc32(file)) {
            return error(406, "crc32 does not match");
        }
        return stored(key, file);
    }

    private AppServer.Reply stored(String key, byte[] bytes) {
        files.put(key, bytes);
        JsonObject answer = new JsonObject();
        answer.addProperty("key", key);
        // The hash here is plain SHA-1 of the stored bytes in URL-safe base64. Qiniu's own etag
        // puts a marker byte before the SHA-1, and for a file of more than one 4 MB block it
        // hashes the blocks' SHA-1 digests instead. So a hash computed the Qiniu way on the client
        // will not equal this one.
        answer.addProperty("hash", base64(sha1(bytes)));
        answer.addProperty("fsize", bytes.length);
        answer.addProperty("url", AppServer.FILE_HOST + key);
        return AppServer.Reply.json(answer);
    }

    private static AppServer.Reply chunk(String ctx, ByteArrayOutputStream block, byte[] chunk) {
        JsonObject answer = new JsonObject();
        answer.addProperty("ctx", ctx);
        answer.addProperty("checksum", base64(sha1(chunk)));
        answer.addProperty("crc32", crc32(chunk));
        answer.addProperty("offset", block.size());
        answer.addProperty("host", "https://up.qiniu.example");
        answer.addProperty("expired_at", System.currentTimeMillis() / 1000 + 3600);
        return AppServer.Reply.json(answer);
    }

    private static AppServer.Reply error(int status, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", message);
        return new AppServer.Reply(status, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static long crc32(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        return crc.getValue();
    }

    private static byte[] sha1(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(bytes);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The parts of a multipart/form-data body by field name. */
    static Map<String, byte[]> multipart(AppServer.Call call) {
        Map<String, byte[]> fields = new HashMap<>();
        String type = call.contentType == null ? "" : call.contentType;
        int at = type.indexOf("boundary=");
        if (!type.startsWith("multipart/form-data") || at < 0) {
            return fields;
        }
        String boundary = "--" + type.substring(at + 9).replace("\"", "").split(";")[0].trim();
        // ISO-8859-1 maps each byte to one char, so offsets in the text are offsets in the body.
        String text = new String(call.body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf(boundary);
        while (start >= 0) {
            int headersStart = start + boundary.length() + 2;
            int next = text.indexOf("\r\n" + boundary, headersStart);
            int headersEnd = text.indexOf("\r\n\r\n", headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = text.substring(headersStart, headersEnd);
            int name = headers.indexOf("name=\"");
            if (name >= 0) {
                String field = headers.substring(name + 6, headers.indexOf('"', name + 6));
                fields.put(field, text.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1));
            }
            start = next + 2;
        }
        return fields;
    }
}
