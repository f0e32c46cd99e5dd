/*
 * Stand-in for the account (sign-in) service of api.account.example, which is not rebuilt: it
 * answers the login, SMS code, registration, bind and token calls of the account SDK from what
 * the user typed. A login by phone, SMS code, email or third-party token finds the user of that
 * phone, email or token, or makes one (is_register 1), and hands out a fresh access token; a
 * password given once is kept and a different one later is refused (code 21402); a password
 * check wants 6 to 16 characters; a new email account is made only once the code mailed to it
 * comes back (register_token); an SSO login continues the account of a token it handed
 * out. A bind call without verify_code sends a code to the phone; with one, it binds the phone to the
 * caller once a code went to that phone (no SMS is sent here, so any code typed is taken).
 * Answers use the account SDK's envelope: {"meta": {"code": 0, "msg": ""}, "response": {...}}.
 */
package appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class Accounts {

    static final int WRONG_PASSWORD = 21402;
    static final int NOT_LOGGED_IN = 10109;
    static final int BAD_REQUEST = 10001;

    private final Map<String, JsonObject> usersByKey = new HashMap<>();
    private final Map<Long, String> passwords = new HashMap<>();
    private final Map<String, JsonObject> usersByToken = new HashMap<>();
    private final Map<String, AppServer.Call> pendingRegistrations = new HashMap<>();
    /** The phones a bind code was sent to (a bind call without verify_code), until the bind uses it. */
    private final Map<String, Boolean> bindCodesSent = new HashMap<>();
    private long nextUid = 1000;

    AppServer.Reply route(String path, AppServer.Call call) {
        switch (path) {
            case "oauth/access_token.json":
                return login(call);
            case "common/login_verify_code.json":
            case "common/voice_verify_code.json":
            case "common/verify_code.json":
            case "common/email_verify_code.json":
                return call.get("phone") == null && call.get("email") == null
                        ? fail(BAD_REQUEST, "phone or email is required") : ok(new JsonObject());
            case "common/is_registered.json":
                return isRegistered(call);
            case "common/check_password.json": {
                String password = call.get("password");
                return password == null || password.length() < 6 || password.length() > 16
                        ? fail(BAD_REQUEST, "the password must have 6 to 16 characters") : ok(new JsonObject());
            }
            case "sso/access_token.json":
                return ssoLogin(call);
            case "users/register.json":
                return login(call);
            case "users/create.json":
                return createVerified(call);
            case "users/bind_phone.json":
            case "users/register_bind_phone.json":
            case "users/assoc_phone.json":
            case "users/register_assoc_phone.json":
                return bindPhone(call);
            case "users/logout.json":
                if (call.token != null) {
                    usersByToken.remove(call.token);
                }
                return ok(new JsonObject());
            case "common/auth_list.json": {
                JsonObject response = new JsonObject();
                response.add("data", new JsonArray());
                return ok(response);
            }
            case "common/fuzzy_token.json": {
                if (call.token == null || !usersByToken.containsKey(call.token)) {
                    return fail(NOT_LOGGED_IN, "not logged in");
                }
                JsonObject response = new JsonObject();
                response.addProperty("access_token", call.token);
                return ok(response);
            }
            default:
                return fail(BAD_REQUEST, "unknown account call " + path);
        }
    }

    /** The account id of an access token handed out here, else null. */
    String accountOf(String token) {
        JsonObject user = token == null ? null : usersByToken.get(token);
        return user == null ? null : user.get("id").getAsString();
    }

    /** The screen name of the account of an access token handed out here, else "". */
    String nameOf(String token) {
        JsonObject user = token == null ? null : usersByToken.get(token);
        return user == null ? "" : user.get("screen_name").getAsString();
    }

    private static AppServer.Reply envelope(int code, String msg, JsonObject response) {
        JsonObject meta = new JsonObject();
        meta.addProperty("code", code);
        meta.addProperty("msg", msg);
        JsonObject body = new JsonObject();
        body.add("meta", meta);
        if (response != null) {
            body.add("response", response);
        }
        return AppServer.Reply.json(body);
    }

    private static AppServer.Reply ok(JsonObject response) {
        return envelope(0, "", response);
    }

    private static AppServer.Reply fail(int code, String msg) {
        return envelope(code, msg, null);
    }

    /** The key of the identity a call names: phone (with calling code), email or platform token. */
    private static String identity(AppServer.Call call) {
        if (call.get("phone") != null) {
            String cc = call.get("phone_cc") == null ? "86" : call.get("phone_cc");
            return "phone:" + cc + ":" + call.get("phone");
        }
        if (call.get("email") != null) {
            return "email:" + call.get("email").toLowerCase();
        }
        if (call.get("external_token") != null) {
            return "platform:" + call.get("platform") + ":" + call.get("external_token");
        }
        if (call.get("token") != null) {
            return "operator:" + call.get("token");
        }
        return null;
    }

    private JsonObject newUser(String key, AppServer.Call call) {
        JsonObject user = new JsonObject();
        long uid = nextUid++;
        user.addProperty("id", uid);
        user.addProperty("screen_name", "user" + uid);
        user.addProperty("avatar", "");
        if (call.get("phone") != null) {
            user.addProperty("phone", call.get("phone"));
            user.addProperty("phone_cc", Integer.parseInt(call.get("phone_cc") == null ? "86" : call.get("phone_cc").replaceAll("\\D", "0")));
        }
        if (call.get("email") != null) {
            user.addProperty("email", call.get("email"));
        }
        usersByKey.put(key, user);
        return user;
    }

    private AppServer.Reply login(AppServer.Call call) {
        String key = identity(call);
        if (key == null) {
            return fail(BAD_REQUEST, "phone, email or token is required");
        }
        JsonObject user = usersByKey.get(key);
        boolean created = user == null;
        if (created && call.get("email") != null && "1".equals(call.get("is_register"))) {
            String registerToken = UUID.randomUUID().toString().replace("-", "");
            pendingRegistrations.put(registerToken, call);
            JsonObject response = new JsonObject();
            response.addProperty("need_verify_email", "true");
            response.addProperty("register_token", registerToken);
            return ok(response);
        }
        if (created) {
            user = newUser(key, call);
        }
        long uid = user.get("id").getAsLong();
        String password = call.get("password");
        if (password != null) {
            String kept = passwords.get(uid);
            if (kept == null) {
                passwords.put(uid, password);
            } else if (!kept.equals(password)) {
                return fail(WRONG_PASSWORD, "wrong password");
            }
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        usersByToken.put(token, user);
        long now = System.currentTimeMillis() / 1000;
        JsonObject response = new JsonObject();
        response.addProperty("uid", uid);
        response.addProperty("id_ex", String.valueOf(uid));
        response.addProperty("access_token", token);
        response.addProperty("refresh_token", UUID.randomUUID().toString().replace("-", ""));
        response.addProperty("expires_at", now + 30L * 24 * 3600);
        response.addProperty("refresh_expires_at", now + 90L * 24 * 3600);
        response.addProperty("refresh_time", 24 * 3600);
        response.addProperty("is_register", created ? 1 : 0);
        response.addProperty("platform", call.get("platform") == null ? "" : call.get("platform"));
        response.add("user", user.deepCopy());
        response.addProperty("user_ex", user.toString());
        return ok(response);
    }

    /** Makes the account of an email registration once the code mailed to it comes back. */
    private AppServer.Reply createVerified(AppServer.Call call) {
        AppServer.Call pending = call.get("register_token") == null ? null : pendingRegistrations.get(call.get("register_token"));
        if (pending == null) {
            return login(call);
        }
        if (call.get("verify_code") == null || call.get("verify_code").isEmpty()) {
            return fail(BAD_REQUEST, "verify_code is required");
        }
        pendingRegistrations.remove(call.get("register_token"));
        newUser(identity(pending), pending);
        return login(pending);
    }

    /** Logs in again the user whose access token another app of the same account holds. */
    private AppServer.Reply ssoLogin(AppServer.Call call) {
        JsonObject user = usersByToken.get(String.valueOf(call.get("check_access_token")));
        if (user == null) {
            return fail(NOT_LOGGED_IN, "no signed-in account to continue with");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        usersByToken.put(token, user);
        JsonObject response = new JsonObject();
        response.addProperty("uid", user.get("id").getAsLong());
        response.addProperty("access_token", token);
        response.addProperty("expires_at", System.currentTimeMillis() / 1000 + 30L * 24 * 3600);
        response.add("user", user.deepCopy());
        return ok(response);
    }

    private AppServer.Reply isRegistered(AppServer.Call call) {
        String key = identity(call);
        JsonObject user = key == null ? null : usersByKey.get(key);
        JsonObject response = new JsonObject();
        response.addProperty("is_registered", user == null ? 0 : 1);
        if (user != null) {
            response.add("user", user.deepCopy());
        }
        return ok(response);
    }

    private AppServer.Reply bindPhone(AppServer.Call call) {
        JsonObject user = call.token == null ? null : usersByToken.get(call.token);
        if (user == null) {
            return fail(NOT_LOGGED_IN, "not logged in");
        }
        if (call.get("phone") == null) {
            return fail(BAD_REQUEST, "phone is required");
        }
        String key = identity(call);
        if (call.get("verify_code") == null) {
            // the bind screen's "get code": a code goes to the phone; nothing is bound yet
            bindCodesSent.put(key, true);
            return ok(new JsonObject());
        }
        if (bindCodesSent.remove(key) == null) {
            return fail(BAD_REQUEST, "the verify code is wrong or has expired");
        }
        JsonObject holder = usersByKey.get(key);
        if (holder != null && holder != user) {
            JsonObject response = new JsonObject();
            response.addProperty("is_registered", 1);
            response.add("user", holder.deepCopy());
            return envelope(BAD_REQUEST, "this phone belongs to another account", response);
        }
        user.addProperty("phone", call.get("phone"));
        user.addProperty("phone_cc", call.get("phone_cc") == null ? "86" : call.get("phone_cc"));
        usersByKey.put(key, user);
        JsonObject response = new JsonObject();
        response.addProperty("uid", user.get("id").getAsLong());
        response.add("user", user.deepCopy());
        return ok(response);
    }
}
