/*
 * Tests walk the profile-side screens: chat about a resolved exercise, the paged history list,
 * referral and app sharing, web pages loaded by slug or by URL, and viewing and editing a
 * student's or a teacher's profile. Most tests build server state through api, register and
 * resolvedExo, then log a user in and drive activities. They poll with idleUntil until the
 * asynchronous loads land. withServer runs a block against another server address, and CLOSED
 * makes requests fail so that the offline paths are checked. findList and resolvedList locate a
 * list by its adapter rather than by its id.
 */
package com.telvifen.apps.postexoma;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.telvifen.apps.postexoma.adapter.ExoResoluAdapter;
import com.telvifen.apps.postexoma.model.Level;
import com.telvifen.apps.postexoma.model.School;
import com.telvifen.apps.postexoma.util.Utils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Predicate;

/** Chat, history, referral sharing, web pages and the profile screens (jobs J16, J17, J21-J24). */
public class ProfileTest extends AppTestBase {

    /**
     * Depth-first search of the view tree that returns the first RecyclerView the predicate
     * accepts, or null. A view that is not a ViewGroup fails the loop condition at once, so leaf
     * views end the recursion.
     */
    static RecyclerView findList(View v, Predicate<RecyclerView> wanted) {
        if (v instanceof RecyclerView && wanted.test((RecyclerView) v)) return (RecyclerView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            RecyclerView found = findList(((ViewGroup) v).getChildAt(i), wanted);
            if (found != null) return found;
        }
        return null;
    }

    /** MainActivity header "edit_btn" -> ProfileActivity. */
    static ProfileActivity openProfile() {
        // The edit button sits in the navigation drawer header rather than in the content view, so
        // it is reached through getHeaderView(0).
        MainActivity main = startMain();
        ((NavigationView) main.findViewById(R.id.activity_main_nav_view)).getHeaderView(0).findViewById(R.id.edit_btn).performClick();
        return follow(main, ProfileActivity.class);
    }

    @Test
    public void chatAboutAResolvedExercise() {
        JsonObject student = register(false, uniqueEmail()), prof = register(true, uniqueEmail());
        int exoId = resolvedExo(student, prof, "Suites");
        // The teacher posts before the student logs in, so the message is still unread when the
        // student's list loads.
        api("POST", "message?token=" + token(prof), "exo_id=" + exoId, "content=Des questions ?");
        logIn(student);
        MainActivity main = startMain();
        RecyclerView resolved = resolvedList(main);
        assertEquals("1", text(row(resolved, 0), R.id.nb_messages));   // the teacher's unread reply
        row(resolved, 0).findViewById(R.id.contact_btn).performClick();

        ChatActivity chat = follow(main, ChatActivity.class);
        RecyclerView messages = chat.findViewById(R.id.chat_recyclerview);
        idleUntil(() -> messages.getAdapter().getItemCount() == 1);
        assertEquals("Des questions ?", text(row(messages, 0), R.id.receiver_msg));
        EditText input = chat.findViewById(R.id.chat_edit);
        input.setText("Oui, la question 2");
        // With the server closed, the send fails with the connection toast, and the typed text is
        // kept so it can be sent again.
        withServer(CLOSED, () -> {
            chat.findViewById(R.id.send_btn).performClick();
            waitToast(R.string.check_connex);
        });
        assertEquals("Oui, la question 2", input.getText().toString());
        chat.findViewById(R.id.send_btn).performClick();
        idleUntil(() -> messages.getAdapter().getItemCount() == 2);
        assertEquals("Oui, la question 2", text(row(messages, 1), R.id.sender_msg));
        assertEquals("", input.getText().toString());
        // Opening the chat marks the reply as read, so a freshly loaded list hides the unread
        // counter.
        assertEquals(View.GONE, row(resolvedList(startMain()), 0).findViewById(R.id.nb_messages).getVisibility());

        ActivityController<ChatActivity> closed = Robolectric.buildActivity(ChatActivity.class, chat.getIntent()).create().start().resume();
        // Right after resume, the latest dialog is the chat's loading dialog, and it must close
        // when the activity is destroyed.
        Dialog loading = ShadowDialog.getLatestDialog();
        closed.pause().stop().destroy();   // back pressed before the chat arrives
        assertFalse(loading.isShowing());
        // The reply that arrives after destroy still fills chats with both messages.
        idleUntil(() -> closed.get().chats.size() == 2);
    }

    private static RecyclerView resolvedList(MainActivity main) {
        select(main, R.id.exos_resolu_item);
        // The fragment and its data load after the drawer selection, so the wait is for a list
        // backed by ExoResoluAdapter that has rows; the second search then returns that same list.
        idleUntil(() -> findList(main.getWindow().getDecorView(),
                l -> l.getAdapter() instanceof ExoResoluAdapter && l.getAdapter().getItemCount() > 0) != null);
        return findList(main.getWindow().getDecorView(), l -> l.getAdapter() instanceof ExoResoluAdapter);
    }

