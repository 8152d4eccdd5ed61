/*
 * Robolectric tests drive the login, sign-up, password reset, logout and device-registration
 * screens against a test backend. They check the UI through toasts, dialogs and the next started
 * activity, and check the server's side through api and serverUser. Expected refusal messages are
 * fetched from the server first, so toasts are compared with whatever text it returns. Each job
 * test walks one full user path. The rule tests cover the edge cases of stored sessions,
 * incomplete links and empty or unselectable sign-up forms. Asynchronous responses are awaited
 * with idleUntil conditions rather than fixed delays.
 */
package com.telvifen.apps.postexoma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.telvifen.apps.postexoma.model.Level;
import com.telvifen.apps.postexoma.util.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import backend.Backend;

/** Accounts: log in, sign up (student, teacher, referral), password reset, log out, device registration. */
public class AccountTest extends AppTestBase {

    // ------------------------------------------------------------------ helpers

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * performClick runs the view's click listener at once, as a user tap would.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Launches the login screen with an ACTION_VIEW intent carrying the URL, the way it receives
     * reset and referral links.
     */
    private static LoginActivity openLink(String url) {
        return Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
    }

    /** Waits for the level / subject spinner loaded from the server. */
    private static Spinner spinner(Signup2Activity s) {
        // The spinner's adapter is only set once the list arrives, so its presence marks loading
        // as done.
        Spinner spinner = s.findViewById(R.id.level_spinner);
        idleUntil(() -> spinner.getAdapter() != null);
        return spinner;
    }

    /**
     * Fills every text field with fixed values; the password "secret" is the one the login checks
     * in this class use.
     */
    private static void fillSignup(Signup2Activity s, String email) {
        type(s, R.id.firstname_edit, "Lina");
        type(s, R.id.lastname_edit, "Martin");
        type(s, R.id.email_edit, email);
        type(s, R.id.tel_edit, "0611223344");
        type(s, R.id.password_edit, "secret");
        type(s, R.id.school_edit, "Lycée Curie");
    }

    /** Clicks save and waits for MainActivity to be started. */
    private static void saveAndReachMain(Signup2Activity s) {
        click(s, R.id.save_button);
        idleUntil(s::isFinishing);
        // The started intent proves MainActivity was reached, not merely that the form closed.
        assertEquals(MainActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }

    /** Clicks save and checks the form is refused before anything is sent. */
    private static void assertRefused(Signup2Activity s) {
        ShadowToast.reset();
        click(s, R.id.save_button);
        assertEquals(app().getString(R.string.empty_fields), ShadowToast.getTextOfLatestToast());
        // The absence of any dialog shows that no progress dialog appeared, so no request was
        // sent.
        assertNull(ShadowDialog.getLatestDialog());
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void j1_logInAndStayLoggedIn() {
        String email = uniqueEmail();
        register(false, email);
        // The refusal text comes from the server, so the test does not depend on its wording.
        String refusal = api("POST", "login", "email=" + email, "password=wrong").getAsJsonObject("data").get("message").getAsString();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.email_edit, email);
        type(login, R.id.password_edit, "wrong");
        click(login, R.id.login_btn);
        idleUntil(() -> refusal.equals(ShadowToast.getTextOfLatestToast()));
        // After the refused login, no screen is started.
        assertNull(shadowOf(login).getNextStartedActivity());

        type(login, R.id.password_edit, "secret");
        click(login, R.id.login_btn);
        idleUntil(login::isFinishing);
        follow(login, MainActivity.class);
        assertEquals(email, Utils.getConnectedUser().getEmail());

        // next start: straight to MainActivity
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With a stored user, a new login screen finishes at once and forwards to MainActivity.
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void j2_signUpAsStudent() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.signup_btn);
        Signup1Activity step1 = follow(login, Signup1Activity.class);
        click(step1, R.id.studiant_radioBtn);
        click(step1, R.id.next);
        Signup2Activity step2 = follow(step1, Signup2Activity.class);

        String email = uniqueEmail();
        // Spinner position 3 has to yield level_id 3, as the server check below shows.
        spinner(step2).setSelection(3);
        fillSignup(step2, email);
        click(step2, R.id.save_button);
        // Without the terms checkbox ticked, the form is refused locally with signup_agree_msg.
        assertEquals(app().getString(R.string.signup_agree_msg), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(step2).getNextStartedActivity());

        click(step2, R.id.signup_cond_checkbox);
        saveAndReachMain(step2);
        JsonObject user = serverUser();
        assertEquals(email, user.get("email").getAsString());
        assertEquals(0, user.get("is_prof").getAsInt());
        assertEquals(3, user.get("level_id").getAsInt());
        assertEquals("Lycée Curie", user.get("school_name").getAsString());
        assertEquals(email, Utils.getConnectedUser().getEmail());
    }

