/*
 * Robolectric tests that drive the exercise screens against the backend that Backend.ensureStarted
 * returns. Each test sets up accounts and exercises with server calls, launches MainActivity and
 * finds one subject's page and its RecyclerView. It then clicks rows and buttons and checks both
 * what the adapter binds and what the server's list replies hold. Replies arrive asynchronously
 * and are delivered only by running the main looper, so the helpers at the end poll with idleUntil
 * until the UI reaches the wanted state. withServer runs a block against another server URL, which
 * is how the offline and refused cases run, and the archive kept on the device is checked directly
 * through Cache.
 */
package com.telvifen.apps.postexoma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telvifen.apps.postexoma.fragment.ExoFragment;
import com.telvifen.apps.postexoma.model.Level;
import com.telvifen.apps.postexoma.util.Cache;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import backend.Backend;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;


/** Exercise lists (J8-J14): browse by subject, post, resend/delete, detail, archive, resolved list. */
public class ExoListTest extends AppTestBase {
    /**
     * Teacher session: a student posts first, so the Mathématiques tab has at least one row when
     * the teacher's list loads.
     */
    @Test
    public void j8_teacherBrowsesSubjectTabsRefreshesAndGoesOfflineFromCache() {
        JsonObject student = register(false, uniqueEmail());
        postExo(student, 1, "Suites");
        newSession(true);
        withServer(CLOSED, () -> {   // first launch without network, no subjects cached yet: no tabs
            ViewPager pager = launchMain().findViewById(R.id.exos_viewpager);
            // The pager gets an adapter even when loading the subjects fails; with nothing cached
            // its count is 0.
            idleUntil(() -> pager.getAdapter() != null);
            assertEquals(0, pager.getAdapter().getCount());
        });
        MainActivity main = launchMain();
        // page looks tabs up by their Level id, so 1 is the Mathématiques page that sits at tab
        // position 0.
        Fragment math = page(main, 1);
        TabLayout tabs = main.findViewById(R.id.exos_tablayout);
        assertEquals(4, tabs.getTabCount());
        assertEquals("Mathématiques", tabs.getTabAt(0).getText().toString());
        // The capture button is hidden for the teacher session opened with newSession(true); j9
        // shows it for a student.
        assertEquals(View.GONE, main.findViewById(R.id.exos_capture_btn).getVisibility());
        RecyclerView list = rows(math, 1);
        assertEquals("Terminale - Suites", title(list, 0));

        postExo(student, 1, "Limites");
        refresh(math);
        // After the refresh the exercise posted later comes first, so rows are ordered newest
        // first.
        assertEquals("Terminale - Limites", title(list, 0));
        assertEquals("Terminale - Suites", title(list, 1));

        // No network, or every call refused (404 under a wrong base path): the tabs are rebuilt from
        // the "classes" cache and the list shows its empty view.
        for (String url : List.of(CLOSED, AppController.getServerUrl() + "nowhere/")) withServer(url, () -> {
            MainActivity offline = launchMain();
            View physics = page(offline, 2).getView();
            // Physique-Chimie is id 2; its empty view only appears once the failed load has been
            // handled.
            idleUntil(() -> physics.findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE);
            assertEquals("Aucun exercice à résoudre", text(physics, R.id.empty_textview));
            TabLayout offlineTabs = offline.findViewById(R.id.exos_tablayout);
            assertEquals(4, offlineTabs.getTabCount());
            assertEquals("Physique-Chimie", offlineTabs.getTabAt(1).getText().toString());
        });
    }