    @Test
    public void historyShowsTeacherTransfersAndStudentTopUps() {
        JsonObject student = newSession(false);
        MainActivity main = startMain();
        select(main, R.id.history_item);
        // A new student has no history, so the empty layout appears first.
        idleUntil(() -> main.findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE);
        api("POST", "payexpress?token=" + token(student), "amount=50", "forfait_id=2");
        select(main, R.id.history_item);
        RecyclerView list = main.findViewById(R.id.history_recyclerview);
        idleUntil(() -> list.getAdapter() != null);
        assertEquals("50.0 €", text(row(list, 0), R.id.history_solde));
        // The date is shown in the form yyyy-MM-dd HH:mm:ss.
        assertTrue(text(row(list, 0), R.id.history_date).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // With 21 top-ups in all, the first load shows 20 rows, so the 21st only comes from a
        // second page.
        for (int i = 0; i < 20; i++) api("POST", "payexpress?token=" + token(student), "amount=5");
        select(main, R.id.history_item);
        RecyclerView pages = main.findViewById(R.id.history_recyclerview);
        idleUntil(() -> pages.getAdapter() != null && pages.getAdapter().getItemCount() == 20);
        failNextPageOnceThenScrollAgain(pages, 19);   // page 2 fails once: the next scroll asks for it again
        idleUntil(() -> pages.getAdapter().getItemCount() == 21);

        JsonObject prof = register(true, uniqueEmail());
        resolvedExo(student, prof, "Suites");   // 2 min at 2.5 = 5.00, the teacher's share 70 %
        logIn(prof);
        MainActivity profMain = startMain();
        select(profMain, R.id.history_item);
        RecyclerView transfers = profMain.findViewById(R.id.history_recyclerview);
        idleUntil(() -> transfers.getAdapter() != null);
        assertEquals("3.50 €", text(row(transfers, 0), R.id.history_solde));
    }

    @Test
    public void shareTheReferralLinkAndTheApp() {
        JsonObject session = newSession(false);
        MainActivity main = startMain();
        select(main, R.id.parrain_item);
        // The referral item shows an alert dialog whose share button starts a chooser.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.share_btn).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The link is the last line of the shared text, and its link query parameter carries the
        // referral id taken from the session.
        Uri link = Uri.parse(text.substring(text.lastIndexOf('\n') + 1));
        assertEquals("links.example", link.getHost());
        assertEquals("https://portal.example/join?referrer=" + twilio(session),
                link.getQueryParameter("link"));
        // Sharing also dismisses the referral dialog.
        assertFalse(dialog.isShowing());

        main.findViewById(R.id.main_user_imageview).performClick();
        // Tapping the user picture opens a new alert dialog rather than showing the referral
        // dialog again.
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // select returns the chooser intent that the app-share item started.
        Intent app = select(main, R.id.share_app_item);
        assertTrue(((Intent) app.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .contains("Android: https://download.example/android"));
    }

    @Test
    public void webPagesBySlugOrUrl() throws Exception {
        newSession(false);
        MainActivity main = startMain();
        // Each drawer item returns the intent it started; the conditions page is chosen by its
        // slug extra.
        Intent faq = select(main, R.id.about_item);
        assertEquals("condition_utilisation", select(main, R.id.conditions_item).getStringExtra("slug"));
        Intent contact = select(main, R.id.contact_item);

        WebViewActivity page = open(WebViewActivity.class, faq);
        ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.webview));
        idleUntil(() -> web.getLastLoadDataWithBaseURL() != null);
        // A slug page is rendered by filling an HTML template and loading it with the asset folder
        // as base URL, and no template placeholder may remain in it.
        assertEquals("file:///android_asset/", web.getLastLoadDataWithBaseURL().baseUrl);
        String html = web.getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<body>\n<h2>Questions fréquentes</h2>"));
        assertFalse(html.contains("{{content}}"));

        WebViewActivity chat = open(WebViewActivity.class, contact);
        // The contact item loads a fixed page by URL rather than by slug.
        assertEquals("https://portal.example/tawkchat.html", shadowOf((WebView) chat.findViewById(R.id.webview)).getLastLoadedUrl());

        // An unknown slug shows the error toast and loads no page data.
        WebViewActivity unknown = open(WebViewActivity.class, new Intent(main, WebViewActivity.class).putExtra("slug", "inconnue"));
        waitToast(R.string.error_msg);
        assertNull(shadowOf((WebView) unknown.findViewById(R.id.webview)).getLastLoadDataWithBaseURL());

        // Port 0 lets the system pick a free loopback port, which is read back through getAddress.
        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        empty.createContext("/", exchange -> {   // a server that answers 200 with no page
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("{\"page\":[]}".getBytes());
            exchange.close();
        });
        empty.start();
        // Clearing the toasts makes waitToast match only the toast from this request, not the
        // earlier unknown-slug error.
        ShadowToast.reset();
        withServer("http://127.0.0.1:" + empty.getAddress().getPort() + "/", () -> {
            open(WebViewActivity.class, faq);
            waitToast(R.string.error_msg);
        });
        empty.stop(0);
    }