    @Test
    public void j3_signUpAsTeacherWithSubjectChips() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.signup_btn);
        Signup1Activity step1 = follow(login, Signup1Activity.class);
        click(step1, R.id.prof_radioBtn);
        click(step1, R.id.next);
        Signup2Activity step2 = follow(step1, Signup2Activity.class);

        Spinner spinner = spinner(step2);
        fillSignup(step2, uniqueEmail());
        // Every other field is filled, so the refusal below comes from the missing subject.
        type(step2, R.id.referral_code_edit, "secret");
        click(step2, R.id.signup_cond_checkbox);
        assertRefused(step2); // no subject chip

        RecyclerView chips = step2.findViewById(R.id.classes_recyclerview);
        spinner.setSelection(2);
        // Each spinner selection adds one subject chip.
        idleUntil(() -> chips.getAdapter().getItemCount() == 1);
        spinner.setSelection(4);
        // Child views are awaited here instead of the item count, because getChildAt needs the
        // rows laid out.
        idleUntil(() -> chips.getChildCount() == 2);
        chips.getChildAt(1).findViewById(R.id.remove_btn).performClick(); // drops Informatique
        idleUntil(() -> chips.getAdapter().getItemCount() == 1);
        spinner.setSelection(1);
        idleUntil(() -> chips.getAdapter().getItemCount() == 2);

        saveAndReachMain(step2);
        JsonObject user = serverUser();
        assertEquals(1, user.get("is_prof").getAsInt());
        // Subjects reach the server in the order they remain after the removal: 2, then 1.
        assertEquals("[2,1]", user.getAsJsonArray("matieres").asList().stream()
                .map(m -> m.getAsJsonObject().get("id").getAsString()).toList().toString().replace(" ", ""));
    }

    @Test
    public void j4_askForPasswordReset() {
        String email = uniqueEmail();
        register(false, email);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.forgot_pass_btn);
        ResetPassActivity reset = follow(login, ResetPassActivity.class);

        click(reset, R.id.send_btn);
        // An empty email is refused locally with email_field_empty.
        assertEquals(app().getString(R.string.email_field_empty), ShadowToast.getTextOfLatestToast());

        type(reset, R.id.email_edit, email);
        click(reset, R.id.send_btn);
        waitToast(R.string.send_mdp_success);
    }

    @Test
    public void j5_setNewPasswordFromResetLink() {
        String email = uniqueEmail();
        register(false, email);
        // Requests the reset through the API directly; the mailed link then carries the code and
        // the email.
        api("POST", "reset-pass", "email=" + email);
        // the server makes the code and mails the link; the user opens it from the mail
        String link = Backend.ensureStarted().mailTo(email);

        LoginActivity login = openLink(link);
        assertTrue(login.isFinishing());
        UpdatePassActivity update = follow(login, UpdatePassActivity.class);
        // The link's code and email are forwarded to UpdatePassActivity as extras.
        assertEquals(Uri.parse(link).getQueryParameter("code"), update.getIntent().getStringExtra("code"));
        assertEquals(email, update.getIntent().getStringExtra("email"));

        click(update, R.id.send_btn);
        // An empty password is refused locally with pass_field_empty.
        assertEquals(app().getString(R.string.pass_field_empty), ShadowToast.getTextOfLatestToast());

        type(update, R.id.password_edit, "nouveau1");
        click(update, R.id.send_btn);
        idleUntil(update::isFinishing);
        assertEquals(app().getString(R.string.pass_update_success), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(update).getNextStartedActivity().getComponent().getClassName());
        // After the update, the old password no longer yields a token and the new one does.
        assertFalse(api("POST", "login", "email=" + email, "password=secret").getAsJsonObject("data").has("token"));
        assertTrue(api("POST", "login", "email=" + email, "password=nouveau1").getAsJsonObject("data").has("token"));
    }

    @Test
    public void j6_joinThroughReferralLink() {
        String used = uniqueEmail();
        register(false, used);
        // Registering an existing email again gives the refusal text to expect below.
        String refusal = api("POST", "register", "email=" + used, "password=x").getAsJsonObject("data").get("message").getAsString();

        LoginActivity login = openLink("https://portal.example/join?referrer=XYZ");
        assertFalse(login.isFinishing());
        // A referral link is stored under "referrer" and leaves the login screen open.
        assertEquals("XYZ", AppController.getSharedPreferences().getString("referrer", ""));

        // Built directly with isProf false, which skips the first sign-up step.
        Signup2Activity signup = Robolectric.buildActivity(Signup2Activity.class,
                new Intent().putExtra("isProf", false)).setup().get();
        spinner(signup).setSelection(2);
        fillSignup(signup, used);
        click(signup, R.id.signup_cond_checkbox);
        click(signup, R.id.save_button);
        // The already used email is refused with the server's message, and no screen is started.
        idleUntil(() -> refusal.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(signup).getNextStartedActivity());

        type(signup, R.id.email_edit, uniqueEmail());
        saveAndReachMain(signup);
        // The stored referral code is sent along with the sign-up.
        assertEquals("XYZ", serverUser().get("referrer").getAsString());
    }

    @Test
    public void j7_logOut() {
        newSession(false);
        MainActivity main = launchMain();
        NavigationView nav = main.findViewById(R.id.activity_main_nav_view);
        // The logout button sits in the navigation drawer's header view.
        nav.getHeaderView(0).findViewById(R.id.logout_btn).performClick();

        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Logout clears both the stored token and the User row.
        assertFalse(AppController.getSharedPreferences().contains("token"));
        assertNull(Utils.getConnectedUser());
        // the next start shows the login form
        assertFalse(Robolectric.buildActivity(LoginActivity.class).setup().get().isFinishing());
    }

    @Test
    public void j32_deviceTokenSavedAndStudentsRegisteredForCalls() {
        // The expected log line embeds this device token.
        String device = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        String registered = "Successfully registered FCM " + device;

        // a teacher: the device token is saved, but no Voice registration
        newSession(true);
        MainActivity prof = launchMain();
        // The test waits until MainActivity has its accessToken and the server has stored
        // token_device.
        idleUntil(() -> prof.accessToken != null && serverUser().has("token_device"));
        assertEquals(device, serverUser().get("token_device").getAsString());
        // No registration line appears for a teacher.
        assertNull(log("MainActivity", registered));

        newSession(false);
        launchMain();
        // A student session writes the registration line after launch.
        idleUntil(() -> log("MainActivity", registered) != null);
        assertEquals(device, serverUser().get("token_device").getAsString());
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void loginSessionAndLinks() {
        // a stored token without a stored user must not skip login
        AppController.getSharedPreferences().edit().putString("token", "abc").commit();
        // Only the token is left, so skipping login must depend on the stored user, not on the
        // token.
        Utils.removeConnectedUser();
        LoginActivity plain = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertFalse(plain.isFinishing());
        assertNull(shadowOf(plain).getNextStartedActivity());

        // a reset link with an email but no code does not open UpdatePassActivity
        LoginActivity noCode = openLink("https://app-host.example/passwordreset.html?email=a@b.test");
        // The login screen stays open and starts nothing.
        assertFalse(noCode.isFinishing());
        assertNull(shadowOf(noCode).getNextStartedActivity());
    }

    @Test
    public void signup2Validation() {
        // offline before any level or subject list was cached: nothing to choose, so refused
        withServer(CLOSED, () -> {
            for (boolean prof : new boolean[]{false, true}) {
                ActivityController<Signup2Activity> screen = Robolectric.buildActivity(Signup2Activity.class,
                        new Intent().putExtra("isProf", prof));
                // The list reference is taken before setup, so the wait below can detect when the
                // screen replaces it after the failed load.
                List<Level> before = screen.get().levels;
                Signup2Activity offline = screen.setup().get();
                idleUntil(() -> offline.levels != before);
                // With nothing cached, the spinner never gets an adapter.
                assertNull(((Spinner) offline.findViewById(R.id.level_spinner)).getAdapter());
                fillSignup(offline, uniqueEmail());
                type(offline, R.id.referral_code_edit, "secret");
                click(offline, R.id.signup_cond_checkbox);
                // Both the student and the teacher form are refused without sending anything.
                assertRefused(offline);
            }
        });

        // student: the level placeholder (id 0) left selected
        Signup2Activity student = Robolectric.buildActivity(Signup2Activity.class,
                new Intent().putExtra("isProf", false)).setup().get();
        // spinner waits for the list but leaves the placeholder selected.
        spinner(student);
        fillSignup(student, uniqueEmail());
        click(student, R.id.signup_cond_checkbox);
        assertRefused(student);
    }
}
