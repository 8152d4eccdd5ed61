package com.telvifen.apps.postexoma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telvifen.apps.postexoma.fragment.ArchiveFragment;
import com.telvifen.apps.postexoma.fragment.ClassFragment;
import com.telvifen.apps.postexoma.fragment.ClassResoluFragment;
import com.telvifen.apps.postexoma.fragment.ExoFragment;
import com.telvifen.apps.postexoma.model.Exo;
import com.telvifen.apps.postexoma.model.Level;
import com.telvifen.apps.postexoma.network.GsonHelper;
import com.telvifen.apps.postexoma.util.Cache;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;


/** Exercise lists (J8-J14): browse by subject, post, resend/delete, detail, archive, resolved list. */
public class ExoListTest extends AppTestBase {
    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
    private static final String CLOSED = "http://127.0.0.1:1/";

    @Test
    public void j8_teacherBrowsesSubjectTabsRefreshesAndGoesOfflineFromCache() {
        String student = register(false, uniqueEmail()).get("token").getAsString();
        postExo(student, 1, "Suites");
        newSession(true);
        MainActivity main = home();
        Fragment math = page(main, 1);
        TabLayout tabs = main.findViewById(R.id.exos_tablayout);
        assertEquals(4, tabs.getTabCount());
        assertEquals("Mathématiques", tabs.getTabAt(0).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.exos_capture_btn).getVisibility());
        RecyclerView list = rows(math, 1);
        assertEquals("Terminale - Suites", title(list, 0));

        postExo(student, 1, "Limites");
        refresh(math);
        assertEquals("Terminale - Limites", title(list, 0));
        assertEquals("Terminale - Suites", title(list, 1));