    @Test
    public void viewMyProfileAsStudentAndTeacher() {
        JsonObject student = register(false, uniqueEmail()), prof = register(true, uniqueEmail());
        for (JsonObject session : new JsonObject[]{student, prof}) {   // offline before any level or class list was cached
            logIn(session);
            withServer(CLOSED, () -> {
                ProfileActivity offline = Robolectric.buildActivity(ProfileActivity.class).create().start().resume().get();
                List<Level> before = offline.levels;
                // The failed load replaces levels with a new list. Waiting for the reference to
                // change and then finding the list empty shows that an offline fetch leaves an
                // empty list.
                idleUntil(() -> offline.levels != before);
                assertTrue(offline.levels.isEmpty());
            });
        }
        // The card payment of 50 credits the balance, and the 5.00 paid for the resolved exercise
        // then leaves 45.00.
        api("POST", "create_intent?token=" + token(student), "amount=50", "payment_method_id=pm_x");
        int exoId = resolvedExo(student, prof, "Suites");   // the student pays 5.00, the teacher gets 3.50
        // A second posted exercise raises the student's count to 2, of which 1 is resolved.
        postExo(student, 1, "Limites");
        api("POST", "save/rate?token=" + token(student), "exo_id=" + exoId, "prof_id=" + prof.getAsJsonObject("user").get("id"), "rate=4", "issatisfied=1",
                "reason_dissatisfaction=Clair");
        logIn(student);
        ProfileActivity mine = openProfile();
        idleUntil(() -> text(mine, R.id.exos_textview).equals("2") && text(mine, R.id.level_textview).equals("Terminale"));
        assertEquals("Emma Eleve", text(mine, R.id.username_textview));
        assertEquals(mine.getString(R.string.student), text(mine, R.id.profile_textview));
        assertEquals("Lycée Hugo", text(mine, R.id.school_textview));
        assertEquals("1", text(mine, R.id.exos_resolus_textview));
        assertEquals("45.00", text(mine, R.id.solde_textview));
        assertEquals("Il vous reste : 18 min", text(mine, R.id.forfait_textview));

        logIn(prof);
        ProfileActivity his = openProfile();
        // The teacher's screen hides the level block, shows the teacher actions and labels the
        // count as resolved.
        idleUntil(() -> text(his, R.id.exos_resolus_textview).equals("4"));
        assertEquals("Professeur", text(his, R.id.profile_textview));
        assertEquals("1", text(his, R.id.exos_textview));
        assertEquals(his.getString(R.string.resolus), text(his, R.id.exos_label));
        assertEquals("3.50", text(his, R.id.solde_textview));
        assertEquals(View.GONE, his.findViewById(R.id.level_layout).getVisibility());
        assertEquals(View.VISIBLE, his.findViewById(R.id.prof_actions).getVisibility());

        // The phone number is changed on the server, and then a profile screen is destroyed before
        // its reply arrives. The reply still updates the locally stored connected user.
        api("POST", "edit/profile?token=" + token(prof), "tel=0700000009");
        Robolectric.buildActivity(ProfileActivity.class).create().start().resume().pause().stop().destroy();   // back before the reply
        idleUntil(() -> Utils.getConnectedUser().getTel().equals("0700000009"));
    }

