package com.telvifen.apps.postexoma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telvifen.apps.postexoma.model.Exo;
import com.telvifen.apps.postexoma.model.User;
import com.telvifen.apps.postexoma.network.GsonHelper;
import com.telvifen.apps.postexoma.util.Utils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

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

/** Shared by the tests: the backend replacement, a main-looper wait, accounts and exercises made on the server, screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
    static final String CLOSED = "http://127.0.0.1:1/";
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

    static String token(JsonObject session) {
        return session.get("token").getAsString();
    }

    static String twilio(JsonObject session) {
        return session.getAsJsonObject("user").get("twilio_id").getAsString();
    }

    /** The connected user as the server holds it, read with the stored token. */
    static JsonObject serverUser() {
        String token = AppController.getSharedPreferences().getString("token", "");
        return api("GET", "profile", "token=" + token).getAsJsonObject("data").getAsJsonObject("user");
    }

    /** Posts a pending exercise as the student straight to the server (one photo); returns its id. */
    static int postExo(JsonObject student, int matiere, String chapitre) {
        return upload("add/exo?token=" + token(student), "file_01", JPEG, "matiere_id=" + matiere, "chapitre=" + chapitre,
                "difficulty_level=Moyen", "message=Aidez-moi").getAsJsonObject("data").getAsJsonObject("exo").get("id").getAsInt();
    }

    /** What ExoDetailActivity's solve button asks the server. */
    static void take(JsonObject prof, int exoId) {
        api("POST", "inprogress/exo?token=" + token(prof), "id=" + exoId);
    }

    /** A Mathématiques exercise of the student, taken by the teacher and resolved (board JPEG, a 2-minute call); returns its id. */
    static int resolvedExo(JsonObject student, JsonObject prof, String chapitre) {
        int id = postExo(student, 1, chapitre);
        take(prof, id);
        upload("resolved/exo?token=" + token(student), "resolution_file", JPEG, "id=" + id, "duration=120");
        return id;
    }

    static JsonObject serverExo(JsonObject session, int exoId) {
        return api("GET", "exo", "token=" + token(session), "id=" + exoId).getAsJsonObject("exo");
    }

    static Exo exo(JsonObject session, int exoId) {
        return GsonHelper.getGson().fromJson(serverExo(session, exoId), Exo.class);
    }

    /** Runs the block with the app pointed at another server (e.g. CLOSED), then restores it. */
    static void withServer(String url, Runnable block) {
        String saved = AppController.getServerUrl();
        System.setProperty("postexoma.server", url);
        try {
            block.run();
        } finally {
            System.setProperty("postexoma.server", saved);
        }
    }

    /** Scrolls to the last row with no network, so the next page fails, then scrolls there again. */
    static void failNextPageOnceThenScrollAgain(RecyclerView list, int last) {
        withServer(CLOSED, () -> {
            list.scrollToPosition(last);
            idleUntil(() -> ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition() == last
                    && !ReflectionHelpers.<Boolean>getField(list.getAdapter(), "loading"));
        });
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        list.scrollToPosition(last);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void waitToast(int text) {
        String expected = app().getString(text);
        idleUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The last message logged under the tag that starts with the prefix. */
    static String log(String tag, String prefix) {
        String found = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) if (item.msg.startsWith(prefix)) found = item.msg;
        return found;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** MainActivity of the stored session, with the plan popup already seen (lastSaved = now). */
    static MainActivity startMain() {
        AppController.getSharedPreferences().edit().putLong("lastSaved", System.currentTimeMillis() / 1000).commit();
        return launchMain();
    }

    static MainActivity launchMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clearNextStartedActivities();   // the overlay-permission screen asked for on start
        return main;
    }

    /** Picks a drawer entry; returns the activity it started, if any. */
    static Intent select(MainActivity main, int itemId) {
        NavigationView nav = main.findViewById(R.id.activity_main_nav_view);
        assertTrue(nav.getMenu().performIdentifierAction(itemId, 0));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity();
    }

    static Intent nextStarted(Activity activity) {
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the activity `from` started next, checking it is a `type`. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        return open(type, nextStarted(from));
    }

    /** The row view at a position, after laying the list out. */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