    @Test
    public void j9_studentPostsAnExerciseWithTwoPhotos() throws Exception {
        JsonObject student = newSession(false);
        // Storage permission is granted before the capture button is clicked.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = launchMain();
        RecyclerView list = page(main, 1).getView().findViewById(R.id.class_exo_recyclerview);
        main.findViewById(R.id.exos_capture_btn).performClick();
        // The capture button starts AddExoActivity for a result; the test builds that activity
        // itself from the same intent.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // Not made visible: drawing the photo previews (ImageView.setImageURI of a file) fails under
        // Robolectric's default graphics; everything else runs as on the device.
        AddExoActivity add = Robolectric.buildActivity(AddExoActivity.class, request).create().start().resume().get();
        ((Spinner) add.findViewById(R.id.matiere_spinner)).setSelection(1);
        ((Spinner) add.findViewById(R.id.difficulty_spinner)).setSelection(2);
        ((EditText) add.findViewById(R.id.chapitre_edit)).setText("Dérivées");
        ((EditText) add.findViewById(R.id.message_edit)).setText("Question 2 svp");

        add.findViewById(R.id.send_btn).performClick();   // no photo yet
        // Sending with no photo is refused with the empty_fields toast, and nothing is posted.
        assertEquals(add.getString(R.string.empty_fields), ShadowToast.getTextOfLatestToast());

        // Content that differs from JPEG, so file_02 can be told apart from file_01 on the server.
        byte[] second = {(byte) 0xFF, (byte) 0xD8, 9, 8, 7, (byte) 0xFF, (byte) 0xD9};
        pickPhoto(add, JPEG);
        pickPhoto(add, second);
        // After two photos the add button is gone, so a third cannot be picked.
        assertEquals(View.GONE, add.findViewById(R.id.add_photo_btn).getVisibility());
        add.findViewById(R.id.send_btn).performClick();
        // The activity finishes only after the upload reply, which is why its result code can be
        // checked next.
        idleUntil(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        // Row 0 of the server list is the exercise just posted, because the list is newest first.
        JsonObject exo = api("GET", "exos", "token=" + token(student), "matiere_id=1")
                .getAsJsonObject("exos").getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals("Dérivées", exo.get("chapitre").getAsString());
        assertEquals("Difficile", exo.get("difficulty_level").getAsString());
        assertEquals("Question 2 svp", exo.get("message").getAsString());
        // Downloading each stored file and comparing bytes shows both photos were uploaded
        // unchanged and in order.
        assertArrayEquals(JPEG, download("storage/" + exo.get("file_01").getAsString()));
        assertArrayEquals(second, download("storage/" + exo.get("file_02").getAsString()));

        // Back on the list, the result reloads the visible tab.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        // Waits for exactly one row, the reload the OK result triggered.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        assertEquals("Terminale - Dérivées", title(list, 0));

        // The resolved screen shows the capture button too; posting there reloads no pending list.
        select(main, R.id.exos_resolu_item);
        page(main, 1);
        main.findViewById(R.id.exos_capture_btn).performClick();
        Intent again = shadowOf(main).getNextStartedActivityForResult().intent;
        AddExoActivity resolved = Robolectric.buildActivity(AddExoActivity.class, again).create().start().resume().get();
        ((Spinner) resolved.findViewById(R.id.matiere_spinner)).setSelection(1);
        ((EditText) resolved.findViewById(R.id.chapitre_edit)).setText("Limites");
        ((EditText) resolved.findViewById(R.id.message_edit)).setText("Merci");
        pickPhoto(resolved, JPEG);
        resolved.findViewById(R.id.send_btn).performClick();
        idleUntil(resolved::isFinishing);
        shadowOf(main).receiveResult(again, Activity.RESULT_OK, null);
        // Runs any pending work on the main looper; the server count of 2 then shows that the
        // second post went through.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, api("GET", "exos", "token=" + token(student), "matiere_id=1")
                .getAsJsonObject("exos").getAsJsonArray("data").size());
    }

