package com.telvifen.apps.postexoma;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telvifen.apps.postexoma.model.User;
import com.telvifen.apps.postexoma.network.GsonHelper;
import com.telvifen.apps.postexoma.util.Utils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import backend.Backend;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Shared by the tests: the backend replacement, a main-looper wait, and accounts made on the server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private static final AtomicInteger COUNT = new AtomicInteger();
    private static final OkHttpClient HTTP = new OkHttpClient();

    @Before
    public void startBackend() {
        Backend.ensureStarted();
    }

    /** Runs the main looper until the condition holds (network replies arrive from other threads). */
    protected static void idleUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A call straight to the server, for setting up data; "name=value" pairs are sent as a form (POST) or query (GET). */
    protected static JsonObject api(String method, String path, String... pairs) {
        String url = AppController.getServerUrl() + path;
        FormBody.Builder form = new FormBody.Builder();
        StringBuilder query = new StringBuilder();
        for (String pair : pairs) {
            String[] kv = pair.split("=", 2);
            form.add(kv[0], kv[1]);
            query.append(query.length() == 0 && !path.contains("?") ? "?" : "&").append(pair);
        }
        Request request = method.equals("GET") ? new Request.Builder().url(url + query).build()
                : new Request.Builder().url(url).post(form.build()).build();
        try (Response response = HTTP.newCall(request).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A multipart POST straight to the server: one file part and "name=value" text parts. */
    protected static JsonObject upload(String path, String filePart, byte[] file, String... pairs) {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(filePart, "file.jpg", RequestBody.create(file, MediaType.get("image/jpeg")));
        for (String pair : pairs) body.addFormDataPart(pair.split("=", 2)[0], pair.split("=", 2)[1]);
        byte[] reply = fetch(new Request.Builder().url(AppController.getServerUrl() + path).post(body.build()).build());
        return JsonParser.parseString(new String(reply, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** The bytes the server serves at a path (e.g. a stored file under "storage/"). */
    protected static byte[] download(String path) {
        return fetch(new Request.Builder().url(AppController.getServerUrl() + path).build());
    }

    private static byte[] fetch(Request request) {
        try (Response response = HTTP.newCall(request).execute()) {
            return response.body().bytes();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected static String uniqueEmail() {
        return "user" + COUNT.incrementAndGet() + "." + System.nanoTime() + "@mail.test";
    }

    /** Registers an account on the server; returns the reply's "data" (token, user). */
    protected static JsonObject register(boolean prof, String email) {
        return prof
                ? api("POST", "register", "first_name=Paul", "last_name=Prof", "email=" + email, "password=secret",
                "tel=0600000001", "matiere_ids[]=1", "matiere_ids[]=2", "is_prof=1").getAsJsonObject("data")
                : api("POST", "register", "first_name=Emma", "last_name=Eleve", "email=" + email, "password=secret",
                "tel=0600000002", "level_id=3", "school_name=Lycée Hugo", "code=", "referrer=").getAsJsonObject("data");
    }

    /** Stores a session the way LoginActivity does after a login: token, user id and the User row. */
    protected static User logIn(JsonObject data) {
        User user = GsonHelper.getGson().fromJson(data.getAsJsonObject("user"), User.class);
        AppController.getSharedPreferences().edit().putString("token", data.get("token").getAsString())
                .putInt("userid", user.getUserId()).commit();
        Utils.removeConnectedUser();
        user.save();
        return user;
    }

    protected static JsonObject newSession(boolean prof) {
        JsonObject data = register(prof, uniqueEmail());
        logIn(data);
        return data;
    }
}