    @Test
    public void editMyProfileAndPhotoAsStudent() throws Exception {
        newSession(false);
        EditProfileActivity noLevels = open(EditProfileActivity.class,   // no level list cached yet: nothing to send
                new Intent(app(), EditProfileActivity.class).putExtra("user", Utils.getConnectedUser()));
        noLevels.findViewById(R.id.edit_btn).performClick();
        assertEquals(noLevels.getString(R.string.empty_fields), ShadowToast.getTextOfLatestToast());
        ProfileActivity profile = openProfile();
        idleUntil(() -> text(profile, R.id.level_textview).equals("Terminale"));   // levels cached for the edit screen
        profile.findViewById(R.id.edit_btn).performClick();
        Intent editIntent = shadowOf(profile).getNextStartedActivity();
        EditProfileActivity edit = open(EditProfileActivity.class, editIntent);
        EditText tel = edit.findViewById(R.id.tel_edit);
        // The form is filled from the user passed in the intent.
        assertEquals("0600000002", tel.getText().toString());
        tel.setText("");
        edit.findViewById(R.id.edit_btn).performClick();
        assertEquals(edit.getString(R.string.empty_fields), ShadowToast.getTextOfLatestToast());
        tel.setText("0611223344");
        ((EditText) edit.findViewById(R.id.school_edit)).setText("Lycée Curie");
        ((Spinner) edit.findViewById(R.id.level_spinner)).setSelection(4);
        // Spinner position 4 is saved as level_id 5.
        edit.findViewById(R.id.edit_btn).performClick();
        idleUntil(edit::isFinishing);
        JsonObject user = serverUser();
        assertEquals("0611223344", user.get("tel").getAsString());
        assertEquals("Lycée Curie", user.get("school_name").getAsString());
        assertEquals(5, user.get("level_id").getAsInt());

        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), new byte[]{7, 8, 9, 10});
        // The storage permission is granted beforehand so that the gallery pick can start without
        // asking for it.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EditProfileActivity again = open(EditProfileActivity.class, editIntent);
        again.findViewById(R.id.edit_image_btn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);   // choose from the gallery
        Intent pick = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returning the file URI as the pick result uploads the photo and closes the screen. The
        // stored picture is then downloaded and compared byte for byte.
        shadowOf(again).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idleUntil(again::isFinishing);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), download("storage/" + serverUser().get("picture").getAsString()));
    }

    @Test
    public void editMyProfileAsTeacher() {
        JsonObject session = newSession(true);
        withServer(CLOSED, () -> {   // no subject list cached and the school list fails: saving still goes on
            ActivityController<EditProfileActivity> offline = Robolectric.buildActivity(EditProfileActivity.class,
                    new Intent(app(), EditProfileActivity.class).putExtra("user", Utils.getConnectedUser())).create();
            // matieres is read before start so that the wait below can detect the list being
            // replaced by the failed load.
            List<Level> before = offline.get().matieres;
            offline.start().resume().visible();
            idleUntil(() -> offline.get().matieres != before);
            offline.get().findViewById(R.id.edit_btn).performClick();
            waitToast(R.string.check_connex);
        });
        api("POST", "edit/profile?token=" + token(session), "autre_ecole=École libre");   // a saved free-text school, replaced below by a listed one
        ProfileActivity profile = openProfile();
        idleUntil(() -> profile.user.getMatieres() != null);   // the server's profile, with the subjects, is loaded
        profile.findViewById(R.id.edit_btn).performClick();
        EditProfileActivity edit = follow(profile, EditProfileActivity.class);
        ((EditText) edit.findViewById(R.id.tel_edit)).setText("0700000000");
        ((EditText) edit.findViewById(R.id.iban_edit)).setText("FR7612345");
        ((EditText) edit.findViewById(R.id.bic_edit)).setText("BNPAFRPP");
        ((EditText) edit.findViewById(R.id.address_edit)).setText("3 rue Neuve");
        ((Spinner) edit.findViewById(R.id.level_study_spinner)).setSelection(2);
        ((Spinner) edit.findViewById(R.id.princip_study_spinner)).setSelection(3);
        ((Spinner) edit.findViewById(R.id.school_type_spinner)).setSelection(1);   // commerce
        Spinner schools = edit.findViewById(R.id.school_spinner);
        // Choosing a school type loads its school list, which has 2 entries with id 3 selected.
        idleUntil(() -> schools.getAdapter() != null && schools.getAdapter().getCount() == 2
                && ((School) schools.getSelectedItem()).getId() == 3);
        Spinner matieres = edit.findViewById(R.id.matiere_spinner);
        idleUntil(() -> matieres.getAdapter() != null);
        matieres.setSelection(3);   // SVT, after the placeholder row
        // Idling lets the subject selection listener run before the save.
        shadowOf(Looper.getMainLooper()).idle();
        edit.findViewById(R.id.edit_btn).performClick();
        idleUntil(edit::isFinishing);
        JsonObject user = serverUser();
        assertEquals("0700000000", user.get("tel").getAsString());
        assertEquals("FR7612345", user.get("rib").getAsString());
        assertEquals("BNPAFRPP", user.get("swift").getAsString());
        assertEquals("3 rue Neuve", user.get("address").getAsString());
        assertEquals(2, user.get("level_prof").getAsInt());
        assertEquals("Informatique", user.get("formation_principale").getAsString());
        // Picking listed school 3 sets the saved free-text school to null.
        assertEquals(3, user.get("ecole_id").getAsInt());
        assertTrue(user.get("autre_ecole").isJsonNull());
        // The saved subjects number 3, and the last of them has id 3.
        assertEquals(3, user.getAsJsonArray("matieres").size());
        assertEquals(3, user.getAsJsonArray("matieres").get(2).getAsJsonObject().get("id").getAsInt());
    }
}