    /**
     * Two pending exercises; the older one is removed from the teacher's list on the server, so
     * resending it can be observed there.
     */
    @Test
    public void j10_studentResendsAndDeletesPendingExercises() {
        JsonObject student = newSession(false);
        int first = postExo(student, 1, "Fonctions");
        int second = postExo(student, 1, "Vecteurs");
        JsonObject prof = register(true, uniqueEmail());
        api("POST", "delete/exo?token=" + token(prof), "id=" + first);   // the teacher had set it aside
        MainActivity main = launchMain();
        RecyclerView list = rows(page(main, 1), 2);
        // Row 1 is the older "Fonctions", since the newer "Vecteurs" is row 0.
        assertEquals("Terminale - Fonctions", title(list, 1));

        withServer(CLOSED, () -> {
            click(list, 1, R.id.resend_btn);
            waitToast(R.string.check_connex);
        });
        // The failed resend left the teacher's list without the exercise.
        assertFalse(ids("exos", prof).contains(first));

        click(list, 1, R.id.resend_btn);
        waitToast(R.string.resend_success);
        // The successful resend puts it back in the teacher's list.
        assertTrue(ids("exos", prof).contains(first));

        // Deleting row 0 removes "Vecteurs" from the adapter and from both server lists.
        click(list, 0, R.id.delete_btn);
        waitToast(R.string.delete_success);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Terminale - Fonctions", title(list, 0));
        assertEquals(List.of(first), ids("exos", student));
        assertFalse(ids("exos", prof).contains(second));
    }

    @Test
    public void j11_studentViewsAResolvedExercise() throws Exception {
        JsonObject student = newSession(false);
        // resolvedExo returns the id of an exercise the student posted and the teacher resolved.
        int id = resolvedExo(student, register(true, uniqueEmail()), "Intégrales");
        MainActivity main = launchMain();
        select(main, R.id.exos_resolu_item);
        RecyclerView list = rows(page(main, 1), 1);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // follow returns the ExoDetailActivity that the row click started.
        ExoDetailActivity detail = follow(main, ExoDetailActivity.class);

        assertEquals("Terminale - Intégrales", text(detail, R.id.exo_title));
        assertEquals("Moyen", text(detail, R.id.exo_level));
        assertEquals("Aidez-moi", text(detail, R.id.exo_message));
        assertEquals("Emma E. - Mathématiques", text(detail, R.id.exo_user));
        // Only the non-empty file becomes a page (no second photo was sent).
        assertEquals(1, ((ViewPager) detail.findViewById(R.id.images_viewpager)).getAdapter().getCount());
        // Teacher actions stay hidden for a student.
        assertEquals(View.GONE, detail.findViewById(R.id.prof_actions).getVisibility());

        detail.findViewById(R.id.pdf_img).performClick();
        Intent view = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        String file = serverExo(student, id).get("resolution_file").getAsString();
        // The viewer opens the server URL followed by "storage/" and the exercise's
        // resolution_file.
        assertEquals(AppController.getServerUrl() + "storage/" + file, view.getDataString());
        // The resolution file stored on the server holds the JPEG bytes.
        assertArrayEquals(JPEG, download("storage/" + file));
    }

