// Stands in for the app's REST server (every path of network/ApiInterface.java, the files under
// storage/) and for its Voice token endpoint twilio/accessToken.php, neither of which can be had here.
// A small HTTP server on 127.0.0.1 with in-memory state, seeded from stubs/backend/seed.json (levels,
// subjects, schools, plans, pages, tariff). Every reply is made from that state and the request.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import okhttp3.MultipartReader;
import okio.Okio;

public class Backend {
    private static Backend instance;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final HttpServer server;
    private final JsonObject seed;
    private final Map<String, Integer> counters = new HashMap<>();
    private final List<JsonObject> users = new ArrayList<>();
    private final Map<Integer, String> passwords = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, String> resetCodes = new HashMap<>();      // email -> code made by reset-pass
    private final Map<String, String> mails = new HashMap<>();           // email -> last mail sent there (the reset link)
    private final List<JsonObject> exos = new ArrayList<>();
    private final Map<Integer, Set<Integer>> hiddenFor = new HashMap<>(); // exo id -> users who removed it from their lists
    private final List<JsonObject> messages = new ArrayList<>();
    private final List<JsonObject> transactions = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();            // storage-relative path -> bytes

    public static synchronized Backend ensureStarted() {
        if (instance == null) {
            try {
                instance = new Backend(0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        // Each test sandbox loads its own Backend; the app talks to the one the calling code sees.
        System.setProperty("postexoma.server", instance.getUrl());
        return instance;
    }

    public static void main(String[] args) throws IOException {
        Backend backend = new Backend(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend running at " + backend.getUrl());
    }

    private Backend(int port) throws IOException {
        seed = JsonParser.parseString(Files.readString(Path.of("stubs/backend/seed.json"))).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    /** The last mail the server sent to the address, as its user would read it; null if none. */
    public synchronized String mailTo(String email) { return mails.get(email); }

    // ---------------------------------------------------------------- HTTP plumbing

    private record Upload(String filename, byte[] data) {}

    private record Reply(int code, String type, byte[] body) {}

    /** A refusal that ends the request with the given HTTP code and JSON body. */
    private static class Fail extends RuntimeException {
        final int code;
        final JsonObject body;

        Fail(int code, JsonObject body) {
            super(body.toString());
            this.code = code;
            this.body = body;
        }
    }

    /** One request: query, form and multipart text fields in one map, files apart. */
    private static class Req {
        String path;
        final Map<String, List<String>> params = new HashMap<>();
        final Map<String, Upload> uploads = new HashMap<>();

        String str(String name) {
            List<String> v = params.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        String str(String name, String def) {
            String v = str(name);
            return v == null ? def : v;
        }

        int num(String name, int def) {
            String v = str(name);
            if (v == null || v.isBlank()) return def;
            try {
                return Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                throw new Fail(400, message("Valeur invalide pour " + name));
            }
        }

        int num(String name) {
            int v = num(name, Integer.MIN_VALUE);
            if (v == Integer.MIN_VALUE) throw new Fail(400, message("Champ manquant : " + name));
            return v;
        }

        double dec(String name) {
            try {
                return Double.parseDouble(str(name, "").trim());
            } catch (NumberFormatException e) {
                throw new Fail(400, message("Valeur invalide pour " + name));
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = parse(ex);
            synchronized (this) {
                reply = route(r);
            }
        } catch (Fail f) {
            reply = json(f.code, f.body);
        } catch (Exception e) {
            reply = json(500, message(e.toString()));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type());
        ex.sendResponseHeaders(reply.code(), reply.body().length == 0 ? -1 : reply.body().length);
        if (reply.body().length > 0) ex.getResponseBody().write(reply.body());
        ex.close();
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.path = ex.getRequestURI().getPath().replaceAll("^/+", "");
        addForm(r, ex.getRequestURI().getRawQuery());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        try (InputStream in = ex.getRequestBody()) {
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                addForm(r, new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } else if (type != null && type.startsWith("multipart/")) {
                String boundary = find(type, "boundary=\"?([^\";]+)");
                try (MultipartReader reader = new MultipartReader(Okio.buffer(Okio.source(in)), boundary)) {
                    MultipartReader.Part part;
                    while ((part = reader.nextPart()) != null) {
                        String disposition = part.headers().get("Content-Disposition");
                        String name = find(disposition, ";\\s*name=\"([^\"]*)\"");
                        String filename = find(disposition, "filename=\"([^\"]*)\"");
                        byte[] data = part.body().readByteArray();
                        if (filename != null) r.uploads.put(name, new Upload(filename, data));
                        else r.params.computeIfAbsent(name, k -> new ArrayList<>()).add(new String(data, StandardCharsets.UTF_8));
                    }
                }
            }
        }
        return r;
    }

    private static void addForm(Req r, String raw) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            r.params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    private static String find(String text, String regex) {
        if (text == null) return null;
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : null;
    }

    private static Reply json(int code, JsonObject body) {
        return new Reply(code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply ok(JsonObject body) { return json(200, body); }

    // ---------------------------------------------------------------- routes

    private Reply route(Req r) {
        switch (r.path) {
            case "twilio/accessToken.php": return accessToken(r);
            case "login": return ok(login(r));
            case "register": return ok(register(r));
            case "reset-pass": return ok(resetPass(r));
            case "update-pass": return ok(updatePass(r));
            case "levels": return ok(wrap("levels", seed.getAsJsonArray("levels")));
            case "matieres": return ok(wrap("matieres", seed.getAsJsonArray("matieres")));
            case "ecoles": return ok(wrap("ecoles", schools(r.str("type"))));
            case "page": return page(r.str("slug"));
            default: break;
        }
        if (r.path.startsWith("storage/")) {
            byte[] data = files.get(r.path.substring("storage/".length()));
            if (data == null) throw new Fail(404, message("Fichier introuvable"));
            String type = URLConnection.guessContentTypeFromName(r.path);
            return new Reply(200, type == null ? "application/octet-stream" : type, data);
        }
        JsonObject me = auth(r.str("token"));
        switch (r.path) {
            case "profile": return ok(profile(me));
            case "edit/profile": return ok(editProfile(me, r));
            case "edit/picture": return ok(editPicture(me, r));
            case "save-device": me.addProperty("token_device", r.str("token_device")); return ok(status(true));
            case "add/exo": return ok(addExo(me, r));
            case "exos": return ok(listExos(me, r));
            case "exo": return ok(wrap("exo", exoView(exo(r.num("id")), me)));
            case "delete/exo": return ok(deleteExo(me, exo(r.num("id"))));
            case "resend/exo": return ok(resendExo(me, exo(r.num("id"))));
            case "inprogress/exo": return ok(takeExo(me, exo(r.num("id"))));
            case "call/start": return ok(startCall(me, exo(r.num("id")), r.str("call_id")));
            case "cancel/call": return ok(cancelCall(me, exo(r.num("id"))));
            case "call/exo_inprogress": return ok(callerDetails(me, r.str("from")));
            case "resolved/exo": return ok(resolveExo(me, exo(r.num("id")), r));
            case "update_resolved": return ok(updateResolved(me, exo(r.num("id")), r));
            case "resolved/exos": return ok(listResolved(me, r));
            case "save/rate": return ok(saveRate(me, exo(r.num("exo_id")), r));
            case "messages": return ok(listMessages(me, exo(r.num("exo_id"))));
            case "message": return ok(postMessage(me, exo(r.num("exo_id")), r.str("content", "")));
            case "save/recording": return ok(saveRecording(me, exo(r.num("exo_id")), r));
            case "forfaits": return ok(wrap("forfaits", forfaits(r.str("method_pay"))));
            case "payexpress": return ok(payExpress(me, r));
            case "create_intent": return ok(createIntent(me, r));
            case "topup": return ok(topup(me, r.num("forfait_id")));
            case "ephemeral_keys": return ok(ephemeralKey(me));
            case "topuptransactions": return ok(history(me, r));
            case "virements": return ok(virements(me, r));
            default: throw new Fail(404, message("Not found"));
        }
    }

    // ---------------------------------------------------------------- accounts

    private Reply accessToken(Req r) {
        String identity = r.str("identity");
        if (identity == null || identity.isEmpty()) return new Reply(400, "text/plain; charset=utf-8", "identity manquante".getBytes(StandardCharsets.UTF_8));
        // A Twilio Voice access token is a JWT signed with an API key secret, but this stub
        // returns only the identity joined to random hex by a colon and base64url-encoded without
        // padding, so the app gets a token that carries the identity yet is neither a JWT nor
        // signed, and Twilio's services would not accept it.
        String token = Base64.getUrlEncoder().withoutPadding()
                .encodeToString((identity + ":" + randomHex(16)).getBytes(StandardCharsets.UTF_8));
        return new Reply(200, "text/plain; charset=utf-8", token.getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject register(Req r) {
        String email = r.str("email", "").trim().toLowerCase(Locale.ROOT);
        String password = r.str("password", "");
        if (email.isEmpty() || password.isEmpty()) return refusal("L'adresse e-mail et le mot de passe sont obligatoires.");
        if (userByEmail(email) != null) return refusal("Cette adresse e-mail est déjà utilisée.");
        int id = next("user");
        boolean prof = r.num("is_prof", 0) == 1;
        JsonObject u = new JsonObject();
        u.addProperty("id", id);
        u.addProperty("first_name", r.str("first_name", ""));
        u.addProperty("last_name", r.str("last_name", ""));
        u.addProperty("email", email);
        u.addProperty("tel", r.str("tel", ""));
        u.addProperty("is_prof", prof ? 1 : 0);
        u.addProperty("twilio_id", "u" + id);
        u.addProperty("solde", money(0));
        u.add("picture", JsonNull.INSTANCE);
        u.addProperty("price_per_minute", seed.get("price_per_minute").getAsDouble());
        u.addProperty("minimum_to_pay", seed.get("minimum_to_pay").getAsDouble());
        if (prof) {
            setMatieres(u, r.params.get("matiere_ids[]"));
        } else {
            u.addProperty("level_id", r.num("level_id", 0));
            u.addProperty("school_name", r.str("school_name"));
            u.addProperty("code", blankToNull(r.str("code")));
            u.addProperty("referrer", blankToNull(r.str("referrer")));
        }
        u.addProperty("created_at", now());
        users.add(u);
        passwords.put(id, password);
        return session(u);
    }

    private JsonObject login(Req r) {
        JsonObject u = userByEmail(r.str("email", "").trim().toLowerCase(Locale.ROOT));
        if (u == null || !passwords.get(id(u)).equals(r.str("password", ""))) {
            return refusal("Adresse e-mail ou mot de passe incorrect.");
        }
        return session(u);
    }

    private JsonObject session(JsonObject u) {
        String token = randomHex(20);
        tokens.put(token, id(u));
        JsonObject d = status(true).getAsJsonObject("data");
        d.addProperty("token", token);
        d.add("user", u.deepCopy());
        return wrap("data", d);
    }

    private JsonObject auth(String token) {
        Integer id = token == null ? null : tokens.get(token);
        if (id == null) throw new Fail(401, message("Unauthenticated"));
        return user(id);
    }

    private JsonObject resetPass(Req r) {
        String email = r.str("email", "").trim().toLowerCase(Locale.ROOT);
        if (userByEmail(email) == null) throw new Fail(404, refusal("Aucun compte n'utilise cette adresse e-mail."));
        String code = randomHex(16);
        resetCodes.put(email, code);
        mails.put(email, "https://app-host.example/passwordreset.html?code=" + code
                + "&email=" + URLEncoder.encode(email, StandardCharsets.UTF_8));
        return status(true);
    }

    private JsonObject updatePass(Req r) {
        String email = r.str("email", "").trim().toLowerCase(Locale.ROOT);
        String code = resetCodes.get(email);
        String password = r.str("password", "");
        if (code == null || !code.equals(r.str("code")) || password.isEmpty()) {
            throw new Fail(400, refusal("Lien de réinitialisation invalide ou expiré."));
        }
        resetCodes.remove(email);
        passwords.put(id(userByEmail(email)), password);
        return status(true);
    }

    private JsonObject profile(JsonObject me) {
        int id = id(me);
        JsonObject d = new JsonObject();
        d.add("user", me.deepCopy());
        d.addProperty("exo", count(e -> num(e, "student_id") == id && !is(e, "deleted")));
        d.addProperty("exo_resolu", count(e -> is(e, "resolved") && (num(e, "student_id") == id || num(e, "prof_id") == id)));
        Double rate = averageRate(id);
        d.addProperty("rate", rate == null ? 0 : rate);
        if (num(me, "is_prof") == 0) d.addProperty("remaining_time", remainingTime(me));
        return wrap("data", d);
    }

    private JsonObject editProfile(JsonObject me, Req r) {
        for (String key : new String[]{"first_name", "last_name", "tel", "school_name", "rib", "formation_principale",
                "autre_ecole", "address", "swift"}) {
            if (r.str(key) != null) me.addProperty(key, blankToNull(r.str(key)));
        }
        for (String key : new String[]{"level_id", "level_prof", "prepa", "ecole_id", "matiere_id"}) {
            if (r.str(key) != null) me.addProperty(key, r.num(key));
        }
        if (r.params.containsKey("matiere_ids[]")) setMatieres(me, r.params.get("matiere_ids[]"));
        if (r.str("ecole_id") != null || r.str("autre_ecole") != null) {
            String type = null;
            for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("ecoles").entrySet()) {
                if (byId(e.getValue().getAsJsonArray(), num(me, "ecole_id")) != null) type = e.getKey();
            }
            if (type == null && me.has("autre_ecole") && !me.get("autre_ecole").isJsonNull()) type = "Autre";
            me.addProperty("etablissement_key", type);
        }
        return saved(me);
    }

    private static JsonObject saved(JsonObject me) {
        JsonObject reply = wrap("user", me.deepCopy());
        reply.addProperty("state", 1);
        return reply;
    }

    private JsonObject editPicture(JsonObject me, Req r) {
        Upload picture = r.uploads.get("picture");
        if (picture == null) throw new Fail(400, refusal("Aucune image reçue."));
        me.addProperty("picture", store("users/" + id(me), picture));
        return saved(me);
    }

    private void setMatieres(JsonObject u, List<String> ids) {
        JsonArray list = new JsonArray();
        for (String s : ids == null ? List.<String>of() : ids) {
            JsonObject m = byId(seed.getAsJsonArray("matieres"), Integer.parseInt(s.trim()));
            if (m != null) list.add(m.deepCopy());
        }
        u.add("matieres", list);
        // matiere_id is the main subject: kept if still chosen, else the first one.
        if (byId(list, num(u, "matiere_id")) == null) {
            u.addProperty("matiere_id", list.size() > 0 ? num(list.get(0).getAsJsonObject(), "id") : 0);
        }
    }

    // ---------------------------------------------------------------- exercises

    private JsonObject addExo(JsonObject me, Req r) {
        if (num(me, "is_prof") == 1) throw new Fail(403, refusal("Seuls les élèves peuvent poster un exercice."));
        JsonObject matiere = byId(seed.getAsJsonArray("matieres"), r.num("matiere_id"));
        if (matiere == null) throw new Fail(400, refusal("Matière inconnue."));
        Upload file1 = r.uploads.get("file_01");
        if (file1 == null) throw new Fail(400, refusal("Ajoutez au moins une photo de l'exercice."));
        int id = next("exo");
        JsonObject level = byId(seed.getAsJsonArray("levels"), num(me, "level_id"));
        JsonObject e = new JsonObject();
        e.addProperty("id", id);
        e.addProperty("created_at", now());
        e.addProperty("matiere_id", num(matiere, "id"));
        e.addProperty("matiere", matiere.get("label").getAsString());
        e.addProperty("level", level == null ? "" : level.get("label").getAsString());
        e.addProperty("chapitre", r.str("chapitre", ""));
        e.addProperty("difficulty_level", r.str("difficulty_level", ""));
        e.addProperty("message", r.str("message", ""));
        e.addProperty("file_01", store("exos/" + id, file1));
        Upload file2 = r.uploads.get("file_02");
        e.addProperty("file_02", file2 == null ? null : store("exos/" + id, file2));
        e.addProperty("status", "pending");
        e.addProperty("student_id", id(me));
        e.addProperty("prof_id", 0);
        e.addProperty("board_id", "board-" + id + "-" + randomHex(6));
        e.add("call_id", JsonNull.INSTANCE);
        e.addProperty("duration", 0);
        e.add("montant", JsonNull.INSTANCE);
        e.add("resolution_file", JsonNull.INSTANCE);
        e.addProperty("rate", 0);
        exos.add(e);
        return success("exo", exoView(e, me));
    }

    private JsonObject listExos(JsonObject me, Req r) {
        int uid = id(me), matiere = r.num("matiere_id");
        boolean prof = num(me, "is_prof") == 1;
        List<JsonObject> list = exos.stream()
                .filter(e -> num(e, "matiere_id") == matiere)
                .filter(prof ? e -> is(e, "pending") && teaches(me, matiere) && !hidden(e, uid)
                        : e -> num(e, "student_id") == uid && (is(e, "pending") || is(e, "inprogress")))
                .sorted(newestFirst("created_at"))
                .map(e -> exoView(e, me)).collect(Collectors.toList());
        return wrap("exos", paginate(list, r, 10));
    }

    private JsonObject listResolved(JsonObject me, Req r) {
        int uid = id(me), matiere = r.num("matiere_id");
        List<JsonObject> list = exos.stream()
                .filter(e -> num(e, "matiere_id") == matiere && is(e, "resolved") && !hidden(e, uid))
                .filter(e -> num(e, "student_id") == uid || num(e, "prof_id") == uid)
                .sorted(newestFirst("resolved_at"))
                .map(e -> {
                    JsonObject v = exoView(e, me);
                    // The student's row names the teacher who solved it.
                    if (num(e, "student_id") == uid) v.addProperty("name", fullName(user(num(e, "prof_id"))));
                    return v;
                }).collect(Collectors.toList());
        return wrap("exos", paginate(list, r, 10));
    }

    private JsonObject deleteExo(JsonObject me, JsonObject e) {
        boolean owner = num(e, "student_id") == id(me);
        if (owner && !is(e, "resolved")) e.addProperty("status", "deleted");
        else if (owner || num(me, "is_prof") == 1) hiddenFor.computeIfAbsent(num(e, "id"), k -> new HashSet<>()).add(id(me));
        else throw new Fail(403, refusal("Cet exercice ne vous appartient pas."));
        return status(true);
    }

    private JsonObject resendExo(JsonObject me, JsonObject e) {
        if (num(e, "student_id") != id(me)) throw new Fail(403, refusal("Cet exercice ne vous appartient pas."));
        if (!is(e, "pending") && !is(e, "deleted")) return refusal("Cet exercice ne peut plus être renvoyé.");
        e.addProperty("status", "pending");
        e.addProperty("created_at", now());
        hiddenFor.remove(num(e, "id"));
        return success("exo", exoView(e, me));
    }

    private JsonObject takeExo(JsonObject me, JsonObject e) {
        if (num(me, "is_prof") != 1) throw new Fail(403, refusal("Réservé aux professeurs."));
        if (!teaches(me, num(e, "matiere_id"))) return refusal("Cette matière ne fait pas partie de vos matières.");
        if (!is(e, "pending")) {
            return refusal(is(e, "deleted") ? "Cet exercice n'est plus disponible."
                    : "Cet exercice est déjà pris en charge par un autre professeur.");
        }
        e.addProperty("status", "inprogress");
        e.addProperty("prof_id", id(me));
        e.addProperty("caller_id", id(me));   // kept after a cancel, so that teacher may still upload the recording
        e.addProperty("taken_at", now());
        return status(true);
    }

    private JsonObject startCall(JsonObject me, JsonObject e, String callId) {
        requireParticipant(me, e);
        e.addProperty("call_id", callId);
        return status(true);
    }

    private JsonObject cancelCall(JsonObject me, JsonObject e) {
        requireParticipant(me, e);
        if (!is(e, "inprogress")) return refusal("Aucun appel en cours pour cet exercice.");
        e.addProperty("status", "pending");
        e.addProperty("prof_id", 0);
        e.add("call_id", JsonNull.INSTANCE);
        return status(true);
    }

    private JsonObject callerDetails(JsonObject me, String from) {
        JsonObject prof = users.stream().filter(u -> u.get("twilio_id").getAsString().equals(from)).findFirst().orElse(null);
        JsonObject e = prof == null ? null : exos.stream().filter(x -> is(x, "inprogress")
                && num(x, "prof_id") == id(prof) && num(x, "student_id") == id(me)).findFirst().orElse(null);
        if (e == null) throw new Fail(404, message("Aucun exercice en cours avec cet appelant."));
        JsonObject d = new JsonObject();
        d.add("professor", prof.deepCopy());
        Double rate = averageRate(id(prof));
        if (rate == null) d.add("rate", JsonNull.INSTANCE);
        else d.addProperty("rate", rate);
        d.addProperty("exo_resolu", count(x -> is(x, "resolved") && num(x, "prof_id") == id(prof)));
        JsonObject reply = wrap("exo", exoView(e, me));
        reply.add("data", d);
        return reply;
    }

    /** The student ends the session: the board image is kept and the call is charged by the minute. */
    private JsonObject resolveExo(JsonObject me, JsonObject e, Req r) {
        if (num(e, "student_id") != id(me)) throw new Fail(403, refusal("Cet exercice ne vous appartient pas."));
        if (!is(e, "inprogress")) return refusal("Aucune séance en cours pour cet exercice.");
        Upload board = r.uploads.get("resolution_file");
        if (board == null) throw new Fail(400, refusal("Le tableau n'a pas été reçu."));
        int seconds = Math.max(0, r.num("duration", 0));
        int minutes = (seconds + 59) / 60;
        double amount = minutes * seed.get("price_per_minute").getAsDouble();
        JsonObject prof = user(num(e, "prof_id"));
        me.addProperty("solde", money(solde(me) - amount));
        prof.addProperty("solde", money(solde(prof) + amount * seed.get("prof_share").getAsDouble()));
        e.addProperty("status", "resolved");
        e.addProperty("resolved_at", now());
        e.addProperty("duration", seconds);
        e.addProperty("montant", money(amount));
        if (r.str("call_id") != null) e.addProperty("call_id", r.str("call_id"));
        e.addProperty("resolution_file", store("resolutions/" + num(e, "id"), board));
        JsonObject reply = status(true);
        JsonObject d = reply.getAsJsonObject("data");
        d.addProperty("montant", money(amount) + " " + currency());
        d.addProperty("remaining_time", remainingTime(me));
        d.addProperty("duration", minutes + " min");
        return reply;
    }

    /** The teacher's copy of the board replaces the stored resolution image. */
    private JsonObject updateResolved(JsonObject me, JsonObject e, Req r) {
        if (num(e, "prof_id") != id(me)) throw new Fail(403, refusal("Cet exercice ne vous est pas attribué."));
        Upload board = r.uploads.get("resolution_file");
        if (board == null) throw new Fail(400, refusal("Le tableau n'a pas été reçu."));
        e.addProperty("resolution_file", store("resolutions/" + num(e, "id"), board));
        if (r.str("call_id") != null) e.addProperty("call_id", r.str("call_id"));
        return status(true);
    }

    private JsonObject saveRate(JsonObject me, JsonObject e, Req r) {
        if (num(e, "student_id") != id(me)) throw new Fail(403, refusal("Cet exercice ne vous appartient pas."));
        if (!is(e, "resolved")) throw new Fail(400, refusal("Cet exercice n'est pas encore résolu."));
        e.addProperty("rate", Math.max(0, Math.min(5, r.num("rate", 0))));
        e.addProperty("issatisfied", r.num("issatisfied", 0));
        e.addProperty("reason_dissatisfaction", r.str("reason_dissatisfaction", ""));
        return status(true);
    }

    private JsonObject listMessages(JsonObject me, JsonObject e) {
        requireParticipant(me, e);
        JsonArray list = new JsonArray();
        messages.stream().filter(m -> num(m, "exo_id") == num(e, "id")).forEach(m -> {
            list.add(m.deepCopy());
            if (num(m, "user_id") != id(me)) m.addProperty("read", 1);   // read by the other side
        });
        return wrap("data", wrap("data", list));
    }

    private JsonObject postMessage(JsonObject me, JsonObject e, String content) {
        requireParticipant(me, e);
        if (content.isBlank()) throw new Fail(400, refusal("Le message est vide."));
        JsonObject m = new JsonObject();
        m.addProperty("id", next("message"));
        m.addProperty("exo_id", num(e, "id"));
        m.addProperty("user_id", id(me));
        m.addProperty("content", content);
        m.addProperty("created_at", now());
        messages.add(m);
        return success("chat", m.deepCopy());
    }

    private JsonObject saveRecording(JsonObject me, JsonObject e, Req r) {
        requireParticipant(me, e);
        Upload audio = r.uploads.get("audio_file");
        if (audio == null) throw new Fail(400, refusal("Aucun enregistrement reçu."));
        return success("path", new JsonPrimitive(store("recordings/" + num(e, "id"), audio)));
    }

    /** The stored exercise plus what is read from its student and the viewer's unread count. */
    private JsonObject exoView(JsonObject e, JsonObject viewer) {
        JsonObject v = e.deepCopy();
        JsonObject student = user(num(e, "student_id"));
        v.addProperty("name", fullName(student));
        JsonElement picture = student.get("picture");
        v.addProperty("picture", picture.isJsonNull() ? null : getUrl() + "storage/" + picture.getAsString());
        v.addProperty("twilio_id", student.get("twilio_id").getAsString());
        v.addProperty("solde", student.get("solde").getAsString());
        v.addProperty("nb_messages", messages.stream()
                .filter(m -> num(m, "exo_id") == num(e, "id") && num(m, "user_id") != id(viewer)
                        && num(m, "read") == 0).count());
        return v;
    }

    // ---------------------------------------------------------------- payments and histories

    private JsonArray forfaits(String method) {
        JsonArray list = new JsonArray();
        for (JsonElement f : seed.getAsJsonArray("forfaits")) {
            if (method == null || method.equals(f.getAsJsonObject().get("method_pay").getAsString())) list.add(f.deepCopy());
        }
        return list;
    }

    private JsonObject payExpress(JsonObject me, Req r) {
        int amount = r.num("amount");
        if (amount <= 0) return refusal("Montant invalide.");
        JsonObject forfait = null;
        if (r.str("forfait_id") != null) {
            forfait = byId(forfaits("cash"), r.num("forfait_id"));
            if (forfait == null) return refusal("Forfait inconnu.");
        }
        String code;
        do {
            code = String.format("%08d", RANDOM.nextInt(100_000_000));
        } while (transactionByCode(code) != null);
        JsonObject t = transaction(me, amount, forfait, "cash", "pending");
        t.addProperty("code", code);
        JsonObject d = new JsonObject();
        d.addProperty("token", code);
        return wrap("data", d);
    }

    private JsonObject createIntent(JsonObject me, Req r) {
        String method = r.str("payment_method_id");
        if (method == null || method.isBlank()) return refusal("Moyen de paiement manquant.");
        double amount = r.dec("amount");
        if (amount <= 0) return refusal("Montant invalide.");
        JsonObject t = transaction(me, amount, null, "card", "paid");
        t.addProperty("payment_method_id", method);
        me.addProperty("solde", money(solde(me) + amount));
        return status(true);
    }

    /** Card purchase of a plan: books it at its full price and raises the balance by that price. */
    private JsonObject topup(JsonObject me, int forfaitId) {
        JsonObject forfait = byId(forfaits("card"), forfaitId);
        if (forfait == null) throw new Fail(404, refusal("Forfait inconnu."));
        double amount = forfait.get("amount").getAsDouble();
        transaction(me, amount, forfait, "card", "paid");
        me.addProperty("solde", money(solde(me) + amount));
        return status(true);
    }

    private JsonObject ephemeralKey(JsonObject me) {
        JsonObject d = new JsonObject();
        d.addProperty("id", "ephkey_" + randomHex(12));
        d.addProperty("secret", "ek_" + randomHex(24));
        d.addProperty("customer", "cus_" + id(me));
        return wrap("data", d);
    }

    private JsonObject transaction(JsonObject me, double amount, JsonObject forfait, String method, String state) {
        JsonObject t = new JsonObject();
        t.addProperty("id", next("transaction"));
        t.addProperty("user_id", id(me));
        t.addProperty("amount", amount);
        t.addProperty("name", forfait == null ? "Recharge" : forfait.get("name").getAsString());
        t.addProperty("duration", forfait == null ? (int) (amount / seed.get("price_per_minute").getAsDouble())
                : num(forfait, "duration"));
        if (forfait != null) t.addProperty("forfait_id", num(forfait, "id"));
        t.addProperty("method_pay", method);
        t.addProperty("status", state);
        t.addProperty("created_at", now());
        transactions.add(t);
        return t;
    }

    private JsonObject history(JsonObject me, Req r) {
        List<JsonObject> list = transactions.stream().filter(t -> num(t, "user_id") == id(me))
                .sorted(newestFirst("created_at")).map(JsonObject::deepCopy).collect(Collectors.toList());
        return wrap("transactions", paginate(list, r, 20).get("data"));
    }

    /** A teacher's transfers: his share of each exercise he resolved. */
    private JsonObject virements(JsonObject me, Req r) {
        List<JsonObject> list = exos.stream().filter(e -> is(e, "resolved") && num(e, "prof_id") == id(me))
                .sorted(newestFirst("resolved_at")).map(e -> {
                    JsonObject v = new JsonObject();
                    v.addProperty("id", num(e, "id"));
                    v.addProperty("exo_id", num(e, "id"));
                    v.addProperty("montant", money(Double.parseDouble(e.get("montant").getAsString())
                            * seed.get("prof_share").getAsDouble()));
                    v.addProperty("created_at", e.get("resolved_at").getAsString());
                    return v;
                }).collect(Collectors.toList());
        return wrap("virements", paginate(list, r, 20));
    }

    // ---------------------------------------------------------------- reference lists and pages

    private JsonArray schools(String type) {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("ecoles").entrySet()) {
            if (type == null || type.equals(e.getKey())) list.addAll(e.getValue().getAsJsonArray().deepCopy());
        }
        return list;
    }

    private Reply page(String slug) {
        JsonArray list = new JsonArray();
        for (JsonElement p : seed.getAsJsonArray("pages")) {
            if (p.getAsJsonObject().get("slug").getAsString().equals(slug)) list.add(p.deepCopy());
        }
        return json(list.isEmpty() ? 404 : 200, wrap("page", list));
    }

    // ---------------------------------------------------------------- helpers

    private JsonObject paginate(List<JsonObject> all, Req r, int defaultCount) {
        int count = Math.max(1, r.num("count", defaultCount));
        int page = Math.max(1, r.num("page", 1));
        JsonArray data = new JsonArray();
        all.stream().skip((long) (page - 1) * count).limit(count).forEach(data::add);
        return wrap("data", data);
    }

    private JsonObject exo(int id) {
        return exos.stream().filter(e -> num(e, "id") == id).findFirst()
                .orElseThrow(() -> new Fail(404, refusal("Exercice introuvable.")));
    }

    private JsonObject user(int id) { return users.stream().filter(u -> id(u) == id).findFirst().orElse(null); }

    private JsonObject userByEmail(String email) {
        return users.stream().filter(u -> u.get("email").getAsString().equals(email)).findFirst().orElse(null);
    }

    private JsonObject transactionByCode(String code) {
        return transactions.stream().filter(t -> t.has("code") && t.get("code").getAsString().equals(code))
                .findFirst().orElse(null);
    }

    private void requireParticipant(JsonObject me, JsonObject e) {
        if (num(e, "student_id") != id(me) && num(e, "prof_id") != id(me) && num(e, "caller_id") != id(me)) {
            throw new Fail(403, refusal("Vous ne participez pas à cet exercice."));
        }
    }

    private boolean teaches(JsonObject prof, int matiere) {
        if (num(prof, "matiere_id") == matiere) return true;
        if (!prof.has("matieres")) return false;
        for (JsonElement m : prof.getAsJsonArray("matieres")) if (num(m.getAsJsonObject(), "id") == matiere) return true;
        return false;
    }

    private boolean hidden(JsonObject e, int userId) {
        return hiddenFor.getOrDefault(num(e, "id"), Set.of()).contains(userId);
    }

    /** Mean of the rates given to a teacher, one decimal; null before the first rate. */
    private Double averageRate(int profId) {
        List<Integer> rates = exos.stream().filter(e -> num(e, "prof_id") == profId && num(e, "rate") > 0)
                .map(e -> num(e, "rate")).collect(Collectors.toList());
        if (rates.isEmpty()) return null;
        return Math.round(rates.stream().mapToInt(Integer::intValue).average().orElse(0) * 10) / 10.0;
    }

    private long count(Predicate<JsonObject> filter) { return exos.stream().filter(filter).count(); }

    private String remainingTime(JsonObject u) {
        return (int) Math.floor(Math.max(0, solde(u)) / seed.get("price_per_minute").getAsDouble()) + " min";
    }

    private static Comparator<JsonObject> newestFirst(String dateKey) {
        Comparator<JsonObject> byDate = Comparator.comparing(o -> o.get(dateKey).getAsString());
        return byDate.thenComparing(o -> num(o, "id")).reversed();
    }

    private String store(String dir, Upload upload) {
        int dot = upload.filename().lastIndexOf('.');
        String path = dir + "/" + next("file") + (dot < 0 ? "" : upload.filename().substring(dot));
        files.put(path, upload.data());
        return path;
    }

    private int next(String kind) { return counters.merge(kind, 1, Integer::sum); }

    private String currency() { return seed.get("currency").getAsString(); }

    private static boolean is(JsonObject e, String status) { return e.get("status").getAsString().equals(status); }

    private static int num(JsonObject o, String key) {
        JsonElement v = o.get(key);
        return v == null || v.isJsonNull() ? 0 : v.getAsInt();
    }

    private static int id(JsonObject o) { return num(o, "id"); }

    private static double solde(JsonObject u) { return Double.parseDouble(u.get("solde").getAsString()); }

    private static String fullName(JsonObject u) {
        return u == null ? "" : (u.get("first_name").getAsString() + " " + u.get("last_name").getAsString()).trim();
    }

    private static JsonObject byId(JsonArray list, int id) {
        for (JsonElement e : list) if (num(e.getAsJsonObject(), "id") == id) return e.getAsJsonObject();
        return null;
    }

    private static String money(double value) { return String.format(Locale.US, "%.2f", value); }

    private static String now() { return LocalDateTime.now().format(DATE); }

    private static String blankToNull(String s) { return s == null || s.isBlank() ? null : s; }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static JsonObject status(boolean ok) {
        JsonObject d = new JsonObject();
        d.addProperty("status", ok);
        return wrap("data", d);
    }

    private static JsonObject success(String key, JsonElement value) {
        JsonObject reply = status(true);
        reply.getAsJsonObject("data").add(key, value);
        return reply;
    }

    private static JsonObject refusal(String text) {
        JsonObject reply = status(false);
        reply.getAsJsonObject("data").addProperty("message", text);
        return reply;
    }

    private static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }
}