        // No network: the tabs are rebuilt from the "classes" cache and the list shows its empty view.
        withServer(CLOSED, () -> {
            MainActivity offline = home();
            View empty = page(offline, 2).getView().findViewById(R.id.empty_layout);
            idleUntil(() -> empty.getVisibility() == View.VISIBLE);
            TabLayout offlineTabs = offline.findViewById(R.id.exos_tablayout);
            assertEquals(4, offlineTabs.getTabCount());
            assertEquals("Physique-Chimie", offlineTabs.getTabAt(1).getText().toString());
        });
    }

    @Test
    public void j9_studentPostsAnExerciseWithTwoPhotos() throws Exception {
        String token = newSession(false).get("token").getAsString();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = home();
        RecyclerView list = page(main, 1).getView().findViewById(R.id.class_exo_recyclerview);
        main.findViewById(R.id.exos_capture_btn).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // Not made visible: drawing the photo previews (ImageView.setImageURI of a file) fails under
        // Robolectric's default graphics; everything else runs as on the device.
        AddExoActivity add = Robolectric.buildActivity(AddExoActivity.class, request).create().start().resume().get();
        ((Spinner) add.findViewById(R.id.matiere_spinner)).setSelection(1);
        ((Spinner) add.findViewById(R.id.difficulty_spinner)).setSelection(2);
        ((EditText) add.findViewById(R.id.chapitre_edit)).setText("Dérivées");
        ((EditText) add.findViewById(R.id.message_edit)).setText("Question 2 svp");

        add.findViewById(R.id.send_btn).performClick();   // no photo yet
        assertEquals(add.getString(R.string.empty_fields), ShadowToast.getTextOfLatestToast());

        byte[] second = {(byte) 0xFF, (byte) 0xD8, 9, 8, 7, (byte) 0xFF, (byte) 0xD9};
        pickPhoto(add, JPEG);
        pickPhoto(add, second);
        assertEquals(View.GONE, add.findViewById(R.id.add_photo_btn).getVisibility());
        add.findViewById(R.id.send_btn).performClick();
        idleUntil(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        JsonObject exo = api("GET", "exos", "token=" + token, "matiere_id=1")
                .getAsJsonObject("exos").getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals("Dérivées", exo.get("chapitre").getAsString());
        assertEquals("Difficile", exo.get("difficulty_level").getAsString());
        assertEquals("Question 2 svp", exo.get("message").getAsString());
        assertArrayEquals(JPEG, download("storage/" + exo.get("file_01").getAsString()));
        assertArrayEquals(second, download("storage/" + exo.get("file_02").getAsString()));

        // Back on the list, the result reloads the visible tab.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        assertEquals("Terminale - Dérivées", title(list, 0));
    }

    @Test
    public void j10_studentResendsAndDeletesPendingExercises() {
        String token = newSession(false).get("token").getAsString();
        int first = postExo(token, 1, "Fonctions").get("id").getAsInt();
        int second = postExo(token, 1, "Vecteurs").get("id").getAsInt();
        String prof = register(true, uniqueEmail()).get("token").getAsString();
        api("POST", "delete/exo?token=" + prof, "id=" + first);   // the teacher had set it aside
        MainActivity main = home();
        RecyclerView list = rows(page(main, 1), 2);
        assertEquals("Terminale - Fonctions", title(list, 1));

        withServer(CLOSED, () -> {
            click(list, 1, R.id.resend_btn);
            waitToast(R.string.check_connex);
        });
        assertFalse(ids(api("GET", "exos", "token=" + prof, "matiere_id=1")).contains(first));

        click(list, 1, R.id.resend_btn);
        waitToast(R.string.resend_success);
        assertTrue(ids(api("GET", "exos", "token=" + prof, "matiere_id=1")).contains(first));

        click(list, 0, R.id.delete_btn);
        waitToast(R.string.delete_success);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Terminale - Fonctions", title(list, 0));
        assertEquals(List.of(first), ids(api("GET", "exos", "token=" + token, "matiere_id=1")));
        assertFalse(ids(api("GET", "exos", "token=" + prof, "matiere_id=1")).contains(second));
    }

    @Test
    public void j11_studentViewsAResolvedExercise() throws Exception {
        String token = newSession(false).get("token").getAsString();
        int id = resolvedExo(token, "Intégrales");
        MainActivity main = home();
        navigate(main, R.id.exos_resolu_item);
        RecyclerView list = rows(page(main, 1), 1);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ExoDetailActivity detail = Robolectric.buildActivity(ExoDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        assertEquals("Terminale - Intégrales", text(detail, R.id.exo_title));
        assertEquals("Moyen", text(detail, R.id.exo_level));
        assertEquals("Aidez-moi", text(detail, R.id.exo_message));
        assertEquals("Emma E. - Mathématiques", text(detail, R.id.exo_user));
        // Only the non-empty file becomes a page (no second photo was sent).
        assertEquals(1, ((ViewPager) detail.findViewById(R.id.images_viewpager)).getAdapter().getCount());
        assertEquals(View.GONE, detail.findViewById(R.id.prof_actions).getVisibility());

        detail.findViewById(R.id.pdf_img).performClick();
        Intent view = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        String file = api("GET", "exo", "token=" + token, "id=" + id).getAsJsonObject("exo").get("resolution_file").getAsString();
        assertEquals(AppController.getServerUrl() + "storage/" + file, view.getDataString());
        assertArrayEquals(JPEG, download("storage/" + file));
    }

    @Test
    public void j12_teacherArchivesAnExercise() {
        String student = register(false, uniqueEmail()).get("token").getAsString();
        String chapter = "Probabilités " + System.nanoTime();
        String id = postExo(student, 1, chapter).get("id").getAsString();
        newSession(true);
        MainActivity main = home();
        Fragment math = page(main, 1);
        RecyclerView list = rows(math, 1);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ExoDetailActivity detail = Robolectric.buildActivity(ExoDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.prof_actions).getVisibility());

        withServer(CLOSED, () -> {
            archive(detail);
            waitToast(R.string.check_connex);
        });
        assertFalse(Cache.existsInArchive(id));
        assertFalse(detail.isFinishing());

        archive(detail);
        waitToast(R.string.add_to_archive);
        assertTrue(Cache.existsInArchive(id));
        assertTrue(detail.isFinishing());
        refresh(math);
        assertFalse(titles(list).contains("Terminale - " + chapter));
    }

    @Test
    public void j13_archiveBySubjectRemoveAndSolve() {
        String student = register(false, uniqueEmail()).get("token").getAsString();
        List<JsonObject> exos = List.of(postExo(student, 1, "Géométrie"), postExo(student, 1, "Statistiques"),
                postExo(student, 2, "Optique"));
        newSession(true);
        MainActivity main = home();
        for (JsonObject e : exos) Cache.putExoToArchive(GsonHelper.getGson().fromJson(e, Exo.class));
        navigate(main, R.id.exos_archive_item);
        assertEquals("Archives", text(main, R.id.main_title_textview));
        assertEquals("Terminale - Optique", title(rows(page(main, 2), 1), 0));
        RecyclerView list = rows(page(main, 1), 2);
        assertEquals(2, list.getAdapter().getItemCount());

        click(list, titles(list).indexOf("Terminale - Géométrie"), R.id.delete_btn);
        assertEquals(main.getString(R.string.rm_archive), ShadowToast.getTextOfLatestToast());
        assertFalse(Cache.existsInArchive(exos.get(0).get("id").getAsString()));
        assertEquals(List.of("Terminale - Statistiques"), titles(list));

        click(list, 0, R.id.resend_btn);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ExoDetailActivity.class.getName(), open.getComponent().getClassName());
        ExoDetailActivity detail = Robolectric.buildActivity(ExoDetailActivity.class, open).setup().get();
        assertEquals("Terminale - Statistiques", text(detail, R.id.exo_title));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.solve_btn).getVisibility());
    }

    @Test
    public void j14_studentSharesAndDeletesResolvedExercises() {
        String token = newSession(false).get("token").getAsString();
        int older = resolvedExo(token, "Intégrales");
        resolvedExo(token, "Complexes");
        MainActivity main = home();
        navigate(main, R.id.exos_resolu_item);
        RecyclerView list = rows(page(main, 1), 2);
        assertEquals(List.of("Mathématiques - Complexes", "Mathématiques - Intégrales"), titles(list));

        click(list, 0, R.id.share_btn);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Mathématiques"));

        withServer(CLOSED, () -> {
            click(list, 0, R.id.delete_btn);
            waitToast(R.string.check_connex);
        });
        assertEquals(2, list.getAdapter().getItemCount());

        click(list, 0, R.id.delete_btn);
        waitToast(R.string.delete_success);
        assertEquals(List.of("Mathématiques - Intégrales"), titles(list));
        assertEquals(List.of(older), ids(api("GET", "resolved/exos", "token=" + token, "matiere_id=1")));
    }

    // Rules the jobs rest on.

    @Test
    public void pagingAppendsThePageAfterTheFirstTenWithoutDuplicatesAndRefreshStartsOver() {
        String student = register(false, uniqueEmail()).get("token").getAsString();
        for (int i = 1; i <= 11; i++) postExo(student, 1, "Page " + i);
        String prof = newSession(true).get("token").getAsString();
        MainActivity main = home();
        Fragment math = page(main, 1);
        RecyclerView list = rows(math, 10);
        assertEquals(10, list.getAdapter().getItemCount());

        list.scrollToPosition(9);
        idleUntil(() -> list.getAdapter().getItemCount() > 10);
        assertEquals(titles(api("GET", "exos", "token=" + prof, "matiere_id=1", "page=1", "count=20")), titles(list));

        refresh(math);
        assertEquals(titles(api("GET", "exos", "token=" + prof, "matiere_id=1", "page=1", "count=10")), titles(list));
    }

    @Test
    public void teacherListHidesExosArchivedOnTheDeviceButTheStudentListDoesNot() {
        JsonObject student = register(false, uniqueEmail());
        String token = student.get("token").getAsString();
        postExo(token, 1, "Gardé");
        JsonObject archived = postExo(token, 1, "Archivé");
        String prof = newSession(true).get("token").getAsString();
        MainActivity main = home();
        Fragment math = page(main, 1);
        assertEquals("Terminale - Archivé", title(rows(math, 2), 0));

        Cache.putExoToArchive(GsonHelper.getGson().fromJson(archived, Exo.class));
        refresh(math);
        RecyclerView list = math.getView().findViewById(R.id.class_exo_recyclerview);
        assertEquals("Terminale - Gardé", title(list, 0));
        assertTrue(ids(api("GET", "exos", "token=" + prof, "matiere_id=1")).contains(archived.get("id").getAsInt()));

        logIn(student);   // same device, same archive: a student's own list is not filtered
        assertEquals(List.of("Terminale - Archivé", "Terminale - Gardé"), titles(rows(page(home(), 1), 2)));
    }

    @Test
    public void refusedSubjectsCallAlsoFallsBackToTheCacheAndTheListShowsEmpty() {
        newSession(true);
        page(home(), 1);   // caches the subjects
        // Every call refused (401/404 under a wrong base path): the unsuccessful-reply branches.
        withServer(AppController.getServerUrl() + "nowhere/", () -> {
            MainActivity refused = home();
            Fragment physics = page(refused, 2);
            View empty = physics.getView().findViewById(R.id.empty_layout);
            idleUntil(() -> empty.getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, physics.getView().findViewById(R.id.class_exo_recyclerview).getVisibility());
            assertEquals("Aucun exercice à résoudre", text(physics.getView(), R.id.empty_textview));
            assertEquals(4, ((TabLayout) refused.findViewById(R.id.exos_tablayout)).getTabCount());
        });
    }

    @Test
    public void archiveModeIsChosenByTheTitleIgnoringCase() {
        newSession(true);
        MainActivity main = home();
        assertTrue(page(main, 1) instanceof ClassFragment);
        show(main, "ARCHIVES", false);
        assertTrue(page(main, 1) instanceof ArchiveFragment);
        show(main, main.getString(R.string.exo_archive), true);   // archive wins over resolved
        assertTrue(page(main, 1) instanceof ArchiveFragment);
        show(main, "Archive", false);                            // not the exact title
        assertTrue(page(main, 1) instanceof ClassFragment);
        show(main, main.getString(R.string.exos_resolus), true);
        assertTrue(page(main, 1) instanceof ClassResoluFragment);
        assertEquals("Exercices résolus", text(main, R.id.main_title_textview));
    }

    private static MainActivity home() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void show(MainActivity main, String title, boolean resolu) {
        main.createExoFragment(title, resolu);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void navigate(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.activity_main_nav_view)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the block with the app pointed at another server (e.g. a closed port), then restores it. */
    private static void withServer(String url, Runnable block) {
        String saved = AppController.getServerUrl();
        System.setProperty("postexoma.server", url);
        try {
            block.run();
        } finally {
            System.setProperty("postexoma.server", saved);
        }
    }

    /** Posts an exercise as a student straight to the server (multipart, one photo); returns it. */
    private static JsonObject postExo(String token, int matiere, String chapitre) {
        return upload("add/exo?token=" + token, "file_01", JPEG, "matiere_id=" + matiere, "chapitre=" + chapitre,
                "difficulty_level=Moyen", "message=Aidez-moi").getAsJsonObject("data").getAsJsonObject("exo");
    }

    /** A math exercise of the student, taken by a new teacher and resolved (board JPEG, 90 s); returns its id. */
    private static int resolvedExo(String student, String chapitre) {
        int id = postExo(student, 1, chapitre).get("id").getAsInt();
        String prof = register(true, uniqueEmail()).get("token").getAsString();
        api("POST", "inprogress/exo?token=" + prof, "id=" + id);
        upload("resolved/exo?token=" + student, "resolution_file", JPEG, "id=" + id, "duration=90");
        return id;
    }

    /** Add-photo button, "gallery" in its dialog, then the picker's answer: a JPEG file's URI. */
    private static void pickPhoto(AddExoActivity add, byte[] jpeg) throws Exception {
        add.findViewById(R.id.add_photo_btn).performClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 1, 1);
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), jpeg);
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    private static void archive(ExoDetailActivity detail) {
        detail.findViewById(R.id.archive_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void waitToast(int text) {
        String expected = RuntimeEnvironment.getApplication().getString(text);
        idleUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The page (ClassFragment, ArchiveFragment or ClassResoluFragment) of one subject's tab, once it has a view. */
    private static Fragment page(MainActivity main, int matiere) {
        Fragment[] found = new Fragment[1];
        idleUntil(() -> {
            ExoFragment exos = (ExoFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content);
            if (exos == null || !exos.isAdded()) return false;
            for (Fragment p : exos.getChildFragmentManager().getFragments()) {
                if (((Level) p.getArguments().getSerializable("class")).getId() == matiere && p.getView() != null) found[0] = p;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The page's list once it holds at least n rows. */
    private static RecyclerView rows(Fragment page, int n) {
        RecyclerView list = page.getView().findViewById(R.id.class_exo_recyclerview);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= n);
        return list;
    }

    /** Pulls the page's list to refresh (the listener the page set) and waits for the reply. */
    private static void refresh(Fragment page) {
        SwipeRefreshLayout layout = page.getView().findViewById(R.id.refresh_layout);
        // A next page asked for by scrolling may still be on its way: the page takes any reply that
        // comes after a reload for page 1, so its reply must come first.
        RecyclerView list = page.getView().findViewById(R.id.class_exo_recyclerview);
        idleUntil(() -> list.getAdapter() == null || !ReflectionHelpers.<Boolean>getField(list.getAdapter(), "loading"));
        layout.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
        idleUntil(() -> !layout.isRefreshing());
    }

    private static void click(RecyclerView list, int position, int button) {
        idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(button).performClick();
    }

    /** A row's title as the adapter binds it. */
    @SuppressWarnings("unchecked")
    private static String title(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, position);
        return text(holder.itemView, R.id.exo_title);
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) titles.add(title(list, i));
        return titles;
    }

    /** "<level> - <chapitre>" of each exercise in a server list reply. */
    private static List<String> titles(JsonObject reply) {
        List<String> titles = new ArrayList<>();
        for (JsonElement e : reply.getAsJsonObject("exos").getAsJsonArray("data")) {
            titles.add(e.getAsJsonObject().get("level").getAsString() + " - " + e.getAsJsonObject().get("chapitre").getAsString());
        }
        return titles;
    }

    private static List<Integer> ids(JsonObject reply) {
        List<Integer> ids = new ArrayList<>();
        for (JsonElement e : reply.getAsJsonObject("exos").getAsJsonArray("data")) ids.add(e.getAsJsonObject().get("id").getAsInt());
        return ids;
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