    @Test
    public void j12_teacherArchivesAnExercise() {
        // nanoTime makes the chapter unique, so the final contains-check cannot match an exercise
        // left by another test.
        String chapter = "Probabilités " + System.nanoTime();
        // Kept as a String because the archive in Cache is keyed by strings.
        String id = "" + postExo(register(false, uniqueEmail()), 1, chapter);
        newSession(true);
        MainActivity main = launchMain();
        Fragment math = page(main, 1);
        RecyclerView list = rows(math, 1);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ExoDetailActivity detail = follow(main, ExoDetailActivity.class);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.prof_actions).getVisibility());

        withServer(CLOSED, () -> {
            archive(detail);
            waitToast(R.string.check_connex);
        });
        assertFalse(Cache.existsInArchive(id));
        // On a failed archive nothing is stored and the detail screen stays open.
        assertFalse(detail.isFinishing());

        archive(detail);
        waitToast(R.string.add_to_archive);
        assertTrue(Cache.existsInArchive(id));
        // A successful archive stores the exercise on the device and closes the detail screen.
        assertTrue(detail.isFinishing());
        refresh(math);
        // After a refresh the archived exercise is no longer in the teacher's list.
        assertFalse(titles(list).contains("Terminale - " + chapter));
    }

    @Test
    public void j13_archiveBySubjectRemoveAndSolve() {
        JsonObject student = register(false, uniqueEmail());
        List<Integer> exos = List.of(postExo(student, 1, "Géométrie"), postExo(student, 1, "Statistiques"),
                postExo(student, 2, "Optique"));
        newSession(true);
        MainActivity main = launchMain();
        // The archive is filled directly through Cache, before the archive screen is selected, so
        // that screen reads it when it builds.
        for (int e : exos) Cache.putExoToArchive(exo(student, e));
        select(main, R.id.exos_archive_item);
        assertEquals("Archives", text(main, R.id.main_title_textview));
        // Archive pages split by subject: Optique (subject 2) is alone on page 2 and Mathématiques
        // keeps two rows.
        assertEquals("Terminale - Optique", title(rows(page(main, 2), 1), 0));
        RecyclerView list = rows(page(main, 1), 2);
        assertEquals(2, list.getAdapter().getItemCount());

        // The row is found by title, so the check does not depend on the order of the archive.
        click(list, titles(list).indexOf("Terminale - Géométrie"), R.id.delete_btn);
        // Removing from the archive is local: the toast is there right after the click, with no
        // server wait.
        assertEquals(main.getString(R.string.rm_archive), ShadowToast.getTextOfLatestToast());
        assertFalse(Cache.existsInArchive("" + exos.get(0)));
        assertEquals(List.of("Terminale - Statistiques"), titles(list));

        // On an archive row the resend_btn position opens the detail screen, which offers solving.
        click(list, 0, R.id.resend_btn);
        ExoDetailActivity detail = follow(main, ExoDetailActivity.class);
        assertEquals("Terminale - Statistiques", text(detail, R.id.exo_title));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.solve_btn).getVisibility());
    }

    @Test
    public void j14_studentSharesAndDeletesResolvedExercises() {
        JsonObject student = newSession(false), prof = register(true, uniqueEmail());
        int older = resolvedExo(student, prof, "Intégrales");
        resolvedExo(student, prof, "Complexes");
        MainActivity main = launchMain();
        select(main, R.id.exos_resolu_item);
        RecyclerView list = rows(page(main, 1), 2);
        // Resolved rows show the subject instead of the level, newest first.
        assertEquals(List.of("Mathématiques - Complexes", "Mathématiques - Intégrales"), titles(list));

        click(list, 0, R.id.share_btn);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent whose text is checked.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Mathématiques"));

        withServer(CLOSED, () -> {
            click(list, 0, R.id.delete_btn);
            waitToast(R.string.check_connex);
        });
        // A failed delete leaves both rows in place.
        assertEquals(2, list.getAdapter().getItemCount());

        click(list, 0, R.id.delete_btn);
        waitToast(R.string.delete_success);
        assertEquals(List.of("Mathématiques - Intégrales"), titles(list));
        // The server keeps only the older resolved exercise.
        assertEquals(List.of(older), ids("resolved/exos", student));
    }

    // Rules the jobs rest on.

    @Test
    public void pagingAppendsThePageAfterTheFirstTenWithoutDuplicatesAndRefreshStartsOver() {
        // Eleven exercises, one more than the first page of ten that the list loads.
        JsonObject student = register(false, uniqueEmail());
        for (int i = 1; i <= 11; i++) postExo(student, 1, "Page " + i);
        String prof = token(newSession(true));
        MainActivity main = launchMain();
        Fragment math = page(main, 1);
        RecyclerView list = rows(math, 10);
        assertEquals(10, list.getAdapter().getItemCount());

        // Works from row 9, the last row of the first page; the list must then grow past ten.
        failNextPageOnceThenScrollAgain(list, 9);
        idleUntil(() -> list.getAdapter().getItemCount() > 10);
        // Equal to the server's first twenty in order, so the next page was appended once, with
        // nothing duplicated or lost.
        assertEquals(titles(api("GET", "exos", "token=" + prof, "matiere_id=1", "page=1", "count=20")), titles(list));

        refresh(math);
        // A refresh drops the appended page and shows the first ten again.
        assertEquals(titles(api("GET", "exos", "token=" + prof, "matiere_id=1", "page=1", "count=10")), titles(list));
    }

    @Test
    public void resolvedPagingAsksAgainForAFailedPageAndListsEachExoOnce() throws Exception {
        JsonObject student = newSession(false), prof = register(true, uniqueEmail());
        for (int i = 1; i <= 11; i++) resolvedExo(student, prof, "Page " + i);
        MainActivity main = launchMain();
        select(main, R.id.exos_resolu_item);
        Fragment math = page(main, 1);
        RecyclerView list = rows(math, 10);
        failNextPageOnceThenScrollAgain(list, 9);
        idleUntil(() -> list.getAdapter().getItemCount() > 10);
        // Eleven distinct titles: every resolved exercise is listed exactly once after the failed
        // page is asked for again.
        assertEquals(11, new HashSet<>(titles(list)).size());

        // The tab is shown again twice while the server holds the first reply; both replies are handled.
        ShadowPausedMessageQueue queue = Shadow.extract(Looper.getMainLooper().getQueue());
        int queued;
        // Holding the lock on the object Backend.ensureStarted returns holds back the server's
        // replies while both visibility hints send their requests, and the queue size is read
        // before any reply is queued.
        synchronized (Backend.ensureStarted()) {
            math.setUserVisibleHint(true);
            math.setUserVisibleHint(true);
            queued = queue.internalGetSize();
        }
        while (queue.internalGetSize() < queued + 2) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, list.getAdapter().getItemCount());
        // Ten rows, all distinct: handling the second reply did not add the first page a second
        // time.
        assertEquals(10, new HashSet<>(titles(list)).size());
    }

    @Test
    public void studentListKeepsExosArchivedOnTheDevice() {
        JsonObject student = newSession(false);
        postExo(student, 1, "Gardé");
        Cache.putExoToArchive(exo(student, postExo(student, 1, "Archivé")));   // same device, same archive
        // The archived exercise stays in the student's list, newest first.
        assertEquals(List.of("Terminale - Archivé", "Terminale - Gardé"), titles(rows(page(launchMain(), 1), 2)));
    }

    @Test
    public void archiveOnTheDeviceSurvivesAFailedWriteAndAFileThatCannotBeRead() throws Exception {
        JsonObject student = newSession(false);
        // Loads the archive from its file before anything is added.
        Cache.initArchive();
        int id = postExo(student, 1, "Gardé");
        Cache.putExoToArchive(exo(student, id));
        Cache.putPermanentObject(new HashMap<>(Map.of("0", new Object())), "archive_exo");   // not serializable: fails
        // Reloading after the failed write still finds the exercise, so the failed write did not
        // damage the stored archive.
        Cache.initArchive();
        assertTrue(Cache.existsInArchive("" + id));

        // Reflection gets the private path of the file behind the "archive_exo" key.
        Path file = Paths.get(ReflectionHelpers.<String>callStaticMethod(Cache.class, "getPermanentFileForKey",
                ReflectionHelpers.ClassParameter.from(String.class, "archive_exo")));
        // Cut to its first 40 bytes so the file can no longer be read back as an archive.
        byte[] cut = Arrays.copyOf(Files.readAllBytes(file), 40);
        Files.write(file, cut);
        Cache.initArchive();
        // Loading an unreadable file throws nothing and leaves the file byte for byte as it was.
        assertArrayEquals(cut, Files.readAllBytes(file));
    }

    /** Add-photo button, "gallery" in its dialog, then the picker's answer: a JPEG file's URI. */
    private static void pickPhoto(AddExoActivity add, byte[] jpeg) throws Exception {
        add.findViewById(R.id.add_photo_btn).performClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the dialog's list is the gallery choice, which must start an ACTION_PICK
        // request.
        dialog.getListView().performItemClick(null, 1, 1);
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), jpeg);
        // Answers the pick request with a file URI, as a gallery would.
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    private static void archive(ExoDetailActivity detail) {
        detail.findViewById(R.id.archive_btn).performClick();
        // The archive needs confirming: the dialog's positive button completes it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The page (ClassFragment, ArchiveFragment or ClassResoluFragment) of one subject's tab, once it has a view. */
    private static Fragment page(MainActivity main, int matiere) {
        // A one-element array, because the lambda cannot assign a local variable.
        Fragment[] found = new Fragment[1];
        idleUntil(() -> {
            // The ExoFragment in main_content holds the tab pages as child fragments; until it is
            // added there is nothing to search.
            ExoFragment exos = (ExoFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content);
            if (exos == null || !exos.isAdded()) return false;
            for (Fragment p : exos.getChildFragmentManager().getFragments()) {
                // Matched on the "class" Level argument, not the tab position, and only once the
                // view exists, since callers read getView() at once.
                if (((Level) p.getArguments().getSerializable("class")).getId() == matiere && p.getView() != null) found[0] = p;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The page's list once it holds at least n rows. */
    private static RecyclerView rows(Fragment page, int n) {
        RecyclerView list = page.getView().findViewById(R.id.class_exo_recyclerview);
        // At least n rows, so later pages may already have been appended.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= n);
        return list;
    }

    /** Pulls the page's list to refresh (the listener the page set) and waits for the reply. */
    private static void refresh(Fragment page) {
        SwipeRefreshLayout layout = page.getView().findViewById(R.id.refresh_layout);
        // A next page asked for by scrolling may still be on its way: a ClassFragment takes any reply
        // that comes after a reload for page 1, so its reply must come first.
        RecyclerView list = page.getView().findViewById(R.id.class_exo_recyclerview);
        // Reads the adapter's private "loading" flag; a null adapter means no load has started.
        idleUntil(() -> list.getAdapter() == null || !ReflectionHelpers.<Boolean>getField(list.getAdapter(), "loading"));
        layout.setRefreshing(true);
        // The listener is called directly because no pull gesture is simulated;
        // setRefreshing(true) comes first so the wait below ends only when the reply clears it.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
        idleUntil(() -> !layout.isRefreshing());
    }

    private static void click(RecyclerView list, int position, int button) {
        // A view holder exists only once the row has been laid out, so the click waits for it.
        idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(button).performClick();
    }

    /** A row's title as the adapter binds it. */
    @SuppressWarnings("unchecked")
    private static String title(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // Binds a new holder of view type 0 rather than reading the screen, so rows outside the
        // visible area can be read too.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, position);
        return text(holder.itemView, R.id.exo_title);
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Binds every adapter position in turn, giving the rows in list order.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) titles.add(title(list, i));
        return titles;
    }

    /** "<level> - <chapitre>" of each exercise in a server list reply. */
    private static List<String> titles(JsonObject reply) {
        List<String> titles = new ArrayList<>();
        // Builds the same "level - chapitre" form that the rows show, so server and list can be
        // compared directly.
        for (JsonElement e : reply.getAsJsonObject("exos").getAsJsonArray("data")) {
            titles.add(e.getAsJsonObject().get("level").getAsString() + " - " + e.getAsJsonObject().get("chapitre").getAsString());
        }
        return titles;
    }

    /** The ids of the session's server list ("exos" or "resolved/exos") of Mathématiques. */
    private static List<Integer> ids(String list, JsonObject session) {
        List<Integer> ids = new ArrayList<>();
        // Always asks for matiere_id=1, so only Mathématiques ids are returned.
        for (JsonElement e : api("GET", list, "token=" + token(session), "matiere_id=1").getAsJsonObject("exos").getAsJsonArray("data")) {
            ids.add(e.getAsJsonObject().get("id").getAsInt());
        }
        return ids;
    }
}
